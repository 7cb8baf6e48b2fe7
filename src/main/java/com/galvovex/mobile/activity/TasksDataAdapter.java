/*
 * Static task-row list shared between screens; notifyDataSetChanged replaces the entry at an index
 * and does nothing while the list is empty.
 */
package com.galvovex.mobile.activity;

import java.util.ArrayList;
import java.util.Map;

public class TasksDataAdapter {
	public static ArrayList<Map<String, String>> listDataNews = new ArrayList<Map<String, String>>();

	public static void notifyDataSetChanged(int index, Map<String, String> map) {
		if(listDataNews!=null&&listDataNews.size()!=0){
			listDataNews.set(index, map);
		}
	}
}
