/*
 * Shows a list of news clues loaded on a background thread and opens a detail screen for the
 * tapped row. onCreate finds the views, sets the button listeners and starts NewsCluesRun. That
 * thread fetches the clues through NewsCluesHelper, strips a leading header row and publishes the
 * rows to the static NewsCluesDataAdapter.listDataNews. It then sends a 0, 1 or 2 flag to
 * newsCluesHandler, which closes the dialog, re-enables refresh and builds an adapter over that
 * shared list. onResume redraws the rows, because the detail screen writes a grabbed status back
 * into that same list.
 */
package com.galvovex.mobile.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.R;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.NewsCluesHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


public class NewsCluesActivity extends BaseActivity{
	
	private HttpRequestInterface oHttpRequest = null;
    private ArrayList<Map<String, String>> listNewsCluesData	  =   null;
    
    private static ListView listNewsClues	  =		null;
    private ProgressDialog  pdNewsClues		  =   null;
    private NewsCluesAdapter newsCluesAdapter =   null;
    
    /**
     * Total taken from the header row's "rows" value; 0 makes NewsCluesRun report flag 1 (no data)
     * instead of 2.
     */
    private int iNewsCluesCount 			  =   0; 
    
	private ImageButton btnBack				  =		null;
	private ImageButton btnRefresh			  =		null;
	
	private TextView textCustomTitle		  =		null;
	
	/**
	 * Dialog text for the next load; a refresh click overwrites it, so every load after the first
	 * shows the update message.
	 */
	private String strPDMsg					  =		"获取新闻线索列表...";
	
	/**
	 * Most recent load thread; the back button finishes the screen only when this has been set.
	 */
	private NewsCluesRun  newsCluesRun		  =   null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom title feature has to be requested before setContentView, and setFeatureInt
		// can only apply the title layout after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.newsclues_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_custom);
		
