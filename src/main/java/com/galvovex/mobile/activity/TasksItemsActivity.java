/*
 * Shows one interview task's details and lets the user report on it. onCreate reads the task ID,
 * list index and status from the intent extras. A RunTasksDetail thread then fetches the task
 * through InterViewTaskHelper and posts the outcome flag to tasksDHandler, which fills the text
 * views on the main thread. The report button opens TasksItemsReportActivity for a result. A
 * successful report sets the status to reported, shows it, and writes it into the shared
 * TasksDataAdapter list at the index the caller passed.
 */
package com.galvovex.mobile.activity;

import android.app.ProgressDialog;
import android.content.Intent;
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
import com.galvovex.mobile.common.InterViewTaskHelper;

import java.util.HashMap;
import java.util.Map;

public class TasksItemsActivity extends BaseActivity {
	private HttpRequestInterface oHttpRequest=null; //Http请求对象
	private Map<String, String>tasksItems=null;     //采访任务单条数据
	private String strTasksID="";   //采访任务ID
	private ImageButton btnImage_back=null; //返回按钮
	private ImageButton btnImage_report=null;//回报按钮
	private TextView textTitle=null;  //标题
	/**
	 * Kept so the back button can interrupt the fetch thread before finishing.
	 */
	private RunTasksDetail tasksItemsDataRun=null;//读取采访数据run
	private ProgressDialog pdItemsDialog=null;
	/**
	 * Passed as a string extra and parsed to an int only when a report succeeds; non-numeric text
	 * makes Integer.parseInt throw.
	 */
	private String indexOfList=null;  //前一页列表索引
	/**
	 * Set by the worker thread in getTasksData and sent as the message code: 1 means data arrived,
	 * 0 means no ID or no result.
	 */
	private int iTasksDFlag=0; //读取采访任务信息标记
	private String strTaskStatus=""; //采访任务状态
	
