/*
 * Shows one clue's details and lets the user grab it. onCreate reads clueID and the list position
 * from the intent extras, then starts ItemsDataRun, which fetches the details through
 * NewsCluesHelper. itemsHandler fills the text views on the main thread and records the shown
 * status in currentStatus. The grab button starts ItemsSnatch unless that status already reads
 * grabbed. On success the worker also writes the grabbed status into the shared list row, and the
 * list screen redraws it on resume. Each worker sets its result fields before posting the message
 * its handler reads.
 */
package com.galvovex.mobile.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.R;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.NewsCluesHelper;

import java.util.HashMap;
import java.util.Map;


public class NewsCluesItemsActivity extends BaseActivity{

	private HttpRequestInterface  oHttpRequest 	  = null;
	private Map<String,String>    newsCluesItems  = null;
	
	private String   strClueID 		  			  = ""; 
	
	private ImageButton btnImage_back			  = null;
	private ImageButton btnImage_snatch		      = null;
	private TextView textTitle					  = null;
	
	private TextView items_title				  = null;
	private TextView items_status			  	  = null;
	private TextView items_author				  = null;
	private TextView items_createTime			  = null;
	private TextView items_source				  = null;
	private TextView items_content				  = null;
	
	private ItemsDataRun itemsDataRun	  		  = null;
	private ItemsSnatch  itemSnatch				  = null;
	
	private ProgressDialog pdItemsDialog  		  = null;
	
	/**
	 * Set by snatchItems before its message is sent: 2 means grabbed, 1 means the server answered
	 * "result" (already grabbed), and 0 covers every other answer.
	 */
	private int iSnatchFlag						  = 0;
	/**
	 * The row's position in NewsCluesDataAdapter.listDataNews, passed as a string by the list
	 * screen.
	 */
	private String indexOfList					  = null;
	
