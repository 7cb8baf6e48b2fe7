/*
 * Holds one static list of page maps that screens read and update by index.
 */
package com.galvovex.mobile.activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 版面列表数据，版面列表与版面浏览共用
 */
public class DYDataAdapter {
	public static List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	/** 用GetLayout的结果更新第index个版面；错误结果不更新 */
	public static void notifyDataSetChanged(int index, Map<String, String> pageData) {
		// A map with one entry or fewer counts as an error reply and is ignored, as is an
		// out-of-range index.
		if (pageData == null || index < 0 || index >= dataList.size() || pageData.size() <= 1) {
			return;
		}
		dataList.get(index).putAll(pageData);
	}
}
