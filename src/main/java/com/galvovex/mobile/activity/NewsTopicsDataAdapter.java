/*
 * Keeps one static list of topic maps that activities share. One method replaces the entry at an
 * index; the other appends and ignores its index.
 */
package com.galvovex.mobile.activity;

import java.util.ArrayList;
import java.util.Map;

public class NewsTopicsDataAdapter {
	
	//此变量用于在各个Activity中传递数据
	public static ArrayList<Map<String, String>> listDataTopics = new ArrayList<Map<String, String>>();
	
	public static void notifyDataSetChanged(int index, Map<String, String> list) {
		if (listDataTopics == null || listDataTopics.size() == 0) return;
		
		listDataTopics.set(index, list);
	}

	public static void addDataList(int index, Map<String, String> list) {
		if (listDataTopics == null) return;
		
		listDataTopics.add(list);
	}
	
}
