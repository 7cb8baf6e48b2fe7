/*
 * Shows the pages of one proof newspaper for one date and lets the user act on each page according
 * to its status. onCreate reads the date and paper from the intent extras, then starts a worker
 * thread. The worker fetches the page list, publishes it to DYDataAdapter.dataList, and posts to
 * handler, which binds ImageAndTextListAdapter on the main thread. Each row's tap and long-press
 * listeners store the chosen position in layoutID and the page id in pageID. onContextItemSelected
 * and the un-sign flow then read those fields, and unSignHandler later uses them to refresh that
 * one row.
 */
package com.galvovex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.common.DaYangHelper;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.galvovex.mobile.activity.AsyncImageLoader;
import com.galvovex.mobile.activity.BaseActivity;
import com.galvovex.mobile.activity.DYDataAdapter;
import com.galvovex.mobile.activity.DYLayoutNotation;
import com.galvovex.mobile.activity.DYLayoutSignActivity;

/**
 * 打样版面列表，可根据版面状态对版面进行操作
 */
public class DYLayoutListActivity extends BaseActivity implements Runnable{

	/**
	 * The page-list load and the un-sign flow both assign this field, and each handler dismisses
	 * whichever dialog was assigned last.
	 */
	private ProgressDialog pd;
	//打样日期
	private String mPager_date = "";
	//打样报纸ID
	private String mPager_ID = "";
	//打样报纸名称
	private String mPager_Name = "";
	//记录由报刊类别传入的报纸对象
	private Bundle bPagerObject = null;
    //记录上下文
    private Context mContext ;
    //打样报刊版面列表
    private static ListView paperInfoList;
    //提交服务器请求
    private HttpRequestInterface oHttpRequest  = null;
    //版面列表
    private ArrayList<Map<String,String>> theList = null;
    //小版数
    private int totalCount = 0;
    //是否取到数据
    private  boolean isGetDate = false;
    //记录上下文
	private Activity instance;
	//ListView绑定数组
	private ImageAndTextListAdapter adapter = null ;
	//以“,”间隔的版面ID、名称、状态
	private String strPageID = "";
	private String strLayoutName = "";
	private String strLayoutStatus = "";
	//选中的版面序号
	private int layoutID = -1;
	//选中的版面ID
	private String pageID = null;
	
	/**
	 * Runs on the main thread once the worker is done. If no header came back it shows a toast and
	 * closes the activity, so nothing is shown empty.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
            pd.dismiss();
            setProgressBarIndeterminateVisibility(false);
            if (isGetDate){
            	setListViewAdapter();
            }else{
            	Toast.makeText(mContext, "暂无版面列表！", Toast.LENGTH_SHORT).show();
            	finish();
            }
        }
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.dy_layoutlist);
        instance = this;
        mContext = getApplicationContext();
        oHttpRequest = new HttpRequestInterface();
        theList = new ArrayList<Map<String,String>>();
        // One intent and one bundle are reused for every row tap, so each tap overwrites the same
        // keys before the next screen starts.
        mPaperIntent   = new Intent();
        mPaperBundle   = new Bundle();
        initLayout();
        // getData must run before the load because the request parameters use mPager_ID and
        // mPager_date read from the extras.
        getData();
        getListDateRun();
	}
	
	/**
	 * 初始化UI组件
	 */
	private void initLayout(){
		paperInfoList = (ListView)findViewById(R.id.dylaoutlist);
		paperInfoList.setCacheColorHint(0);
	}
	private void getData(){
		bPagerObject = getIntent().getExtras();
		//取出参数传入的值
		mPager_date = bPagerObject.getString("dateTime");//打样日期
		mPager_ID = bPagerObject.getString("paperID");//打样报纸ID
		mPager_Name = bPagerObject.getString("paperName");
	}
	
