/*
 * Logs in with credentials saved in SharedPreferences, then fetches category records from the
 * server and orders them by depth. getCategoryData posts the saved token to serverIP plus the
 * category URL and turns the "categorys" payload into a list of string maps. getListOfAllNode then
 * gives each map a "level" and returns the maps in that order. When the parameter check fails and
 * auto-login is allowed, it logs in again through autoLoginSaveInfo, which saves the new session
 * with saveLoginMsg, and retries once.
 */
package com.galvovex.mobile.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 分类处理类，用于登录用户认证，调用API获取分类基础数据
 * @category CategoryHelper
 * @category getCategoryData  用于获取分类数据
 * @category getListOfAllNode 进行Array排序用的
 * */
public class CategoryHelper {

	/**
	 * 自动及登录，并保存登录信息
	 * @param loginMsg 已存储的历史及登录信息
	 * @return 登录结果  【登录成功return true，登录失败return false】
	 * */	
	public static boolean autoLoginSaveInfo(SharedPreferences loginMsg) {
		HttpRequestInterface oHttpRequest = new HttpRequestInterface();
		Boolean flag = false;
		Map<Object,Object> loginInfo = new HashMap<Object, Object>();
		
		// Missing preference keys are sent as empty strings rather than omitted.
		loginInfo.put("userName" , loginMsg.getString("userName", ""));
		loginInfo.put("serverIP" , loginMsg.getString("serverIP", ""));
		loginInfo.put("password" , loginMsg.getString("password", ""));
		
		Map<Object, Object> loginResult = oHttpRequest.doLoginAuto(loginInfo);
		// Only the presence of "token" counts as success; the preferences are rewritten only in
		// that case.
		if(loginResult.containsKey("token")){
			saveLoginMsg(loginMsg, loginResult);
			flag = true;
		}
		return flag;
	}
	/**
	 * 保存登录成功后服务器返回的信息
	 * @param  loginMsg       已存储的历史及登录信息
	 * @param  params         Map<Object,Object>类型 存储登录服务器返回的信息
	 * */
	public static void saveLoginMsg(SharedPreferences loginMsg,Map<Object,Object> params) {
		// params must hold non-null values for all six keys, because each is converted with
		// toString; commit writes synchronously, so later reads see the new token.
		loginMsg.edit()
		        .putString("userName", params.get("userName").toString())
		        .putString("password", params.get("password").toString())
		        .putString("loginUrl", params.get("loginUrl").toString())
		        .putString("serverIP", params.get("serverIP").toString())
		        .putString("token", params.get("token").toString())
		        .putString("userLocalName" , params.get("userLocalName").toString())
		        .commit();
	}
	/**
	 * 用于获取分类数据
	 * @param  oHttpRequest 	HttpRequestInterface类型对象，用于与网络建立会话，获取数据
	 * @param  loginMsg 		已存储的历史及登录信息
	 * @param  strCategoryUrl	调用分类Category接口的URL
	 * @param  isAutoLogin		Boolean 类型 若Token过期则true为自动登录，flase为不自动登录
	 * @return ArrayList<Map<String, String>>格式的分类数据
	 * */
	public static ArrayList<Map<String, String>> getCategoryData(Context context,HttpRequestInterface oHttpRequest,SharedPreferences loginMsg,String strCategoryUrl,boolean isAutoLogin) {
		ArrayList<Map<String, String>> listCategoryData = new ArrayList<Map<String, String>>();
		String strError = "";
		Map<Object,Object> resultValue = new HashMap<Object, Object>();
		//验证登录信息是否存在，url是否存在
		if(loginMsg.contains("token") && !StringUtils.isBlank(strCategoryUrl)){
			String strToken = loginMsg.getString("token", "");
			String strUrl = loginMsg.getString("serverIP", "") + strCategoryUrl;
			Map<Object,Object> params = new HashMap<Object, Object>();
			params.put("token",strToken);
			
			resultValue = oHttpRequest.doRequestPost(strUrl, params);
			if(resultValue.containsKey("categorys")){
				int iSize = resultValue.size();
				if(iSize > 0){
					String strCategory = resultValue.get("categorys").toString();
					// A payload of two characters or fewer is treated as empty.
					if(strCategory.length() > 2){
						ArrayList<Map<String, String>> listStrData = new ArrayList<Map<String, String>>();
						ArrayList<Object>  listData = StringUtils.strToList(strCategory);
						int iSizeObj = listData.size();
						if(iSizeObj > 0){
							for(int i = 0; i < iSizeObj ; i++){
								// Unchecked cast: every element from strToList must really be a
								// Map of strings, or a ClassCastException follows here or later.
								Map<String, String> mapData = (Map<String, String>) listData.get(i);
								listStrData.add(mapData);
							}
							listCategoryData = getListOfAllNode(null , listStrData);
							if(listCategoryData.size() <= 0){
								listCategoryData.clear();
								Log.v("CategoryHelper: getCategoryData", "处理数据失败");
							}			
						}else{
							listCategoryData.clear();
							Log.v("CategoryHelper: getCategoryData", "获取数据转换失败");
						}						
					}else{
						listCategoryData.clear();
						Log.v("CategoryHelper: getCategoryData", "获取数据为空");
					}					
				}else{
					listCategoryData.clear();
					Log.v("CategoryHelper: getCategoryData", "获取数据为空");
				}				
			}else{
				// On the error path strError comes from the server response, so a retry happens
				// only if getErrorInfo returns exactly "result".
				strError = oHttpRequest.getErrorInfo(resultValue);
				Log.v("CategoryHelper: getCategoryData", "获取分类信息错误");
				listCategoryData.clear();
			}			
		}else{
			strError = "result";
			listCategoryData.clear();
			Log.v("CategoryHelper: getCategoryData", "获取分类信息时参数错误");
		}
		
		if(!StringUtils.isBlank(strError) && strError.equals("result") && isAutoLogin){//验证信息是否过期，过期则自动登录并重新获取分类信息
			if(autoLoginSaveInfo(loginMsg)){
				// Passing false caps the retry at one recursive call, so a failed second attempt
				// cannot loop.
				listCategoryData = getCategoryData(context, oHttpRequest, loginMsg, strCategoryUrl , false);
			}else{
				resultValue.clear();
				Log.v("CategoryHelper : getCategoryData"," 新闻专题自动登录失败");
			}
		}
		return listCategoryData;
	}
	
