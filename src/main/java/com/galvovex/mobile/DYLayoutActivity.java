/*
 * Shows one newspaper layout page in a swipeable gallery, downloads that page's image on a worker
 * thread and offers a toolbar whose actions depend on the page's status. onCreate reads the page
 * list and the starting page from the launching Intent, fills the labels and builds the toolbar.
 * After certain swipe counts, the gallery adapter's getItemId switches to a new page and starts
 * run() on a thread; run() fetches the page data and image path, then posts to imageLoadHandler to
 * draw them. Withdrawing a sign-off goes through a confirm dialog, UnSignThread and handler, which
 * refresh the status and the toolbar. The static views, pageID, alone_status, layoutMsg and pd are
 * shared by these paths.
 */
package com.galvovex.mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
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
import com.galvovex.mobile.activity.BaseActivity;
import com.galvovex.mobile.activity.DYDataAdapter;
import com.galvovex.mobile.activity.DYLayoutNotation;
import com.galvovex.mobile.activity.DYLayoutSignActivity;
import com.galvovex.mobile.view.DYGalleryClass;

/**
 * Implements Runnable so that imgGetThreadStart can run this activity's own run() on a new thread.
 */
public class DYLayoutActivity extends BaseActivity implements Runnable{
	private static TextView textView_alone_name;
	private static TextView textView_alone_status;
	private static TextView textView_alone_operate;
	/**
	 * Set by getView for each new gallery item, and by imageLoadHandler to the selected item
	 * before drawing into it.
	 */
	private static ImageView imageView = null;
	private static DYGalleryClass oGallery;
	
	private static GridView toolbarGrid;

	private String alone_name;
	private String alone_status;
	private String alone_operate;
	private String mPager_date;
	/**
	 * One placeholder drawable per page ID; MyAdapter only ever reads entry 0.
	 */
	private int[] image_array;
	
	private Context mContext;
	private static Resources res = null;	
	private HttpRequestInterface oHttpRequest = null;
	private Map<String, String> layoutMsg;
	private DYLayoutActivity instance; 
	private Bundle mLayoutBundle;
	private ProgressDialog pd;	
	
	/**
	 * Stays -1 until getLayoutDate reads it; handler only notifies DYDataAdapter when it is not
	 * -1.
	 */
	private int layoutID = -1;
	/**
	 * ID of the page in view; getItemId replaces it on a page switch, and run() and the toolbar
	 * use it.
	 */
	private String pageID = "";
	/**
	 * Local path of the last downloaded image; run() resets it to empty, and the gallery click
	 * opens it only when it is not blank.
	 */
	private String imgPath = "";
	private String imgUrl = "";
	/**
	 * One loader instance, reused for every download.
	 */
	private ImageLoadByAsync task = null;

	private String strPageID = "";
	/**
	 * pageID_array, layoutName_array and layoutStatus_array are read with the same index in
	 * getItemId, so the three strings need the same number of entries.
	 */
	private String[] pageID_array;
	private String strLayoutName = "";
	private String[] layoutName_array;
	private String strLayoutStatus = "";
	private String[] layoutStatus_array;
	/**
	 * Index of the starting page in pageID_array, or 0 when the passed pageID is not in the list.
	 */
	private int iCurrentLayoutID = 0;
	/**
	 * Counts getItemId calls, less one for each gallery click; getItemId uses it to decide when to
	 * load a new page.
	 */
	private int iNum = 0;
	private int iImgLength = 0;
	private String sdCardDir;
	/**
	 * Height given to new gallery items; imageLoadHandler raises it for a taller bitmap, and
	 * getView resets it to 560 after each use.
	 */
	private int imgMaxHeight = 560;

	
	/**
	 * Title sets for the three statuses: set 1 for "组版完毕", set 2 for "签发大样" (second item withdraws
	 * the sign-off), set 3 for "已经组版". Set 3 has no signing item, so its later items sit one
	 * position earlier.
	 */
	private static final String[] toolbar_title_array1 = {"返回","签发大样","修改意见","栏目稿件","流程记录"};
	private static final String[] toolbar_title_array2 = {"返回","撤消签发","修改意见","栏目稿件","流程记录"};
	private static final String[] toolbar_title_array3 = {"返回","修改意见","栏目稿件","流程记录"};
	
