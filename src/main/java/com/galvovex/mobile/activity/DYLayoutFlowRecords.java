/*
 * Shows the flow records of one layout page in a list. onCreate builds the views, reads pageID and
 * layoutName from the launching intent, then starts a worker thread that fetches the records into
 * flowData. The worker posts an isSuccess flag to handler on the UI thread, which dismisses the
 * progress dialog and either attaches CheckAdapter over flowData or shows a toast. flowData is
 * written by the worker and read by the adapter, which is only attached after the fetch has
 * finished.
 */
package com.galvovex.mobile.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.R;
import com.galvovex.mobile.common.DaYangHelper;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Map;

public class DYLayoutFlowRecords extends Activity implements Runnable{

	private Bundle          bundle;
	
	private Context         mContext;
    private HttpRequestInterface  oHttpRequest;	
    private String          pageID;
    private String          layoutName;
    /**
     * Replaced as a whole by getRecordInfo; a failed fetch is marked by a first map holding the
     * key "error".
     */
    private ArrayList<Map<String, String>>  flowData;
	private BaseAdapter     adapter;
	private ProgressDialog  pd;
	
	private ListView        listView;
	private TextView        textView;
	
/*******************************************************************************
 * 向Umeng统计上传数据信息
 */
	@Override
	protected void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
	    MobclickAgent.onPause(this);
	} 
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dy_flow_records);
		
		// Order matters: getPageInfo writes into textView set by initLayout, and the fetch needs
		// mContext and oHttpRequest from initParams.
		initLayout();
		initParams();
		getPageInfo();
		
		getRecordInfoRun();
	}
	
	
	
	
	private void initLayout()
	{
		setTitle("流程记录");
		
		listView  = (ListView)findViewById(R.id.dy_flow_show_recordslist);
		listView.setCacheColorHint(0);
		textView  = (TextView)findViewById(R.id.dy_flow_layoutname);
	}
	
	/*******************************************************************************
	 * 获取固定参数
	 */
	private void initParams()
	{
		mContext      = getApplicationContext();
		oHttpRequest = new HttpRequestInterface();
		
		flowData = new ArrayList<Map<String, String>>();
	}
	
	private void getPageInfo()
	{
		bundle 				= getIntent().getExtras();
		// The caller's intent must carry the "pageID" and "layoutName" extras.
		pageID 		        = bundle.getString("pageID");
		layoutName          = bundle.getString("layoutName");
		
		textView.setText(layoutName);
	}
	
	/*******************************************************************************
	 * 从网络获取版面的流程记录
	 */
	private boolean getRecordInfo()
	{
		// True only for a non-empty list whose first entry lacks "error"; an empty list yields
		// false, which the handler reports with the no_msg toast.
		boolean isFlag = false;
		
		// Runs on the worker thread through run(), using the login settings stored in the
		// "loginMsg" preferences.
		flowData = DaYangHelper.getDYFlowRecords(mContext,oHttpRequest,getSharedPreferences("loginMsg", Activity.MODE_PRIVATE),pageID,true);
		
		if (flowData.size() > 0)
		{
			if(flowData.get(0).containsKey("error"))
			{
				isFlag = false;
			}
			else
			{
				isFlag = true;
			}
		}
		
		return isFlag;
	}
	
	private void setAdapter(ListView listView)
	{
		// The adapter reads flowData directly, so it is created only after a successful fetch.
		adapter = new CheckAdapter(this);
		listView.setAdapter(adapter);
	}
	
	
	public class CheckAdapter extends BaseAdapter
	{
		private final LayoutInflater mInflater;
		
		public CheckAdapter(Context context)
		{
			mInflater     = LayoutInflater.from(context);
		}
		
		public int getCount()
		{
			return flowData.size();
		}

		public Object getItem(int position)
		{
			// getView reads rows from flowData by position itself, so nothing uses the item
			// returned here.
			return null;
		}

		public long getItemId(int position)
		{
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Map<String, String>   map = flowData.get(position);
			// Inflates a row only when the list has no recycled view to reuse.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.dy_flow_recordslist, parent, false);
			}
			
			// Alternating stripes: position 3 gives 3 & 1 = 1, so dy_records; position 2 gives 0,
			// so white.
			convertView.setBackgroundResource((position & 1) == 1 ? R.color.dy_records : R.color.white);
			TextView textView01 = (TextView)convertView.findViewById(R.id.dy_flow_records_loginer);
			// Every record map must hold the "actor", "action" and "time" keys.
			textView01.setText(map.get("actor").toString());
			TextView textView02 = (TextView)convertView.findViewById(R.id.dy_flow_records_status);
			textView02.setText(map.get("action").toString());
			TextView textView03 = (TextView)convertView.findViewById(R.id.dy_flow_records_date);
			textView03.setText(map.get("time").toString());
			return convertView;
		}
	}
	

	/*******************************************************************************
	 * 在后台线程中获取流程记录
	 */
	public void  getRecordInfoRun()
	{
		setProgressBarIndeterminateVisibility(true);
		// Indeterminate and cancelable, so the user can dismiss it while the fetch continues.
		pd = ProgressDialog.show(DYLayoutFlowRecords.this, "", getResources().getString(R.string.getdata), true, true);
		// The activity is its own Runnable, so run() does the fetch off the UI thread.
		Thread thread = new Thread(this); 
		thread.start();
	}
	public void run()
	{
		boolean isShowInfo = getRecordInfo();
		
		Bundle data = new Bundle();
		data.putBoolean("isSuccess", isShowInfo);
		
		Message msg = new Message();
		msg.setData(data);
		// The result goes back through handler because views may only be touched on the UI thread.
		handler.sendMessage(msg);
	}
	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// 获取成功时显示记录列表，失败时提示错误信息
			// A screen closed while the records loaded has no window left for the dialog.
			if (isDestroyed()) {
				return;
			}
			pd.dismiss();
			setProgressBarIndeterminateVisibility(false);
			String errorInfo  = "";
			Bundle bundle = new Bundle();
			if (msg.getData().getBoolean("isSuccess"))
			{
				setAdapter(listView);
			}
			else
			{
				// Separates a server error, whose value is passed through getErrorMsg before being
				// shown, from an empty result.
				if (!flowData.isEmpty() && flowData.get(0).containsKey("error"))
				{
					errorInfo = flowData.get(0).get("error").toString();
					errorInfo = oHttpRequest.getErrorMsg(errorInfo);
					Toast.makeText(mContext, errorInfo, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(mContext, R.string.no_msg, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
}
