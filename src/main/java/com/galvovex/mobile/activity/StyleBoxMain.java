/*
 * Builds the grid-style main menu from the stylebox_operate XML resource, read with the stored
 * server type, showing an icon and a title in each cell. Both static references are set to this
 * activity so other screens can reach and finish it. A network check then runs, and a
 * VerCheckThread is started with the login preferences. Tapping a cell passes that entry's
 * activity class name and name to operateStart.
 */
package com.galvovex.mobile.activity;

import android.app.ActivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.galvovex.mobile.R;
import com.galvovex.mobile.common.InfoHelper;
import com.galvovex.mobile.common.XmlParseUtils;
import com.galvovex.mobile.thread.VerCheckThread;

import java.util.ArrayList;
import java.util.HashMap;

public class StyleBoxMain extends BaseActivity {
	// 对最外层操作界面的Activity的引用
	public static StyleBoxMain styleboxInstance;	
	/**
	 * Overwritten in onCreate from preferences before initOperate reads it.
	 */
	private int serverType = 0;	//服务器类型

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stylebox);
		instance = this;
		styleboxInstance = this;
		mContext = getApplicationContext();	
		loginMsg = getSharedPreferences("loginMsg", MODE_PRIVATE);
		activityMgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		setTitle(getString(R.string.app_default_title));
		
		// Defaults to 1, not the field's 0, when no server type has been stored, and must be read
		// before initOperate builds the list.
		serverType = loginMsg.getInt("serverType", 1);
		
		initOperate();
		
		netWorkCheck(mContext);
		new VerCheckThread(instance,mContext,loginMsg).start();
	}

	/**
     * 初始化操作功能
     */
	private void initOperate() {
		GridView gridview = (GridView) findViewById(R.id.GridView);
		ArrayList<HashMap<String, Object>> operateList = new ArrayList<HashMap<String, Object>>();
		
		// Final so the click listener can read it; operateList is built from it entry by entry in
		// the same order, so a grid position indexes both lists alike.
		final ArrayList<HashMap<String, String>> optypeList = XmlParseUtils.getList(mContext, R.xml.stylebox_operate, "operate",serverType);
		
		for (int i = 0; i < optypeList.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemText", optypeList.get(i).get("title"));
			map.put("ItemImage", InfoHelper.getResID(mContext,optypeList.get(i).get("icon")));
			map.put("ItemActivity", optypeList.get(i).get("activity"));
			operateList.add(map);
		}	
						
		SimpleAdapter adapter = new SimpleAdapter(this, operateList,
				R.layout.meunitem, new String[] { "ItemImage", "ItemText" },
				new int[] { R.id.ItemImage, R.id.ItemText });
		
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String operateName = optypeList.get(position).get("name").toString();
				String activityClazz = optypeList.get(position).get("activity").toString();
				
				operateStart(instance,activityClazz,operateName);
			}
		});
	}
}
