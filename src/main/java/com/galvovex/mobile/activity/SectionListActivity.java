/*
 * Lists the sections of one paper for one date, using the "paperID", "paperName" and "dateTime"
 * extras. onCreate binds views, reads the extras, sets the title and wires listeners.
 * getSectionData then checks the network and starts a thread that calls getPagerSection and
 * signals a handler local to that method. A non-empty result fills the ListView through
 * SectionAdapter; a null or empty one opens a dialog whose confirm button opens
 * DYLayoutListActivity with sectionID "-1" and whose cancel button closes this screen. Tapping a
 * row opens DYLayoutListActivity with that row's sectionID and sectionName plus the paper's three
 * extras.
 */
package com.galvovex.mobile.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.R;
import com.galvovex.mobile.common.DaYangHelper;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.InfoHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SectionListActivity extends BaseActivity {

	private HttpRequestInterface oHttpRequest = null;

	/**
	 * Starts empty and is replaced wholesale by the helper's result, which may be null.
	 */
	private ArrayList<Map<String, String>> sectionList = null;

	private ImageButton imageTitleLeft = null;

	private ImageButton imageTitleRight = null;

	private TextView textTitleContent = null;
	
	private ListView listSectionView = null;

	public String strPaperID = "";

	public String strPaperName = "";

	public String strSection = "";

	public String strPaperDate = "";

	public LinearLayout linearLoadingBar = null;

	public SectionAdapter sectionAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.section_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_custom);
		this.initParams();
		// Extras must be read before setLayoutTitle uses strPaperName and before getSectionData
		// sends the paper ID and date.
		this.getParamsValues();
		this.setLayoutTitle();
		this.initEventListener();
		this.getSectionData();
	}

	private void initParams() {
		instance = this;
		mContext = getApplicationContext();
		oHttpRequest = new HttpRequestInterface();
		imageTitleLeft = (ImageButton) this.findViewById(R.id.image_title_left);
		imageTitleRight = (ImageButton) this.findViewById(R.id.image_title_right);
		textTitleContent = (TextView) this
				.findViewById(R.id.text_title_custom_content);
		listSectionView = (ListView) this.findViewById(R.id.list_section_view);
		// A cache color hint of 0 (transparent) keeps the list background from being painted over
		// while scrolling.
		listSectionView.setCacheColorHint(0); 
		sectionList = new ArrayList<Map<String, String>>();
		linearLoadingBar = (LinearLayout) this.findViewById(R.id.linear_loadingbar);
	}

	private void getParamsValues() {
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		this.strPaperID = bundle.getString("paperID");
		this.strPaperName = bundle.getString("paperName");
		this.strPaperDate = bundle.getString("dateTime");
	}

	private void setLayoutTitle() {
		this.imageTitleRight.setVisibility(View.INVISIBLE);
		this.textTitleContent.setText(this.strPaperName);
	}

	private void initEventListener() {
		this.imageTitleLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == imageTitleLeft) {
					finish();
				}
			}
		});
		this.listSectionView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Each row map must hold non-null "sectionID" and "sectionName" values, because
				// both are dereferenced with toString.
				Map<String, String> itemData = (Map<String, String>) parent.getItemAtPosition(position);
				Intent mIntentToPreview = new Intent();
				Bundle b = new Bundle();
				Bundle mBundleMsg = new Bundle();
				mBundleMsg.putString("dateTime", strPaperDate);
				mBundleMsg.putString("paperID", strPaperID);
				mBundleMsg.putString("paperName", strPaperName);
				mBundleMsg.putString("sectionID", itemData.get("sectionID").toString());
				mBundleMsg.putString("sectionName", itemData.get("sectionName").toString());
				mIntentToPreview.putExtras(mBundleMsg);
				mIntentToPreview.setClass(SectionListActivity.this, DYLayoutListActivity.class);
				startActivity(mIntentToPreview);
			}

		});
	}

	/**
	 * Runs on the worker thread and sends paperID and dateTime (as "columnDate") to the helper.
	 */
	public void getPagerSection() {
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("paperID", this.strPaperID);
		params.put("columnDate", this.strPaperDate);
		sectionList = DaYangHelper.getPagerSection(mContext, this.oHttpRequest,
				this.getSharedPreferences("loginMsg", Context.MODE_PRIVATE),
				params, true);
	}
	
	private void getSectionData() {
		// Without a network the loading bar is hidden, a toast is shown, no thread starts and the
		// list stays empty.
		if (InfoHelper.checkNetWork(mContext)) {
			this.linearLoadingBar.setVisibility(View.VISIBLE);
			setProgressBarIndeterminateVisibility(true);
			// Created on the main thread inside this call, so handleMessage updates the views
			// there.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					linearLoadingBar.setVisibility(View.GONE);
					setProgressBarIndeterminateVisibility(false);
					if (sectionList != null && sectionList.size() > 0) {
						sectionAdapter = new SectionAdapter(mContext,
								sectionList);
						listSectionView.setAdapter(sectionAdapter);
						// Called right after setAdapter on the new adapter.
						sectionAdapter.notifyDataSetInvalidated();
					} else if (!isFinishing()) {
						// A screen the user has left gets no dialog.
						showRegisterMsg();
					}
				}
			};
			Thread thread = new Thread() {
				public void run() {
					getPagerSection();
					// The message code 0 is only a signal; the result travels through sectionList.
					handler.sendEmptyMessage(0);
				}
			};
			thread.start();
		} else {
			this.linearLoadingBar.setVisibility(View.GONE);
			Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void showRegisterMsg() {
		// Built on the activity instance, because a dialog needs an activity window.
		AlertDialog.Builder builder = new AlertDialog.Builder(instance);
		builder.setTitle(this.strPaperName
				+ this.getResources().getString(R.string.no_msg));
		builder.setMessage("是否显示" + this.strPaperName + "全部版次信息?");
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();
						intent.setClass(mContext, DYLayoutListActivity.class);
						Bundle mBundleMsg = new Bundle();
						mBundleMsg.putString("dateTime", strPaperDate);
						mBundleMsg.putString("paperID", strPaperID);
						mBundleMsg.putString("paperName", strPaperName);
						// "-1" is passed in place of a real section ID, and no sectionName is put
						// in the extras.
						mBundleMsg.putString("sectionID", "-1");
						intent.putExtras(mBundleMsg);
						startActivity(intent);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Cancelling also finishes this screen and returns to the previous one.
						finish();
					}
				});
		builder.create().show();
	}
	/**
	 * Passes layout resource 0 to the superclass because getView inflates dy_pager_section itself.
	 */
	class SectionAdapter extends ArrayAdapter<Map<String, String>> {
		private final LayoutInflater mInflater;

		public SectionAdapter(Context context,
				ArrayList<Map<String, String>> apps) {
			super(context, 0, apps);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, String> mapInfo = this.getItem(position);
			// Recycled row views are reused and inflated only when none is supplied.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.dy_pager_section,
						parent, false);
			}
			TextView titleView = (TextView) convertView.findViewById(R.id.text_setction_view);
			// Without a sectionName key the text is left untouched, so a recycled row keeps its
			// earlier text.
			if (mapInfo.containsKey("sectionName")) {
				titleView.setText(mapInfo.get("sectionName").toString());
			}
			return convertView;
		}

	}

}
