/*
 * Shows a two-row settings list and edits two stored preferences through single-choice dialogs.
 * Tapping a row calls setOnClickListener with its position. Row 0 saves the photo upload quality
 * index straight away. Row 1 hands the chosen layout to updateSetting, which finishes this screen
 * and, if the layout changed, stores it and switches the app root between StyleBoxMain (grid) and
 * DocListActivity (list).
 */
package com.galvovex.mobile.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvovex.mobile.R;
import com.galvovex.mobile.common.HttpRequestInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemSettingActivity extends GroupGetActivity {
	
	private static ListView listView;
	private static BaseAdapter adapter;
	/**
	 * Paired index by index with detailArr; setAdapter walks both using the length of titleArr, so
	 * the two arrays must stay the same size.
	 */
	private static final String[] titleArr = { "图片精度设置","布局方式设置" };
	private static final String[] detailArr = { "针对较大图片，设置上传精度","九宫格布局或列表布局" };
	private List<Map<String, String>> items = null;
	private SharedPreferences settingMsg;	//系统设置信息
	/**
	 * Index into the three quality labels (low, medium, high); defaults to 2 when nothing is
	 * stored.
	 */
	private int photoUploadQuality = 0;	//图片精度
	private int appLayout = 0;			//界面风格类型
	/**
	 * Holds the dialog choice apart from appLayout so updateSetting can compare the two before
	 * writing.
	 */
	private int selectAppLayout = 0;	//选择界面风格类型
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_setting);
		instance = this;
		oHttpRequest = new HttpRequestInterface();
		mContext = getApplicationContext();
		settingMsg = getSharedPreferences("settingMsg", 0);
		loginMsg = getSharedPreferences("loginMsg", MODE_PRIVATE);
		setTitle("系统设置");
		
		listView = (ListView)findViewById(R.id.setting_list);
		setAdapter();
		
		// Both values are read here, before any row can be tapped, so each dialog opens with the
		// stored choice checked.
		photoUploadQuality = settingMsg.getInt("photoUploadQuality", 2);
		appLayout = settingMsg.getInt("appLayout", 0);
		groupid = loginMsg.getInt("groupid", 0);
	}
	
	private void setAdapter() {
		items = new ArrayList<Map<String, String>>();
		for (int i = 0; i < titleArr.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("itemTitle", titleArr[i]);
			map.put("itemDetail", detailArr[i]);
			items.add(map);
		}
		
		adapter = new SettingAdapter(mContext,items);
		listView.setAdapter(adapter);
		// A cache colour hint of 0 is transparent, so rows keep their own background while
		// scrolling.
		listView.setCacheColorHint(0);
	}
	
	private void setOnClickListener(int position) {
		switch (position) {
		case 0:
			final String[] strs = {"低精度","中精度","高精度"};
			new AlertDialog.Builder(this).setTitle("上传图片设置") 
				.setSingleChoiceItems(strs, photoUploadQuality, 
				new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int item) {
						photoUploadQuality = item;
						// The quality is committed as soon as an item is picked; there is no
						// confirm step.
						updateSetting(0);
						dialog.cancel();
					} 
				}).show();
			break;
		case 1:
			final String[] strs2 = {"九宫格方式","列表方式"};
			new AlertDialog.Builder(this).setTitle("布局方式设置") 
				.setSingleChoiceItems(strs2, appLayout, 
				new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int item) {
						selectAppLayout = item;
						updateSetting(1);
						dialog.cancel();
					} 
				}).show();
			break;
		case 2:
			groupDialog = ProgressDialog.show(instance,"",getString(R.string.group_message), true, true);
			userCode = loginMsg.getString("userName", "");
			password = loginMsg.getString("password", "");
			ipAddress = loginMsg.getString("serverIP", "");
			Thread thread = new Thread(new GroupThread());
			thread.start();			
			break;
		default:
			break;
		}
	}
	
	private void updateSetting(int position) {
		switch (position) {
		case 0:
			settingMsg.edit().putInt("photoUploadQuality", photoUploadQuality).commit();
			break;
			
		case 1:
			// Example: the stored layout is 1 (list) and the user picks 0. This screen finishes, 0
			// is saved, StyleBoxMain is started with FLAG_ACTIVITY_CLEAR_TOP and the
			// DocListActivity instance is finished. Picking the current layout only closes this
			// screen.
			if(selectAppLayout==0){
				this.finish();
				if(selectAppLayout!=appLayout){
					settingMsg.edit().putInt("appLayout",selectAppLayout).commit();
					Intent intent = new Intent();
					intent.setClass(this, StyleBoxMain.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					DocListActivity.instance.finish();
				}
			}else{
				this.finish();
				if(selectAppLayout!=appLayout){
					settingMsg.edit().putInt("appLayout",selectAppLayout).commit();
					Intent intent = new Intent();
					// The extra carries the list layout value 1; the grid root is then finished
					// through its static styleboxInstance reference.
					intent.putExtra("AppLayoutType", 1);
					intent.setClass(this, DocListActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					StyleBoxMain.styleboxInstance.finish();
				}
			}
			break;
		default:
			break;
		}
	}

	class SettingAdapter extends ArrayAdapter<Map<String, String>> {
		private final LayoutInflater mInflater;

		public SettingAdapter(Context context,List<Map<String, String>> items) {
			// Resource id 0 is passed because getView inflates its own row layout instead of using
			// ArrayAdapter's default view.
			super(context, 0, items);
			mInflater = LayoutInflater.from(context);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			Map<String, String> map = getItem(position);

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.system_setting_listview_item,parent, false);
			}

			TextView titleTextView = (TextView) convertView.findViewById(R.id.system_setting_item_title);
			titleTextView.setText(map.get("itemTitle").toString());
			titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			TextView detailTextView = (TextView) convertView.findViewById(R.id.system_setting_item_detail);
			detailTextView.setText(map.get("itemDetail").toString());
			detailTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			// The listener is set on every call, not only when inflating, because a recycled row
			// may now sit at a different position.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setOnClickListener(position);
				}
			});
			convertView.setBackgroundResource(R.drawable.list_selector);
			return convertView;
		}
	}
}
