/*
 * Holds the clue rows shared by the list and detail screens as a static list; a row can be
 * replaced by index, and nothing happens when the list is empty.
 */
package com.galvovex.mobile.activity;

import java.util.ArrayList;
import java.util.Map;


public class NewsCluesDataAdapter {
	 
     
    public static ArrayList<Map<String, String>>  listDataNews	  =	new ArrayList<Map<String,String>>();
    
     
    
    public static void notifyDataSetChanged(int index,Map<String,String> data){
    	if(listDataNews == null || listDataNews.size() == 0)
    		return;
    	
    	listDataNews.set(index, data);
    	
    }

	

}
