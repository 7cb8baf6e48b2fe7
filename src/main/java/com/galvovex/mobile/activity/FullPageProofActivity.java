/*
 * Lists the papers available for a chosen publication date and opens the pages or sections of the
 * tapped one. onCreate works out a default date, which moves to the next day from noon onward,
 * disables the date picker and starts PaperThread. That thread loads the list with the stored
 * login preferences, then posts to handler, which re-enables the picker and either binds the list
 * or shows a no-data toast. A tap passes the formatted date, paperID and paperName on to
 * SectionListActivity or DYLayoutListActivity. Menu item 1 asks for confirmation, clears a cache
 * directory on clearThread and reports the result through clearHandler.
 */
package com.galvovex.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.R;
import com.galvovex.mobile.common.DaYangHelper;
import com.galvovex.mobile.common.FileUtils;
import com.galvovex.mobile.common.HttpRequestInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

//我的报纸模块
public class FullPageProofActivity extends BaseActivity {
	
	private Context mContext = null;
	private HttpRequestInterface oHttpRequest = null;
	
	private int mYear = 0;
	private int mMonth = 0;
	private int mDay = 0;
	private int mHour = 0;
	private int mMinute = 0;  
	private String strDate = null;
	private Calendar calendar = null;
	
	private TextView showDT = null;
	private DatePicker dPicker = null;  
	private TextView showItem = null;
	private PaperAdapter adapter = null; 
	private static ListView myListView = null;   
	
	private ProgressDialog pd = null;
	private Bundle mBundleMsg = null;
	private Intent mIntentToPreview = null;
	
	ArrayList<Map<String, String>> paperList = null;
	
	/**
	 * Created on the main thread as a field, so it runs there after PaperThread finishes
	 * dealGetPapers. It rebuilds the adapter from paperList and sets it on the list view.
	 */
	Handler handler=new Handler(){ 
		@Override
        public void handleMessage(Message msg)   { 
			// The picker stays disabled from onCreate until the first load finishes, so the date
			// cannot change while papers are being fetched.
			dPicker.setEnabled(true);
			setProgressBarIndeterminateVisibility(false);
			// A null result and an empty result both end here, and the list keeps whatever adapter
			// it had.
			if (paperList == null || paperList.size() == 0) {
				Toast.makeText(mContext, R.string.no_msg, Toast.LENGTH_SHORT).show();
			}
			
			else {
				adapter = new PaperAdapter(FullPageProofActivity.this, paperList);
				myListView.setAdapter(adapter);
			}
			
       } 
   }; 
   /**
    * clearThread sets msg.what to 1 on success and 0 otherwise. pd was shown before that thread
    * started, so it exists by the time this dismisses it.
    */
   private Handler clearHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			pd.dismiss();
			setProgressBarIndeterminateVisibility(false);
			
			if (msg.what == 1) {
				Toast.makeText(mContext, R.string.success, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, R.string.fail, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);	
		setContentView(R.layout.fullpageproof_view);
		mContext = getApplicationContext();		
		
		oHttpRequest = new HttpRequestInterface();
		
		calendar = Calendar.getInstance();
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);		
		mMinute = calendar.get(Calendar.MINUTE);
		
		// Must run after the fields are read and before dPicker.init, so the picker opens on the
		// adjusted date. updateTime then formats that same date.
		changeDateTime(mYear, mMonth, mDay, mHour);
		
		showDT = (TextView) findViewById(R.id.showDT);	
		showDT.setTextColor(0xffff0000);
		updateTime();
		
		dPicker = (DatePicker) findViewById(R.id.dPicker);
		// The listener copies each picked date into the fields and reformats strDate, which the
		// next tap sends on.
		dPicker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {
			public void onDateChanged(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {						
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
				updateTime();
			}
		});
		dPicker.setEnabled(false);
		
		
		myListView = (ListView) findViewById(R.id.my_newsPager);		
		myListView.setCacheColorHint(0);
		myListView.setOnItemClickListener(listener);
		
