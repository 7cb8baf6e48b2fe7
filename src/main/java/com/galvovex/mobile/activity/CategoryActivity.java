/*
 * Shows a category tree as a flat list and returns the chosen leaf to the caller. The category
 * list is fetched once on a worker thread, and the handler then rebuilds the visible list on the
 * UI thread. Tapping a node that has subcategories toggles its ID in the expanded set and rebuilds
 * the list. Tapping a leaf ends the activity, using the requestCode extra as the result code.
 * refresh walks the top-level nodes and recursively adds the children of expanded nodes, so
 * shownList positions match the adapter rows.
 */
package com.galvovex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvovex.mobile.R;
import com.galvovex.mobile.common.CategoryHelper;
import com.galvovex.mobile.common.HttpRequestInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 分类选择：以树形显示分类，选中后以requestCode作为结果码返回categoryName和categoryId
 */
public class CategoryActivity extends BaseActivity {
	/**
	 * Passed in as a string extra and parsed to an int only when a leaf is chosen, so a
	 * non-numeric value fails at that point.
	 */
	private String requestCode;
	private String categoryUrl;
	private List<Map<String, String>> categoryList = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> shownList = new ArrayList<Map<String, String>>();
	/**
	 * Kept across refreshes, so expansion survives each rebuild of shownList.
	 */
	private Set<String> expandedIDs = new HashSet<String>();
	private ListView listView;
	private BaseAdapter adapter;

	/**
	 * Created on the UI thread, so handleMessage runs there and may touch the adapter after the
	 * worker thread has replaced categoryList.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (categoryList.isEmpty()) {
				makeShortText(CategoryActivity.this, getString(R.string.no_msg));
			}
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_tree);
		Bundle extras = getIntent().getExtras();
		requestCode = extras.getString("requestCode");
		categoryUrl = extras.getString("categoryUrl");
		setTitle(extras.getString("categoryTitle"));

		listView = (ListView) findViewById(android.R.id.list);
		adapter = new CategoryAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, String> node = shownList.get(position);
				String categoryID = node.get("categoryID");
				if ("true".equals(node.get("hasSubCategory"))) {
					// remove returns false when the ID was not expanded, so one tap collapses an
					// expanded node and expands a collapsed one.
					if (!expandedIDs.remove(categoryID)) {
						expandedIDs.add(categoryID);
					}
					refresh();
				} else {
					Intent intent = new Intent();
					intent.putExtra("categoryName", node.get("categoryName"));
					intent.putExtra("categoryId", categoryID);
					setResult(Integer.parseInt(requestCode), intent);
					finish();
				}
			}
		});

		new Thread() {
			public void run() {
				// Reassigns the field from the worker thread; the UI reads it only after the
				// message below arrives.
				categoryList = CategoryHelper.getCategoryData(mContext, new HttpRequestInterface(),
						getSharedPreferences("loginMsg", MODE_PRIVATE), categoryUrl, true);
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/** 按展开状态重新排列显示的节点 */
	private void refresh() {
		shownList.clear();
		for (Map<String, String> node : categoryList) {
			// Only level "0" nodes are roots; deeper nodes appear only beneath an expanded parent.
			if ("0".equals(node.get("level"))) {
				addNode(node);
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void addNode(Map<String, String> node) {
		shownList.add(node);
		if (expandedIDs.contains(node.get("categoryID"))) {
			for (Map<String, String> child : categoryList) {
				// Scans the whole list for each expanded node, matching parentID to this node's
				// ID. Children keep their categoryList order and land directly after their parent,
				// e.g. expanding A gives A, A1, A2, B.
				if (!"0".equals(child.get("level")) && node.get("categoryID").equals(child.get("parentID"))) {
					addNode(child);
				}
			}
		}
	}

	private class CategoryAdapter extends BaseAdapter {
		public int getCount() {
			return shownList.size();
		}

		public Object getItem(int position) {
			return shownList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.category_tree_bg, parent, false);
			}
			Map<String, String> node = shownList.get(position);
			String categoryID = node.get("categoryID");
			ImageView icon = (ImageView) convertView.findViewById(R.id.image_icon);
			if ("true".equals(node.get("hasSubCategory"))) {
				// Expanded nodes show the collapse icon and collapsed nodes the expand icon.
				icon.setImageResource(expandedIDs.contains(categoryID) ? R.drawable.category_tree_list_collapse
						: R.drawable.category_tree_list_expand);
			} else {
				icon.setImageResource(R.drawable.category_tree_list_selected);
			}
			// Indents 30 pixels per level, e.g. level 2 starts 60 pixels in; a missing or
			// non-numeric level throws here.
			int indent = Integer.parseInt(node.get("level")) * 30;
			convertView.setPadding(indent, 0, 0, 0);
			((TextView) convertView.findViewById(R.id.text_title)).setText(node.get("categoryName"));
			return convertView;
		}
	}
}
