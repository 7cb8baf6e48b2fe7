/*
 * Wraps the news-clue server calls: listing a page of clues, fetching one clue's details and
 * grabbing a clue. Every method takes the token and serverIP from the login preferences, writes
 * the token into the caller's parameter map and POSTs to serverIP joined with a UrlConstants path.
 * Each method has the same recovery rule. If the token is missing from preferences, or a failed
 * reply's error info is "result", and isAutoLogin is true, it logs in again via DocHelper and
 * repeats itself once with isAutoLogin false. Null signals failure in the list and detail calls.
 */
package com.galvovex.mobile.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NewsCluesHelper {
	/**登录*/
	public static boolean autoLoginSaveInfo(SharedPreferences loginMsg) {
		// Sends the saved userName, serverIP and password, as empty strings when unset, to
		// doLoginAuto. Only a reply containing token is saved and reported as true.
		HttpRequestInterface oHttpRequest = new HttpRequestInterface();
		Boolean flag = false;
		Map<Object, Object> loginInfo = new HashMap<Object, Object>();
		loginInfo.put("userName", loginMsg.getString("userName", ""));
		loginInfo.put("serverIP", loginMsg.getString("serverIP", ""));
		loginInfo.put("password", loginMsg.getString("password", ""));
		Map<Object, Object> mapResult = oHttpRequest.doLoginAuto(loginInfo);
		if (mapResult.containsKey("token")) {
			saveLoginMsg(loginMsg, mapResult);
			flag = true;
		}
		return flag;
	}
	/**
	 * insertInfo must hold all six keys, or toString on an absent one throws NullPointerException.
	 * commit is synchronous, so later reads see the new token at once.
	 */
	public static void saveLoginMsg(SharedPreferences loginMsg,
			Map<Object, Object> insertInfo) {
		loginMsg.edit()
			.putString("userName", insertInfo.get("userName").toString())
			.putString("password", insertInfo.get("password").toString())
			.putString("loginUrl", insertInfo.get("loginUrl").toString())
			.putString("serverIP", insertInfo.get("serverIP").toString())
			.putString("token", insertInfo.get("token").toString())
			.putString("userLocalName", insertInfo.get("userLocalName").toString())
			.commit();
	}
	/**
	 * Lists clues for the begin and count in newsCluesParams. The result holds the reply header
	 * map first, then one map per clue. No rows yields the single map {rows=0}. A missing
	 * parameter, failed request, unparsable clues or failed re-login yields null.
	 */
	public static ArrayList<Map<String, String>> getNewsCluesDataList(Context context,HttpRequestInterface oHttpRequest,
			SharedPreferences loginMsg, Map<Object, Object> newsCluesParams,
			boolean isAutoLogin) {
		ArrayList<Map<String, String>> newsCluesListResult = new ArrayList<Map<String, String>>();
		String strFlag = "";
		Map<Object, Object> mapResult = new HashMap<Object, Object>();
		if (loginMsg.contains("token")) {
			String strToken = loginMsg.getString("token", "");
			if (newsCluesParams.containsKey("begin")
					&& newsCluesParams.containsKey("count")) {
				String str_url = loginMsg.getString("serverIP", "").concat(
						UrlConstants.URL_GET_NEWSCLUES_LIST);
				// The token is left in the caller's map; a retry overwrites it with the refreshed
				// one.
				newsCluesParams.put("token", strToken);
				mapResult = oHttpRequest.doRequestPost(str_url, newsCluesParams);
				if (mapResult.containsKey("rows")) {
					int iRows = Integer.parseInt(mapResult.get("rows")
							.toString());
					if (iRows > 0) {
						ArrayList<Object> listData = StringUtils
								.strToList(mapResult.get("clues").toString());
						int iListData = listData.size();
						// When strToList cannot parse the clues text, its first element reads
						// Exception, and that case is handled like an empty list.
						if (iListData > 0
								&& !"Exception".equals(listData.get(0).toString())) {
							mapResult.remove("clues");
							// The header goes in at index 0, so rows=2 with two parsed clues gives
							// three entries, and the loop runs iListData + 1 times.
							listData.add(0, mapResult);
							for (int i = 0; i < iListData + 1; i++) {
								Map<String, String> mapData = (Map<String, String>) listData
										.get(i);
								newsCluesListResult.add(mapData);
							}
						} else {
							newsCluesListResult = null;
							Log.v("NewsCluesHelper : getNewsCluesDataList",
									" 新闻线索转换数据出错");
						}
					} else {
						Map<String, String> emptyRows = new HashMap<String, String>();
						emptyRows.put("rows", "0");
						newsCluesListResult.clear();
						newsCluesListResult.add(emptyRows);
						Log.v("NewsCluesHelper : getNewsCluesDataList",
								" 新闻线索暂无数据");
					}
				} else {
					// Re-login happens below only when this error info is exactly "result"; other
					// errors just return null.
					strFlag = oHttpRequest.getErrorInfo(mapResult);
					newsCluesListResult = null;
					Log.v("NewsCluesHelper : getNewsCluesDataList",
							" 新闻线索请求数据报错");
				}
			} else {
				newsCluesListResult = null;
				Log.v("NewsCluesHelper : getNewsCluesDataList",
						" 新闻线索请求时参数丢失");
			}
		} else {
			strFlag = "result";
			newsCluesListResult = null;
			Log.v("NewsCluesHelper : getNewsCluesDataList",
					" 新闻线索登录信息不详");
		}
		// Passing false to the recursive call stops a second re-login if the retry fails too.
		if (!StringUtils.isBlank(strFlag) && strFlag.equals("result")
				&& isAutoLogin) {
			// 自动登录,若登录失败则返回
			if (DocHelper.autoLoginSaveInfo(loginMsg)) {
				mapResult.clear();
				newsCluesListResult = getNewsCluesDataList(context,oHttpRequest,loginMsg, newsCluesParams, false);
			} else {
				newsCluesListResult = null;
				Log.v("NewsCluesHelper : getNewsCluesDataList",
						" 新闻线索自动登录失败");
			}
		}
		return newsCluesListResult;
	}
	public static Map<String, String> getNewsCluesDataInfo(Context context,HttpRequestInterface oHttpRequest, 
	        SharedPreferences loginMsg, Map<Object, Object> mItemParams,
			boolean isAutoLogin) {
		Map<String, String> mapNewsCluesInfoResult = new HashMap<String, String>();
		String errorFlag = "";
		Map<Object, Object> mapItemsInfo = new HashMap<Object, Object>();
		if (loginMsg.contains("token")) {
			String strToken = loginMsg.getString("token", "");
			if (mItemParams.containsKey("clueID")) {
				String strUrl = loginMsg.getString("serverIP", "").concat(
						UrlConstants.URL_GET_NEWSCLUES_INFO);
				mItemParams.put("token", strToken);
				mapItemsInfo = oHttpRequest.doRequestPost(strUrl, mItemParams);
				// At most one entry in the reply is treated as an error; otherwise each key and
				// value is copied as text.
				if (mapItemsInfo.size() > 1) {
					Iterator<Object> keys = mapItemsInfo.keySet()
							.iterator();
					while (keys.hasNext()) {
						String key = keys.next().toString();
						String value = mapItemsInfo.get(key).toString();
						mapNewsCluesInfoResult.put(key, value);
					}
				} else {
					mapNewsCluesInfoResult = null;
					errorFlag = oHttpRequest.getErrorInfo(mapItemsInfo);
				}
			} else {
				// A missing clueID returns null without re-login, since errorFlag is still empty.
				mapNewsCluesInfoResult = null;
				Log.v("NewsCluesHelper : getNewsCluesDataInfo", "获取新闻详细信息时请求参数错误!");
			}
		} else {
			mapNewsCluesInfoResult = null;
			errorFlag = "result";
		}
		if (!StringUtils.isBlank(errorFlag) && errorFlag.equals("result")
				&& isAutoLogin) {
			// 自动登录,若登录失败则返回
			if (DocHelper.autoLoginSaveInfo(loginMsg)) {
				mapItemsInfo.clear();
				mapNewsCluesInfoResult = getNewsCluesDataInfo(context,oHttpRequest,loginMsg,
						mItemParams, false);
			} else {
				mapNewsCluesInfoResult = null;
				Log.v("NewsCluesHelper : getNewsCluesDataList",
						" 新闻线索自动登录失败");
			}
		}
		return mapNewsCluesInfoResult;
	}
	/**
	 * Tries to grab the clue named by clueID. Returns the reply's success value as text, or the
	 * error info when success is absent. Returns null when clueID or the token is missing, or when
	 * re-login fails.
	 */
	public static String getGrabClueInfo(Context context, HttpRequestInterface oHttpRequest, 
	        SharedPreferences loginMsg, Map<Object, Object> itemParams, boolean isAutoLogin) {
		Map<Object, Object> mapResult = new HashMap<Object, Object>();
		String errorFlag = "";
		String strGrabCluesResult;
		if (loginMsg.contains("token")) {
			String strToken = loginMsg.getString("token", "");
			if (itemParams.containsKey("clueID")) {
				String strUrl = loginMsg.getString("serverIP", "").concat(
						UrlConstants.URL_GET_NEWSCLUES_GRABCLUE);
				itemParams.put("token", strToken);
				mapResult = oHttpRequest.doRequestPost(strUrl, itemParams);
				if (mapResult.containsKey("success")) {
					strGrabCluesResult = mapResult.get("success").toString();
				} else {
					errorFlag = oHttpRequest.getErrorInfo(mapResult);
					// The error info itself becomes the return value. If it is "result" and
					// isAutoLogin holds, the retry's result replaces it.
					strGrabCluesResult = errorFlag;
					Log.v("NewsCluesHelper : getGrabClueInfo",
							"抢占新闻线索时请求失败");
				}
			} else {
				strGrabCluesResult = null;
				Log.v("NewsCluesHelper : getGrabClueInfo",
						"抢占新闻线索时请求信息丢失");
			}
		} else {
			errorFlag = "result";
			strGrabCluesResult = null;
			Log.v("NewsCluesHelper : getGrabClueInfo",
					"抢占新闻线索时登录信息丢失");
		}
		if (!StringUtils.isBlank(errorFlag) && errorFlag.equals("result")
				&& isAutoLogin) {
			// 自动登录,若登录失败则返回
			if (DocHelper.autoLoginSaveInfo(loginMsg)) {
				mapResult.clear();
				strGrabCluesResult = getGrabClueInfo(context,oHttpRequest,loginMsg, itemParams,
						false);
			} else {
				strGrabCluesResult = null;
				Log.v("NewsCluesHelper : getNewsCluesDataList",
						" 新闻线索自动登录失败");
			}
		}
		return strGrabCluesResult;
	}
}