	private TextView tasks_title; //采访任务标题
	private TextView tasks_author; //采访任务投稿人
	private TextView tasks_phone; //采访任务联系电话
	private TextView tasks_taskMan; //采访任务发布人
	private TextView tasks_cat; //采访任务分类
	private TextView tasks_address; //采访任务地址
	private TextView tasks_startDate; //采访任务开始时间
	private TextView tasks_endDate; //采访任务结束时间
	private TextView tasks_notes;  //采访任务说明
	private TextView tasks_status;  //采访任务状态
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		//自定义标题栏
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.newsclues_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_custom);
		setContentView(R.layout.tasks_items_detail);
		
		// Order matters: initParams creates the dialog and the report button that getTasksDataRun
		// uses, and getParams_2 must set strTasksID before the fetch thread reads it.
		initParams();
		findView();
		getParams_2();
		getTasksDataRun();
		listenEvent();
	}
	
	/**
	 * 初始化需要的参数
	 */
	private void initParams(){
		mContext=getApplicationContext();
		instance=this;
		oHttpRequest=new HttpRequestInterface();
		tasksItems=new HashMap<String, String>();
		btnImage_back=(ImageButton)findViewById(R.id.image_title_left);
		btnImage_report=(ImageButton)findViewById(R.id.image_title_right);
		textTitle=(TextView)findViewById(R.id.text_title_custom_content);
		textTitle.setText(R.string.tasks_title_items);
		btnImage_report.setBackgroundResource(R.drawable.title_custom_report_xml);
		pdItemsDialog=new ProgressDialog(instance);
	}
	
	/**
	 * 查找ID
	 */
	private void findView(){
		tasks_title=(TextView)findViewById(R.id.text_tasks_items_title);
		tasks_author=(TextView)findViewById(R.id.text_tasks_items_author);
		tasks_phone=(TextView)findViewById(R.id.text_tasks_items_phone);
		tasks_taskMan=(TextView)findViewById(R.id.text_tasks_items_taskman);
		tasks_cat=(TextView)findViewById(R.id.text_tasks_items_cat);
		tasks_address=(TextView)findViewById(R.id.text_tasks_items_address);
		tasks_startDate=(TextView)findViewById(R.id.text_tasks_items_startdate);
		tasks_endDate=(TextView)findViewById(R.id.text_tasks_items_enddate);
		tasks_notes=(TextView)findViewById(R.id.text_tasks_items_notes);
		tasks_status=(TextView)findViewById(R.id.text_tasks_items_status);
	}
	
	/**
	 * 监听事件
	 */
	private void listenEvent(){
		btnImage_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(v==btnImage_back){
					if(tasksItemsDataRun!=null){tasksItemsDataRun.interrupt();}
					instance.finish();
				}
			}
		});
		
		btnImage_report.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(v==btnImage_report){
					// A task already marked reported only gets a toast; the report screen is not
					// opened again.
					if("已汇报".equals(strTaskStatus)){
						Toast.makeText(mContext,"采访任务已汇报!",Toast.LENGTH_SHORT).show();
					}else{
						taskReport();
					}
				}
			}
		});
	}
	
	/**
	 * 获取传入参数
	 */
	private void getParams_2(){
		Bundle pBundle=getIntent().getExtras();
		// Both taskID and indexList extras must be present, since toString on a missing one
		// throws; taskStatus may be absent and then stays null.
		strTasksID=pBundle.getString("taskID").toString();
		indexOfList=pBundle.getString("indexList").toString();
		strTaskStatus=pBundle.getString("taskStatus");
	}
	
	/**
	 * 运行后台线程，获取数据
	 */
	private void getTasksDataRun(){
		//线程任务开始时让进度圈转起来
		btnImage_report.setVisibility(View.INVISIBLE);
		// The report button hidden just above stays hidden until tasksDHandler handles the fetch
		// result, so a report cannot start before the fetch finishes.
		this.setProgressBarIndeterminateVisibility(true);
		pdItemsDialog.setMessage("获取采访任务...");
		pdItemsDialog.setCancelable(true);
        pdItemsDialog.setIndeterminate(true);
        pdItemsDialog.show();
        tasksItemsDataRun=new RunTasksDetail();
        tasksItemsDataRun.start();
	}
	
	/**
	 * 获取采访任务单条数据
	 */
	private void getTasksData(){
		Map<Object,Object> itemsParams=new HashMap<Object,Object>();
		// An empty ID skips the request and reports failure with flag 0.
		if(strTasksID.length()>0){
			itemsParams.put("taskID",strTasksID);
			tasksItems=InterViewTaskHelper.getTasksDataInfo(mContext, oHttpRequest, 
						 getSharedPreferences("loginMsg",MODE_PRIVATE),itemsParams, true);
			if(tasksItems!=null){
				iTasksDFlag=1;
			}else{
				iTasksDFlag=0;
			}
		}else{
			iTasksDFlag=0;
		}
	}
	
	/**
	 * 显示采访任务详细数据
	 */
	private void showTasksData(){
		if(tasksItems!=null){		
			// Each of the ten keys must be present in the returned map, as a missing one makes
			// toString throw; the notes view shows the demand value.
			tasks_title.setText(tasksItems.get("title").toString());
			tasks_author.setText(tasksItems.get("author").toString());
			tasks_phone.setText(tasksItems.get("phone").toString());
			tasks_taskMan.setText(tasksItems.get("taskMan").toString());
			tasks_cat.setText(tasksItems.get("cat").toString());
			tasks_address.setText(tasksItems.get("address").toString());
			tasks_startDate.setText(tasksItems.get("startDate").toString());
			tasks_endDate.setText(tasksItems.get("endDate").toString());
			tasks_notes.setText(tasksItems.get("demand").toString());
			tasks_status.setText(tasksItems.get("status").toString());
		}
	}
	
	/**
	 * 采访任务汇报
	 */
	private void taskReport(){
		Intent intent=new Intent();
		intent.setClass(instance, TasksItemsReportActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("taskID",strTasksID);
		intent.putExtras(bundle);
		// The report screen answers with setResult(0, intent) carrying reportFlag, which
		// onActivityResult reads.
		startActivityForResult(intent,0);
	}
    
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
    	// Result code 0 equals RESULT_CANCELED, which a plain back press also returns, so the
    	// non-null data is what tells a submitted report apart from a closed screen.
    	if(data!=null&&resultCode==0){
    		int iReport=data.getExtras().getInt("reportFlag");
    		if(iReport==1){
    			strTaskStatus="已汇报";
    			//更新采访任务状态
    			upTasksData();
    			Toast.makeText(mContext,"采访任务汇报完成！",Toast.LENGTH_SHORT).show();
    		}else{
    			Toast.makeText(mContext,"采访任务汇报失败！",Toast.LENGTH_SHORT).show();
    		}
    	}
    }
    
    /**
	 * 更新采访任务数据
	 */
	@SuppressWarnings("unchecked")
	private void upTasksData(){
		Map<String, String>task=new HashMap<String, String>();
		int iIndex=Integer.parseInt(indexOfList);
		// A recreated process starts with an empty shared list; the status is then only shown here.
		if(iIndex<TasksDataAdapter.listDataNews.size()){task=TasksDataAdapter.listDataNews.get(iIndex);}
		task.put("status",strTaskStatus);
		if(!task.isEmpty()){
			tasks_status.setText(strTaskStatus);
			TasksDataAdapter.notifyDataSetChanged(iIndex, task);
		}
	}
	
	Handler tasksDHandler=new Handler(){
		public void handleMessage(Message msg){
			// Runs on the main thread, so dialog and view updates are allowed here; it re-shows
			// the report button even after a failed fetch.
			pdItemsDialog.dismiss(); //释放对话框
			btnImage_report.setVisibility(View.VISIBLE);
			int iFlag=msg.what;
			if(iFlag==0){
				Toast.makeText(mContext,"暂时无法获取数据！",Toast.LENGTH_SHORT).show();
			}else{
				showTasksData();
			}
		}
	};
	
	/**
	 * Does the network call off the main thread and hands only the flag back; showTasksData reads
	 * the data itself from the tasksItems field.
	 */
	class RunTasksDetail extends Thread{
		@Override
		public void run(){
			getTasksData();
			tasksDHandler.sendEmptyMessage(iTasksDFlag);
		};
	}
}
