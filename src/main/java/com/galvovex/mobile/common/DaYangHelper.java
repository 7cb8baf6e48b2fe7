/*
 * Static helpers that read and submit newspaper page-layout data for an Android client. Most
 * network methods check that the login SharedPreferences hold "token" and "serverIP", add the
 * token to a params map, post through HttpRequestInterface, and turn the reply into string maps or
 * lists. Failures mostly come back in-band, as marker maps, marker strings, false or null, rather
 * than as exceptions. When the error key from getErrorInfo matches the string a method checks and
 * autoLogin is true, DocHelper.autoLoginSaveInfo is called; if it returns true, the method calls
 * itself once with autoLogin false, which caps the retry at one. JSON array text is cut into
 * objects by hand before org.json parses each piece; the file also has activity-launch helpers and
 * an unsign confirmation dialog.
 */
package com.galvovex.mobile.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and keep no state between calls; the only shared state is the caller's
 * SharedPreferences and the params maps, which several methods change in place by adding "token".
 */
public class DaYangHelper {
	
	//获取报纸列表，参数token，返回map列表
	public static  ArrayList<Map<String, String>> getPagerList(Context mContext, HttpRequestInterface oHttpRequest,SharedPreferences loginMsg,boolean autoLogin){
		// The result holds either one map per paper or a single marker map at index 0. The same
		// flagMap object is reused for every marker this call adds.
		Map<String, String> flagMap = new HashMap<String, String>();
		String httpUrl = UrlConstants.URL_GET_PAPERLIST;
		ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
		Map<Object, Object> params = new HashMap<Object, Object>();
		String flag = "";
		String serverIP = "";
		if( loginMsg.contains("token") && loginMsg.contains("serverIP") )
		{
			params.put("token", loginMsg.getString("token", ""));
			serverIP = loginMsg.getString("serverIP", "");
			// Unlike the other fetchers, this call passes serverIP and the path separately to
			// getPagerList instead of joining them into one URL.
			Map<Object, Object> result = oHttpRequest.getPagerList(serverIP,params, httpUrl);
			
			if (result.containsKey("papers")) {
				String strPaper = result.get("papers").toString();
				int iStrPaper = strPaper.length(); 
				if(iStrPaper > 0 )
				{
					// The reply map is emptied once its papers text has been copied into strPaper;
					// nothing later in this method reads it.
					result.clear();
					// The first and last characters are dropped and the rest is split on "},".
					// Pieces that come out without a closing brace get one added below. For
					// example, {"a":1},{"b":2} gives {"a":1 and {"b":2}, and the first becomes
					// {"a":1} before parsing.
					String[] arrInfo = StringUtils.split(strPaper.substring(1, iStrPaper -1), "},");
					int iArrInfo = arrInfo.length;
					JSONObject oJsonObj = null;
					for (int i = 0 ; i <iArrInfo; ++i ) {
						Map<String, String> paperMsg = new HashMap<String, String>();
						 try 
						 {
							 if(!arrInfo[i].endsWith("}"))
							 {
								 oJsonObj = new JSONObject(arrInfo[i] + "}");
							 }
							 else
							 {
								 oJsonObj = new JSONObject(arrInfo[i]);
							 }
							 
							 // Each value is stored as its toString text, so a nested object or
							 // array keeps its JSON text as a plain string.
							 for ( @SuppressWarnings("unchecked")Iterator<String> keys = oJsonObj.keys();keys.hasNext();) {
						        String key = keys.next();
						        paperMsg.put(key, oJsonObj.get(key).toString());
							 }
							 dataList.add(paperMsg);
						}
						 catch (JSONException e) 
						{
							// A parse failure drops every paper collected so far and puts the
							// marker in their place. The loop keeps going, so later pieces that
							// parse are appended after the marker.
							dataList.clear();
							flagMap.put("paperInfo", "paperList is empty!");
							dataList.add(0, flagMap);
						}
					}
				}
				else
				{
					flagMap.put("paperInfo", "paperList is empty!");
					dataList.add(0, flagMap);
				}
			}
			else
			{
				// The key from getErrorInfo is stored as both key and value, so a caller can test
				// the marker with containsKey. It also drives the retry check below.
				flag = oHttpRequest.getErrorInfo(result);
				flagMap.put(flag, flag);
				dataList.add(0, flagMap);
			}
		}
		else
		{
			// This branch uses the key "resutl", so a caller has to test for that exact key. flag
			// stays empty here, so missing login data never causes a retry.
			flagMap.put("resutl", "登录信息无效");
			dataList.add(0, flagMap);
			
		}
		if(!StringUtils.isBlank(flag)) 
		{
			// This method retries only when getErrorInfo returned "result". The recursive call
			// passes false, so a second failure is returned as it is.
			if(flag.equals("result") && autoLogin)
			{
				if(DocHelper.autoLoginSaveInfo(loginMsg))
				{
					dataList.clear();
					// The retry reads token and serverIP from loginMsg again, so it uses whatever
					// autoLoginSaveInfo left in those preferences.
					dataList = getPagerList(mContext, oHttpRequest, loginMsg,false);
				}
			}
		}
		return dataList;
	}
	