	/**
	 * 从服务器取得版面列表
	 */
	private void getListDate(){
		// Runs on the worker thread and asks for entries 1 through 200. The helper's first map is
		// a header: if it holds totalCount, that value is parsed and the header is removed. For
		// example, [{totalCount:"3"}, p1, p2, p3] gives totalCount 3 and a list of p1 to p3. That
		// list then becomes the shared DYDataAdapter.dataList that the rows and menus read.
		Map<Object,Object> params = new HashMap<Object,Object>();
		params.put("paperID", mPager_ID);
		params.put("columnDate", mPager_date);
		params.put("begin", 1);
		params.put("count", 200);
	    theList = DaYangHelper.getLayoutList(mContext, oHttpRequest, getSharedPreferences("loginMsg", MODE_PRIVATE), params, true);
	    if (theList.get(0).containsKey("totalCount")){
	    	isGetDate = true;
	    	totalCount = Integer.parseInt(theList.get(0).get("totalCount"));
	    	theList.remove(0);
	    	getStrOfLayout();
	    	DYDataAdapter.dataList = theList;
	    }else{
	    	isGetDate = false;
	    }
	}
	/**
	 * 从服务器取得单个版面信息
	 */
	private Map<String,String> getPageData(String pageID){
		// Fetches one page's current data by pageID. It is called from UnSignThread so the network
		// call stays off the main thread.
		Map<Object,Object> params = new HashMap<Object,Object>();
		params.put("pageID", pageID);
		return DaYangHelper.getPageLayout(mContext, oHttpRequest, getSharedPreferences("loginMsg", MODE_PRIVATE), params, true);
	}
	@Override
	public void run() {
		// The message is sent whether or not data arrived, so handler always dismisses the dialog
		// and decides what to do.
		getListDate();
		handler.sendEmptyMessage(0);
	}
	
	/**
	 *从服务器取得列表数据并制成MAP.
	 */
	private void getListDateRun(){
		setProgressBarIndeterminateVisibility(true);
		// The dialog is cancelable, but dismissing it does not stop the thread, and handler still
		// fires when the load ends.
		pd = ProgressDialog.show(this, "", "版面获取中...", true, true); 
		new Thread(this).start();
	}
	/**
	 * 点击进入版面
	 */
	private Intent mPaperIntent ;
	private Bundle mPaperBundle ;

	/**
	 * 将获取的版面数据放到列表
	 */
	private void setListViewAdapter(){
		//创建并实例化适配器ImageAndTextListAdapter;
		adapter = new ImageAndTextListAdapter(DYLayoutListActivity.this,DYDataAdapter.dataList, paperInfoList);
		//调用ListView的方法setAdapter,为ListView添加数据
		paperInfoList.setAdapter(adapter);
		
	}
	
	
	/**
	 * 根据状态显示状态图片
	 * @param img 状态图片
	 * @param imgStatus 版面状态
	 */
	public void setImgByStatus(ImageView img,String imgStatus){
		// Five status strings each pick their own icon. Any other status leaves the image as it
		// was, including an icon kept on a recycled row.
		if(imgStatus.equals("签发大样")){
			img.setImageResource(R.drawable.dy_qianfa);
	    }
		if(imgStatus.equals("尚未组版")){
			img.setImageResource(R.drawable.dy_weizuban);
	    }
		if(imgStatus.equals("已经组版")){
			img.setImageResource(R.drawable.dy_yijingzuban);
	    }
		if(imgStatus.equals("组版完毕")){
			img.setImageResource(R.drawable.dy_zubanwanbi);
	    }
		if(imgStatus.equals("正在组版")){
			img.setImageResource(R.drawable.dy_zhengzaizuban);
	    }
	}
	