		// The title bar's spinner is a view, so it is shown here on the main thread.
		setProgressBarIndeterminateVisibility(true);
		// The network load runs off the main thread. Its result reaches the UI only through
		// handler.
		new PaperThread().start();
	}
	
	// 选择版面的监听
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			showItem = (TextView) findViewById(R.id.show_nbsp);
			Map<Object, Object> paperInfo = (Map<Object, Object>) parent.getItemAtPosition(position);	
					
			// Rebuilds strDate from the current picker values just before it is put in the bundle.
			updateTime();
			mIntentToPreview = new Intent();
			mBundleMsg = new Bundle();
			mBundleMsg.putString("dateTime", strDate);
			// Every row must have paperID and paperName, or toString() fails on null.
			// dealGetPapers drops a first row that has no paperID.
			mBundleMsg.putString("paperID", paperInfo.get("paperID").toString());
			mBundleMsg.putString("paperName", paperInfo.get("paperName").toString());
			
			String hasSection = paperInfo.get("hasSection").toString();	
			// Compared without case, so "YES" and "Yes" also open the section list.
			if ("yes".equals(hasSection.toLowerCase())) {
										
				mIntentToPreview.putExtras(mBundleMsg);
				mIntentToPreview.setClass(FullPageProofActivity.this, SectionListActivity.class);
				startActivity(mIntentToPreview);
			} else {

				// 为不存在分栏的ID赋值一个固定值，并且跳到版面浏览页面
				mBundleMsg.putString("sectionID", "-1");
				mIntentToPreview.putExtras(mBundleMsg);
				mIntentToPreview.setClass(FullPageProofActivity.this,DYLayoutListActivity.class);
				startActivity(mIntentToPreview);
			}
		}
	};
	

	
	private void updateTime() {
		// Calendar months run from 0, hence the +1. Month index 0 and day 5 produce "...-01-05".
		strDate = mYear + "-" + formatTime(mMonth + 1) + "-"+ formatTime(mDay);
	}
	
	private String formatTime(int time) {
		String timeStr = "";
		
		// Pads single digits to two places: 7 gives "07", while 12 stays "12".
		if (time < 10) {
			timeStr = "0" + String.valueOf(time);
		} else {
			timeStr = String.valueOf(time);
		}
		
		return timeStr;
	}
	
	// 发布单位的日报，在中午12点之后，在时间上加一天进行显示
	private void changeDateTime(int year, int month, int day, int hour) {
		
		// 用Calendar的getActualMaximum取当月的最大天数
		if (hour >= 12) {
			// Compares against the current month's real length. Day 31 of month index 11 (the
			// highest Calendar.MONTH value) at hour 13 gives day 1, month 0 and the year plus one.
			// Day 14 of any month at that hour just becomes 15.
			if (day == calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				mDay = 1;
				
				if (month == calendar.getMaximum(Calendar.MONTH)) {
					mMonth = 0;
					mYear++;
				} else {
					mMonth++;
				}
			} else {
				mDay++;
			}
		}		
	}
	
	// 派发版面数据, 设置版面数据和适配器
	private void dealGetPapers() {
		paperList = new ArrayList<Map<String,String>>();	
		
		SharedPreferences loginMsg = getSharedPreferences("loginMsg", Activity.MODE_PRIVATE);		
		// Runs on PaperThread. The list returned here replaces the empty one made just above and
		// may be null.
		paperList = DaYangHelper.getPagerList(mContext,oHttpRequest, loginMsg, true);
		
		// Only the first entry is checked. It is removed when it has no paperID key, because
		// onItemClick reads that key from every row.
		if(paperList != null && !paperList.isEmpty() && !paperList.get(0).containsKey("paperID")) {
			paperList.remove(0);
		}
		
		adapter = new PaperAdapter(FullPageProofActivity.this, paperList);  
	}	
	
	class PaperThread extends Thread {
		public void run() {
			
			dealGetPapers();
			handler.sendEmptyMessage(1);
		}
	}
	
	// 自定义版面的适配器
	class PaperAdapter extends ArrayAdapter<Map<String, String>> {	 
		private final LayoutInflater mInflater;
		
		public PaperAdapter(Context context, List<Map<String, String>> apps) {
			super(context, 0, apps);
			mInflater = LayoutInflater.from(context);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows that are scrolled away are reused through convertView, so the layout is
			// inflated only when none is given.
			Map<String, String> mapInfo = getItem(position);
			TextView titleView;
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.dy_newpaper_list, parent, false);
			}
			
			titleView = (TextView) convertView.findViewById(R.id.paper_item);
			
			// A row without a paperName shows the no_msg text instead of a title.
			if (mapInfo.containsKey("paperName")) {				
				titleView.setText(mapInfo.get("paperName").toString());				
			} else {
				titleView.setText(R.string.no_msg);
			}
	
			return convertView;
		}		
	}
	
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// 1 is the item id assigned in onCreateOptionsMenu.
		case 1:
			clear(this);
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.clear_title);

		return true;

	}
 
	// 清楚缓存
	class clearThread extends Thread {
			public void run() {
			boolean isClear;
			// Success is reported as what 1 and failure as 0, the two cases clearHandler tells
			// apart.
			isClear = FileUtils.clear("FounderDY");
			Message msg = new Message();
			
			if (isClear) {
				msg.what = 1;
			} else {
				msg.what = 0;
			}
			clearHandler.sendMessage(msg);
		}
	}

	private void clear(Activity instance) {
		AlertDialog.Builder builder = new AlertDialog.Builder(instance);
		builder.setMessage(R.string.clear_msg);
		builder.setTitle(R.string.clear_title);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Indeterminate and not cancelable, so it stays up until clearHandler
						// dismisses it.
						pd = ProgressDialog.show(FullPageProofActivity.this, "", FullPageProofActivity.this.getResources()
								.getString(R.string.clear_dia), true, false);
						new clearThread().start();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
}