	/**
	 * 为nodeOfNo中的节点逐层赋予等级（level），并按等级顺序放入nodeOfLeve
	 * @param  nodeOfLeve  已赋等级的节点，为空时新建
	 * @param  nodeOfNo    需要处理的节点数据
	 * @return 给定等级顺序的Array数据
	 * */
	public static ArrayList<Map<String,String>> getListOfAllNode(ArrayList<Map<String, String>> nodeOfLeve , ArrayList<Map<String, String>> nodeOfNo) {

		int iSizeOfNode = nodeOfNo.size();
		// Counts the nodes that already had a level before this pass; it is compared below to
		// detect a pass that made no progress.
		int iLevelBefore = nodeOfLeve == null ? 0 : nodeOfLeve.size();
		if(iSizeOfNode > 0){
			if(nodeOfLeve == null){
				nodeOfLeve = new ArrayList<Map<String, String>>();
			}//end if
			
			for (int i = 0; i < iSizeOfNode; i++) {
				Map<String, String> mapNode = nodeOfNo.get(i);//从nodeOfNo取出的map
				
				// Levels are written into the caller's maps, so nodes levelled in an earlier pass
				// are skipped here.
				if(!mapNode.containsKey("level")){
					String strIsRoot = mapNode.get("isRootCategory").toString();		
					String strHasSub = mapNode.get("hasSubCategory").toString();
					// A node whose isRootCategory is "true" or blank becomes level 0; any other
					// value is looked up through parentID.
					if (!StringUtils.isBlank(strIsRoot) && "true".equals(strIsRoot)) {
						mapNode.put("level", "0");
						nodeOfLeve.add(mapNode);
					} else if (StringUtils.isBlank(strIsRoot)) {
						mapNode.put("level", "0");
						nodeOfLeve.add(mapNode);
					} else {
						String strParentId = mapNode.get("parentID").toString();
						//进行level登记，在nodeOfLeve里匹配
						int iNodeOfLevel  = nodeOfLeve.size();
						for(int j=0; j < iNodeOfLevel; j++){//nodeOfLeve数组
							Map<String, String> mapLevelNode = nodeOfLeve.get(j);
							String strID = mapLevelNode.get("categoryID").toString();
							int iLevel   = Integer.parseInt(mapLevelNode.get("level").toString()) + 1;
							if(strParentId.equals(strID)){//nodeOfLeve的categoryID和nodeOfNo的parentID
								mapNode.put("level", String.valueOf(iLevel));
								nodeOfLeve.add(mapNode);
							}
						}
					}
				}//end if "level" not exist
				
				
			}// end for 
		}// end if
		int iLevelNow = nodeOfLeve.size();
		int iNo = nodeOfNo.size();
		// 递归进行等级排序，如果没有剩下的数据要进行赋等级值则退出；一轮没有新节点得到等级时（父节点不在列表中），也退出
		return iLevelNow < iNo && iLevelNow > iLevelBefore ? getListOfAllNode(nodeOfLeve, nodeOfNo) : nodeOfLeve;
	}	// end getListOfAllNode
} //end class