	/**
	 * Needs paperID, columnDate, begin and count in params plus login data, and adds "token" to
	 * the caller's map. On success, index 0 is a marker map holding totalCount and the layouts
	 * follow. For example, two layouts give a list of size 3.
	 */
	public static  ArrayList<Map<String, String>> getLayoutList(Context mContext, HttpRequestInterface oHttpRequest,SharedPreferences loginMsg,Map<Object, Object> params,boolean autoLogin){
		Map<String, String> flagMap = new HashMap<String, String>();
		ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
		String flag = "";
		String httpUrl = "";
		if( loginMsg.contains("token") && loginMsg.contains("serverIP") && params.containsKey("paperID") && params.containsKey("columnDate") && params.containsKey("begin") && params.containsKey("count"))
		{
			
			params.put("token", loginMsg.getString("token", ""));
			httpUrl =  loginMsg.getString("serverIP", "")+UrlConstants.URL_GET_LAYOUTLIST;
			Map<Object, Object> result = oHttpRequest.doRequestPost(httpUrl,params);
			if (result.containsKey("layouts")) {
				// strToArrayList returns an empty list when any piece fails to parse, which leads
				// to the "paperInfo is empty!" branch.
				dataList = strToArrayList(result.get("layouts").toString());
				if (dataList.size() > 0 )
				{
					flagMap.put("totalCount", result.get("totalCount").toString());
					dataList.add(0, flagMap);
				}
				else
				{
					flagMap.put("paperInfo", "paperInfo is empty!");
					dataList.add(0, flagMap);
				}
			}
			else
			{
				flag = oHttpRequest.getErrorInfo(result);
				flagMap.put(flag, flag);
				dataList.add(0, flagMap);
			}
		}
		else
		{
			flagMap.put("result", "登录信息无效");
			dataList.add(0, flagMap);
		}
		
		if(!StringUtils.isBlank(flag))
		{
			// The retry here fires on "request", not on "result" as in getPagerList, so which
			// error triggers auto-login differs between these methods.
			if(flag.equals("request") && autoLogin)
			{
				if(DocHelper.autoLoginSaveInfo(loginMsg))
				{
					dataList.clear();
					// params still holds the token from the first attempt; the retry's put
					// replaces it with the value now stored in loginMsg.
					dataList = getLayoutList(mContext, oHttpRequest, loginMsg,params,false);
				}
			}
		}
		
		
		return dataList;
	}
	