	/**
	 * Paired by index with the title arrays, because getAdapter reads iconArr[i] for each title.
	 */
	private static final int[] toolbar_icon_array1 = {R.drawable.detail_icon1,R.drawable.detail_icon2,R.drawable.detail_icon3,R.drawable.detail_icon4,R.drawable.detail_icon5};
	private static final int[] toolbar_icon_array2 = {R.drawable.detail_icon1,R.drawable.detail_icon6,R.drawable.detail_icon3,R.drawable.detail_icon4,R.drawable.detail_icon5};
	private static final int[] toolbar_icon_array3 = {R.drawable.detail_icon1,R.drawable.detail_icon2,R.drawable.detail_icon3,R.drawable.detail_icon4};
	
	/**
	 * Runs on the main thread with the result of run(); the isLoadImg flag in the Bundle tells
	 * whether a local image path was obtained.
	 */
	Handler imageLoadHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {		
			pd.dismiss();
			setProgressBarIndeterminateVisibility(false);
			// The gallery also makes views for the neighbouring pages, so the last one made is
			// not always the page shown.
			imageView = (ImageView) oGallery.getSelectedView();
			boolean isLoadImg = msg.getData().getBoolean("isLoadImg");
			if(isLoadImg){		
				// Refreshes the labels with the name and status that getItemId set for the new
				// page.
				initLayoutXML();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Decodes at a quarter of the width and height, so a 2000×3200 file becomes a
				// 500×800 bitmap with one sixteenth of the pixels.
				opts.inSampleSize = 4;
				//生成可以用到ImageView上去的Bitmap
				Bitmap btp = BitmapFactory.decodeFile(imgPath,opts);
				// A file that does not decode is shown as a failed load.
				if (btp == null) {
					imageView.setImageBitmap(BitmapFactory.decodeResource(res, R.drawable.paper_default));
					Toast.makeText(mContext, "版面图获取失败！", Toast.LENGTH_SHORT).show();
					return;
				}
				int imgHeight = btp.getHeight();
				// For example, an 800-pixel-high bitmap raises imgMaxHeight from 560 to 800, so
				// this item is 800 high; the next getView uses 800 once and then resets the value
				// to 560.
				if(imgHeight > imgMaxHeight){
					imgMaxHeight = imgHeight;
				}
				imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, imgMaxHeight));
				imageView.setImageBitmap(btp);	
			}else{
				//获取失败时显示缺省图片
				imageView.setImageBitmap(BitmapFactory.decodeResource(res, R.drawable.paper_default));
				Toast.makeText(mContext, "版面图获取失败！", Toast.LENGTH_SHORT).show();
			}	
		}					
	};
	
	/**
	 * Runs on the main thread after UnSignThread, reading the unSignSuccess and unSignPage values
	 * that the thread set.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			pd.dismiss();
			if(unSignSuccess){
				Toast.makeText(mContext, "撤消签发成功。", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(mContext, "撤消签发失败！", Toast.LENGTH_SHORT).show();
			}
			
			Map<String, String> map = unSignPage;
			if(layoutID != -1){
				DYDataAdapter.notifyDataSetChanged(layoutID, map);
			}
			// The status label only changes when the reloaded page has a detail image; otherwise
			// the old status stays.
			if(map.get("detailImage").toString().length()>0){
				alone_status = map.get("status").toString();
				textView_alone_status.setText(alone_status);			
			}
			// The toolbar is rebuilt because its items depend on the status that may have just
			// changed.
			initToolbar();
		}
	};
	
	private boolean unSignSuccess = false;
	private Map<String, String> unSignPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);	
		
		instance = this;   
		setContentView(R.layout.dy_alone_layout);
		setProgressBarIndeterminateVisibility(true);
		
        // Order matters: initParams finds the views, getLayoutDate sets alone_status, and
        // initLayoutXML and initToolbar both read it.
        initParams();
        getLayoutDate();
        initLayoutXML();
        initToolbar();

		// The gallery is set up only when external storage is mounted; otherwise a toast is shown
		// and the activity closes.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			
			oGallery.setAdapter(new MyAdapter(this, image_array));
			// Opens the gallery on the page that was passed in, rather than the first one.
			oGallery.setSelection(iCurrentLayoutID); 
			oGallery.setSpacing(20);
			
			oGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {

					//点击不计入滑动计数
					iNum = iNum-1;
					//用系统查看器打开已下载的大样图
					if(!StringUtils.isBlank(imgPath)){
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						File file = new File(imgPath);
						intent.setDataAndType(Uri.fromFile(file), "image/*");
						startActivity(intent);						
					}
			}});
			
		} else {
			Toast.makeText(mContext, "无法查看大图,SD卡无法正常使用！", Toast.LENGTH_SHORT).show();
			finish();
		}
    }
    
    private void initParams(){
    	mContext = getApplicationContext();
		oHttpRequest = new HttpRequestInterface();
		layoutMsg = new HashMap<String, String>();
		oHttpRequest = new HttpRequestInterface();

		// The loader is created once here and reused by every run().
		task = new ImageLoadByAsync();
		
		textView_alone_name = (TextView) findViewById(R.id.dy_alone_layout_name);
		textView_alone_status = (TextView) findViewById(R.id.dy_alone_layout_status);
		textView_alone_operate = (TextView) findViewById(R.id.dy_alone_layout_operate);
		oGallery = (DYGalleryClass) findViewById(R.id.gallery_view);  //对应布局文件中的id
		
		//--------------- sdcard文件存储	
		sdCardDir =  "FounderDY";
		// Kept so imageLoadHandler can decode the placeholder drawable.
		res = mContext.getResources();		
    }
    
    private void getLayoutDate(){
		//获取Intent-Bundle信息包
 		mLayoutBundle = this.getIntent().getExtras();
		// Each of these extras must be present, since every string extra is dereferenced with
		// toString.
		layoutID = mLayoutBundle.getInt("layoutID");
		pageID = mLayoutBundle.get("pageID").toString();		
		alone_name = mLayoutBundle.getString("layoutName").toString();
		alone_status = mLayoutBundle.getString("layoutStatus").toString();
		mPager_date = mLayoutBundle.getString("layoutDate").toString();
		strPageID = mLayoutBundle.getString("strPageID").toString();
		strLayoutName = mLayoutBundle.getString("strLayoutName").toString();
		strLayoutStatus = mLayoutBundle.getString("strLayoutStatus").toString();
		
		//传递过来的是字符串进行拆分 得到数组
		pageID_array = StringUtils.split(strPageID,",");
		layoutName_array = StringUtils.split(strLayoutName,",");
		layoutStatus_array = StringUtils.split(strLayoutStatus,",");
		
		iImgLength = pageID_array.length;	//数组长度
		image_array = new int[iImgLength];
		for(int i = 0; i < iImgLength;i++)
		{	
			image_array[i] = R.drawable.paper_default;		
			// If an ID occurs twice, the last match decides the starting index.
			if(pageID_array[i].equals(pageID)){
				iCurrentLayoutID = i;
			}
		}
		
    }	
	
    /**
     * Maps the status to an operation label; any other status leaves the previous alone_operate in
     * place.
     */
    private void initLayoutXML(){
		
		//大样签发操作
		if(alone_status.equals("组版完毕")){
			alone_operate = "等待签发";
		}
		if(alone_status.equals("签发大样")){
			alone_operate = "签发完成";
		}
		if(alone_status.equals("已经组版")){
			alone_operate = "等待完成";
		}
	    textView_alone_name.setText(alone_name);
	    textView_alone_status.setText(alone_status);
	    textView_alone_operate.setText(alone_operate);
    }
    
    //获取版面，以及大样图的地址
	private void getPageData() {
	
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("pageID", pageID);

		layoutMsg = DaYangHelper.getPageLayout(mContext, oHttpRequest, getSharedPreferences("loginMsg", MODE_PRIVATE),params, true);
		// A page without a detail image gets no URL, so no other page's image is shown for it.
		imgUrl = "";
		if(layoutMsg.containsKey("detailImage")){
			if (!StringUtils.isBlank(layoutMsg.get("detailImage").toString())) {
				Map<String, String> detailImageMap = DaYangHelper.strJsonToMap(layoutMsg.get("detailImage").toString());
				imgUrl = detailImageMap.get("url").toString();	
			}
		}
	}
	
	@Override
	public void run() {		
		getPageData();
		Message message = new Message();
		Bundle bundleRun = new Bundle();
	
		// 下载大样图
		imgPath = "";
		if (!StringUtils.isBlank(imgUrl)) {
			//加载显示图
			task.setImgUrlAndDir(imgUrl, sdCardDir);
			task.getOtherMsgByUrl();
			//由task返回加载好的图片路径
			imgPath = task.getAsyncLoadImgPath();	
		}

		if (!StringUtils.isBlank(imgPath)) {
			bundleRun.putBoolean("isLoadImg", true);
		} else {
			bundleRun.putBoolean("isLoadImg", false);
		}
		message.setData(bundleRun);
		// The result reaches imageLoadHandler on the main thread one second later.
		imageLoadHandler.sendMessageDelayed(message, 1000);

	}
	
	//开启线程
	private void imgGetThreadStart() {		
			// pd is shared; imageLoadHandler dismisses it when the result arrives. Each call
			// starts a separate thread.
			pd = ProgressDialog.show(this, "", "图片下载中...", true, true);
			Thread threadDialog = new Thread(this);
			threadDialog.start();
	}
	
	//撤消大样操作
	public  void doUnSignLayout(final String id,String status,final String name){
		AlertDialog.Builder builder = new AlertDialog.Builder(instance);
		
		// Final copy so the dialog listener can pass the ID to UnSignThread.
		final String pageID = id;
		
		if(status.equals("签发大样")){

			Map<String, String> layout = new HashMap<String, String>();
			layout.put("pageID", id);
			
			builder.setTitle("撤消签发");
			builder.setMessage("是否撤消签发?");
			builder.setPositiveButton("确定", 
				new DialogInterface.OnClickListener() {
																	
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						pd = ProgressDialog.show(DYLayoutActivity.this, "", "撤消签发中...", true, true);	
						// The request runs off the main thread, and handler dismisses pd and
						// reports the outcome.
						new UnSignThread(pageID).start();
					}
				});

			builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();		
		}else{
			Toast.makeText(mContext, name+"版面请先签发！", Toast.LENGTH_SHORT).show();
		}
	}

	//线程
	class UnSignThread extends Thread {
		
		private String pageID;
		public UnSignThread(String pageID)
		{
			this.pageID = pageID;
		}
		public void run() {
				Map<Object, Object> params = new HashMap<Object, Object>();
				params.put("pageID", pageID);
				// unSignSuccess is written before the message is sent, so handler reads the result of
				// this request.
				unSignSuccess = DaYangHelper.doUnSignLayout(mContext, oHttpRequest, getSharedPreferences("loginMsg", MODE_PRIVATE), params, true);
				// The page is reloaded here, off the main thread, for handler.
				unSignPage = DaYangHelper.getPageData(mContext, oHttpRequest, getSharedPreferences("loginMsg", MODE_PRIVATE), pageID);
				handler.sendEmptyMessage(1); 
			
		}
	}
	
	//---------------------gridView Init 
			private BaseAdapter getAdapter(String[] titleArr, int[] iconArr, int place) {
				List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
				for(int i=0;i<titleArr.length;i++){
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("itemImage", iconArr[i]);
					map.put("itemText", titleArr[i]);
					data.add(map);
				}

				SimpleAdapter simpleAdapter;
				int resourceID;
				resourceID = R.layout.toolbar_item_detail;
				simpleAdapter = new SimpleAdapter(this, data, resourceID,
						new String[] { "itemImage", "itemText" }, new int[] {
						R.id.item_image, R.id.item_text });

				return simpleAdapter;

			}
			
			/**
			 * Called at start-up, after each page switch, after a withdraw and after a 201 result;
			 * each call sets the adapter and click listener again. An unknown status leaves the
			 * previous adapter in the grid.
			 */
			private void initToolbar(){
				
				toolbarGrid = (GridView)findViewById(R.id.MainToolBar);
				toolbarGrid.setGravity(Gravity.CENTER);
				toolbarGrid.setVerticalSpacing(0);
				toolbarGrid.setHorizontalSpacing(0);
				toolbarGrid.setPadding(0, 0, 0, 0);
				if(alone_status.equals("组版完毕")){
				
					toolbarGrid.setNumColumns(5);
					toolbarGrid.setAdapter(this.getAdapter(toolbar_title_array1, toolbar_icon_array1, 1));
				}else if(alone_status.equals("签发大样")){
				
					toolbarGrid.setNumColumns(5);
					toolbarGrid.setAdapter(this.getAdapter(toolbar_title_array2, toolbar_icon_array2, 1));
				}else if(alone_status.equals("已经组版")){
				
					toolbarGrid.setNumColumns(4);
					toolbarGrid.setAdapter(this.getAdapter(toolbar_title_array3, toolbar_icon_array3, 1));
				}

				
				toolbarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						
						// layoutMsg is filled by getPageData on the worker thread. Until a
						// download has run, it holds the empty map from initParams, and the page
						// is the one the gallery shows.
						String pageID = layoutMsg.containsKey("pageID") ? layoutMsg.get("pageID")
								.toString() : DYLayoutActivity.this.pageID;		

						// A position means different actions by status: under "已经组版" the four
						// items shift, so 1 opens notations, 2 the file list and 3 the flow
						// records. Case 4 is only reachable with the five-item sets.
						switch(arg2){
						case 0:
							//返回
							instance.finish();
							break;
						//签发大样
						case 1:
							// Under "组版完毕" position 1 opens signing, and under "签发大样" it withdraws
							// the sign-off.
							if(alone_status.equals("组版完毕")){

								Bundle bundle = new Bundle();
								bundle.putInt("layoutID", layoutID);
								bundle.putString("pageID", pageID);
								bundle.putString("layoutName", alone_name);
								bundle.putString("layoutDate", mPager_date);
								// Signing also gets layoutID and the page date, which the other
								// screens do not receive.
								DaYangHelper.startActivity(instance, bundle, DYLayoutSignActivity.class);
							}
							//撤消签发
							else if(alone_status.equals("签发大样")){
								doUnSignLayout(pageID, alone_status, alone_name);
							}
							//已经组版
							else if(alone_status.equals("已经组版")){

								Bundle bundle = new Bundle();
								bundle.putString("pageID", pageID);
								bundle.putString("layoutName", alone_name);
								DaYangHelper.startActivity(instance, bundle, DYLayoutNotation.class);
							}

						break;
						//修改意見
						case 2:
							if(alone_status.equals("组版完毕")){

								Bundle bundle = new Bundle();
								bundle.putString("pageID", pageID);
								bundle.putString("layoutName", alone_name);
								DaYangHelper.startActivity(instance, bundle, DYLayoutNotation.class);
							}else if(alone_status.equals("签发大样")){
							
								Bundle bundle = new Bundle();
								bundle.putString("pageID", pageID);
								bundle.putString("layoutName", alone_name);
								DaYangHelper.startActivity(instance, bundle, DYLayoutNotation.class);
							}else if(alone_status.equals("已经组版")){
								
								Bundle bundle = new Bundle();
								bundle.putString("pageID", pageID);
								bundle.putString("layoutName", alone_name);
								DaYangHelper.startActivity(instance, bundle, DYLayoutFileList.class);
							}
							
						break;
						//栏目稿件
						case 3:

							if(alone_status.equals("组版完毕")){

								Bundle bundle = new Bundle();
								bundle.putString("pageID", pageID);
								bundle.putString("layoutName", alone_name);
								DaYangHelper.startActivity(instance, bundle, DYLayoutFileList.class);
								
							}else if(alone_status.equals("签发大样")){

								Bundle bundle = new Bundle();
								bundle.putString("pageID", pageID);
								bundle.putString("layoutName", alone_name);
								DaYangHelper.startActivity(instance, bundle, DYLayoutFileList.class);
							
							}else if(alone_status.equals("已经组版")){

								Bundle bundle = new Bundle();
								bundle.putString("pageID", pageID);
								bundle.putString("layoutName", alone_name);
								DaYangHelper.startActivity(instance, bundle, DYLayoutFlowRecords.class);
							}
							break;
						//流程记录
						case 4:

							Bundle bundle = new Bundle();
							bundle.putString("pageID", pageID);
							bundle.putString("layoutName", alone_name);
							DaYangHelper.startActivity(instance, bundle, DYLayoutFlowRecords.class);
							break;
						}
					}
				});
				
			}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		// 判断是否已经完成被调用
		case RESULT_OK:
			switch (requestCode) {
			// Only request code 201 triggers a refresh. The status label is updated only when the
			// fetched page has a non-blank detailImage.
			// The page is reloaded on a worker thread, and the views are updated back on this one.
			case 201:			
				new Thread() {
					public void run() {
						final Map<String, String> map = DaYangHelper.getPageData(mContext, oHttpRequest, getSharedPreferences("loginMsg", MODE_PRIVATE), pageID);
						runOnUiThread(new Runnable() {
							public void run() {
								if(!StringUtils.isBlank(map.get("detailImage").toString())){
									alone_status = map.get("status").toString();
									//改显示到签发操作
									textView_alone_status.setText(alone_status);
								}
								initToolbar();
							}
						});
					}
				}.start();
				break;
			default:
				break;
			}
			break;

		}
	}
	
	//大样切换
	class MyAdapter extends BaseAdapter{
		
		int GalleryItemBackground;
		Context context;
		private int[] imgs ;
	
		
		MyAdapter(Context c,int[] iArr)
		{
			context = c;
			this.imgs = iArr;
	
			// Reads the resource ID of the Gallery styleable's first attribute, then recycles the
			// TypedArray.
			TypedArray typedArray = c.obtainStyledAttributes(R.styleable.Gallery);
			GalleryItemBackground = typedArray.getResourceId(0, 0);
			typedArray.recycle();
		
		}

		/**
		 * Equals imgs.length, since image_array was built with iImgLength entries.
		 */
		public int getCount() {
			return iImgLength;
		}

		public Object getItem(int position) {
			return position;
		}

		/**
		 * Has side effects: each call bumps iNum, and on the 3rd call and then the 8th, 12th, 16th
		 * and so on, it loads the page at this position. The position wraps with modulo, so with 5
		 * pages, position 7 loads index 2.
		 */
		public long getItemId(int position) {
			
			//滑动计数，位置取模循环
			iNum = iNum+1;
			int num = position % iImgLength;
			if(iNum ==3)
			{			
				pageID = pageID_array[num];
				alone_name = layoutName_array[num];
				alone_status = layoutStatus_array[num];
				imgGetThreadStart();
				initToolbar();
			}
			else if(iNum %4==0 && iNum >7)
			{			
				pageID = pageID_array[num];
				alone_name = layoutName_array[num];
				alone_status = layoutStatus_array[num];
				imgGetThreadStart();
				initToolbar();
			}


			return position;
		}

		/**
		 * A new view is made on every call, and the convertView argument is not reused.
		 */
		public View getView(int arg0, View arg1, ViewGroup arg2) {
		
			// imageLoadHandler draws the downloaded image into the gallery's selected view.
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);	//按填充图片
			imageView.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, imgMaxHeight));
			// Reset after use, so a height raised by imageLoadHandler applies to one new item
			// only.
			imgMaxHeight = 560;

				//没有获取图片的数据	显示一个缺省的图片
			imageView.setBackgroundResource(imgs[0]);
			
			return imageView;	
		}
	}
}
