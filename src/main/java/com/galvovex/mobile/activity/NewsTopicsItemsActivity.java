/*
 * Shows the detail of one news topic whose ID comes from the launching intent's "topicID" extra.
 * onCreate binds the views, reads the ID, shows a progress dialog and starts a GetNewsTopicsRun
 * thread. That thread calls requestNewsTopicsData, which replaces mapNewsTopicData and sets iFlag,
 * then sends iFlag as the message code to newsTopicsHandler. The handler was created with the
 * activity on the main thread, so it dismisses the dialog there and either shows a toast or fills
 * the seven detail views through showTopicsDate.
 */
package com.galvovex.mobile.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.R;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.NewsTopicsHelper;
import com.galvovex.mobile.common.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class NewsTopicsItemsActivity extends BaseActivity {

	private HttpRequestInterface oHttpRequest = null;

	private ProgressDialog pdNewsTopics = null;

	private TextView textCustomTitle = null;

	private ImageButton btnBack = null;

	private ImageButton btnRight = null;

	/**
	 * Kept so the back button can interrupt the loader; it stays null until addNewsTopicsRun runs.
	 */
	private GetNewsTopicsRun getNewsTopicsDate = null;

	/**
	 * Replaced by the helper's result on the worker thread; a null result is what sends iFlag to
	 * 0.
	 */
	private Map<String, String> mapNewsTopicData = null;

	private String strTopicID = "";

	/**
	 * 1 when topic data was loaded and 0 otherwise; the worker thread sends it as Message.what.
	 */
	private int iFlag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom-title feature must be requested before setContentView, or the platform
		// throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.newstopics_items_detail);
		// Installs title_custom into the title bar, so the title views that initParams looks up
		// exist.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_custom);
		initParams();
		getIntentData();
		// Runs after initParams and getIntentData because the loader needs both the dialog and
		// strTopicID.
		addNewsTopicsRun();
		listenerEvent();

	}
	
	private void initParams() {
		mContext = getApplicationContext();
		instance = this;
		oHttpRequest = new HttpRequestInterface();
		// The dialog is built on the activity rather than the application context, because a
		// dialog needs an activity window.
		pdNewsTopics = new ProgressDialog(instance);
		this.btnBack = (ImageButton) this.findViewById(R.id.image_title_left);
		this.btnRight = (ImageButton) this.findViewById(R.id.image_title_right);
		this.textCustomTitle = (TextView) this
				.findViewById(R.id.text_title_custom_content);
		this.textCustomTitle.setText(R.string.newstopics_title_items_msg);
		this.btnRight.setVisibility(View.INVISIBLE);
		mapNewsTopicData = new HashMap<String, String>();
		this.newsTopics_items_title = (TextView) this
				.findViewById(R.id.text_newstopics_items_title);
		this.newsTopics_items_principal = (TextView) this
				.findViewById(R.id.text_newstopics_items_principal);
		this.newsTopics_items_source = (TextView) this
				.findViewById(R.id.text_newstopics_items_source);
		this.newsTopics_items_content = (TextView) this
				.findViewById(R.id.text_newstopics_items_content);
		this.newsTopics_items_startDate = (TextView) this
				.findViewById(R.id.text_newstopics_items_startdate);
		this.newsTopics_items_endDate = (TextView) this
				.findViewById(R.id.text_newstopics_items_enddate);
		this.newsTopics_items_categoryTitle = (TextView) this
				.findViewById(R.id.text_newstopics_items_categoryTitle);
	}

	private void getIntentData() {
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// If the extra is absent this stays null, and requestNewsTopicsData then skips the
		// request.
		this.strTopicID = bundle.getString("topicID");
	}

	/**
	 * Runs on the worker thread. A blank ID skips the network and gives iFlag 0. Otherwise the
	 * helper gets {"topicID": id} and the loginMsg preferences, and only a non-null map gives 1.
	 */
	private void requestNewsTopicsData() {
		if (!StringUtils.isBlank(this.strTopicID)) {
			Map<Object, Object> params = new HashMap<Object, Object>();
			params.put("topicID", this.strTopicID);
			mapNewsTopicData = NewsTopicsHelper.getNewsTopicsDataInfo(mContext,
					this.oHttpRequest, this.getSharedPreferences("loginMsg",
							Context.MODE_PRIVATE), params, true);
			if (mapNewsTopicData != null) {
				this.iFlag = 1;
			} else {
				this.iFlag = 0;
			}
		} else {
			this.iFlag = 0;
		}
	}

	private void addNewsTopicsRun() {
		setProgressBarIndeterminateVisibility(true);
		pdNewsTopics.setMessage("获取新闻选题...");
		// Cancelling only closes the dialog; the thread keeps running and the handler still calls
		// dismiss later.
		pdNewsTopics.setCancelable(true);
		pdNewsTopics.setIndeterminate(true);
		pdNewsTopics.show();
		// Each call creates and starts a fresh thread.
		getNewsTopicsDate = new GetNewsTopicsRun();
		getNewsTopicsDate.start();
	}

	/**
	 * Every one of the seven keys must map to a non-null value, because each value is dereferenced
	 * with toString.
	 */
	private void showTopicsDate() {
		this.newsTopics_items_title.setText(mapNewsTopicData.get("title")
				.toString());
		this.newsTopics_items_principal.setText(mapNewsTopicData
				.get("principal").toString());
		this.newsTopics_items_source.setText(mapNewsTopicData.get("source")
				.toString());
		this.newsTopics_items_content.setText(mapNewsTopicData.get("content")
				.toString());
		this.newsTopics_items_startDate.setText(mapNewsTopicData
				.get("startDate").toString());
		this.newsTopics_items_endDate.setText(mapNewsTopicData.get("endDate")
				.toString());
		this.newsTopics_items_categoryTitle.setText(mapNewsTopicData.get(
				"categoryName").toString());
	}

	private TextView newsTopics_items_title;

	private TextView newsTopics_items_principal;

	private TextView newsTopics_items_source;

	private TextView newsTopics_items_content;

	private TextView newsTopics_items_startDate;

	private TextView newsTopics_items_endDate;

	private TextView newsTopics_items_categoryTitle;
	
	
	private void listenerEvent() {
		this.btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == btnBack) {
					if (getNewsTopicsDate != null) {
						// Interrupting only sets the thread's flag; the activity finishes either
						// way.
						getNewsTopicsDate.interrupt();
					}
					instance.finish();
				}
			}
		});
	}

	class GetNewsTopicsRun extends Thread {
		public void run() {
			requestNewsTopicsData();
			// iFlag is read here on the same thread that requestNewsTopicsData just set it on.
			newsTopicsHandler.sendEmptyMessage(iFlag);
		}
	}

	Handler newsTopicsHandler = new Handler() {
		public void handleMessage(Message msg) {
			// This local shadows the field; the branch uses the value carried in the message.
			int iFlag = msg.what;
			pdNewsTopics.dismiss();
			if (iFlag == 0) {
				Toast.makeText(mContext, "暂无选题信息", Toast.LENGTH_SHORT).show();
			} else {
				showTopicsDate();
			}
		}
	};
}