	//获取报纸版面数据,参数为显示id
	public static  Map<String, String> getPageLayout(Context mContext, HttpRequestInterface oHttpRequest,SharedPreferences loginMsg,Map<Object, Object> params,boolean autoLogin){
		// Flattens the reply's "layout" object into a String map. Without pageID or login data the
		// map is just {"result":"result"}, and on a parse error it gets a "paperInfo" entry.
		Map<String, String> layoutMap = new HashMap<String, String>();
		Map<Object, Object> httpLayout = new HashMap<Object, Object>();
		String flag = "";
		String strUrl = "";
		if(params.containsKey("pageID") && loginMsg.contains("token") && loginMsg.contains("serverIP"))
		{
			strUrl = loginMsg.getString("serverIP", "")+UrlConstants.URL_GET_LAYOUT;
			params.put("token", loginMsg.getString("token", ""));
			Map<Object, Object> reply = oHttpRequest.doRequestPost(strUrl, params);
			
			if (reply.containsKey("layout")) {
				try {
					// A key already copied before a JSONException stays in layoutMap next to the
					// "paperInfo" marker.
					JSONObject oJsonObj = new JSONObject(reply.get("layout").toString());
					for ( @SuppressWarnings("unchecked")Iterator<String> keys = oJsonObj.keys();keys.hasNext();) {
				        String key = keys.next();
				        layoutMap.put(key, oJsonObj.get(key).toString());
					 }
				} catch (JSONException e) {
					layoutMap.put("paperInfo", "paperInfo");
				}
			}
			else
			{
				flag = oHttpRequest.getErrorInfo(reply);
				layoutMap.put(flag, flag);
			}
		}
		else
		{
			httpLayout.put("result", "result");
			// flag stays blank in this branch, so missing login data or a missing pageID never
			// reaches the auto-login retry.
			layoutMap.put("result", "result");
		}

		if(!StringUtils.isBlank(flag))
		{
			if(flag.equals("request") && autoLogin)
			{
				if(DocHelper.autoLoginSaveInfo(loginMsg))
				{
					layoutMap.clear();
					// The retry passes the same params map, already holding pageID and the earlier
					// token, which the next call overwrites.
					layoutMap = getPageLayout(mContext, oHttpRequest, loginMsg, params, false);
				}
			}
		}
		
		
		return layoutMap;
	}
	
	//把String 转换成  ArrayList<Map<String, String>>
	public static ArrayList<Map<String, String>> strToArrayList( String params)
	{
		// Splits array text on ",{" and adds the lost opening brace back to each piece. For
		// example, [{"a":1},{"b":2}] drops its outer brackets, splits into {"a":1} and "b":2}, and
		// the second is parsed as {"b":2}. An empty string gives an empty list.
		ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>(); 

		int iStrLen = params.length();
		if(iStrLen > 0 )
		{
			String[] arrInfo = StringUtils.split(params.substring(1, iStrLen -1), ",{");
			int iArrLen = arrInfo.length;
			
			JSONObject oJsonObj = null;
			for (int i = 0 ; i < iArrLen; ++i ) {
				Map<String, String> layoutMsg = new HashMap<String, String>();
				 try 
				 {
					 if(arrInfo[i].startsWith("{"))
					 {
						 oJsonObj = new JSONObject(arrInfo[i]);
					 }
					 else
					 {
						 oJsonObj = new JSONObject("{"+arrInfo[i]);
					 }
					 for ( @SuppressWarnings("unchecked")Iterator<String> keys = oJsonObj.keys();keys.hasNext();) {
				        String key = keys.next();
				        layoutMsg.put(key, oJsonObj.get(key).toString());
					 }
					 dataList.add(layoutMsg);
				 }
				 catch (JSONException e) {  
					 // The message is fetched but not used. Clearing the list means one bad piece
					 // empties everything parsed before it, while later good pieces are still
					 // added.
					 e.getMessage();
					 dataList.clear();
				}
			}
		}
		return dataList;
	}
	
	//把json 转换成 Map
	public static  Map<String, String> strJsonToMap(String strOrigin) 
	{
		// Always returns a map. Blank input gives {"Exception": a fixed message}, and malformed
		// JSON gives {"Exception": the parser message}, so callers tell success from failure by
		// checking for that key.
		Map<String, String> result = new HashMap<String, String>();
		if(!StringUtils.isBlank(strOrigin))
		{
			 try 
			 {

				 JSONObject oJsonObj = new JSONObject(strOrigin);
				 for ( @SuppressWarnings("unchecked")Iterator<String> keys = oJsonObj.keys();keys.hasNext();) {
			        String key = keys.next();
			        result.put(key, oJsonObj.get(key).toString());
				 }
			}
			 catch (JSONException e) {  
				 // Keys copied before the failure are cleared, so the map holds only the Exception
				 // entry.
				 result.clear();
				 result.put("Exception", e.getMessage());
				 Log.i("strToJson:JSONException" , e.getMessage());
			}
		}
		else
		{
			result.put("Exception", "转换字符为空");
			Log.i("strToJson" , "string is null");
		}
		
		
		return result;
	}

