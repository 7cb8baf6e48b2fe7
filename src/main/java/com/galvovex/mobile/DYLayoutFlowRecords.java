/*
 * Lists the workflow records of one column, identified by pageID from the intent extras. onCreate
 * binds the views and reads the extras; getRecordInfoRun then shows a progress dialog and starts a
 * thread on run(). run() calls getRecordInfo, which fetches the records into flowData with
 * DaYangHelper.getDYFlowRecords, and posts the success flag to handler. On the main thread, the
 * handler either attaches a CheckAdapter that renders each record's actor, action and time with
 * alternating row colors, or toasts the server error or a no-records message.
 */
package com.galvovex.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import com.galvovex.mobile.common.DaYangHelper;
import com.galvovex.mobile.common.HttpRequestInterface;

import java.util.ArrayList;
import java.util.Map;

public class DYLayoutFlowRecords extends Activity implements Runnable{
	private ListView listView ;
	private BaseAdapter adapter;
	private TextView textView;
	
	private ProgressDialog pd;	
	private ArrayList<Map<String, String>> flowData;
	
	private Intent intent;
	private Bundle bundle;
	
	private Context mContext;
	private HttpRequestInterface oHttpRequest;
	private String layoutName;
	private String pageID;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dy_flow_records);

		// initLayout must come before getPageInfo, which writes layoutName into the textView that
		// initLayout looks up.
		initLayout();
		initParams();
		getPageInfo();		
		getRecordInfoRun();     //开启线程，调用getRecordInfo()方法获取流程信息
	}

	/**
	 * @function 得到界面中的对象
	 */
	private void initLayout() {
		setTitle("流程记录");

		listView = (ListView)findViewById(R.id.dy_flow_show_recordslist);
		listView.setCacheColorHint(0);

		textView = (TextView)findViewById(R.id.dy_flow_layoutname);
	}
	
	/**
	 * @function 初始化所需的Context和httpRequest对象
	 */
	private void initParams() {
		mContext = getApplicationContext();
		oHttpRequest = new HttpRequestInterface();
		
		flowData = new ArrayList<Map<String,String>>();
	}
	
	private void getPageInfo() {
		bundle = this.getIntent().getExtras();
		pageID = bundle.getString("pageID");
		layoutName = bundle.getString("layoutName");
		
		textView.setText(layoutName);
	}
	
	/**
	 * @function 获取流程记录，根据返回的数据判断请求是否成功
	 */
	private boolean getRecordInfo() {
		boolean isFlag = false;
		
		flowData = DaYangHelper.getDYFlowRecords(mContext, oHttpRequest, getSharedPreferences("loginMsg", MODE_PRIVATE), pageID, true);
		// An empty list and a first entry holding an "error" key both leave isFlag false; the
		// handler tells these two cases apart again by reading flowData.
		if(flowData.size() > 0) {
			if (flowData.get(0).containsKey("error")) {
				isFlag = false;
			} else {
				isFlag = true;
			}
		}
		return isFlag;
	}
	
	/**
	 * @param list
	 * @function 根据获取的流程记录信息刷新显示流程记录列表中的内容
	 */
	private void setAdapter(ListView list) {			
		adapter = new CheckAdapter(this);
		list.setAdapter(adapter);
	}
	
	public void getRecordInfoRun() {
		this.setProgressBarIndeterminateVisibility(true);
        pd = ProgressDialog.show(this, "", "流程记录获取中...", true, true);
 
        Thread thread = new Thread(this);
        thread.start();
	}
	
	@Override
	public void run() {       //获取流程记录，并将获取的信息传给handler。
		boolean isShowInfo = getRecordInfo();
		Bundle data = new Bundle();
		data.putBoolean("isSuccess", isShowInfo);
		Message msg = new Message();
		msg.setData(data);
		handler.sendMessage(msg);		
	}
	
	/**
	 * The handler is created during construction on the main thread, so its messages are handled
	 * there.
	 */
	private Handler handler = new Handler() {   //用来处理“获取流程记录”线程结束后的逻辑判断
		@Override
		public void handleMessage(Message msg) {
			// A screen closed while the records loaded has no window left for the dialog.
			if (isDestroyed()) {
				return;
			}
			pd.dismiss();
			DYLayoutFlowRecords.this.setProgressBarIndeterminateVisibility(false);
			Bundle bundle = msg.getData();
			
  		     if (bundle.getBoolean("isSuccess")) {
  		    	setAdapter(listView);
  		     } else {
  		    	// The isEmpty check guards get(0), since a failed result may also be an empty
  		    	// list; the error value is translated by getErrorMsg before it is shown.
  		    	if(!flowData.isEmpty() && flowData.get(0).containsKey("error")) {
  		    		String errorInfo = (String) flowData.get(0).get("error").toString();
  					errorInfo = oHttpRequest.getErrorMsg(errorInfo);
					Toast.makeText(mContext, errorInfo, Toast.LENGTH_SHORT).show();					
  		    	} else {
  		    		Toast.makeText(mContext, "暂无流程记录！", Toast.LENGTH_SHORT).show();
  		    	}	  		    	
  		     }
  		}
	};

	/**
	 *   @class 流程记录列表
	 */
	public class CheckAdapter extends BaseAdapter{
		private final LayoutInflater mInflater;
		
		public CheckAdapter(Context context) {
			mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			// The count reads flowData at call time; the adapter is only attached after the worker
			// has replaced flowData with the fetched records.
			return  flowData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, String> map = flowData.get(position);
			        
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.dy_flow_recordslist, parent, false);
			}
			// Odd positions take the dy_records color and even ones white; for example, position 3
			// gives 3 & 1 = 1 and so the tinted row. The background is set on every call because a
			// recycled row keeps its old color.
			convertView.setBackgroundResource(((position & 1) == 1) ? R.color.dy_records : R.color.white);
	        
	        TextView textView01 = (TextView)convertView.findViewById(R.id.dy_flow_records_loginer);
	        // Each record map needs actor, action and time; a missing key makes toString throw a
	        // NullPointerException.
	        textView01.setText(map.get("actor").toString());
	        TextView textView02= (TextView)convertView.findViewById(R.id.dy_flow_records_status);
	        textView02.setText(map.get("action").toString());
	        TextView textView03 = (TextView)convertView.findViewById(R.id.dy_flow_records_date);
	        textView03.setText(map.get("time").toString());

			return convertView; 
		}
	}
}
