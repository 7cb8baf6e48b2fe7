/*
 * Shows the interview task list. onCreate wires the title-bar buttons, then getTasksRun shows a
 * progress dialog and starts a TasksRun thread, which calls getTasksAData to fetch up to 100 rows
 * through InterViewTaskHelper. The thread sends one of three codes to tasksHandler on the main
 * thread: 0 for failure, 1 for no tasks, 2 for tasks. The handler dismisses the dialog, re-enables
 * refresh and rebuilds TasksAdapter. Rows live in the static TasksDataAdapter.listDataNews, which
 * both the adapter and the row click handler read, and a tap opens TasksItemsActivity with the
 * task ID, row index and status.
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
import com.galvovex.mobile.common.InterViewTaskHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 任务列表界面
 */
public class InterviewTaskActivity extends BaseActivity{
	
	/**
	 * Static, so it always refers to the list view of the most recently created instance.
	 */
	private static ListView listTasks = null;		
	
	private HttpRequestInterface oHttpRequest = null;	
	
	private ArrayList<Map<String,String>> listTasksData = null;	
	
	private ProgressDialog pdTasks = null;

	private TasksAdapter tasksAdapter = null;	

	/**
	 * Total row count taken from the header element of the fetched list; TasksRun uses zero to
	 * choose the no-task result.
	 */
	private int iTasksCount = 0;
	
	private ImageButton btnBack = null;
	
	private ImageButton btnRefresh = null;  	
    
    private TextView textTasksTitle = null;
    
    /**
     * Starts as the first-load text; refresh overwrites it, and the new text then stays for every
     * later load.
     */
    private String strPDMsg = "获取采访任务列表...";	
    
    private TasksRun tasksRun = null;
	