	//把String 转换成  List<String>
	public static  List<String> strToArrayList( String str,String flag)
	{
		// Drops the first and last characters, splits on flag and removes every double quote. For
		// example, ["A1","B2"] with "," gives A1 and B2. A quote inside a name is removed too.
		List<String> list = new ArrayList<String>(); 

		int strLen = str.length();
		if(strLen >0 )
		{
			String strMsg = str.substring(1, strLen-1);
		
			String[] arrInfo = StringUtils.split(strMsg, flag);
			int arrLen = arrInfo.length;
			for (int i = 0 ; i < arrLen; ++i ) {
				list.add(arrInfo[i].replace("\"", ""));
			}
			
		}
		return list;
	}
	
	
	//登录或发布信息返回处理
	public static String doLayoutInfo(Context mContext, HttpRequestInterface oHttpRequest,SharedPreferences loginMsg,Map<Object, Object> params,String url,boolean autoLogin)
	{
		// Returns "success" when the reply has a "success" or "result200" key, and "result" when
		// login data is missing. Any other server error returns an empty string, with the error
		// key only logged. The sign, unsign and notation methods test this result for "success".
		String httpUrl = "";
		String flag = "";
		String result = "";
		if(loginMsg.contains("serverIP") && loginMsg.contains("token"))
		{
			// url is a path joined to serverIP, so the callers pass only the endpoint constant.
			httpUrl = loginMsg.getString("serverIP", "")+url;
			params.put("token", loginMsg.getString("token", ""));
			Map<Object, Object>
			reply = oHttpRequest.doRequestPost(httpUrl,params);
			if (!reply.containsKey("success") && !reply.containsKey("result200")) {
				flag = oHttpRequest.getErrorInfo(reply);
				Log.i("doLayoutInfo:"+flag,flag);
			}
			else
			{
				result  = "success";
			}
		}
		else
		{
			result = "result";
			Log.i("doLayoutInfo:resutl","登录信息有误");
		}
		if(!StringUtils.isBlank(flag) && flag.equals("result") && autoLogin )
		{
			
		
			if(DocHelper.autoLoginSaveInfo(loginMsg))
			{
				// The retry result replaces this call's empty result. If autoLoginSaveInfo fails,
				// the empty string is returned.
				result = doLayoutInfo(mContext, oHttpRequest, loginMsg,params,url,false);
			}
			else
			{
				Log.i("doLayoutInfo:autoLogin","自动登录失败");
			}
		}
		
		return result;
	}
	
