/*
 * Wraps the interview-task server calls: fetching a page of tasks, fetching one task's details and
 * posting a task report. Each method reads the stored token and serverIP from the login
 * preferences, adds the token to the caller's parameter map and POSTs to serverIP plus a
 * UrlConstants path through the shared HttpRequestInterface. When the stored token is absent, or
 * the error info of a failed reply equals "result", and isAutoLogin is true, the method logs in
 * again through DocHelper and calls itself once with isAutoLogin false. A request is therefore
 * retried at most once, and failures come back as null.
 */
package com.galvovex.mobile.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InterViewTaskHelper {
	/**登录*/
	public static boolean autoLoginSaveInfo(SharedPreferences loginMsg) {
		// Logs in again with the stored user name, server address and password, sending empty
		// strings for missing ones. A reply holding a token counts as success and is written back
		// to loginMsg.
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
	 * Every one of the six keys must be present in insertInfo, because an absent key makes
	 * toString throw NullPointerException. commit writes synchronously, so the new token can be
	 * read as soon as this returns.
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
	 * Returns a page of tasks chosen by begin and count. On success, element 0 is the reply map
	 * without its tasks entry and the tasks follow it. Zero rows gives the single map {rows=0};
	 * every other failure gives null.
	 */
	public static ArrayList<Map<String, String>> getTasksDataList(Context context,HttpRequestInterface oHttpRequest,
			SharedPreferences loginMsg, Map<Object, Object> tasksParams,
			boolean isAutoLogin) {
		ArrayList<Map<String, String>> tasksListResult = new ArrayList<Map<String, String>>();
		String strFlag = "";
		Map<Object, Object> mapResult = new HashMap<Object, Object>();
		if (loginMsg.contains("token")) {
			String strToken = loginMsg.getString("token", "");
			if (tasksParams.containsKey("begin")
					&& tasksParams.containsKey("count")) {
				String str_url = loginMsg.getString("serverIP", "").concat(
						UrlConstants.URL_GET_TASK_GETTASKS);
				// This changes the caller's map, so the token stays in tasksParams; a retry puts
				// the refreshed token over it.
				tasksParams.put("token", strToken);
				mapResult = oHttpRequest.doRequestPost(str_url, tasksParams);
				if (mapResult.containsKey("rows")) {
					int iRows = Integer.parseInt(mapResult.get("rows")
							.toString());
					if (iRows > 0) {
						ArrayList<Object> listData = StringUtils
								.strToList(mapResult.get("tasks").toString());
						int iListData = listData.size();
						// A first element reading Exception marks tasks text that strToList could
						// not parse, and is handled like an empty list.
						if (iListData > 0
								&& !"Exception".equals(listData.get(0).toString())) {
							mapResult.remove("tasks");
							// Prepending the header shifts the tasks by one: rows=3 with three
							// parsed tasks gives a list of four, hence the loop bound iListData +
							// 1.
							listData.add(0, mapResult);
							for (int i = 0; i < iListData + 1; i++) {
								Map<String, String> mapData = (Map<String, String>) listData
										.get(i);
								tasksListResult.add(mapData);
							}
						} else {
							tasksListResult = null;
							Log.v("NewsCluesHelper : getTasksDataList",
									" 采访任务转换数据出错");
						}
					} else {
						Map<String, String> emptyRows = new HashMap<String, String>();
						emptyRows.put("rows", "0");
						tasksListResult.clear();
						tasksListResult.add(emptyRows);
						Log.v("NewsCluesHelper : getTasksDataList",
								" 采访任务暂无数据");
					}
				} else {
					// Only error info equal to "result" leads to re-login below; any other error
					// returns null with no retry.
					strFlag = oHttpRequest.getErrorInfo(mapResult);
					tasksListResult = null;
					Log.v("NewsCluesHelper : getTasksDataList",
							" 采访任务请求数据报错");
				}
			} else {
				tasksListResult = null;
				Log.v("NewsCluesHelper : getTasksDataList",
						" 采访任务请求时参数丢失");
			}
		} else {
			strFlag = "result";
			tasksListResult = null;
			Log.v("NewsCluesHelper : getTasksDataList",
					" 采访任务登录信息不详");
		}
		if (!StringUtils.isBlank(strFlag) && strFlag.equals("result")
				&& isAutoLogin) {
			// 自动登录,若登录失败则返回
			if (DocHelper.autoLoginSaveInfo(loginMsg)) {
				mapResult.clear();
				tasksListResult = getTasksDataList(context,oHttpRequest,loginMsg, tasksParams, false);
			} else {
				tasksListResult = null;
				Log.v("NewsCluesHelper : getTasksDataList",
						" 采访任务自动登录失败");
			}
		}
		return tasksListResult;
	}
	public static Map<String, String> getTasksDataInfo(Context context,HttpRequestInterface oHttpRequest,
			SharedPreferences loginMsg, Map<Object, Object> mItemParams,
			boolean isAutoLogin) {
		Map<String, String> mapTasksInfoResult = new HashMap<String, String>();
		String errorFlag = "";
		Map<Object, Object> mapItemsInfo = new HashMap<Object, Object>();
		if (loginMsg.contains("token")) {
			String strToken = loginMsg.getString("token", "");
			if (mItemParams.containsKey("taskID")) {
				String strUrl = loginMsg.getString("serverIP", "").concat(
						UrlConstants.URL_GET_TASK_GETTASKINFO);
				mItemParams.put("token", strToken);
				mapItemsInfo = oHttpRequest.doRequestPost(strUrl, mItemParams);
				// A reply with at most one entry is taken as an error reply, not as task data.
				if (mapItemsInfo.size() > 1) {
					Iterator<Object> keys = mapItemsInfo.keySet()
							.iterator();
					while (keys.hasNext()) {
						String key = keys.next().toString();
						String value = mapItemsInfo.get(key).toString();
						mapTasksInfoResult.put(key, value);
					}
				} else {
					mapTasksInfoResult = null;
					errorFlag = oHttpRequest.getErrorInfo(mapItemsInfo);
				}
			} else {
				// A missing taskID returns null and never leads to re-login, because errorFlag
				// stays empty.
				mapTasksInfoResult = null;
				Log.v("InterViewTaskHelper : getNewsCluesDataInfo", "获取采访任务信息时请求参数错误!");
			}
		} else {
			mapTasksInfoResult = null;
			errorFlag = "result";
		}
		if (!StringUtils.isBlank(errorFlag) && errorFlag.equals("result")
				&& isAutoLogin) {
			// 自动登录,若登录失败则返回
			if (DocHelper.autoLoginSaveInfo(loginMsg)) {
				mapItemsInfo.clear();
				mapTasksInfoResult = getTasksDataInfo(context,oHttpRequest,loginMsg, mItemParams,
						false);
			} else {
				mapTasksInfoResult = null;
				Log.v("InterViewTaskHelper : getNewsCluesDataList",
						" 采访任务自动登录失败");
			}
		}
		return mapTasksInfoResult;
	}
	/**
	 * Returns the server's success value as text, or the error info string when success is absent.
	 * Returns null when taskID or the token is missing, or when re-login fails.
	 */
	public static String saveTasksInfo(Context context,HttpRequestInterface oHttpRequest,
			SharedPreferences loginMsg, Map<Object, Object> itemParams,
			boolean isAutoLogin) {
		Map<Object, Object> mapResult = new HashMap<Object, Object>();
		String errorFlag = "";
		String strTasksResult;
		if (loginMsg.contains("token")) {
			String strToken = loginMsg.getString("token", "");
			if (itemParams.containsKey("taskID")) {
				String strUrl = loginMsg.getString("serverIP", "").concat(
						UrlConstants.URL_GET_TASK_SAVETASKCOMMENT);
				itemParams.put("token", strToken);
				mapResult = oHttpRequest.doRequestPost(strUrl, itemParams);
				if (mapResult.containsKey("success")) {
					strTasksResult = mapResult.get("success").toString();
				} else {
					errorFlag = oHttpRequest.getErrorInfo(mapResult);
					// Callers receive the error text in place of a success value. When it equals
					// "result" and isAutoLogin is set, the retry's result replaces it.
					strTasksResult = errorFlag;
					Log.v("InterViewTaskHelper : getGrabClueInfo",
							"汇报采伐任务时请求失败");
				}
			} else {
				strTasksResult = null;
				Log.v("InterViewTaskHelper : getGrabClueInfo",
						"汇报采伐任务时请求信息丢失");
			}
		} else {
			errorFlag = "result";
			strTasksResult = null;
			Log.v("InterViewTaskHelper : getGrabClueInfo",
					"汇报采伐任务时登录信息丢失");
		}
		if (!StringUtils.isBlank(errorFlag) && errorFlag.equals("result")
				&& isAutoLogin) {
			// 自动登录,若登录失败则返回
			if (DocHelper.autoLoginSaveInfo(loginMsg)) {
				mapResult.clear();
				strTasksResult = saveTasksInfo(context,oHttpRequest,loginMsg, itemParams,
						false);
			} else {
				strTasksResult = null;
				Log.v("InterViewTaskHelper : getNewsCluesDataList",
						" 汇报采伐任务自动登录失败");
			}
		}
		return strTasksResult;
	}
}
