/*
 * Fetches search results, document text and document image data for the logged-in user. Each call
 * adds the saved token and posts to the saved server through HttpRequestInterface. When a reply's
 * error name is "result" and autoLogin is true, it logs in again through
 * DocHelper.autoLoginSaveInfo and retries once with autoLogin false, so the retry cannot recurse
 * again.
 */
package com.galvovex.mobile.common;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchHelper {

	/** 检索稿件：rows为总数，docs为本页稿件列表 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getSearchDocs(SharedPreferences loginMsg, String keyword, int begin, int count, boolean autoLogin) {
		Map<String, Object> searchMap = new HashMap<String, Object>();
		ArrayList<Map<String, String>> docs = new ArrayList<Map<String, String>>();
		// These defaults mean any failure still returns a map with rows "0" and an empty docs
		// list.
		searchMap.put("rows", "0");
		searchMap.put("docs", docs);
		Map<Object, Object> params = new HashMap<Object, Object>();
		// Escaped here because toJson quotes strings without escaping them; begin and count are
		// sent as bare numbers.
		params.put("keyword", JSONHelper.String2Json(keyword));
		params.put("begin", begin);
		params.put("count", count);
		Map<Object, Object> result = request(loginMsg, UrlConstants.URL_SEARCH, params);
		if (result.containsKey("rows")) {
			searchMap.put("rows", result.get("rows").toString());
			if (result.containsKey("docs")) {
				// docs arrives as JSON text, since request turns nested values into strings;
				// entries that are not maps are dropped.
				for (Object item : StringUtils.strToList(result.get("docs").toString())) {
					if (item instanceof Map) {
						docs.add((Map<String, String>) item);
					}
				}
			}
		} else if (autoLogin && "result".equals(new HttpRequestInterface().getErrorInfo(result)) && DocHelper.autoLoginSaveInfo(loginMsg)) {
			return getSearchDocs(loginMsg, keyword, begin, count, false);
		}
		return searchMap;
	}

	/** 稿件文本内容：sysTopic、author、content */
	public static Map<String, String> getDocContent(SharedPreferences loginMsg, String docID, boolean autoLogin) {
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("docID", docID);
		Map<Object, Object> result = request(loginMsg, UrlConstants.URL_GET_DOCTEXTCONTENT, params);
		// A reply with more than one key counts as content even without sysTopic; a one-key reply
		// counts only if that key is sysTopic.
		if (result.size() > 1 || result.containsKey("sysTopic")) {
			Map<String, String> content = new HashMap<String, String>();
			for (Map.Entry<Object, Object> entry : result.entrySet()) {
				content.put(entry.getKey().toString(), entry.getValue().toString());
			}
			return content;
		} else if (autoLogin && "result".equals(new HttpRequestInterface().getErrorInfo(result)) && DocHelper.autoLoginSaveInfo(loginMsg)) {
			return getDocContent(loginMsg, docID, false);
		}
		// Returns null, not an empty map, to signal failure.
		return null;
	}

	/** 稿件图片的Base64内容，无图片时为空 */
	public static String getDocBinary(SharedPreferences loginMsg, String docID, boolean autoLogin) {
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("docID", docID);
		Map<Object, Object> result = request(loginMsg, UrlConstants.URL_GET_DOCBINARY, params);
		if (result.containsKey("content")) {
			return result.get("content").toString();
		} else if (autoLogin && "result".equals(new HttpRequestInterface().getErrorInfo(result)) && DocHelper.autoLoginSaveInfo(loginMsg)) {
			return getDocBinary(loginMsg, docID, false);
		}
		return "";
	}

	private static Map<Object, Object> request(SharedPreferences loginMsg, String url, Map<Object, Object> params) {
		// Overwrites any token the caller put in params; missing preferences give an empty token
		// and a URL with no server part.
		params.put("token", loginMsg.getString("token", ""));
		return new HttpRequestInterface().doRequestPost(loginMsg.getString("serverIP", "") + url, params);
	}
}