	/**
	 * 1 when the details were fetched, 0 when clueID is empty or the helper returned null; it is
	 * sent as msg.what.
	 */
	private int iGetFlag						  = 0;
	/**
	 * Status text last shown; it stays "" until the details load.
	 */
	private String currentStatus				  = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.newsclues_items_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_custom);
		
		initParams();
		// The extras must be read before the load starts, because getItemsData reads strClueID.
		getParams_2();
		getItemsDataRun();
		
		listenerEvent();
	}
	
	private void initParams(){
		mContext 					= NewsCluesItemsActivity.this.getApplicationContext();
		instance  					= NewsCluesItemsActivity.this;
		oHttpRequest 			    = new HttpRequestInterface();
		newsCluesItems 				= new HashMap<String, String>();
		
		btnImage_back				= (ImageButton)findViewById(R.id.image_title_left);
		btnImage_snatch				= (ImageButton)findViewById(R.id.image_title_right);
		textTitle					= (TextView)findViewById(R.id.text_title_custom_content);
		textTitle.setText(R.string.newsclues_title_items);
		
		btnImage_snatch.setBackgroundResource(R.drawable.title_custom_snatch_xml);
		
		pdItemsDialog				= new ProgressDialog(instance);
		
		items_title				 	= (TextView)findViewById(R.id.text_newsclues_items_title);
		items_status			  	= (TextView)findViewById(R.id.text_newsclues_items_status);
		items_author				= (TextView)findViewById(R.id.text_newsclues_items_author);
		items_createTime			= (TextView)findViewById(R.id.text_newsclues_items_createtime);
		items_source				= (TextView)findViewById(R.id.text_newsclues_items_source);
		items_content				= (TextView)findViewById(R.id.text_newsclues_items_content);
		
	}
	
	
	private void listenerEvent(){
		
		//项目返回监听
		btnImage_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View goBack) {
				if(goBack == btnImage_back){
					if(itemsDataRun != null)
						itemsDataRun.interrupt();
					
					NewsCluesItemsActivity.this.instance.finish();
				}
			}
		});
		
		//新闻线索抢占监听
		btnImage_snatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View snatch) {
				if(snatch == btnImage_snatch){
					// The check uses the displayed status, so before the details arrive
					// currentStatus is "" and the grab request still goes ahead.
					if("已抢占".equals(currentStatus)){
						Toast.makeText(mContext, "线索已被抢占", Toast.LENGTH_SHORT).show();
					}
					else  snatchNewsCluesItems();  	
				}
			}
		});
	}

	private void getParams_2(){
		Bundle pBundle    = this.getIntent().getExtras();
		strClueID 		  = pBundle.getString("clueID");
		indexOfList       = pBundle.getString("indexList").toString();
	}
	
	private void getItemsData(){
		Map<Object, Object> itemsParams  = new HashMap<Object, Object>();
		// An empty id skips the network call and reports failure.
		if(strClueID.length() > 0){
			itemsParams.put("clueID", strClueID);
			newsCluesItems = NewsCluesHelper.getNewsCluesDataInfo(mContext, 
					oHttpRequest, getSharedPreferences("loginMsg",MODE_PRIVATE), itemsParams, true);
			
			if(newsCluesItems != null)
				iGetFlag = 1;
			else 
				iGetFlag = 0;
		}
		
		else{
			iGetFlag = 0;
		}
	}
	
	private void getItemsDataRun(){
		setProgressBarIndeterminateVisibility(true);
		pdItemsDialog.setMessage("获取新闻线索信息...");
		pdItemsDialog.setCancelable(true);
		pdItemsDialog.setIndeterminate(true);
		pdItemsDialog.show();
		
		itemsDataRun = new ItemsDataRun();
		itemsDataRun.start();
	}
	
	
	class ItemsDataRun extends Thread{
		@Override
		public void run() {
			getItemsData();
			itemsHandler.sendEmptyMessage(iGetFlag);
		}
	}
	
	Handler itemsHandler=new Handler(){
		public void handleMessage(Message msg) {
			pdItemsDialog.dismiss();
			// Any non-zero code counts as success and fills the views.
			switch(msg.what){
			case 0:
				Toast.makeText(mContext, "暂无新闻线索详细信息!", Toast.LENGTH_SHORT).show();
				break;
			default:
				setItemsDataInfo();
				break;
			}
		}
	};
	
	/*
	 * 加载新闻线索详细信息
	 */
	private void setItemsDataInfo(){
		// Needs all six keys in the map; a missing key throws on toString.
		items_title.setText(newsCluesItems.get("title").toString());     
		items_status.setText(newsCluesItems.get("status").toString());
		items_author.setText(newsCluesItems.get("author").toString());
		items_createTime.setText(newsCluesItems.get("createTime").toString());
		items_source.setText(newsCluesItems.get("source").toString());
		items_content.setText(newsCluesItems.get("content").toString());
		
		currentStatus = items_status.getText().toString(); //记录当前新闻线索状态
	}
	
	
	/*
	 * 新闻线索抢占
	 */
	private void snatchNewsCluesItems(){
		setProgressBarIndeterminateVisibility(true);
		pdItemsDialog.setMessage("抢占新闻线索...");
		pdItemsDialog.setCancelable(true);
		pdItemsDialog.setIndeterminate(true);
		pdItemsDialog.show();
		
		itemSnatch = new ItemsSnatch();
		itemSnatch.start();
	}
	
	private void snatchItems(){
		Map<Object, Object> snatchParams = new HashMap<Object, Object>();
		snatchParams.put("clueID", strClueID);
		String strFlag = NewsCluesHelper.getGrabClueInfo(mContext, oHttpRequest, 
				  getSharedPreferences("loginMsg",MODE_PRIVATE), snatchParams, true);
		// "true".equals also copes with a null result, which falls through to flag 0.
		if("true".equals(strFlag)){
			iSnatchFlag = 2;
			// The shared list is updated on the worker thread before the handler message is
			// posted.
			upDataListData();
		}     
		else if("result".equals(strFlag))
			iSnatchFlag	= 1;
		else       
			iSnatchFlag = 0;
	}
	
	class ItemsSnatch extends Thread{
		@Override
		public void run() {
			snatchItems();
			// The message code is not used; the handler reads the outcome from iSnatchFlag.
			itemsSnatchHandler.sendEmptyMessage(0);
		}
	}
	
	Handler itemsSnatchHandler=new Handler(){
		public void handleMessage(Message msg) {
			pdItemsDialog.dismiss();
			if(iSnatchFlag == 2){
				items_status.setText("已抢占");
				currentStatus = items_status.getText().toString(); //记录当前新闻线索状态
				Toast.makeText(mContext, "线索抢占成功!", Toast.LENGTH_SHORT).show();
			}
			else if(iSnatchFlag == 1)
				Toast.makeText(mContext, "新闻线索已被抢占!", Toast.LENGTH_SHORT).show();
			else 
				Toast.makeText(mContext, "新闻线索抢占失败!", Toast.LENGTH_SHORT).show();
		}
	};
	
	
	/*
	 * 抢占新闻后，更新列表数据
	 */
	private void upDataListData(){
		Map<String, String> upDate = new HashMap<String, String>();
		// For example, "2" selects row 2; the put changes the same map object the list adapter
		// holds, so the list screen shows the new status after notifyDataSetChanged.
		int iIndex = Integer.parseInt(indexOfList);
		Map<String, String> data  = NewsCluesDataAdapter.listDataNews.get(iIndex);
		data.put("status", "已抢占");
		if(!data.isEmpty())
			NewsCluesDataAdapter.notifyDataSetChanged(iIndex, data);
	}
}
