/*
 * Lets the user sign off a page to a chosen layout name, with a date and a remark. onCreate reads
 * pageID, layoutID, layoutName and layoutDate from the intent and shows the date. It then runs
 * this class as a Runnable on a background thread to fetch the selectable layout names, and the
 * spinner and submit button stay disabled until the handler receives a successful result.
 * Submitting sends the page ID, the selected name and the JSON-encoded remark on another thread,
 * then reloads the page data. The handler closes the screen with RESULT_OK and passes the reloaded
 * data to DYDataAdapter when layoutID is set.
 */
package com.galvovex.mobile.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.R;
import com.galvovex.mobile.common.DaYangHelper;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.JSONHelper;
import com.mobclick.android.MobclickAgent;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DYLayoutSignActivity extends Activity implements DatePickerDialog.OnDateSetListener,Runnable {
    
	private HttpRequestInterface oHttpRequest = null; 
	private Calendar dateAndTime;
	private DateFormat fmtDateAndTime;
	private Date myDate;
	private Context mContext;
	private Bundle mSignBundle;
	private int mYear;
	private int mMonth;
	private String pageID;
	/**
	 * Starts as the name from the extras and is replaced by each spinner selection; the submit
	 * thread sends whatever value it holds.
	 */
	private static String layoutName;
	private static String layoutDate;
	private static String layoutRemark;
	private int mDay;
	/**
	 * Starts empty and is replaced by the fetched names only on success; the adapter and the
	 * selection listener both index into it.
	 */
	private static List<String> list; 
	private static EditText textViewDate;
	private static EditText textViewRemark;
	private static Spinner textSpinnerName;
	private Button btnSubmit;
	private Button btnCancel;
	private ListAdapter adapter;
	private Thread thSignRun;
	private ProgressDialog pd;	
	/**
	 * A value of -1 means no row to refresh; getMsg overwrites it, and Bundle.getInt yields 0 when
	 * the key is missing.
	 */
	private int layoutID = -1;
	
	
	
	private OnClickListener listenerDate;
	private OnClickListener listenerSub;
	private OnClickListener listenerCan;
	private OnClickListener listenerRemark;
	
	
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

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView; the title-bar spinner stays
		// on until the list handler turns it off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.dy_sign_info);
		setProgressBarIndeterminateVisibility(true);
		initParams();
		getMsg();
		initLayout();
		initDateClick();
		ThreadRunGetList();
		initBtnClick();
		
	}
	
	private void initParams() {
		mContext = DYLayoutSignActivity.this.getApplicationContext();
		oHttpRequest = new HttpRequestInterface();
		fmtDateAndTime = DateFormat.getDateInstance();
		dateAndTime = Calendar.getInstance();
		myDate = new Date();
		dateAndTime.setTime(myDate);
	}
	
	private void getMsg() {
		mSignBundle = getIntent().getExtras();
		layoutID = mSignBundle.getInt("layoutID");
		pageID = mSignBundle.getString("pageID");
		layoutDate = mSignBundle.getString("layoutDate");
		layoutName = mSignBundle.getString("layoutName");
		list= new ArrayList<String>();
	}
	
	private void initLayout(){
		textViewDate = (EditText) findViewById(R.id.dy_sign_show_date);
		// When a date string is passed, it is shown verbatim and the three zero arguments are
		// ignored.
		updateDate(layoutDate, 0, 0, 0);
		textSpinnerName = (Spinner) findViewById(R.id.dy_sign_show_name);
		textViewRemark = (EditText) findViewById(R.id.dy_sign_show_remark);
		btnSubmit = (Button) findViewById(R.id.dy_sign_button_submit);
		btnCancel = (Button) findViewById(R.id.dy_sign_button_cancle);
		textSpinnerName.setEnabled(false);
		btnSubmit.setEnabled(false);
	}
	
	private void initDateClick(){
		listenerDate = new OnClickListener() {
			@Override
			public void onClick(View v) {
				buildDialog1();
				}
		};
		textViewDate.setOnClickListener(listenerDate);
	}
	
	/**
	 * The field text is expected in year-month-day form with the year in characters 0 to 3, the
	 * month in 5 to 6 and the day in 8 to 9; shorter text makes substring throw. The month is
	 * reduced by 1 because DatePickerDialog counts months from 0.
	 */
	private void buildDialog1() {
		String dateNow = textViewDate.getText().toString();
		mYear = Integer.parseInt(dateNow.substring(0, 4));
		mMonth = Integer.parseInt(dateNow.substring(5, 7));
		mMonth = mMonth - 1;
		mDay = Integer.parseInt(dateNow.substring(8, 10));
		DatePickerDialog dlg = new DatePickerDialog(this,this,mYear,mMonth,mDay);
		dlg.show();
	}
	
	public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
		// Adds 1 back to the picker's 0-based month before the value is shown.
		updateDate(null, year, monthOfYear+1, dayOfMonth);
	}
	
	/**
	 * With a null date, the text is built as year-MM-dd from zero-padded parts, so month 3 and day
	 * 7 give "-03-07" after the year.
	 */
	private void updateDate(String date, int year, int monther, int day) {
		if (date == null) {
			textViewDate.setText(new StringBuilder()
				.append(year).append("-")
				.append(formatTime(monther)).append("-")
				.append(formatTime(day))
				);
		}else{
			textViewDate.setText(date);
		}
	}

	void showToast(CharSequence msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Pads single digits to two characters, for example 5 becomes "05" while 12 stays "12".
	 */
	private String formatTime(int time){
		String timeStr=null;
		if(time < 10)
		{
			timeStr = "0" +String.valueOf(time);
		}else{
		    timeStr = String.valueOf(time);
		}	
		return timeStr;
		
	}

	/**
	 * This handler receives the list-fetch result and always hides the progress indicator. On
	 * success it preselects the entry equal to layoutName, or the first entry when the name is
	 * absent, and then enables the spinner and submit button.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			DYLayoutSignActivity.this.setProgressBarIndeterminateVisibility(false);
			Bundle bundle = msg.getData();
			boolean isSuccess = bundle.getBoolean("isSuccess");
			if (isSuccess){
				int index = list.indexOf(layoutName);
				if (index == -1){
					index=0;
				}
				setListViewAdapter(index);
				textSpinnerName.setEnabled(true);
				btnSubmit.setEnabled(true);
			}else {
				Toast.makeText(mContext, R.string.no_msg, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
    /**
     * Runs on the thread started by ThreadRunGetList, so the network fetch in initNameClick stays
     * off the main thread.
     */
    public void run() {

    	Bundle bundle = new Bundle();
    	Message msg = new Message();
    	boolean isSuccess = initNameClick();
    	bundle.putBoolean("isSuccess", isSuccess);
    	msg.setData(bundle);
        handler.sendMessage(msg);
		return;
    }
	
	public void ThreadRunGetList(){
    	Thread thread = new Thread(this);
    	thread.start();
	}
	
	private boolean initNameClick(){
		boolean isSuccess = false;
		// Fetches the layout names for pageID using the "loginMsg" login preferences.
		List<String> listInfo = DaYangHelper.getSignLayoutList(mContext, oHttpRequest, getSharedPreferences("loginMsg", MODE_PRIVATE), pageID, true);
		// Success needs a non-empty list whose first entry is not flagged by isErrorInfo. Otherwise
		// the field list keeps its previous, empty contents.
		if (!((listInfo.size()<=0)||(oHttpRequest.isErrorInfo(listInfo.get(0))))){
			list = listInfo;
			isSuccess = true;
		}
		return isSuccess;
	}
	
	private void setListViewAdapter(int index){
		// A resource id of 0 is passed because ListAdapter overrides getView and inflates its own
		// layout; dropdown rows use the resource set next.
		adapter = new ListAdapter(this,0,list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		textSpinnerName.setAdapter(adapter);
		textSpinnerName.setSelection(index, true);
		textSpinnerName.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long arg3) {
				// Keeps layoutName in step with the spinner, so the submit thread sends the chosen
				// name.
				layoutName = list.get(position).toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
	
	private void upSignRemark(){
		layoutRemark =textViewRemark.getText().toString();
	}
	
	private void initBtnClick(){
		
		listenerSub = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The remark is read here and read again inside the submit thread before the
				// values are sent.
				upSignRemark();
				subSignInfo();
				
			}
		};
		btnSubmit.setOnClickListener(listenerSub);
		
		listenerCan = new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				 DYLayoutSignActivity.this.finish();
			}
		};
		btnCancel.setOnClickListener(listenerCan);
		
	}
	
	private void subSignInfo(){
		pd = ProgressDialog.show(DYLayoutSignActivity.this, "", "签发中...", true, true);
		// Both branches set RESULT_OK and finish the activity, and only the toast differs.
		// Afterwards, the reloaded page map carried in msg.obj is handed on.
		final Handler myHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				boolean isSubNo = bundle.getBoolean("isSuccess");
				pd.dismiss();
				if (isSubNo){
					DYLayoutSignActivity.this.setResult(RESULT_OK);
                	DYLayoutSignActivity.this.finish();
					Toast.makeText(mContext, R.string.success, Toast.LENGTH_SHORT).show();
				}else{
					DYLayoutSignActivity.this.setResult(RESULT_OK);
                	DYLayoutSignActivity.this.finish();
					Toast.makeText(mContext, R.string.fail, Toast.LENGTH_SHORT).show();
				}
				Map<String,String> pageData = (Map<String, String>) msg.obj;
				// The adapter row is refreshed only when a layoutID other than -1 came with the
				// intent.
				if (layoutID != -1) {
					DYDataAdapter.notifyDataSetChanged(layoutID, pageData);
				}
			}
		};
		thSignRun= new Thread(){
			@Override
			public void run() { 
				upSignRemark();
				Map<Object, Object> parameMaps = new HashMap<Object,Object>();
				parameMaps.put("pageID", pageID);
				parameMaps.put("targetLayoutName", layoutName);
				parameMaps.put("mark", JSONHelper.String2Json(layoutRemark));
	    		// The returned flag reports whether the server accepted the sign-off, and it
	    		// becomes "isSuccess" for the handler.
	    		boolean flag = DaYangHelper.doSignLayout(mContext, oHttpRequest, getSharedPreferences("loginMsg", MODE_PRIVATE), parameMaps, true);
    			Bundle bundle = new Bundle();
    			bundle.putBoolean("isSuccess", flag);
    			Message msg = new Message();
    			msg.setData(bundle);
    			// The page is reloaded here, off the main thread, for the handler.
    			msg.obj = DaYangHelper.getPageData(mContext, oHttpRequest, getSharedPreferences("loginMsg", MODE_PRIVATE), pageID);
    			myHandler.sendMessage(msg);
			}
		};
		thSignRun.start();
	}
	
	/**
	 * Draws each name in the text view of R.layout.list and reuses convertView when one is
	 * supplied. The list held in item is the same list passed to the superclass.
	 */
	public class ListAdapter extends ArrayAdapter<String>{

		private List<String> item;
		
		public ListAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
            this.item = objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			String content=item.get(position);
			if (view==null){
                LayoutInflater layoutInflater =(LayoutInflater)getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(
                R.layout.list, null);
			}
            // For a null entry the text is not set, so a reused view keeps its previous text.
            if (content != null){
                TextView textView = (TextView)view.findViewById(R.id.text);
                textView.setText(content);
            }
			return view;
		}
	}

	
}