		initParams();
		// Listeners first: setting one makes the button clickable, and getNewsCluesRun turns
		// refresh off until the load ends.
		listenerEvent();
		getNewsCluesRun();
	}
	
	private void initParams(){
		mContext 					= 	getApplicationContext();
		instance  					= 	NewsCluesActivity.this; 
		oHttpRequest  			    = 	new HttpRequestInterface();
		 
		listNewsClues             	= 	(ListView)findViewById(R.id.list_newsclues_content);
		pdNewsClues			        = 	new ProgressDialog(instance);
		
		btnBack				       = 	(ImageButton)findViewById(R.id.image_title_left);
		btnRefresh			        = 	(ImageButton)findViewById(R.id.image_title_right);
		
		textCustomTitle		        =   (TextView)findViewById(R.id.text_title_custom_content);
		textCustomTitle.setText(R.string.newsclues_title_list);
		
		btnRefresh.setBackgroundResource(R.drawable.title_custom_refresh_xml);
		
		// A zero (transparent) cache hint keeps the list from painting a solid colour behind rows
		// while scrolling.
		listNewsClues.setCacheColorHint(0);
	}
	
	
	//定义监听事件
	public void listenerEvent(){
		
		//项目返回监听
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View back) {
				if(newsCluesRun != null && back == btnBack){
					// Interrupting only flags the worker; a result it still sends goes to
					// newsCluesHandler as usual.
					newsCluesRun.interrupt();
					NewsCluesActivity.this.finish();
				}
			}
		});
		
		//项目刷新监听
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View refresh) {
				if(refresh == btnRefresh){
					// The changed message stays in strPDMsg, so every later load shows it too.
					strPDMsg = "新闻线索更新中...";
					getNewsCluesRun();
				}
			}
		});
	}
	
	
	//获取新闻线索列表
	private void getNewsCluesData(){
		Map<Object, Object> newsCluesParams	 =  new HashMap<Object, Object>(); 
		// Requests at most 100 clues starting from offset 0, so only the first 100 can be shown.
		newsCluesParams.put("begin", 0);
		newsCluesParams.put("count", 100);
		
		listNewsCluesData					 = NewsCluesHelper.getNewsCluesDataList(
				mContext, oHttpRequest, getSharedPreferences("loginMsg",MODE_PRIVATE),  newsCluesParams, true);
		  
		if(listNewsCluesData != null){
			// The helper's first map is a header whose "rows" value is the total; removing it
			// leaves only clue rows. For example, a header with rows "3" followed by three clues
			// gives a count of 3 and a list of size 3.
			iNewsCluesCount		  = Integer.parseInt(listNewsCluesData.get(0).get("rows").toString());
			listNewsCluesData.remove(0);
			// Publishes to the static list that the adapter reads and that NewsCluesItemsActivity
			// edits by index; on a null result the previous rows stay in place.
			NewsCluesDataAdapter.listDataNews = listNewsCluesData;
		}
	}
	
	
	private void getNewsCluesRun(){
		// Refresh stays disabled until newsCluesHandler re-enables it, which prevents two load
		// threads from running at once.
		btnRefresh.setClickable(false);
		setProgressBarIndeterminateVisibility(true);
		pdNewsClues.setMessage(strPDMsg);
		pdNewsClues.setCancelable(true);
		pdNewsClues.setIndeterminate(true);
		pdNewsClues.show(); 
		
		// Each call creates a new thread and replaces the field, so back only interrupts the
		// latest load.
		newsCluesRun = new NewsCluesRun();
		newsCluesRun.start();
	}
	
	
	/**
	 * Runs the network fetch off the main thread and reports the outcome as a message code: 0 for
	 * no result, 1 for a zero row count, 2 for rows.
	 */
	class NewsCluesRun extends Thread{ 
		int iGetDataFlag = 0;
		@Override
		public void run() {
			getNewsCluesData();
			if(listNewsCluesData == null)
				iGetDataFlag = 0;
			else{
				if(iNewsCluesCount == 0)
					iGetDataFlag = 1;
				else
					iGetDataFlag = 2;
			}
			// The handler was created with the activity on the main thread, so the UI work in
			// handleMessage runs there.
			newsCluesHandler.sendEmptyMessage(iGetDataFlag);
		}
	}
	
	
	Handler newsCluesHandler=new Handler(){
		public void handleMessage(Message msg) {
			pdNewsClues.dismiss();
			btnRefresh.setClickable(true);
			// On code 0 the current adapter and rows are left as they were.
			switch(msg.what){
			case 0:
				Toast.makeText(instance, "新闻线索更新失败", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(instance, "暂无新闻线索数据", Toast.LENGTH_SHORT).show();
				// The empty list replaces the rows shown before.
				setListViewAdapter();
				break;
			case 2:
				setListViewAdapter();
				break;
			}
		}
	};
	

	//加载适配器
	private void setListViewAdapter(){
		// A new adapter is built on each load; it counts the rows once, at construction.
		newsCluesAdapter = new NewsCluesAdapter(instance, 
				NewsCluesDataAdapter.listDataNews, listNewsClues); 
		listNewsClues.setAdapter(newsCluesAdapter);
	}
	
	
	//自定义适配器
	class NewsCluesAdapter extends ArrayAdapter<Map<String, String>>{
		
		private Map<String,String> 			newsCluesText	        = null;
		
		private TextView 	textTitle			= null; 
	    
		private String	   strTitle		 		= ""; 
		private String     strStatus			= "";
		
		private int									 iCount = 0;
		private List<Map<String, String>>   newsCluesData = null;
		
		public NewsCluesAdapter(Context context, List<Map<String, String>> objects, ListView listview) {
			super(context, 0, objects);
			// The count is fixed here, so a later change in the list's size is only seen after
			// setListViewAdapter runs again.
			iCount		        = objects.size();
			newsCluesData   = objects;
		}
		
		@Override
		public int getCount() {
			return iCount;
		}
		
		@Override
		public Map<String, String> getItem(int position) {
			return newsCluesData.get(position);
		}
		
		@Override
		public long getItemId(int id) {
			return id;
		}
		
 
		/**
		 * Reuses a recycled row view when there is one and binds the title, status icon and click
		 * listener again, so the listener captures the row's current position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final int currentID = position;
			 
			if (convertView == null)
				convertView = instance.getLayoutInflater().inflate(R.layout.newsclues_list_items, parent,false);
			ImageView imageLeft = (ImageView)convertView.findViewById(R.id.image_list_items_left);
			textTitle	        = (TextView) convertView.findViewById(R.id.text_list_items_content);
			
			newsCluesText     = getItem(position);
			strTitle		  = newsCluesText.get("title").toString();  
			strStatus        = newsCluesText.get("status").toString();
			
			setImageSrc(imageLeft,strStatus);
			textTitle.setText(strTitle);
				
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Looks up clueID in the shared list at click time. The position goes along as
					// the string "indexList" (for example, row 2 sends "2") so the detail screen
					// can write the new status back to that same row.
					String strClueID    = NewsCluesDataAdapter.listDataNews.get(currentID).get("clueID").toString();
					Intent intentNewsClues = new Intent();
					Bundle bundle   = new Bundle();
					bundle.putString("clueID", strClueID);
					bundle.putString("indexList",new StringBuilder(String.valueOf(currentID)).toString());
					intentNewsClues.putExtras(bundle);
					intentNewsClues.setClass(instance, NewsCluesItemsActivity.class);
					startActivity(intentNewsClues);
				}
			});
			
			convertView.setBackgroundResource(R.drawable.newsclues_list_selected);
			
			return convertView;
		}
		
		
		//判断新闻信息的状态加载相应图片
		public void setImageSrc(ImageView image,String strFlag){
			// Maps each known status string to its icon; any other value, including an unknown
			// status, gets the forbidden icon.
			if(strFlag.equals("已推荐")){
				image.setImageResource(R.drawable.audit_free);
			}
			else if(strFlag.equals("已抢占")){
				 image.setImageResource(R.drawable.audit_pending);
			}
			else if(strFlag.equals("已汇报")){
				image.setImageResource(R.drawable.audit_approve);
			}
			else{
				image.setImageResource(R.drawable.audit_forbidden);
			}
		}
		
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws rows from the shared maps, picking up a status that the detail screen changed in
		// place.
		if(newsCluesAdapter != null)
			newsCluesAdapter.notifyDataSetChanged();
	}
	
}
