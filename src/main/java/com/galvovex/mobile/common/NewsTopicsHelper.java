/*
 * Sends news-topic requests to the server using login data kept in a SharedPreferences store. Each
 * public fetch reads the saved token and serverIP, puts the token into the caller's parameter map,
 * posts it through HttpRequestInterface and reshapes the reply. The stored token is the shared
 * state. When it is missing, or getErrorInfo yields "result", and auto-login is allowed, the
 * method logs in again through DocHelper and calls itself once with auto-login off, so there is at
 * most one retry. saveLoginMsg writes the fields those fetches later read.
 */
package com.galvovex.mobile.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NewsTopicsHelper {

    //自动登录
    public static boolean autoLoginSaveInfo(SharedPreferences loginMsg){
        //初始化
        HttpRequestInterface oHttpRequest = new HttpRequestInterface();
        Boolean flag = false;
        //用户填写的用户名，密码和服务器地址
        Map<Object, Object> loginInfo = new HashMap<Object,Object>(); //登录信息
        // The three saved credentials default to "", so a store that was never filled still sends
        // a request, just with empty values.
        loginInfo.put("userName", loginMsg.getString("userName",""));
        loginInfo.put("serverIP", loginMsg.getString("serverIP",""));
        loginInfo.put("password", loginMsg.getString("password",""));
        //登录结果获取
        Map<Object, Object> loginResult = oHttpRequest.doLoginAuto(loginInfo);
        // Only a reply holding "token" counts as success. The whole reply, not the entered data,
        // is then saved, so it must carry every key saveLoginMsg reads.
        if (loginResult.containsKey("token")) {
            saveLoginMsg(loginMsg,loginResult);
            flag = true;
        }
        return flag;
    }

    //保存登录信息到loginMsg
    public static void saveLoginMsg(SharedPreferences loginMsg , Map<Object, Object> params){
        // All six keys must be present with non-null values, or toString() throws. commit() writes
        // synchronously, so the new token is stored before any retry reads it back.
        loginMsg.edit()
                .putString("userName", params.get("userName").toString())
                .putString("password", params.get("password").toString())
                .putString("loginUrl", params.get("loginUrl").toString())
                .putString("serverIP", params.get("serverIP").toString())
                .putString("token", params.get("token").toString())
                .putString("userLocalName", params.get("userLocalName").toString())
                .commit();
    }

    //获取新闻专题列表信息
    public static ArrayList<Map<String, String>> getNewsTopicsDataList(Context context, HttpRequestInterface oHttpRequest, SharedPreferences loginMsg, Map<Object, Object> newsTopicsParams, boolean isAutoLogin) {
        //初始化
        ArrayList<Map<String, String>> newsTopicsListResult = new ArrayList<Map<String, String>>();//返回值
        // Holds error text from the server or the missing-token mark; only the exact value
        // "result" later starts auto-login.
        String strFlag = "";
        Map<Object, Object> mapResult = new HashMap<Object, Object>();
        //检查token是否存在
        if (loginMsg.contains("token")) {
            String strToken = loginMsg.getString("token", "");
            //检查参数是否存在
            if (newsTopicsParams.containsKey("begin") && newsTopicsParams.containsKey("count")) {
                //获取数据
                String str_url = loginMsg.getString("serverIP", "") + UrlConstants.URL_GET_NEWSTOPICS_LIST;
                // The token goes into the caller's own map, so the caller keeps it afterwards and
                // a retry overwrites it with the fresh token.
                newsTopicsParams.put("token", strToken);
                mapResult = oHttpRequest.doRequestPost(str_url, newsTopicsParams);
                if (mapResult.containsKey("rows")) {//判断是否获取到row值
                    // rows is the total the server reports, sent as text and parsed here; a
                    // non-numeric value throws NumberFormatException.
                    int iRows = Integer.parseInt(mapResult.get("rows").toString());
                    if (iRows > 0) {//判断获取到的总数据是否为大于0
                        ArrayList<Object> listData = StringUtils.strToList(mapResult.get("topics").toString());
                        int iListData = listData.size();
                        // A first element equal to "Exception" is taken as a failed conversion of
                        // the topics string, giving null.
                        if (iListData > 0 && !"Exception".equals(listData.get(0).toString())) {//判断数据是否正常
                            // What remains of the reply without its topics becomes a header at
                            // index 0, holding rows and any other fields the server sent.
                            mapResult.remove("topics");
                            listData.add(0, mapResult);//向ArrayList<Object>插入row和start
                            //改写数据格式
                            for (int i = 0; i < iListData + 1; i++) {
                                // Unchecked cast: every element, header included, must really be a
                                // Map, or a ClassCastException is thrown here.
                                Map<String, String> mapData = (Map<String, String>) listData.get(i);
                                newsTopicsListResult.add(mapData);
                            }
                        } else {
                            newsTopicsListResult = null;
                            Log.v("NewsTopicsHelper : getNewsTopicsDataList", " 新闻专题转换数据出错");
                        }
                    } else {
                        //暂无数据
                        Map<String, String> emptyRows = new HashMap<String, String>();
                        emptyRows.put("rows", "0");
                        newsTopicsListResult.clear();
                        newsTopicsListResult.add(emptyRows);
                        Log.v("NewsTopicsHelper : getNewsTopicsDataList", " 新闻专题暂无数据");
                    }
                } else {
                    strFlag = oHttpRequest.getErrorInfo(mapResult);//返回错误信息
                    newsTopicsListResult = null;
                    Log.v("NewsTopicsHelper : getNewsTopicsDataList", " 新闻专题请求数据报错");
                }
            }else{
                newsTopicsListResult = null;
                Log.v("NewsTopicsHelper : getNewsTopicsDataList", " 新闻专题请求时参数丢失");
            }
        }else {
            // A missing token is marked with the same "result" flag the server error path may
            // yield, so both reach auto-login.
            strFlag = "result";//令登录状态异常
            newsTopicsListResult = null;
            Log.v("NewsTopicsHelper : getNewsTopicsDataList", " 新闻专题登录信息不详");
        }
        //免密登录
        if(!StringUtils.isBlank(strFlag)&&strFlag.equals("result")&&isAutoLogin){
            if(DocHelper.autoLoginSaveInfo(loginMsg)){
                mapResult.clear();
                // The nested call passes false, so a token that is rejected again ends there
                // instead of looping.
                newsTopicsListResult =getNewsTopicsDataList(context,oHttpRequest,loginMsg,newsTopicsParams,false);
            }else{
                newsTopicsListResult = null;
                Log.v("NewsTopicsHelper : getNewsTopicsDataList", " 新闻专题自动登录失败");
            }
        }
        return newsTopicsListResult;
    }

    /**
     * 获取新闻专题详细信息
     *
     * @param context     上下文 (可转换成Activity使用)
     * @param oHttpRequest http请求服务(调用登录后获取的数据)
     * @param loginMsg    SharedPreferences
     * @param mItemParams 信息参数
     * @return 新闻专题详细信息
     */
    public static Map<String,String> getNewsTopicsDataInfo(Context context,HttpRequestInterface oHttpRequest,SharedPreferences loginMsg,Map<Object, Object> mItemParams,boolean isAutoLogin) {
        //初始化返回值
        Map<String, String> mapNewsTopicsInfoResult = new HashMap<String, String>();
        String errorFlag = "";
        Map<Object, Object> mapItemsInfo = new HashMap<Object, Object>();
        //检查token是否存在
        if(loginMsg.contains("token")){
            String strToken = loginMsg.getString("token","");
            //判断新闻专题ID(topicID)是否存在
            if(mItemParams.containsKey("topicID")){
                //获取数据
                String strUrl = loginMsg.getString("serverIP","") + UrlConstants.URL_GET_NEWSTOPICS_INFO;
                mItemParams.put("token",strToken);
                //请求结果处理
                mapItemsInfo = oHttpRequest.doRequestPost(strUrl,mItemParams);
                // A reply with zero or one entry is treated as an error and handed to
                // getErrorInfo; two or more are copied as data.
                if (mapItemsInfo.size() > 1) {//长度大于1则数据正确
                    Iterator<Object> keys = mapItemsInfo.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next().toString();
                        // Each value is stored through toString(), so numbers and nested values
                        // reach the caller as text.
                        String value = mapItemsInfo.get(key).toString();
                        mapNewsTopicsInfoResult.put(key, value);
                    }
                }else{
                    mapNewsTopicsInfoResult = null;
                    //返回错误信息
                    errorFlag = oHttpRequest.getErrorInfo(mapItemsInfo);
                    Log.v("NewsTopicsHelper : getNewsTopicsDataInfo" , "获取新闻详细信息时错误!");

                }
            }else{
                mapNewsTopicsInfoResult = null;
                Log.v("NewsTopicsHelper : getNewsTopicsDataInfo" , "获取新闻详细信息时请求参数错误!");
            }
        }else {
            // Without a token the result is null unless auto-login below succeeds and the retry
            // returns data.
            mapNewsTopicsInfoResult = null;
            errorFlag = "result"; //令登录状态异常
        }
        //免密登录
        if(!StringUtils.isBlank(errorFlag) && errorFlag.equals("result") && isAutoLogin){
            if(DocHelper.autoLoginSaveInfo(loginMsg)){
                mapItemsInfo.clear();
                mapNewsTopicsInfoResult = getNewsTopicsDataInfo(context,oHttpRequest,loginMsg,mItemParams,false);
            }else{
                mapNewsTopicsInfoResult = null;
                Log.v("NewsTopicsHelper : getNewsTopicsDataInfo" , " 新闻专题自动登录失败");
            }
        }
        return mapNewsTopicsInfoResult;
    }

    /**
     * @param context     上下文 (可转换成Activity使用)
     * @param oHttpRequest http请求服务(调用登录后获取的数据)
     * @param loginMsg    SharedPreferences
     * @param itemParams  item参数(title，principal，source)
     *                   title:添加新闻专题必须有的  principal:负责人必须有的  source:来源必须有的
     * @return 添加结果，请求失败时为错误信息
     */
    public static String addNewsTopicsInfo(Context context,HttpRequestInterface oHttpRequest,SharedPreferences loginMsg,Map<Object, Object> itemParams,boolean isAutoLogin){

        Map<Object, Object> mapResult = new HashMap<Object, Object>();
        String errorFlag = "";
        // Stays null for missing parameters or a failed auto-login, and is set to getErrorInfo's
        // text on a server error, so callers get null, an error string, or the success value.
        String strGrabCluesResult = null;

        //判断登录状态是否正常(token是否存在)
        if (loginMsg.contains("token")) {
            String strToken = loginMsg.getString("token", "");
            //检查参数(标题，负责人，来源是否存在)
            if(itemParams.containsKey("title") && itemParams.containsKey("principal") && itemParams.containsKey("source")){
                //获取数据
                String strUrl =loginMsg.getString("serverIP","") + UrlConstants.URL_GET_NEWSTOPICS_ADD_JSON;
                itemParams.put("token",strToken);
                mapResult = oHttpRequest.doRequestPost(strUrl,itemParams);
                if(mapResult.containsKey("success")){
                    // On success the value is returned at once, skipping the auto-login block.
                    return mapResult.get("success").toString();
                }else{
                    errorFlag = oHttpRequest.getErrorInfo(mapResult);
                    strGrabCluesResult = errorFlag;
                    Log.v("NewsTopicsHelper : addNewsTopicsInfo" , "添加新闻专题时请求失败");
                }
            }else{
                Log.v("NewsTopicsHelper : addNewsTopicsInfo" , "添加新闻专题时请求信息丢失");
            }
        }else {
            errorFlag = "result";  //令登录状态异常
            Log.v("NewsTopicsHelper : addNewsTopicsInfo" , "添加新闻专题时登录信息丢失");

        }
        //免密登录
        if(!StringUtils.isBlank(errorFlag)&&errorFlag.equals("result")&&isAutoLogin){
            if(DocHelper.autoLoginSaveInfo(loginMsg)){
                mapResult.clear();
                // The retry's own result, success value, error text or null, is passed straight
                // back.
                return addNewsTopicsInfo(context ,oHttpRequest ,loginMsg ,itemParams , false);
            }else {
                strGrabCluesResult = null;
                Log.v("NewsTopicsHelper : addNewsTopicsInfo" , " 添加新闻专题自动登录失败");
            }
        }
        return strGrabCluesResult;
    }

}
