/*
 * Collects a new news topic from a form and submits it. listenerEvent wires the title-bar buttons,
 * the date fields and the category field. The submit button runs checkParams, then a NewsTopicsRun
 * thread that fills paramData and calls NewsTopicsHelper.addNewsTopicsInfo. The thread sends 1 for
 * a "true" reply and 0 otherwise to newsTopicsHandler on the UI thread. That handler either
 * finishes with result 0 and an Intent, which makes NewsTopicsActivity reload, or shows the submit
 * button again with an error toast. Dates come from DatePickerDialogs and the category from
 * CategoryActivity through onActivityResult.
 */
package com.galvovex.mobile.activity;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.R;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.NewsTopicsHelper;
import com.galvovex.mobile.common.StringUtils;
import com.galvovex.mobile.common.UrlConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NewsTopicsAddItemsActivity extends BaseActivity {

	private HttpRequestInterface oHttpRequest = null;
	private ProgressDialog pdNewsTopics = null;
	private TextView textCustomTitle = null;
	private ImageButton btnBack = null, btnSub = null;
	private EditText newsTopics_add_title, newsTopics_add_principal,
			newsTopics_add_source, newsTopics_add_content,
			newsTopics_add_startDate, newsTopics_add_endDate,
			newsTopics_add_category;

	private NewsTopicsRun oNewsTopicsRun = null;

	private Map<Object, Object> paramData = null;

	/**
	 * Outcome of the last submission, written by the worker thread and sent as the message's what:
	 * 1 for success, 0 for any failure.
	 */
	private int iIsAdd = 0;
	private int m_year = 0, m_month = 0, m_day = 0;

	private Calendar calendar = null;

	/**
	 * These start empty so that intitParamsValue loads the default category on creation; a
	 * category chosen in CategoryActivity replaces them.
	 */
	private String strNewsTopicsCategoryTitle = "", strNewsTopicsCategoryID = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.newstopics_add_msg);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_custom);

		// The views must be found before intitParamsValue fills them and before listenerEvent
		// attaches listeners to them.
		initParams();
		intitParamsValue();
		listenerEvent();
	}

	private void initParams() {
		
		mContext = getApplicationContext();
		instance = this;

		oHttpRequest = new HttpRequestInterface();
		pdNewsTopics = new ProgressDialog(instance);
		btnBack = (ImageButton) findViewById(R.id.image_title_left);
		btnSub = (ImageButton) findViewById(R.id.image_title_right);

		textCustomTitle = (TextView) findViewById(R.id.text_title_custom_content);
		textCustomTitle.setText(R.string.newstopics_title_items_add);
		paramData = new HashMap<Object, Object>();

		btnSub.setBackgroundResource(R.drawable.title_custom_sub_xml);

		calendar = Calendar.getInstance();

		newsTopics_add_title = (EditText) findViewById(R.id.edit_newstopics_items_add_title);
		newsTopics_add_principal = (EditText) findViewById(R.id.edit_newstopics_items_add_principal);
		newsTopics_add_source = (EditText) findViewById(R.id.edit_newstopics_items_add_source);
		newsTopics_add_content = (EditText) findViewById(R.id.edit_newstopics_items_add_content);
		newsTopics_add_startDate = (EditText) findViewById(R.id.edit_newstopics_items_add_startdate);
		newsTopics_add_endDate = (EditText) findViewById(R.id.edit_newstopics_items_add_enddate);
		newsTopics_add_category = (EditText) findViewById(R.id.edit_newstopics_items_add_category);

	}

	private void intitParamsValue() {
		if (newsTopics_add_principal != null) {
			newsTopics_add_principal.setText(getDefaultAuthor());

		}

		if (StringUtils.isBlank(strNewsTopicsCategoryTitle)
				|| StringUtils.isBlank(strNewsTopicsCategoryID)) {
			// The returned array is read as the title at index 0 and the ID at index 1.
			String[] arrStrCategory = getCategoryInfoOfNewsTopics();
			strNewsTopicsCategoryTitle = arrStrCategory[0];
			strNewsTopicsCategoryID = arrStrCategory[1];
			newsTopics_add_category.setText(strNewsTopicsCategoryTitle);
		}

	}

	private void listenerEvent() {
		btnBack.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (v == btnBack) {

					if (oNewsTopicsRun != null) {
						oNewsTopicsRun.interrupt();
					}

					instance.finish();
				}
			}
		});

		btnSub.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if (v == btnSub && checkParams()) {
					addNewsTopicsRun();
				}
			}
		});

		// Tapping a date field clears the error mark that checkParams may have left before the
		// picker opens.
		newsTopics_add_startDate.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				newsTopics_add_startDate.setError(null);
				initDateDialog(0);
			}
		});

		newsTopics_add_endDate.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				newsTopics_add_endDate.setError(null);
				initDateDialog(1);
			}
		});

		newsTopics_add_category.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				initDataOfCategory();
			}
		});
	}

	/**
	 * Title, principal, source and content pass through StringUtils.StringToString. The dates go
	 * as shown in the fields, and the category is sent by its ID, not its title.
	 */
	private void getNewsTopicsData() {
		paramData.put("title",
				StringUtils.StringToString(newsTopics_add_title.getText()
						.toString()));
		paramData
				.put("principal", StringUtils
						.StringToString(newsTopics_add_principal.getText()
								.toString()));
		paramData.put("source",
				StringUtils.StringToString(newsTopics_add_source.getText()
						.toString()));
		paramData.put("content",
				StringUtils.StringToString(newsTopics_add_content.getText()
						.toString()));
		paramData.put("startTime", newsTopics_add_startDate.getText().toString());
		paramData.put("endTime", newsTopics_add_endDate.getText().toString());
		paramData.put("categoryID", strNewsTopicsCategoryID);
	}

	private void requestNewsTopicsData() {

		getNewsTopicsData();

		if (paramData.size() > 1) {
			String strFlag = NewsTopicsHelper.addNewsTopicsInfo(mContext,
					oHttpRequest, getSharedPreferences("loginMsg",
							MODE_PRIVATE), paramData, true);
			// Only the exact reply "true" counts as success; null or any other string leaves
			// iIsAdd at 0.
			if (strFlag != null) {
				if ("true".equals(strFlag)) {
					iIsAdd = 1;
				} else {
					iIsAdd = 0;
				}
			} else {
				iIsAdd = 0;
			}
		} else {
			iIsAdd = 0;
		}

	}

	/**
	 * Created on the UI thread, so the dialog, button and toast below are handled there rather
	 * than on NewsTopicsRun.
	 */
	Handler newsTopicsHandler = new Handler() {
		public void handleMessage(Message msg) {

			int iFlag = msg.what;

			pdNewsTopics.dismiss();

			if (iFlag == 1) {

				// On success the chosen category title and ID are passed to
				// setCategoryInfoOfNewsTopics before the screen closes.
				setCategoryInfoOfNewsTopics(strNewsTopicsCategoryTitle,
						strNewsTopicsCategoryID);

				setResultMsg();
			} else {
				// Brings back the submit button that addNewsTopicsRun hid, so the user can retry.
				btnSub.setVisibility(View.VISIBLE);

				Toast.makeText(mContext, "添加新闻选题失败,请重试！", 0).show();
			}

		}
	};

	/**
	 * Checks the fields in order and stops at the first failure, so only one field is flagged at a
	 * time; principal and category are not checked. The date fields get an empty error mark, and a
	 * toast carries the message.
	 */
	private boolean checkParams() {
		boolean iChecked = true;

		if (StringUtils.isBlank(newsTopics_add_title.getText().toString())) {
			newsTopics_add_title.setError("请填写标题");
			iChecked = false;
		} else if (StringUtils.isBlank(newsTopics_add_source.getText()
				.toString())) {
			newsTopics_add_source.setError("请填写来源");
			iChecked = false;
		} else if (StringUtils.isBlank(newsTopics_add_content.getText()
				.toString())) {
			newsTopics_add_content.setError("请填写内容");
			iChecked = false;
		} else if (StringUtils.isBlank(newsTopics_add_startDate.getText()
				.toString())) {
			newsTopics_add_startDate.setError("");
			Toast.makeText(mContext, "请选择开始时间", 0).show();
			iChecked = false;
		} else if (StringUtils.isBlank(newsTopics_add_endDate.getText()
				.toString())) {
			newsTopics_add_endDate.setError("");
			Toast.makeText(mContext, "请选择结束时间", 0).show();
			iChecked = false;
		} else if (compareOfDate(newsTopics_add_startDate.getText()
				.toString(), newsTopics_add_endDate.getText().toString()) > 0) {
			newsTopics_add_endDate.setError("");
			Toast.makeText(mContext, "结束时间应大于或等于开始时间", 0).show();
			iChecked = false;
		}

		return iChecked;
	}

	private void addNewsTopicsRun() {
		// Hiding the button stops a second tap from starting another submit while one is running.
		btnSub.setVisibility(View.INVISIBLE);

		setProgressBarIndeterminateVisibility(true);

		pdNewsTopics.setMessage("提交新闻选题...");
		pdNewsTopics.setCancelable(true);
		pdNewsTopics.setIndeterminate(true);
		pdNewsTopics.show();

		oNewsTopicsRun = new NewsTopicsRun();
		oNewsTopicsRun.start();
	}

	class NewsTopicsRun extends Thread {
		public void run() {
			requestNewsTopicsData();
			newsTopicsHandler.sendEmptyMessage(iIsAdd);
		}
	}

	/**
	 * Result code 0 with a non-null Intent is what NewsTopicsActivity.onActivityResult tests for
	 * before it reloads.
	 */
	private void setResultMsg() {
		Intent intent = new Intent();
		intent.setClass(instance, NewsTopicsActivity.class);
		instance.setResult(0, intent);
		instance.finish();
	}

	/**
	 * calendar is set once in initParams and never changed, so every picker opens at the date
	 * captured when the screen was created. iFlag 0 targets the start field and any other value
	 * the end field.
	 */
	private void initDateDialog(int iFlag) {
		m_year = calendar.get(Calendar.YEAR);
		m_month = calendar.get(Calendar.MONTH);
		m_day = calendar.get(Calendar.DAY_OF_MONTH);
		if (iFlag == 0) {
			DatePickerDialog dateDialog = new DatePickerDialog(instance,
					startDateListener, m_year, m_month, m_day);
			dateDialog.show();
		} else {
			DatePickerDialog dateDialog = new DatePickerDialog(instance,
					endDateListener, m_year, m_month, m_day);
			dateDialog.show();
		}
	}

	private OnDateSetListener startDateListener = new OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			m_year = year;
			m_month = monthOfYear;
			m_day = dayOfMonth;
			// DatePicker months are zero-based, hence the +1. No zero padding is added, so month
			// index 2 and day 5 end the text in "-3-5".
			String strDate = new StringBuilder().append(year).append("-")
					.append((monthOfYear + 1)).append("-").append(dayOfMonth)
					.toString();
			newsTopics_add_startDate.setText(strDate);
		}
	};

	private OnDateSetListener endDateListener = new OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			m_year = year;
			m_month = monthOfYear;
			m_day = dayOfMonth;
			String strDate = new StringBuilder().append(year).append("-")
					.append((monthOfYear + 1)).append("-").append(dayOfMonth)
					.toString();
			newsTopics_add_endDate.setText(strDate);
		}
	};

	/**
	 * Request code 104 is sent both as the startActivityForResult code and as a string extra;
	 * onActivityResult checks only the result code.
	 */
	private void initDataOfCategory() {

		Intent intent = new Intent();
		intent.setClass(instance, CategoryActivity.class);

		Bundle bundle = new Bundle();
		bundle.putString("originOfClassName", "NewsTopicsAddItemsActivity");
		bundle.putString("requestCode", "104");
		bundle.putString("categoryTitle", "选题分类");
		bundle
				.putString(
						"categoryUrl",
						UrlConstants.URL_GET_CATEGORY_DATA_OF_NEWSTOPICS);

		intent.putExtras(bundle);

		startActivityForResult(intent, 104);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only result code 104 is handled. A blank name or ID from the picker keeps the earlier
		// value, so a partial reply cannot clear the category.
		if (resultCode == 104) {

			Bundle bundle = data.getExtras();
			String strTitle = bundle.getString("categoryName");
			String strID = bundle.getString("categoryId");

			strNewsTopicsCategoryTitle = StringUtils.isBlank(strTitle) ? strNewsTopicsCategoryTitle
					: strTitle;
			strNewsTopicsCategoryID = StringUtils.isBlank(strID) ? strNewsTopicsCategoryID
					: strID;

			saveCategoryOfNewsTopic();

		}
	}

	protected void saveCategoryOfNewsTopic() {
		newsTopics_add_category.setText(strNewsTopicsCategoryTitle);
	}

	/**
	 * Returns the Date.compareTo result (negative, zero or positive) for two parsed dates, and 2
	 * when either string is blank or fails to parse. With the "yy" pattern, a year of more than
	 * two digits is read literally, so the four-digit years from the pickers parse as written.
	 */
	protected int compareOfDate(String strDateFirst, String strDateEnd) {
		int iFlag = 2;

		if (!StringUtils.isBlank(strDateFirst)
				&& !StringUtils.isBlank(strDateEnd)) {

			try {
				Date dateFirst = (new SimpleDateFormat("yy-MM-dd"))
						.parse(strDateFirst);

				Date dateEnd = (new SimpleDateFormat("yy-MM-dd"))
						.parse(strDateEnd);

				iFlag = dateFirst.compareTo(dateEnd);

			} catch (ParseException e) {
				e.printStackTrace();
			}

		}

		return iFlag;
	}
}