	/**
	 * Built on the main thread, so handleMessage runs there and may touch views; msg.what is the
	 * code chosen by TasksRun.
	 */
	Handler tasksHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			pdTasks.dismiss();			
			int iFlag = msg.what;	
			// Refresh is re-enabled on every outcome, including failure, so the user can retry.
			btnRefresh.setClickable(true);
			if (iFlag == 0) {
				// The adapter is not rebuilt here, so rows from an earlier successful load stay
				// visible.
				Toast.makeText(mContext, R.string.tasks_getdata_fail, Toast.LENGTH_SHORT).show();
			} else if (iFlag == 1) {
				Toast.makeText(mContext, R.string.tasks_without_task, Toast.LENGTH_SHORT).show();
				// The empty list replaces the rows shown before.
				setTasksDataAdapter();
			} else {
				setTasksDataAdapter();				
			}					
		}		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.tasks_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_custom);
        initParams();
        // Listeners first: setting one makes the button clickable, and getTasksRun turns refresh
        // off until the load ends.
        listenerEvent();
        getTasksRun();
	}	

	/**
	 * 初始化参数
	 */
	private void initParams() {

		mContext = getApplicationContext();
		instance = this;
		oHttpRequest = new HttpRequestInterface();
		listTasksData = new ArrayList<Map<String,String>>();
		// A dialog needs an Activity context, hence instance rather than the application context
		// in mContext.
		pdTasks = new ProgressDialog(instance);
		btnBack = (ImageButton) findViewById(R.id.image_title_left);
		btnRefresh = (ImageButton) findViewById(R.id.image_title_right);
		btnRefresh.setBackgroundResource(R.drawable.title_custom_refresh_xml);
		textTasksTitle = (TextView) findViewById(R.id.text_title_custom_content);
		textTasksTitle.setText(R.string.tasks_title_list);
		listTasks = (ListView) findViewById(R.id.list_tasks_content);
		// A zero cache hint is transparent, so the row background does not flash a solid colour
		// while scrolling.
		listTasks.setCacheColorHint(0);
	}
	
	/**
	 * 事件监听
	 */
	private void listenerEvent() {		
	
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				// Interrupts the last started load thread and closes the screen; tasksRun is
				// already set by the first load in onCreate.
				if (btnBack != null && tasksRun != null) {
					tasksRun.interrupt();
					finish();
				}
			}
		});	
		
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (btnRefresh != null) {
					// The update message replaces the first-load text for this load and all later
					// ones.
					strPDMsg = "采访任务更新中...";
					getTasksRun();
				}
			}
		});
	}	

	/**
	 * 获取任务列表
	 */
	private void getTasksAData() {		
		
		Map<Object, Object> tasksParams = new HashMap<Object, Object>();
		tasksParams.put("begin", 0);	// 开始行数
		tasksParams.put("count", 100);	// 任务列表数目	
		
		// Runs on the TasksRun thread. A null result means failure; otherwise element 0 is a
		// header whose rows entry holds the total and the rest are task rows.
		listTasksData = InterViewTaskHelper.getTasksDataList(mContext, oHttpRequest, getSharedPreferences("loginMsg", Context.MODE_PRIVATE), tasksParams, true);
		if (listTasksData != null) {	
			// For a result like [{rows=3}, t1, t2, t3], iTasksCount becomes 3 and removing index 0
			// leaves the three tasks.
			iTasksCount = Integer.parseInt(listTasksData.get(0).get("rows").toString());
			listTasksData.remove(0);	// 移除第一条
			// Published through the shared static list that setTasksDataAdapter and the row click
			// handler read.
			TasksDataAdapter.listDataNews = listTasksData;
		}	
	}
	
	/**
	 * 执行获取任务
	 */
	private void getTasksRun() {
		
		// Stays off until tasksHandler reports, so a second load cannot start while one runs.
		btnRefresh.setClickable(false);		
		setProgressBarIndeterminateVisibility(true);
		
		pdTasks.setMessage(strPDMsg);	
		// Cancelling only hides the dialog; the thread keeps running and still reports to the
		// handler.
		pdTasks.setCancelable(true);
		pdTasks.setIndeterminate(true);
		pdTasks.show();
		
		// A new thread on every call; tasksRun always points to the latest one.
		tasksRun = new TasksRun();
        tasksRun.start();
	}
	
	/**
     * 任务内容适配器
     */
    private void setTasksDataAdapter(){
    	
		// A fresh adapter per load, so its item count is taken from the current list.
		tasksAdapter = new TasksAdapter(instance, TasksDataAdapter.listDataNews, listTasks);	
		listTasks.setAdapter(tasksAdapter);
    }
    
	@Override
	protected void onResume() {
		super.onResume();		
		// Redraws the rows on return to this screen, but only after at least one load has built an
		// adapter.
		if (tasksAdapter != null) {
			tasksAdapter.notifyDataSetChanged();
		}	
	}
	
	class TasksAdapter extends ArrayAdapter<Map<String,String>>{
		
		private Map<String,String> tasksText = null;
		
		private int iCount = 0;		
		
		private List<Map<String,String>> tasksData = null;	

		 public TasksAdapter(Context context, List<Map<String,String>> data, ListView listView) {
	            super(context, 0, data);
	            // The count is fixed here from data.size(); later changes to the list show only
	            // after a new adapter is built.
	            iCount = data.size();
	            tasksData = data;
	        }
		
		public int getCount() {
	        return iCount;
	    }

	    public Map<String,String> getItem(int position) {
	        return tasksData.get(position);
	    }

	    public long getItemId(int id) {
	        return id;
	    }
		
	    public View getView(final int position, View convertView, ViewGroup parent) {
			final int currentID = position;	
			
	    	// A recycled row view is reused; only a first-time row is inflated.
	    	if(convertView == null){
				convertView = instance.getLayoutInflater().inflate(R.layout.tasks_list_items, parent, false);
			}		
			
			ImageView imageLeft = (ImageView) convertView.findViewById(R.id.image_list_tasks_items_left);
			TextView textContent = (TextView) convertView.findViewById(R.id.text_list_tasks_items_content);

			tasksText = getItem(position);
			
			// Every row map must hold title and status entries.
			final String strTitle = tasksText.get("title").toString();
            final String strStatus = tasksText.get("status").toString();
            setImageSrc(imageLeft, strStatus);
            textContent.setText(strTitle);
            
            /* 任务列表内容点击事件 */
            convertView.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					
					// Looks up taskID at click time in the shared list, using the position
					// captured when the row was bound.
					String strTasksID = TasksDataAdapter.listDataNews.get(currentID).get("taskID").toString();
					
					Intent intentNewsClues = new Intent();
					Bundle bundle = new Bundle();	
					bundle.putString("taskID", strTasksID);
					bundle.putString("indexList", currentID + "");
					bundle.putString("taskStatus", strStatus);
					intentNewsClues.putExtras(bundle);
					intentNewsClues.setClass(instance, TasksItemsActivity.class);
					startActivity(intentNewsClues);
				}
			});
            
            convertView.setBackgroundResource(R.drawable.interviewtask_list_selected);
			return convertView;			
	    }	    
	    
	    /**
	     * Only the two exact status strings get the pending or approved icon; any other status,
	     * including unknown text, shows the forbidden icon.
	     */
	    public void setImageSrc(ImageView image, String strFlag) {
	    	if (strFlag.equals("未汇报")) {
	    		image.setImageResource(R.drawable.audit_pending);
	    	} else if (strFlag.equals("已汇报")) {
	    		image.setImageResource(R.drawable.audit_approve); 
	    	} else {
				image.setImageResource(R.drawable.audit_forbidden);	
			}
		}
	}
	
	/**
	 * 获取任务线程方法
	 */
	class TasksRun extends Thread {
		
		int iGetDataFlag = 0;
		
		public void run() {

			// The network fetch runs on this worker thread, keeping the main thread free.
			getTasksAData();	
			if (listTasksData == null) {
				iGetDataFlag = 0;
			} else {
				if (iTasksCount == 0) {
					iGetDataFlag = 1;						
				} else {
					iGetDataFlag = 2;
				}
			}		
			// Hands the outcome code to the main thread, where the dialog and list are updated.
			tasksHandler.sendEmptyMessage(iGetDataFlag);
		}		
	}
}