	//签发大样
	public static boolean doSignLayout(Context mContext, HttpRequestInterface oHttpRequest,SharedPreferences loginMsg,Map<Object, Object> params,boolean autoLogin)
	{
		// Needs pageID, targetLayoutName and mark. The method stamps the current time into params
		// as signTime before posting, and returns true only when doLayoutInfo returns "success".
		String flag = "";
		boolean isSuccess = false;
		String httpUrl = "";
	
		if(params.containsKey("pageID") && params.containsKey("targetLayoutName") && params.containsKey("mark"))
		{
			httpUrl = UrlConstants.URL_LAYOUT_SIGNLAYOUT;
			params.put("signTime", getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			flag = doLayoutInfo(mContext, oHttpRequest, loginMsg,params,httpUrl,autoLogin); 
		}
		else
		{
			// "paperInfo" is set only so that the "success" check below fails; no request is sent.
			flag = "paperInfo";
		}
		
		if(flag.equals("success"))
		{
			isSuccess  = true;
		}
		
		return isSuccess;
	}
	//获取现阶段时间
	public static String getCurrentDate(String dateFormat)
	{
		
		// An empty pattern falls back to yyyy-MM-dd HH:mm:ss, a 19-character timestamp. A new
		// SimpleDateFormat is built on each call in the default locale and time zone.
		if(dateFormat.equals("")){
			dateFormat = "yyyy-MM-dd HH:mm:ss";
		}
		SimpleDateFormat  formatter =   new SimpleDateFormat (dateFormat);   
		Date  curDate  = new Date(System.currentTimeMillis());//获取当前时间     
		return  formatter.format(curDate);  
	
	}
	//撤签大样
	public static boolean doUnSignLayout(Context mContext, HttpRequestInterface oHttpRequest,SharedPreferences loginMsg,Map<Object, Object> params,boolean autoLogin)
	{
		// Needs only pageID. Like doSignLayout, it reduces doLayoutInfo's string to true only for
		// "success".
		String flag = "";
		String httpUrl = "";
		boolean isFlag = false;
		if(params.containsKey("pageID") )
		{
			
			httpUrl = UrlConstants.URL_LAYOUT_UNSIGNLAYOUT;
			
			flag = doLayoutInfo(mContext, oHttpRequest, loginMsg,params,httpUrl,autoLogin); 
		}
		else
		{
			flag = "paperInfo";
		}
		
		if(flag.equals("success"))
		{
			isFlag  = true;
		}
		return isFlag;
	}
	
	//提交意见
	public static boolean doSubmitNotation(Context mContext, HttpRequestInterface oHttpRequest,SharedPreferences loginMsg,Map<Object, Object> params,boolean autoLogin)
	{
		// Needs pageID and notation. Missing keys return false without any request.
		String flag = "";
		String httpUrl = "";
		boolean success = false;
		
		if(params.containsKey("pageID") && params.containsKey("notation"))
		{
			httpUrl = UrlConstants.URL_LAYOUT_SUBMITNNOTATION;
			flag = doLayoutInfo(mContext, oHttpRequest, loginMsg,params,httpUrl,autoLogin); 
		}
		else
		{
			flag = "paperInfo";
		}
		
		if(flag.equals("success"))
		{
			success = true;
		}
		return success;
	}
	//获取页面报纸列表
	public static List doLayoutList(Context mContext, HttpRequestInterface oHttpRequest,SharedPreferences loginMsg,Map<Object, Object> params,String url,boolean autoLogin)
	{
		// Returns a raw list. When login data is missing it holds the single string "result", and
		// because flag stays blank no retry follows.
		List result = new ArrayList();
		String httpUrl = "";
		String flag = "";
		if(loginMsg.contains("serverIP") && loginMsg.contains("token"))
		{
			httpUrl = loginMsg.getString("serverIP", "")+url;
			params.put("token", loginMsg.getString("token", ""));
			oHttpRequest.doRequestPost(httpUrl,params);
			if (oHttpRequest.isErrorInfo(result.get(0).toString())) {
				flag = result.get(0).toString();
				Log.i("doLayoutList:"+flag,flag);
			}
		}
		else
		{
			result.add("result");
			Log.i("doLayoutList:resutl","登录信息有误");
		}
		if(!StringUtils.isBlank(flag) && flag.equals("result") && autoLogin )
		{
			
		
			if(DocHelper.autoLoginSaveInfo(loginMsg))
			{
				result.clear();
				result = doLayoutList(mContext, oHttpRequest, loginMsg,params,url,false);
			}
			else
			{
				Log.i("doLayoutList:autoLogin","自动登录失败");
			}
		}
		
		return result;
	}
	
	
	//版中流程
	public static  ArrayList<Map<String, String>> getDYFlowRecords(Context mContext, HttpRequestInterface oHttpRequest,SharedPreferences loginMsg, String pageID, boolean autoLogin){
		// On success the list holds one map per flow record. A server error gives a single
		// {"error": key} map, and missing login data gives an empty list with no request and no
		// retry.
		ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
		Map<Object, Object> params = new HashMap<Object, Object>();
		Map<String, String> flagMap = new HashMap<String, String>();
		String flag = "";
		if( loginMsg.contains("serverIP") && loginMsg.contains("token") )
		{
			params.put("token", loginMsg.getString("token", ""));
			params.put("pageID", pageID);
			String httpUrl  = loginMsg.getString("serverIP", "")+UrlConstants.URL_GET_LAYOUT_FLOWRECORDS;
			Map<Object, Object> result = oHttpRequest.doRequestPost( httpUrl,params);
			if(result.containsKey("layoutFlowRecords"))
			{
				String layoutFlowRecordsStr = result.get("layoutFlowRecords").toString();
				int lenLayout = layoutFlowRecordsStr.length();
				if(lenLayout >0 )
				{
					// An empty layoutFlowRecords string skips parsing and leaves the list empty. A
					// parse failure also ends in an empty list, which is only logged.
					dataList = strToArrayList(result.get("layoutFlowRecords").toString());
					if (dataList.size() <= 0)
					{
						Log.i("getDYFlowRecords", "getDYFlowRecords is empty");
					}
				}
			}
			else
			{
				flag = oHttpRequest.getErrorInfo(result);
				flagMap.put("error", flag);
				dataList.add(flagMap);
			}
		}
		if(!StringUtils.isBlank(flag))
		{
			if(flag.equals("result") && autoLogin)
			{
		
				if(DocHelper.autoLoginSaveInfo(loginMsg))
				{
					dataList.clear();
					dataList = getDYFlowRecords(mContext, oHttpRequest, loginMsg,pageID,false);
				}
				else
				{
					Log.i("getDYFlowRecords:autoLogin","自动登录失败");
				}
			}
		}
		return dataList;
	}
	
	
	//版中文件
	public static ArrayList<Map<String, String>> getDYFileList(Context mContext, HttpRequestInterface oHttpRequest,SharedPreferences loginMsg, String pageID, boolean autoLogin)
	{
		// Same flow as getDYFlowRecords, with one extra step: a "result" error always ends as a
		// single {"error": ...} map. It holds "listInfo" when no retry is allowed and "result"
		// when auto-login fails.
		ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
		Map<Object, Object> params = new HashMap<Object, Object>();
		Map<String, String> flagMap = new HashMap<String, String>();
		String flag = "";
		if( loginMsg.contains("serverIP") && loginMsg.contains("token") )
		{
			params.put("token", loginMsg.getString("token", ""));
			params.put("pageID", pageID);
			String httpUrl  = loginMsg.getString("serverIP", "")+UrlConstants.URL_GET_LAYOUT_FILELIST;
			Map<Object, Object> result = oHttpRequest.doRequestPost( httpUrl,params);
			if(result.containsKey("layoutFiles"))
			{
				String layoutFileStr  = result.get("layoutFiles").toString();
				int lenLayoutFile  = layoutFileStr.length();
				if(lenLayoutFile >0 )
				{
					dataList = strToArrayList(result.get("layoutFiles").toString());
					if (dataList.size() <= 0) 
					{
						Log.i("getDYFileList", "getDYFileList is empty");
					}
				}
			}
			else
			{
				flag = oHttpRequest.getErrorInfo(result);
				flagMap.put("error", flag);
				dataList.add(flagMap);
			}
			
		}
		if(!StringUtils.isBlank(flag))
		{
			if(flag.equals("result"))
			{
				if(autoLogin)
				{
					if(DocHelper.autoLoginSaveInfo(loginMsg))
					{
						dataList.clear();
						// The recursive call runs with autoLogin false, so if it hits "result"
						// again it returns {"error":"listInfo"}.
						dataList = getDYFileList(mContext, oHttpRequest, loginMsg,pageID, false);
					}
					else
					{
						dataList.clear();
						flagMap.put("error", "result");
						dataList.add(flagMap);
						Log.i("getDYFileList :autoLogin","自动登录失败");
					}
				}
				else
				{
					dataList.clear();
					flagMap.put("error", "listInfo");
					dataList.add(flagMap);
				}
			}
		}
		return dataList;
	}

	//已签核大样列表
	public static List<String> getSignLayoutList(Context mContext, HttpRequestInterface oHttpRequest,SharedPreferences loginMsg, String pageID, boolean autoLogin)
	{
		// Parses the reply's layoutNameList with the comma form of strToArrayList, so each name
		// loses its quotes. A server error puts the error key at index 0.
		List<String> list = new ArrayList<String>();
		String flag = "";
		Map<Object, Object> params = new HashMap<Object, Object>();
		Map<Object, Object> result = new HashMap<Object, Object>();
		String httpUrl ;
    	if( loginMsg.contains("serverIP") && loginMsg.contains("token"))
		{
			params.put("token", loginMsg.getString("token", ""));
			params.put("pageID", pageID);
			httpUrl = loginMsg.getString("serverIP", "")+UrlConstants.URL_LAYOUT_GET_SIGNLIST;
			result = oHttpRequest.doRequestPost(httpUrl, params);
			if(result.containsKey("layoutNameList"))
			{
				list = strToArrayList(result.get("layoutNameList").toString(),",");
			}
			else
			{
					flag = oHttpRequest.getErrorInfo(result);
					list.add(0, flag);
			}
		}
		else{
			// Unlike the list fetchers above, missing login data here sets "result", so auto-login
			// is tried even though no request was sent.
			flag = "result";
		}
    	
    	if(!StringUtils.isBlank(flag) && flag.equals("result") && autoLogin)
    	{
    		if(DocHelper.autoLoginSaveInfo(loginMsg))
			{
    			list.clear();
    			list = getSignLayoutList(mContext, oHttpRequest, loginMsg,pageID, false);
			}
			else{
				Log.i("getSignLayoutList :autoLogin","自动登录失败");
			}
    	}
    	
    	return list;
	}
	
	
	//已签核大样列表对应的信息
		public static Map<Object, Object> getSignLayoutListMsg(Context mContext, HttpRequestInterface oHttpRequest,SharedPreferences loginMsg, String docID, boolean autoLogin)
		{
			// Treats the reply as valid when it has "sysTopic" or "author" and returns that reply
			// map itself. Otherwise it returns {"result": message}, where the message comes from
			// getErrorMsg for the error key, or is a fixed text when login data is missing.
			Map<Object, Object> textDocDate = new HashMap<Object, Object>();
			String flag = "";
			Map<Object, Object> params = new HashMap<Object, Object>();
			String httpUrl ;
	    	if( loginMsg.contains("serverIP") && loginMsg.contains("token"))
			{
				httpUrl = loginMsg.getString("serverIP", "")+UrlConstants.URL_GET_LAYOUT_TEXT_DOC;
				params.put("token", loginMsg.getString("token", ""));
				params.put("docID", docID);
				Map<Object, Object> result = oHttpRequest.doRequestPost(httpUrl, params);
				if(result.containsKey("sysTopic") || result.containsKey("author"))
				{
					// The reply map replaces the empty one, so any extra keys the reply carries,
					// not just these two, reach the caller.
					textDocDate = result;
				}
				else
				{
					
					flag = oHttpRequest.getErrorInfo(result);
					textDocDate.put("result", oHttpRequest.getErrorMsg(flag));
				}
				
			}
			else
			{
					textDocDate.put("result", "登录信息有误");
			}
	    	
	    	if(!StringUtils.isBlank(flag) && flag.equals("result") && autoLogin)
	    	{
	    		if(DocHelper.autoLoginSaveInfo(loginMsg))
				{
	    			textDocDate.clear();
	    			textDocDate = getSignLayoutListMsg(mContext, oHttpRequest, loginMsg,docID, false);
				}
				else{
					Log.i("getSignLayoutList :autoLogin","自动登录失败");
				}
	    	}
	    	
	    	return textDocDate;
		}
		
		
		
		//已签核大样列表对应的信息
		public static Map<Object, Object> getSignLayoutListMsgImg(Context mContext, HttpRequestInterface oHttpRequest,SharedPreferences loginMsg, String docID, boolean autoLogin)
		{
			// Same flow as getSignLayoutListMsg, but posts to the image endpoint. The same two
			// keys decide success.
			Map<Object, Object> textDocDate = new HashMap<Object, Object>();
			String flag = "";
			Map<Object, Object> params = new HashMap<Object, Object>();
			String httpUrl ;
	    	if( loginMsg.contains("serverIP") && loginMsg.contains("token"))
			{
				httpUrl = loginMsg.getString("serverIP", "")+UrlConstants.URL_GET_LAYOUT_TEXT_DOC_IMG;
				params.put("token", loginMsg.getString("token", ""));
				params.put("docID", docID);
				Map<Object, Object> result = oHttpRequest.doRequestPost(httpUrl, params);
				if(result.containsKey("sysTopic") || result.containsKey("author"))
				{
					textDocDate = result;
					
				}
				else
				{
					
					flag = oHttpRequest.getErrorInfo(result);
					textDocDate.put("result", oHttpRequest.getErrorMsg(flag));
				}
				
			}
			else
			{
					textDocDate.put("result", "登录信息有误");
			}
	    	
	    	if(!StringUtils.isBlank(flag) && flag.equals("result") && autoLogin)
	    	{
	    		if(DocHelper.autoLoginSaveInfo(loginMsg))
				{
	    			textDocDate.clear();
	    			textDocDate = getSignLayoutListMsgImg(mContext, oHttpRequest, loginMsg,docID, false);
				}
				else{
					Log.i("getSignLayoutList :autoLogin","自动登录失败");
					
				}
	    	}
	    	
	    	return textDocDate;
		}
	//跳转到下个界面
	public static void startActivity(Activity instance,Bundle bundle,Class<?> clazz)
	{
		// Adds the bundle's extras to an explicit Intent for clazz and starts it from instance.
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(instance, clazz);
		instance.startActivity(intent);
	}
	
	//跳转到下个界面有返回值
	public static void startActivityForResult(Activity instance,Bundle bundle,Class<?> clazz,int iCode)
	{
		// iCode is the request code that comes back to instance's onActivityResult with the
		// started activity's result.
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(instance, clazz);
		instance.startActivityForResult(intent,iCode);
	}
	
	
	/**
	 * Shows a confirm dialog only when status equals "签发大样"; any other status does nothing.
	 * Confirming calls the params-based doUnSignLayout with autoLogin true and shows a short toast
	 * with the outcome.
	 */
	public static void doUnSignLayout(final Activity instance,final HttpRequestInterface oHttpRequest,String pageID , String status,String name)
	{
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(instance);;

		// The listener uses the application context for the "loginMsg" preferences and for the
		// toasts.
		final Context mContext  =  instance.getApplicationContext();
		final String strPageID = pageID;
		final HttpRequestInterface httpRequest = oHttpRequest;
			if	(status.equals("签发大样"))
			{
				final Map<Object, Object> params = new HashMap<Object, Object>();
				params.put("pageID", strPageID);
				builder.setTitle("撤签大样");
				builder.setMessage("是否撤签大样?");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// The preferences are read again at click time, so a token saved
								// by an earlier auto-login is the one used.
								if(doUnSignLayout(mContext, httpRequest, mContext.getSharedPreferences("loginMsg", Context.MODE_PRIVATE), params, true))
								{
									// A duration of 0 is Toast.LENGTH_SHORT.
									Toast.makeText(mContext,"撤签成功。", 0).show();
								}
								else
								{
									Toast.makeText(mContext,"撤签失败！", 0).show();
								}
								
							}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		
	}
	/**
	 * Builds a new params map holding only pageID and delegates to getPageLayout with autoLogin
	 * always true.
	 */
	public static  Map<String, String> getPageData(Context mContext, HttpRequestInterface oHttpRequest,SharedPreferences loginMsg,String pageID){
		
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("pageID", pageID);
		
		return  DaYangHelper.getPageLayout(mContext,oHttpRequest,loginMsg,params,true);
	}
	
	//获取报版（大样版次）阶段信息（ 查询此报纸版次之下的阶段列表 ）
	public static ArrayList<Map<String, String>> getPagerSection(Context mContext, HttpRequestInterface oHttpRequest,
			SharedPreferences loginMsg, Map<Object, Object> params,
			boolean autoLogin) {
		// Returns null when params is null or empty, when sections is empty, or on a server error.
		// A missing paperID, columnDate or login entry sets "result", so auto-login can run before
		// any request. Null params leave flag blank, so null is returned with no retry.
		ArrayList<Map<String, String>> dataList = null;
		String flag = "";
		String strUrl= "";
		if(params != null && params.size() > 0)
		{
			if(loginMsg.contains("token") && loginMsg.contains("serverIP") && params.containsKey("paperID") && params.containsKey("columnDate") )
			{
				params.put("token", loginMsg.getString("token", ""));
				strUrl = loginMsg.getString("serverIP", "")+UrlConstants.URL_GET_PAGERSECTION;
				Map<Object, Object> result = oHttpRequest.doRequestPost(strUrl,params);
				if (result.containsKey("sections")) {
					int total = result.get("sections").toString().length();
					if(total > 0 )
					{
						// strToArrayList can still return an empty list here if any section fails
						// to parse.
						dataList = strToArrayList(result.get("sections").toString());
					}
					else
					{
						dataList = null;
					
					}
				}
				else
				{
					flag = oHttpRequest.getErrorInfo(result);
					dataList = null;
				}
			}
			else
			{
				flag = "result";
			}
			
		}

		if(!StringUtils.isBlank(flag))
		{
			if(flag.equals("result") && autoLogin)
			{
				if(DocHelper.autoLoginSaveInfo(loginMsg))
				{
					// dataList is null after every error path above, so it is cleared only when it
					// was set.
					if(dataList != null)
					{
						dataList.clear();
					}
					dataList = getPagerSection(mContext,oHttpRequest,loginMsg,params,false);
				}
			}
		}
		
	
		return dataList;
		
	}
	
}
