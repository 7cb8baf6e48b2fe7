/*
 * Shows the news-topic list. onCreate wires the title-bar buttons, then a NewsTopicsRun thread
 * fetches up to 100 topics through NewsTopicsHelper and reports a status flag (0 failed, 1 empty,
 * 2 rows) to topicHandler on the UI thread, which binds the rows to NewsTopicsAdapter. The fetched
 * list is also published in NewsTopicsDataAdapter.listDataTopics, and the row click handler reads
 * that list to open NewsTopicsItemsActivity with the row's topicID. The refresh menu item reruns
 * the same load. A successful add in NewsTopicsAddItemsActivity starts a quieter reload through
 * NewsTopicsGetOther and topicHandlerOther, which rebinds only when rows came back.
 */
package com.galvovex.mobile.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.R;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.NewsTopicsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsTopicsActivity extends BaseActivity {

	private final static int ITEM1 = Menu.FIRST;

	private HttpRequestInterface oHttpRequest = null;
	private ArrayList<Map<String, String>> listNewsTopicsData = null;
	private ListView listNewsTopics = null;
	private ProgressDialog pdNewsTopics = null;
	private NewsTopicsAdapter newsTopicsAdapter = null;
	/**
	 * Written by the loader threads and then sent as the message's what: 0 means the request
	 * failed, 1 an empty result, 2 at least one row.
	 */
	private int iGetNewsTopicFlag = 0;

	private ImageButton btnBack = null, btnAdd = null;

	private TextView textCustomTitle = null;

	/**
	 * Progress text for the next load; the refresh menu item replaces it, so every load after the
	 * first refresh shows the update message.
	 */
	private String strPDMsg = "获取新闻选题列表...";

	private NewsTopicsRun newsTopicsRun = null;

	protected void onCreate(Bundle budle) {
		super.onCreate(budle);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.newstopics_list);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_custom);

		initParams();

		// Listeners first: setting one makes the button clickable, and getNewsTopicsDataByRun
		// turns add off until the load ends.
		listenerEvent();

		getNewsTopicsDataByRun();

	}

	private void initParams() {
		mContext = getApplicationContext();
		instance = this;

		oHttpRequest = new HttpRequestInterface();

		listNewsTopics = (ListView) findViewById(R.id.list_newstopics_content);
		pdNewsTopics = new ProgressDialog(instance);

		btnBack = (ImageButton) findViewById(R.id.image_title_left);
		btnAdd = (ImageButton) findViewById(R.id.image_title_right);
		textCustomTitle = (TextView) findViewById(R.id.text_title_custom_content);
		textCustomTitle.setText(R.string.newstopics_title_list);
		btnAdd.setBackgroundResource(R.drawable.title_custom_add_xml);

		// A cache color hint of 0 is transparent, so the list's own background stays visible while
		// it scrolls.
		listNewsTopics.setCacheColorHint(0);

		listNewsTopicsData = new ArrayList<Map<String, String>>();

	}

	private void getNewsTopicsDataByRun() {
		btnAdd.setClickable(false);
		setProgressBarIndeterminateVisibility(true);

		pdNewsTopics.setMessage(strPDMsg);
		pdNewsTopics.setCancelable(true);
		pdNewsTopics.setIndeterminate(true);
		pdNewsTopics.show();

		newsTopicsRun = new NewsTopicsRun();
		newsTopicsRun.start();
	}

	private void getNewsTopicsData() {
		Map<Object, Object> newsTopicsParams = new HashMap<Object, Object>();
		// Asks for one page of at most 100 topics starting at offset 0; topics past the hundredth
		// are not shown.
		newsTopicsParams.put("begin", 0);
		newsTopicsParams.put("count", 100);

		listNewsTopicsData = NewsTopicsHelper.getNewsTopicsDataList(mContext,
				oHttpRequest, getSharedPreferences("loginMsg", MODE_PRIVATE),
				newsTopicsParams, true);

		// A non-null result is expected to start with a header entry whose "rows" value is the
		// total count; it is parsed and removed so that only topic rows reach the adapter. For
		// example, a header with rows "3" plus three topics leaves three entries and sets flag 2.
		if (listNewsTopicsData != null) {
			// the first entry carries the total row count
			int iNewsTopicsCount = Integer.parseInt(listNewsTopicsData.get(0)
					.get("rows").toString());
			listNewsTopicsData.remove(0);
			if (iNewsTopicsCount == 0) {
				iGetNewsTopicFlag = 1;
			} else {
				iGetNewsTopicFlag = 2;
			}

			// Publishes the same list object, so the adapter and the row click handler index the
			// same entries.
			NewsTopicsDataAdapter.listDataTopics = listNewsTopicsData;
		} else {
			iGetNewsTopicFlag = 0;
		}

	}

	/**
	 * Created on the UI thread with the activity, so handleMessage runs there and can touch views
	 * that the loader thread must not.
	 */
	Handler topicHandler = new Handler() {
		public void handleMessage(Message msg) {
			pdNewsTopics.dismiss();

			// Re-enables the add button that getNewsTopicsDataByRun turned off, on every outcome
			// including failure.
			btnAdd.setClickable(true);

			int iFlag = msg.what;
			if (iFlag == 0) {
				Toast.makeText(mContext, R.string.newstopics_title_getdata_fail,
						0).show();
			} else if (iFlag == 1) {
				Toast.makeText(mContext, R.string.newstopics_title_without_data,
						0).show();
				// The empty list replaces the rows shown before.
				setDataAdapter();
			} else {
				setDataAdapter();
			}

		}
	};

	/**
	 * Builds a new adapter over the shared list each time instead of notifying the old one.
	 */
	private void setDataAdapter() {
		newsTopicsAdapter = new NewsTopicsAdapter(instance,
				NewsTopicsDataAdapter.listDataTopics, listNewsTopics);
		listNewsTopics.setAdapter(newsTopicsAdapter);
	}

	private void listenerEvent() {
		btnBack.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (v == btnBack) {

					if (newsTopicsRun != null) {
						newsTopicsRun.interrupt();
					}

					instance.finish();
				}
			}
		});

		btnAdd.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(instance, NewsTopicsAddItemsActivity.class);
				startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * Used for the reload after an add: it shows no progress dialog or toast and leaves the
	 * current rows in place unless flag 2 arrives.
	 */
	Handler topicHandlerOther = new Handler() {
		public void handleMessage(Message msg) {

			int iFlag = msg.what;

			if (iFlag == 2) {
				setDataAdapter();
			}

		}
	};

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, ITEM1, 0, "刷新");

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ITEM1:
			strPDMsg = "新闻选题更新中...";
			getNewsTopicsDataByRun();
			break;
		}
		return true;
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// NewsTopicsAddItemsActivity returns result 0 with an Intent only after a successful
		// submit. Leaving it with the back button gives RESULT_CANCELED, which is also 0 but comes
		// with null data, so the data check is what tells the two apart.
		if (resultCode == 0 && data != null) {
			NewsTopicsGetOther newsTopicsOther = new NewsTopicsGetOther();
			newsTopicsOther.start();

			// The toast shows at once, before the reload thread has finished.
			Toast.makeText(mContext, R.string.newstopics_items_add_success, 0)
					.show();
		}
	}

	class NewsTopicsGetOther extends Thread {
		public void run() {
			getNewsTopicsData();
			topicHandlerOther.sendEmptyMessage(iGetNewsTopicFlag);
		}
	}

	class NewsTopicsRun extends Thread {
		public void run() {
			getNewsTopicsData();
			topicHandler.sendEmptyMessage(iGetNewsTopicFlag);
		}
	}

	class NewsTopicsAdapter extends ArrayAdapter<Map<String, String>> {

		private Map<String, String> newsTopicsText = null;
		private List<Map<String, String>> newsTopicsData = null;

		public NewsTopicsAdapter(Context context,
				List<Map<String, String>> data, ListView listview) {
			super(context, 0, data);

			newsTopicsData = data;
			newsTopicsText = new HashMap<String, String>();
		}

		public int getCount() {
			return newsTopicsData.size();
		}

		public Map<String, String> getItem(int position) {
			return newsTopicsData.get(position);
		}

		/**
		 * Uses the position as the row ID.
		 */
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final int currentID = position;

			// Rows are recycled, so the title and click listener below are reset on every bind to
			// match the current position.
			if (convertView == null) {
				convertView = instance.getLayoutInflater().inflate(
						R.layout.newstopics_list_items, parent, false);
			}

			TextView textContent = (TextView) convertView
					.findViewById(R.id.text_list_newstopics_items_content);

			newsTopicsText = getItem(position);
			String strTitle = newsTopicsText.get("title").toString();
			textContent.setText(strTitle);

			convertView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					// Looks the ID up in the shared list by the bound position; this matches the
					// adapter's data because setDataAdapter passed that same list.
					String strTopicsID = NewsTopicsDataAdapter.listDataTopics
							.get(currentID).get("topicID").toString();
					Intent intentNewsTopics = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("topicID", strTopicsID);
					intentNewsTopics.putExtras(bundle);
					intentNewsTopics.setClass(instance,
							NewsTopicsItemsActivity.class);
					startActivity(intentNewsTopics);

				}
			});
			
			convertView.setBackgroundResource(R.drawable.newstopic_list_selected);

			return convertView;
		}
	}
}