	/**
	 * 上下文菜单执行特定操作
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu carries no row position, so the position saved by the long-press listener is
		// used instead. One item id means different actions depending on status, matching the
		// menus built in getView. For example, id 0 signs a "组版完毕" page, un-signs a "签发大样" page,
		// and opens the notes list for an "已经组版" page.
		int id = layoutID;
		Map<String,String> alonePaper = DYDataAdapter.dataList.get(id);
		String pageID = alonePaper.get("pageID").toString();
		// Stored so that unSignHandler can pass it to updateListView after the un-sign call
		// returns.
		this.pageID = pageID;
		String layoutName = alonePaper.get("columnName").toString();
		//根据版面的不同状态进行的不同操作
		String status =  alonePaper.get("status").toString();
		switch (item.getItemId()) {
		case 0:
			if(status.equals("组版完毕")){
				Bundle bundle = new Bundle();
				bundle.putInt("layoutID", layoutID);
				bundle.putString("pageID", pageID);
				bundle.putString("layoutName", layoutName);
				bundle.putString("layoutDate", mPager_date);
				DaYangHelper.startActivity(instance, bundle, DYLayoutSignActivity.class);//进入大样签发页
			}else if(status.equals("签发大样")){
				doUnSignLayout(pageID, status, layoutName);
			}else if(status.equals("已经组版")){
				Bundle bundle = new Bundle();
				bundle.putString("pageID", pageID);
				bundle.putString("layoutName", layoutName);
				DaYangHelper.startActivity(instance, bundle, DYLayoutNotation.class);//进入修改意见列表
			}
			break;
		case 1:
			if(status.equals("组版完毕")){
				Bundle bundle = new Bundle();
				bundle.putString("pageID", pageID);
				bundle.putString("layoutName", layoutName);
				DaYangHelper.startActivity(instance, bundle, DYLayoutNotation.class);//进入修改意见列表
			}else if(status.equals("签发大样")){
				Bundle bundle = new Bundle();
				bundle.putString("pageID", pageID);
				bundle.putString("layoutName", layoutName);
				DaYangHelper.startActivity(instance, bundle, DYLayoutNotation.class);//进入修改意见列表
			}else if(status.equals("已经组版")){
				Bundle bundle = new Bundle();
				bundle.putString("pageID", pageID);
				bundle.putString("layoutName", layoutName);
				DaYangHelper.startActivity(instance, bundle, DYLayoutFileList.class);//进入版面稿件列表
			}
			break;
		case 2:
			if(status.equals("组版完毕")){
				Bundle bundle = new Bundle();
				bundle.putString("pageID", pageID);
				bundle.putString("layoutName", layoutName);
				DaYangHelper.startActivity(instance, bundle, DYLayoutFileList.class);//进入版面稿件列表
			}else if(status.equals("签发大样")){
				Bundle bundle = new Bundle();
				bundle.putString("pageID", pageID);
				bundle.putString("layoutName", layoutName);
				DaYangHelper.startActivity(instance, bundle, DYLayoutFileList.class);//进入版面稿件列表
			}else if(status.equals("已经组版")){
				Bundle bundle = new Bundle();
				bundle.putString("pageID", pageID);
				bundle.putString("layoutName", layoutName);
				DaYangHelper.startActivity(instance, bundle, DYLayoutFlowRecords.class);
			}
			break;
		// Id 3 is only added for the "组版完毕" and "签发大样" menus, and for both it opens the flow
		// records.
		case 3:
			Bundle bundle = new Bundle();
			bundle.putString("pageID", pageID);
			bundle.putString("layoutName", layoutName);
			DaYangHelper.startActivity(instance, bundle, DYLayoutFlowRecords.class);
			break;
		}
		return super.onContextItemSelected(item);
	}
    
    /**
     * 撤消签发大样
     */
    public void doUnSignLayout(String pageID, String status, String name){
	    final AlertDialog.Builder builder = new AlertDialog.Builder(instance);
	    // Copied into a final local so the anonymous button listener can capture it.
	    final String unSignPageID = pageID;
	    if(status.equals("签发大样")){
	    	Map<String,String> params = new HashMap<String,String>();
		    params.put("pageID", pageID);
		    
		    builder.setTitle("撤消签发");
	    	builder.setMessage("是否撤消签发?");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Not cancelable, so the dialog stays up until unSignHandler dismisses it
					// after the thread finishes.
					pd = ProgressDialog.show(instance, "", "撤消签发中...", true, false); 
					new UnSignThread(unSignPageID).start();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog ad = builder.create();
			ad.show();
	    }else{
	    	Toast.makeText(mContext, name + "版面请先签发！", Toast.LENGTH_SHORT).show();
	    }
    }
    
