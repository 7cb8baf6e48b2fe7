/*
 * Shows one search-result document, identified by the "docID" and "docType" extras, with its
 * title, author, body text and, for non-zero types, an image. TextLoadThread fetches a text map
 * and a Base64 image string through SearchHelper off the main thread, then decodes and enlarges
 * the image. It passes results back through the textMap, imgContent and bitmap fields and sends an
 * empty message to textLoadHandler, which fills the views on the main thread. A two-cell toolbar
 * grid either finishes the activity or scrolls to the top, and a context menu on the body copies
 * its text to the clipboard.
 */
package com.galvovex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.R;
import com.galvovex.mobile.common.Base64;
import com.galvovex.mobile.common.InfoHelper;
import com.galvovex.mobile.common.SearchHelper;
import com.galvovex.mobile.common.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchDocViewActivity extends DocViewBaseActivity {

	private ImageView imageView;// 图片

	private TextView titleView;// 标题

	private TextView contentView;// 内容

	private TextView authorView;// 作者

	private ScrollView scrollView;// 滚动视图

	private LinearLayout linearLayout;// 线性布局

	private String docID;// 稿件Id

	private String imgContent;

	private Bitmap bitmap = null;

	/**
	 * Written by the loader thread and read by textLoadHandler; it stays null when no document was
	 * fetched.
	 */
	Map<String, String> textMap = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView so that the indeterminate progress calls later
		// in onCreate and in the handler take effect.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		mContext = getApplicationContext();
		loginMsg = getSharedPreferences("loginMsg", MODE_PRIVATE);
		setContentView(R.layout.search_doc_view);
		setTitle("稿件信息");
		initLayout();
		initToolbar();
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		int docType = bundle.getInt("docType");
		docID = bundle.getString("docID");
		setProgressBarIndeterminateVisibility(true);
		// A non-zero docType shows a placeholder until loading ends; type 0 hides the image view
		// entirely.
		if (docType != 0) {
			imageView.setImageResource(R.drawable.photodefault);
		} else {
			imageView.setVisibility(View.GONE);
		}
		Thread thread = new Thread(new TextLoadThread());
		thread.start();
		contentView
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						menu.setHeaderTitle("文本操作");
						// Item id 101 is matched in onContextItemSelected.
						menu.add(0, 101, 0, "复制文本");
					}
				});
	}

	private void initLayout() {
		scrollView = (ScrollView) findViewById(R.id.view_scrollView);
		linearLayout = (LinearLayout) findViewById(R.id.view_LinearLayout);
		imageView = (ImageView) findViewById(R.id.search_view_image);
		titleView = (TextView) findViewById(R.id.search_view_title);
		contentView = (TextView) findViewById(R.id.search_view_content);
		authorView = (TextView) findViewById(R.id.search_view_author);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 101:// 复制文本
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			// Copies the whole body text, not a selection.
			clipboard.setText(contentView.getText().toString());
			Toast.makeText(mContext, "已复制到剪切板", Toast.LENGTH_SHORT).show();
			break;
		}
		return super.onContextItemSelected(item);
	}

	class TextLoadThread implements Runnable {
		public void run() {
			// The message carries no data; the handler reads the shared fields instead.
			Message message = new Message();
			// A blank docID skips both requests, so the handler sees a null textMap and a null
			// bitmap.
			if (!StringUtils.isBlank(docID)) {
				textMap = SearchHelper.getDocContent(SearchDocViewActivity.this
						.getSharedPreferences("loginMsg", Context.MODE_PRIVATE),
						docID, true);
				imgContent = SearchHelper
						.getDocBinary(SearchDocViewActivity.this
								.getSharedPreferences("loginMsg",
										Context.MODE_PRIVATE), docID, true);
				if (!StringUtils.isBlank(imgContent)) {
					byte[] bytes = Base64.decodeBase64(imgContent.getBytes());
					bitmap = InfoHelper.getPicFromBytes(bytes, null);
					if (bitmap != null) {
						// The width is scaled by 1.5 and rounded, so a 333-pixel-wide image is
						// resized to 500 (499.5 rounded).
						bitmap = InfoHelper.resizeBitmapByWidth(bitmap, Math
								.round(bitmap.getWidth() * 1.5));
					}
				}
			}
			// Sent on every path, so the progress indicator is always turned off.
			textLoadHandler.sendMessage(message);
		}
	}

	private void initToolbar() {
		// Titles pair with the icon array by index: position 0 goes back and position 1 scrolls to
		// the top.
		String[] toolbar_title_array1 = new String[] { "返回", "回到顶端" };
		toolbarGrid = (GridView) findViewById(R.id.MainToolBar);
		toolbarGrid.setNumColumns(2);
		toolbarGrid.setGravity(Gravity.CENTER);
		toolbarGrid.setVerticalSpacing(0);
		toolbarGrid.setHorizontalSpacing(0);
		toolbarGrid.setPadding(0, 0, 0, 0);
		toolbarGrid.setAdapter(getAdapter(toolbar_title_array1, new int[] {
				R.drawable.detail_icon1, R.drawable.detail_icon5, }, 1));
		toolbarGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
				switch (position) {
				case 0:
					finish();
					break;
				case 1:
					// off is the content height minus the viewport height, for example 1800 - 1200
					// = 600, and a scroll happens only when this is positive, that is, when the
					// content overflows.
					int off = linearLayout.getMeasuredHeight()
							- scrollView.getHeight();
					if (off > 0) {
						scrollView.scrollTo(0, 0);
					}
					break;
				}
			}
		});
	}

	// place 0: list item layout, otherwise toolbar item layout
	private BaseAdapter getAdapter(String[] titleArr, int[] iconArr,
			int place) {
		// Builds one row map per title, bound to item_image and item_text; iconArr must be at
		// least as long as titleArr.
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < titleArr.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", iconArr[i]);
			map.put("itemText", titleArr[i]);
			data.add(map);
		}
		int resourceID;
		// Place 0 selects the list-row layout; the toolbar passes 1 and gets the toolbar item
		// layout.
		if (place == 0) {
			resourceID = R.layout.content_listview_item;
		} else {
			resourceID = R.layout.toolbar_item_detail;
		}

		SimpleAdapter simpleAdapter = new SimpleAdapter(this,
				data, resourceID, new String[] { "itemImage", "itemText" },
				new int[] { R.id.item_image, R.id.item_text });
		return simpleAdapter;
	}

	Handler textLoadHandler = new Handler() {
		public void handleMessage(Message msg) {
			setProgressBarIndeterminateVisibility(false);
			// Missing keys show as empty strings, and the body goes through
			// InfoHelper.replaceRNToN before display.
			if (textMap != null) {
				titleView.setText(textMap.containsKey("sysTopic") ? textMap
						.get("sysTopic") : "");
				authorView.setText(textMap.containsKey("author") ? textMap
						.get("author") : "");
				contentView
						.setText(InfoHelper
								.replaceRNToN(textMap.containsKey("content") ? textMap
										.get("content")
										: ""));
			}
			// Runs even without text; a null bitmap clears the placeholder set in onCreate.
			imageView.setImageBitmap(bitmap);
		}
	};
}
