/*
 * Collects and submits a text report for one task. Submit first checks that the text is not blank
 * and the task ID is set, then that the text is under the length cap. It then disables the button
 * and runs SaveReportTask, which posts the capped text through InterViewTaskHelper.saveTasksInfo.
 * reportHandler returns reportFlag (1 on a "true" reply, else 0) to TasksItemsActivity with result
 * code 0 and finishes. A text watcher re-checks the length on every edit.
 */
package com.galvovex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galvovex.mobile.R;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.InterViewTaskHelper;
import com.galvovex.mobile.common.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class TasksItemsReportActivity extends BaseActivity {
	private HttpRequestInterface oHttpRequest=null;
	private static TextView text_task_title_report=null; //汇报标题
	private static EditText edit_task_content_report=null; //汇报内容输入框
	private static Button btn_task_cancle=null;  //取消按钮
	private static Button btn_task_submit=null;  //提交按钮
	private int iScreenWidth=0;
	private String strTaskID="";
	/**
	 * Written by the worker thread before it sends its message, and read by backResultMsg only
	 * after the handler receives it.
	 */
	private int iReportFlag=0;
	private String strReportContent="";
	private SaveReportTask saveRunTask=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tasks_items_report);
		initParams();
		getIntentData();
		listenerEvent();
	}
	
	private void initParams(){
		mContext=getBaseContext();
		instance=this;
		DisplayMetrics tasksDM = new DisplayMetrics(); //手机屏幕大小
		getWindowManager().getDefaultDisplay().getMetrics(tasksDM);
		oHttpRequest = new HttpRequestInterface(); //初始化Http请求对象
		iScreenWidth=tasksDM.widthPixels; //得到屏幕宽度
		
		text_task_title_report=(TextView)findViewById(R.id.text_tasks_title_report); 
		edit_task_content_report=(EditText)findViewById(R.id.edit_tasks_report_content);
		// Both views are set to the full screen width in pixels, read from the default display.
		text_task_title_report.setWidth(iScreenWidth); //布局按宽度缩放
		edit_task_content_report.setWidth(iScreenWidth); //布局按宽度缩放
		
		btn_task_cancle=(Button)findViewById(R.id.btn_tasks_cancle);
		btn_task_submit=(Button)findViewById(R.id.btn_tasks_submit);
		btn_task_submit.setEnabled(true);
	}
	
	/**
	 * 获取传入数据
	 */
	private void getIntentData(){
		Intent intent=getIntent();
		strTaskID=intent.getExtras().getString("taskID");
	}
	
	/**
	 * 提交采访任务汇报
	 */
	private void subReportTask(){
		Map<Object,Object> reportParams=new HashMap<Object,Object>();
		reportParams.put("taskID",strTaskID);
		String strContent=StringUtils.StringToString(strReportContent);
		// The posted comment is capped at 596 characters of the StringToString result.
		if(strContent.length()>596){
			strContent=strContent.substring(0,596);
		}
		reportParams.put("comment",strContent);
		
		String strFlag=InterViewTaskHelper.saveTasksInfo(mContext, oHttpRequest, 
					   getSharedPreferences("loginMsg", MODE_PRIVATE), reportParams, true);
		// Only the exact string "true" counts as success; any other reply, including null, gives
		// flag 0.
		if("true".equals(strFlag)){
			iReportFlag=1;
		}else{
			iReportFlag=0;
		}
	}
	
	/**
	 * 监听按钮事件
	 */
	private void listenerEvent(){
		btn_task_cancle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(v==btn_task_cancle){
					finish(); // 返回上一页
				}
			}
		});
		
		btn_task_submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(checkParams()){
					if(textCountSet()){
						// Disabled before the thread starts so a second tap cannot send the report
						// twice; reportHandler enables it again.
						btn_task_submit.setEnabled(false);
						runSaveReport();
					}
				}
			}
		});
		
		ListenerWatch();
	}
	
	/**
	 * 检验汇报参数
	 */
	private boolean checkParams(){
		boolean bFlag=false;
		strReportContent=edit_task_content_report.getText().toString();
		// Blank text sets an error on the field; an empty task ID fails with no message.
		if(!StringUtils.isBlank(strReportContent)){
			if(strTaskID.length()>0){
				bFlag=true;
			}
		}else{
			bFlag=false;
			edit_task_content_report.setError("请填写汇报信息！");
		}
		return bFlag;
	}
	
	/**
	 * 运行保存采访任务信息
	 */
	private void runSaveReport(){
		saveRunTask=new SaveReportTask();
		saveRunTask.start();
	}
	
	/**
	 * 后台保存采访任务数据
	 */
	class SaveReportTask extends Thread{
		public void run(){
			subReportTask();
			// The handler reads the outcome from iReportFlag rather than from the message.
			reportHandler.sendEmptyMessage(0);
		}
	}
	
	Handler reportHandler=new Handler(){
		public void handleMessage(Message msg){
			btn_task_submit.setEnabled(true);
			backResultMsg();
		}
	};
	
	/**
	 * 返回标记消息
	 */
	private void backResultMsg(){
		Intent intent=new Intent();
		intent.setClass(instance, TasksItemsActivity.class);
		Bundle bundle=new Bundle();
		bundle.putInt("reportFlag",iReportFlag);
		intent.putExtras(bundle);
		// Result code 0 matches the check in TasksItemsActivity.onActivityResult, which then reads
		// reportFlag from the extras.
		setResult(0,intent);
		instance.finish();
	}
	
	/**
     * 监听编辑器事件
     */
    public void ListenerWatch(){
    	TextWatcher watcher=new TextWatcher() {
			//文本编辑变化
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// All three callbacks call textCountSet, so the length error appears while typing.
				textCountSet();
			}
			
			//文本编辑前的变化
			public void beforeTextChanged(CharSequence s, int start, 
					int count,int after) {
				textCountSet();
			}
			
			//文本编辑后的变化
			public void afterTextChanged(Editable s) {
				textCountSet();
			}
		};
		edit_task_content_report.addTextChangedListener(watcher);
    }
    
    /**
     * 检查字符数量，超出时提示错误
     */
    public boolean textCountSet(){
    	boolean isFlag=true;
    	String strContent=StringUtils.StringToString(edit_task_content_report.getText().toString());
    	// Example: a 600-character text fails here and an error is shown on the field; a
    	// 595-character text passes.
    	if(strContent.length()>=596){
    		isFlag=false;
    		edit_task_content_report.setError("字数过多,请少于六百字");
    	}
    	return isFlag;
    }
}