    /**
     * Both are written by UnSignThread and read by unSignHandler only after that thread sends its
     * message.
     */
    private boolean unSignSuccess = false;
    private Map<String, String> unSignPage;
    Handler unSignHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			pd.dismiss();
			// The row is refreshed with the reloaded page map whether or not the un-sign call
			// succeeded.
			updateListView(layoutID, pageID);//撤消签发后更新ListView数据
			if(unSignSuccess){
				Toast.makeText(mContext, "撤消签发成功。", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(mContext, "撤消签发失败！", Toast.LENGTH_SHORT).show();
			}
		}
    	
    };
    
    class UnSignThread extends Thread {
    	private String pageID;
    	public UnSignThread(String pageID){
    		this.pageID = pageID;
    	}
		@Override
		public void run() {
			Map<Object,Object> params = new HashMap<Object,Object>();
			params.put("pageID", pageID);
			// The page is reloaded even when the un-sign call returns false, so the row always
			// reflects the server's current state.
			unSignSuccess = DaYangHelper.doUnSignLayout(mContext, oHttpRequest, getSharedPreferences("loginMsg", MODE_PRIVATE), params, true);
			// The page is reloaded here, off the main thread, for updateListView.
			unSignPage = getPageData(pageID);
			unSignHandler.sendEmptyMessage(1);
		}
   	
    }

    @Override
	protected void onResume() {
		super.onResume();
		// The adapter is null until the first load succeeds. When this screen comes back to the
		// front, existing rows are redrawn from the shared list.
		if (adapter != null){
			adapter.notifyDataSetChanged();
		}
		
	}
    /**
     * ListView数据变化动作
     * @param theLayoutID 版面列表选中项
     * @param thePageID 版面ID
     */
    private void updateListView(int theLayoutID, String thePageID){
    	// Needs both a selected row and a non-blank page id, so with the initial layoutID of -1
    	// nothing is touched.
    	if ((theLayoutID >= 0) && !(StringUtils.isBlank(thePageID))){
    		Map<String,String> map = unSignPage;
        	DYDataAdapter.notifyDataSetChanged(theLayoutID, map);
        	adapter.notifyDataSetChanged();
    	}
    	
    }
    /**
     * 获取版面的id状态等间隔“,”的字符串
     */
    private void getStrOfLayout(){
    	// Joins each entry's pageID, columnName and status with commas, in list order. For
    	// example, pages A and B give "A,B". The first entry is detected by strPageID still being
    	// the initial "" literal. The strings are never reset, so they reflect only one successful
    	// load.
    	for(int i = 0,listSize = theList.size(); i < listSize; i++){
    		Map<String,String> map = theList.get(i);
    		if (strPageID == ""){
    			strPageID = map.get("pageID").toString();
    			strLayoutName = map.get("columnName").toString();
    			strLayoutStatus = map.get("status").toString();
    		}else{
    			strPageID = strPageID + "," + map.get("pageID").toString();
    			strLayoutName = strLayoutName + "," + map.get("columnName").toString();
    			strLayoutStatus = strLayoutStatus + "," + map.get("status").toString();
    		}
    	}
    	
    }
    
  //自定义适配器
    class ImageAndTextListAdapter extends ArrayAdapter<Map<String,String>> {
    	/**
    	 * Reused by every getView call to hold the map of the row being bound.
    	 */
    	Map<String,String> imageAndText = null;

    	private ListView listView;

    	private AsyncImageLoader asyncImageLoader;

    	public ImageAndTextListAdapter(Activity activity, List<Map<String,String>> imageAndTexts,
    			ListView listView) {
    		// Resource id 0 is passed because getView inflates its own row layout and never uses
    		// ArrayAdapter's default view.
    		super(activity, 0, imageAndTexts);
    		this.listView = listView;
    		asyncImageLoader = new AsyncImageLoader(mContext);
    	}

    	/**
    	 * Recycles convertView when given and keeps its child views in a ViewCache stored as the
    	 * row's tag. It then fills the thumbnail, status icon and two text lines, and attaches
    	 * fresh click and long-press listeners that capture this row's position.
    	 */
    	public View getView(int position, View convertView, ViewGroup parent) {
    		Activity activity = (Activity) getContext();
    		final int currentID = position;
    		View rowView = convertView;

    		// Inflate the views from XML
    		if (rowView == null) {
    			LayoutInflater inflater = activity.getLayoutInflater();
    			rowView = inflater.inflate(R.layout.dy_paper_layoutlist, parent, false);
    			ViewCache viewCache = new ViewCache(rowView);
    			rowView.setTag(viewCache);
    		}

    		/*
    		 * The ViewCache is a simple wrapper around some of the views we need
    		 * to interact with This simply saves a bit of processing time from
    		 * calling findViewById() all the time.
    		 */
    		ViewCache cache = (ViewCache) rowView.getTag();
    		imageAndText = getItem(position);
    		// Set the image for the flag
    		ImageView imageView = cache.getImageViewTwo();
    		if (imageAndText.containsKey("thumbnailURL")) {
    			String imageUrl = imageAndText.get("thumbnailURL").toString();
    			Log.i("imageUrl", imageUrl);
    			// The URL tag lets the loader's callback find the view through findViewWithTag. If
    			// the row has since been recycled for another URL, the lookup returns null and the
    			// late image is dropped.
    			imageView.setTag(imageUrl);
    			Drawable cachedImage = asyncImageLoader.loadDrawable(imageUrl,
    					new AsyncImageLoader.ImageCallback() {

    						public void imageLoaded(Drawable imageDrawable,
    								String imageUrl) {
    							ImageView imageViewByTag = (ImageView) listView
    									.findViewWithTag(imageUrl);
    							if (imageViewByTag != null) {
    								imageViewByTag.setImageDrawable(imageDrawable);
    							}
    						}
    					});
    			// Null means the image is not cached yet, so the placeholder shows until the
    			// callback sets it.
    			if (cachedImage == null) {
    				imageView
    						.setImageResource(R.drawable.waiting);
    			} else {
    				imageView.setImageDrawable(cachedImage);
    			}
    		} else {
    			// Rows without a thumbnail also get the placeholder, which resets any image left
    			// on a recycled row, and lose the old URL tag, so a late image finds no view here.
    			imageView.setTag(null);
    			imageView.setImageResource(R.drawable.waiting);
    		}

    		ImageView imageView01 = cache.getImageViewOne();    
    		//根据状态显示状态图片
        	setImgByStatus(imageView01, imageAndText.get("status").toString());
        	
    		// Set the text on the TextView
    		TextView textName = cache.getTextViewName();
    		// The first line is the layout name followed by the column name, and the second line
    		// is the status followed by lastTime.
    		textName.setText(imageAndText.get("layoutName").toString() + " " + imageAndText.get("columnName").toString());
    		TextView textDate = cache.getTextViewDate();
    		textDate.setText((String)imageAndText.get("status") + " " + imageAndText.get("lastTime"));

    		rowView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Records this row's position and page id before opening the page, the
						// same way a long-press does.
						layoutID = currentID;
						Map<String,String> alonePaper = DYDataAdapter.dataList.get(layoutID);
		    			String pageID = alonePaper.get("pageID").toString();
		    			DYLayoutListActivity.this.pageID = pageID;
						Map<String,String> alone = DYDataAdapter.dataList.get(currentID);
		    			// Opens the page screen only when the /sdcard/ path exists, and otherwise
		    			// only shows a toast.
		    			File fileSD = new File("/sdcard/");
		    			if(!fileSD.exists()){
		    				Toast.makeText(mContext, "请挂载手机SD卡", Toast.LENGTH_SHORT).show();
		    			}else{
			    			mPaperBundle.putInt("layoutID", layoutID);
			    			mPaperBundle.putString("pageID", alone.get("pageID").toString());
			    			mPaperBundle.putString("layoutName", alone.get("columnName").toString());
			    			mPaperBundle.putString("layoutStatus", alone.get("status").toString());
			    			mPaperBundle.putString("layoutDate", mPager_date);//打样日期
			    			// The three comma-joined strings built by getStrOfLayout go along with
			    			// currentID, so the page screen receives every page's id, name and
			    			// status plus this page's position.
			    			mPaperBundle.putString("strPageID",strPageID);
			    			mPaperBundle.putString("strLayoutName",strLayoutName);
			    			mPaperBundle.putString("strLayoutStatus",strLayoutStatus);
			    			mPaperBundle.putString("currentID", String.valueOf(currentID));//记录当前数组位置
			    			mPaperIntent.putExtras(mPaperBundle);
			    			mPaperIntent.setClass(DYLayoutListActivity.this, DYLayoutActivity.class);
		    				startActivity(mPaperIntent);
		    			}
					}
				});
    		
    		rowView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {
					// Saves the position for onContextItemSelected. Only the three handled
					// statuses add items; any other status shows just the header title.
					layoutID = currentID;
					menu.setHeaderTitle("大样操作");
					//根据不同版面状态提供操作列表
					String status = DYDataAdapter.dataList.get(currentID).get("status").toString();
					
				    if(status.equals("组版完毕")){
				    	 menu.add(0, 0, 0, "签发大样");
				    	 menu.add(0, 1, 0, "修改意见");
				    	 menu.add(0, 2, 0, "栏目稿件");
				    	 menu.add(0, 3, 0, "流程记录");
				    }else if(status.equals("签发大样")){
				    	 menu.add(0, 0, 0, "撤消签发");
				    	 menu.add(0, 1, 0, "修改意见");
				    	 menu.add(0, 2, 0, "栏目稿件");
				    	 menu.add(0, 3, 0, "流程记录");
				    }else if(status.equals("已经组版")){
				    	 menu.add(0, 0, 0, "修改意见");
				    	 menu.add(0, 1, 0, "栏目稿件");
				    	 menu.add(0, 2, 0, "流程记录");
				    }
				}
    			
    		});
    		rowView.setBackgroundResource(R.drawable.list_selector);
    		return rowView;
    	}
    }
}
