/*
 * Runs a keyword document search on background threads and shows the hits in a list that loads
 * more pages as the user scrolls. A search, started by the button or the refresh menu item, runs
 * SearchThread, which fetches the first page into textList and records the total hit count.
 * searchHandler then either shows a "no results" toast or binds a new SearchAdapter over textList
 * and installs a scroll listener. Reaching the bottom while more hits remain starts LoadThread,
 * which appends the next page, after which handler refreshes the list. Tapping a row opens
 * SearchDocViewActivity with that row's docType and docID.
 */
package com.galvovex.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.R;
import com.galvovex.mobile.common.SearchHelper;
import com.galvovex.mobile.common.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocSearchActivity extends BaseActivity {

	private static ListView listView;
	private static ImageButton searchBtn;
	private static ProgressBar progressBar;
	private static EditText keyWordText;
	/**
	 * Page size for the first query and for every later load; begin advances by this amount.
	 */
	private static final int countPerPage = 20;
	private SearchAdapter adapter = null;

	/**
	 * Cleared when a page load starts and set again by handler when it ends, so only one
	 * LoadThread runs at a time.
	 */
	private boolean isRefresh = true;
	/**
	 * Makes the scroll listener ignore its first callback after it is installed.
	 */
	private boolean isFirstRun = true;

	private int page = 0;
	private int totalCount = 0;
	/**
	 * Offset of the next fetch; dealSearch resets it to 0 and refreshListView adds countPerPage.
	 */
	private int begin = 0;
	/**
	 * Holds the accumulated result rows; the adapter wraps this same list, so appending here
	 * changes what the list shows.
	 */
	private List<Map<String, String>> textList;

	private static final int TOOLBAR0 = 0;
	private static final int TOOLBAR1 = 1;
	
	/**
	 * Gets message 1 from LoadThread after a page is appended, and on the main thread redraws the
	 * list, hides the loading text and allows the next load.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				adapter.notifyDataSetChanged();
				findViewById(R.id.loadtext).setVisibility(View.INVISIBLE);
				isRefresh = true;
				break;
			}
		}
	};

	/**
	 * The message code is totalCount itself, so 0 means no hits and any other count binds the
	 * results.
	 */
	Handler searchHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			setProgressBarIndeterminateVisibility(false);
			switch (msg.what) {

			// 0代表查询的记录数为0，即没有记录
			case 0:
				Toast.makeText(mContext, getString(R.string.search_docs_null),
						Toast.LENGTH_SHORT).show();
				break;

			default:
				adapter = new SearchAdapter(DocSearchActivity.this,textList);
				listView.setAdapter(adapter);
				listView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView arg0, int arg1) {
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {

						// With totalCount 45, the first page holds 20 rows. Reaching the last row
						// loads offset 20 (40 rows), then offset 40 (45 rows). After that this
						// test fails and loading stops.
						if (totalCount > textList.size()) {
							if (isFirstRun) {
								isFirstRun = false;
							} else {
								if (firstVisibleItem + visibleItemCount == totalItemCount
										&& isRefresh) {
									isRefresh = false;
									findViewById(R.id.loadtext).setVisibility(
											View.VISIBLE);
									new LoadThread().start();
								}
							}
						}
					}
				});
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.doc_search);

		mContext = getApplicationContext();
		loginMsg = getSharedPreferences("loginMsg", Activity.MODE_PRIVATE);

		this.setTitle("平台检索");

		progressBar = (ProgressBar) findViewById(R.id.search_progressBar);
		progressBar.setVisibility(View.GONE);

		// 获取关键词编辑框、选择内容列表、搜索按钮
		keyWordText = (EditText) findViewById(R.id.search_keyword);
		listView = (ListView) findViewById(R.id.search_listview);
		searchBtn = (ImageButton) findViewById(R.id.search_go);

		// 点击某个条目，跳转到内容详情
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The position indexes textList directly because the adapter wraps that same list.
				Map<String, String> docMap = textList.get(position);
				if (docMap != null
						&& docMap.containsKey("docID")) {
					// A missing docType defaults to 0, the plain document type.
					int docType = Integer.parseInt(StringUtils.getNotNull(
							docMap.get("docType"),
							"0"));
					String docID = docMap.get("docID");

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("docType", docType);
					bundle.putString("docID", docID);
					intent.putExtras(bundle);
					intent.setClass(DocSearchActivity.this,
							SearchDocViewActivity.class);
					startActivity(intent);
				} else {// 没有内容
					Toast.makeText(mContext,
							getString(R.string.search_content_null),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 点击搜索
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 关键词为空
				if (StringUtils.isBlank(keyWordText.getText().toString())) {
					Toast.makeText(mContext,
							getString(R.string.search_keyword_null),
							Toast.LENGTH_SHORT).show();

				} else {
					// Both progress indicators are hidden again by searchHandler whatever the
					// result.
					setProgressBarIndeterminateVisibility(true);
					progressBar.setVisibility(View.VISIBLE);
					// 清空之前的检索结果列表
					listView.setAdapter(null);

					// 异步线程进行检索
					new SearchThread().start();
				}
			}
		});
	}

	/**
	 * Runs on SearchThread and fetches the first page. textList is replaced only when the count is
	 * nonzero, so an empty search leaves the old list in place.
	 */
	private void dealSearch() {
		begin = 0;
		Map<String, Object> searchMap = SearchHelper.getSearchDocs(loginMsg,
				StringUtils.trim(keyWordText.getText().toString()), begin,
				countPerPage, true);

		// "rows" is taken as the total hit count across all pages, and the scroll listener
		// compares it with the loaded size.
		totalCount = Integer.parseInt(StringUtils.getNotNull(searchMap.get(
				"rows").toString(), "0"));

		// 有检索结果时才更新列表数据
		if (totalCount != 0) {
			hideSoftInput();
			ArrayList<Map<String, String>> searchList = (ArrayList<Map<String, String>>) searchMap
					.get("docs");
			textList = new ArrayList<Map<String, String>>();
			textList.addAll(searchList);
		}

	}

	/**
	 * 根据给定的稿件类型获取对应的类型图片
	 */
	private int getResID(int docType) {
		int resID;
		switch (docType) {
		// 文稿
		case 0:
			resID = R.drawable.fileicon_document;
			break;
		// 图片
		case 1:
			resID = R.drawable.fileicon_img;
			break;
		// 视频
		case 2:
			resID = R.drawable.fileicon_video;
			break;
		// Any unknown type falls back to the document icon.
		default:
			resID = R.drawable.fileicon_document;
			break;
		}
		return resID;
	}

	/**
	 * Runs on LoadThread. The guard skips loading until a search with hits has bound an adapter.
	 */
	private void refreshListView() {
		if (textList != null && adapter != null) {
			begin += countPerPage;
			Map<String, Object> searchMap = SearchHelper.getSearchDocs(
					loginMsg, StringUtils.trim(keyWordText.getText().toString()), begin,
					countPerPage, true);

			final List<Map<String, String>> searchList = (List<Map<String, String>>) searchMap
					.get("docs");
			// The list behind the adapter only changes on the main thread, just before handler
			// tells the adapter.
			runOnUiThread(new Runnable() {
				public void run() {
					textList.addAll(searchList);
				}
			});
			page++;
		}
	}

	class SearchThread extends Thread {
		@Override
		public void run() {
			dealSearch();
			// Sent only after dealSearch has finished, so totalCount and textList are already set
			// when searchHandler reads them.
			searchHandler.sendEmptyMessage(totalCount);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, TOOLBAR0, 1, "刷新").setIcon(
				android.R.drawable.ic_menu_rotate);
		menu.add(Menu.NONE, TOOLBAR1, 2, "回到顶端").setIcon(
				R.drawable.menu_icon_return_top);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case TOOLBAR0:
			if (StringUtils.isBlank(keyWordText.getText().toString())) {
				Toast.makeText(mContext,
						getString(R.string.search_keyword_null),
						Toast.LENGTH_SHORT).show();
			} else {
				progressBar.setVisibility(View.VISIBLE);
				setProgressBarIndeterminateVisibility(true);
				// 清空之前的检索结果列表
				listView.setAdapter(null);
				// 异步线程进行检索
				new SearchThread().start();
			}
			break;

		default:
			// Any other item, that is TOOLBAR1, scrolls back to the first row.
			listView.setSelection(0);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	class LoadThread extends Thread {
		@Override
		public void run() {
			refreshListView();
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Passes layout resource 0 to its parent because getView inflates content_listview_item
	 * itself.
	 */
	class SearchAdapter extends ArrayAdapter<Map<String, String>> {

		private final LayoutInflater mInflater;

		public SearchAdapter(Context context, List<Map<String, String>> apps) {
			super(context, 0, apps);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, String> map = this.getItem(position);

			// Inflates a row only when no recycled view is supplied, and otherwise refills the
			// recycled one.
			if (convertView == null) {
				convertView = mInflater
						.inflate(R.layout.content_listview_item, parent, false);
			}

			TextView titleView = (TextView) convertView.findViewById(R.id.item_text);
			titleView.setText(map.get("sysTopic").toString());
			titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.item_image);
			// Chooses the row icon through getResID, with a missing docType treated as 0.
			imageView.setBackgroundResource(getResID(Integer
					.parseInt(StringUtils.getNotNull(map.get(
							"docType"), "0"))));

			return convertView;
		}
	}

}
