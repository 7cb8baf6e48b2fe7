/*
 * Lists the page layouts of one paper issue, lets the user open a layout or act on it from a
 * context menu, and can revoke a signed layout. onCreate reads paper, date and section from the
 * launching intent, then a worker thread fetches the rows into the shared DYDataAdapter.dataList
 * and posts to handler, which binds the list or toasts and finishes. Row clicks and the context
 * menu both record the tapped position in layoutID, which onContextItemSelected and the revoke
 * flow read later. Revoking runs UnSignThread, whose handler swaps the reloaded page into the list
 * and redraws it.
 */
package com.galvovex.mobile.activity;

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

import com.galvovex.mobile.DYLayoutFileList;
import com.galvovex.mobile.R;
import com.galvovex.mobile.common.DaYangHelper;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.InfoHelper;
import com.galvovex.mobile.common.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own Runnable so getListDateRun can hand this to a worker thread; run only fills
 * fields and signals handler, leaving all view work to the main thread.
 */
public class DYLayoutListActivity extends BaseActivity implements Runnable{
	private String mPager_date = "";
	private String mPager_ID = "";
	private String mPager_Name = ""; 
	//系统上下文对象
	private Context mContext;
	private static ListView paperInfoList;
	private Bundle mPaperBundle;
	private Bundle bPagerObject = null; 
	private HttpRequestInterface oHttpRequest = null;
	private ArrayList<Map<String, String>> theList = null;
	private int totalCount = 0;
	private Intent mPaperIntent;
	/**
	 * Written on the worker thread in getListDate and read by handler after the message arrives,
	 * so handler sees the final value.
	 */
	private boolean isGetDate = false;
	private ProgressDialog pd;	
	private ImageAndTextListAdapter adapter = null;  
	
	private String strPageID = "";
	private String strLayoutName = "";
	private String strLayoutStatus = "";
	/**
	 * Position of the row last clicked or long-pressed; stays -1 until then, and updateListView
	 * ignores negative values.
	 */
	private int layoutID = -1;
	/**
	 * Page ID of the row last clicked or acted on; updateListView requires it to be non-blank.
	 */
	private String pageID =null;
	private String strSectionID="";	//栏目ID
	private String strSectionName="";//栏目名
	private Activity instance;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置ProgressBar显示
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    setContentView(R.layout.dy_layoutlist);
	    
	    instance = this;
	    //获取上下文对象
	    mContext = getApplicationContext();
	    //获取报业请求接口对象
	    oHttpRequest = new HttpRequestInterface();
	    //初始化版面数据列表
	    theList = new ArrayList<Map<String,String>>();
	    //初始化intent
		mPaperIntent = new Intent();
		//初始化Bundle
		mPaperBundle = new Bundle();
		//初始化控件
		initLayout();
		//获取前一Activity传递过来的数据
		getData();	
		//获取版面所有版面数据
		getListDateRun();
	}
	private void initLayout(){  
		paperInfoList = (ListView) findViewById(R.id.dylaoutlist);   
		paperInfoList.setCacheColorHint(0);
	}
	private void getData() {
		bPagerObject = getIntent().getExtras();
		mPager_date = bPagerObject.getString("dateTime");
		mPager_ID = bPagerObject.getString("paperID");
		mPager_Name=bPagerObject.getString("paperName");
		// A missing section ID is sent as "-1"; a missing section name leaves strSectionName
		// empty.
		if(bPagerObject.containsKey("sectionID")){
			strSectionID=bPagerObject.getString("sectionID");
		}else{
			strSectionID="-1";
		}
		if(bPagerObject.containsKey("sectionName")){
			strSectionName=bPagerObject.getString("sectionName");
		}
	}
	
    private void getListDate() {
    	// paramsMap保存报业请求参数
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("paperID", mPager_ID);
		params.put("columnDate", mPager_date);
		// The request sends begin 1 and count 200 as its paging parameters.
		params.put("begin", 1);
		params.put("count", 200);
		params.put("sectionID", strSectionID);
    	//获取版面数据
    	theList = DaYangHelper.getLayoutList(mContext, 
				oHttpRequest, 
				getSharedPreferences("loginMsg", MODE_PRIVATE), 
				params, 
				true); 
    	//验证是否获取到数据
    	if(theList.get(0).containsKey("totalCount")){
    		isGetDate = true;
    		totalCount = Integer.parseInt(theList.get(0).get("totalCount"));
    		theList.remove(0);
    		// The rows go into the static shared list that the adapter, the click handler and the
    		// context menu all index by position.
    		DYDataAdapter.dataList = theList;
    		getStrOfLayout();
    	}else{
    		isGetDate = false;
    	}
    }

	/**
	 * Fetches a single page's data by ID; UnSignThread uses it to reload a row after revoking.
	 */
	private Map<String, String> getPageData(String pageID) {
	 	// paramsMap保存报业请求参数
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("pageID", pageID);
		//获取单个版面信息
    	return DaYangHelper.getPageLayout(mContext, 
				oHttpRequest, 
				getSharedPreferences("loginMsg", MODE_PRIVATE), 
				params, 
				true); 
	}
	public void run() {
		//获取版面数据
		getListDate();
		//数据刷新
		handler.sendEmptyMessage(0);
	}

	//获取版面数据并执行加载界面
	private void getListDateRun(){
		setProgressBarIndeterminateVisibility(true);
		// The dialog is indeterminate and cancelable; handler dismisses it once loading ends.
		pd = ProgressDialog.show(this, "", "版面获取中...", true, true);
		Thread thread= new Thread(this);
		thread.start();
	}
	
	//当数据刷新后重新绘制ListView界面
	private void setListViewAdapter() {
		adapter = new ImageAndTextListAdapter(this,DYDataAdapter.dataList,paperInfoList);
		paperInfoList.setAdapter(adapter);
	}
	
	//处理获取版面数据并更新界面
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {	
			// Runs on the main thread, since the Handler was created with the activity, so it may
			// touch views after the worker finishes.
			pd.dismiss();
			setProgressBarIndeterminateVisibility(false);
			//获取到版面数据时绘制列表，否则退出
			if(isGetDate){
				setListViewAdapter();
			}else{
				Toast.makeText(mContext, R.string.no_msg, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};
	
	//自定义图文混排适配器
	class ImageAndTextListAdapter extends ArrayAdapter<Map<String,String>>{
		
		/**
		 * Kept so the image callback can find the row's ImageView by its URL tag.
		 */
		private ListView listView;
		Map<String, String> imageAndText = null;
		private AsyncImageLoader asyncImageLoader;
		
		public ImageAndTextListAdapter(Activity activity,
				List<Map<String,String>> imageAndTexts,ListView listView) {
			super(activity, 0,imageAndTexts);
			this.listView = listView;
			asyncImageLoader=new AsyncImageLoader(mContext);
		}
		
		/**
		 * Reuses recycled rows through a ViewCache stored in the view tag, then fills thumbnail,
		 * status icon and two text lines and attaches click and context menu listeners bound to
		 * this position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewCache viewCache;
			Activity activity = (Activity) getContext();
			// Final copy of the position so the listeners below can capture it.
			final int currentID=position;
			View rowView=convertView;
			//通过ViewCache缓存View，节省资源
			if(rowView==null){
				LayoutInflater inflater=activity.getLayoutInflater();
				//初始化ViewCache
				rowView=inflater.inflate(R.layout.dy_paper_layoutlist, parent, false);
				viewCache=new ViewCache(rowView);
				rowView.setTag(viewCache);
			}else{
				//初始化ViewCache
				viewCache=(ViewCache)rowView.getTag();
			}
			imageAndText = getItem(position);
			//初始化缩略图ImageView
			ImageView imageView=viewCache.getImageViewTwo();
			if(imageAndText.containsKey("thumbnailURL")){
				String imageUrl=imageAndText.get("thumbnailURL").toString();
				Log.i("imageUrl", imageUrl);
				// Tagging the view with its URL lets the later callback find the view still
				// showing this URL; a recycled row gets a new tag, so a late image never lands in
				// the wrong row.
				imageView.setTag(imageUrl);
				Drawable cachedImage=asyncImageLoader.loadDrawable(imageUrl,new AsyncImageLoader.ImageCallback(){
					 @Override
			    	   public void imageLoaded(Drawable imageDrawable, String imageUrl) {
			    	       ImageView imageViewByTag=(ImageView)listView.findViewWithTag(imageUrl);
			    	       if(imageViewByTag!=null){
			    	    	   imageViewByTag.setImageDrawable(imageDrawable);
			    	       }
			    	   }
				});
					// A null return is treated as not yet loaded, so the placeholder shows until
					// the callback sets the image.
					if(cachedImage==null){
					imageView.setImageResource(R.drawable.waiting);
				}else{
					imageView.setImageDrawable(cachedImage);
				}
			}else{
				// Clearing the tag stops a pending callback for an earlier URL from finding this
				// recycled view.
				imageView.setTag(null);
				imageView.setImageResource(R.drawable.waiting);
			}
			//初始化状态ImageView
			ImageView imageView01 = viewCache.getImageViewOne();
			setImgByStatus(imageView01, imageAndText.get("status").toString());
			//初始化第一个TextView
			TextView textName = viewCache.getTextViewName();
			textName.setText(
					new StringBuilder(
					imageAndText.get("layoutName").toString())
					.append(" ")
					.append(imageAndText.get("columnName").toString())
					.toString());
			//初始化第二个TextView
			TextView textDate = viewCache.getTextViewDate();
			textDate.setText(
					new StringBuilder(
							String.valueOf(imageAndText.get("status")))
							.append(" ")
							.append(imageAndText.get("lastTime"))
							.toString());
			rowView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Stores the tapped position in the shared fields, then rebuilds the joined
					// strings so the bundle reflects any rows updated since loading.
					layoutID = currentID;
					Map<String, String> alonePaper = DYDataAdapter.dataList.get(layoutID);
					pageID=alonePaper.get("pageID").toString();
					getStrOfLayout();
					Map<String, String> layoutInfo = DYDataAdapter.dataList.get(currentID);
					//验证SD卡存在
					if(!InfoHelper.isSDMounted()){
						Toast.makeText(mContext, "请挂载手机SD卡", Toast.LENGTH_SHORT).show();
					}else{
						// Besides the tapped row, the whole list is passed as comma-joined ID,
						// name and status strings along with the tapped position.
						mPaperBundle.putInt("layoutID", layoutID);
						mPaperBundle.putString("pageID",layoutInfo.get("pageID").toString());
						mPaperBundle.putString("layoutName",layoutInfo.get("layoutName").toString());
						mPaperBundle.putString("layoutStatus",layoutInfo.get("status").toString());
						mPaperBundle.putString("layoutDate",mPager_date);
						mPaperBundle.putString("strPageID",strPageID);
						mPaperBundle.putString("strLayoutName",strLayoutName);
						mPaperBundle.putString("strLayoutStatus",strLayoutStatus);
						mPaperBundle.putString("currentID",String.valueOf(currentID));
						mPaperIntent.putExtras(mPaperBundle);
						mPaperIntent.setClass(DYLayoutListActivity.this, DYLayoutActivity.class);
						startActivity(mPaperIntent);
					}
				}
			});
			// Menu item IDs are positions, not fixed actions: "组版完毕" and "签发大样" get four items,
			// "已经组版" only three starting with 修改意见 at 0, and any other status gets no items, so
			// onContextItemSelected must read the ID together with the status.
			rowView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
				public void onCreateContextMenu(ContextMenu menu, View view,
						ContextMenu.ContextMenuInfo arg2) {
					layoutID = currentID;
					menu.setHeaderTitle("大样操作");
					Map<String, String> alonePaper = DYDataAdapter.dataList.get(currentID);
					String status=alonePaper.get("status").toString();
					if(status.equals("组版完毕")){
						menu.add(0, 0, 0, "签发大样");
						menu.add(0, 1, 0, "修改意见");
						menu.add(0, 2, 0, "栏目稿件");
						menu.add(0, 3, 0, "流程记录");
					}else if(status.equals("签发大样")){
						menu.add(0, 0, 0, "撤签大样");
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
			//初始化View背景
			rowView.setBackgroundResource(R.drawable.list_selector);
			return rowView;
		}	
	}
	//设置列表项图片类型
	public void setImgByStatus(ImageView img,String imgStatus){
	    // Each known status maps to one drawable; any other value leaves the image unchanged.
	    if(imgStatus.equals("签发大样")){img.setImageResource(R.drawable.dy_qianfa);}
	    if(imgStatus.equals("尚未组版")){img.setImageResource(R.drawable.dy_weizuban);}
	    if(imgStatus.equals("已经组版")){img.setImageResource(R.drawable.dy_yijingzuban);}
	    if(imgStatus.equals("组版完毕")){img.setImageResource(R.drawable.dy_zubanwanbi);}
	    if(imgStatus.equals("正在组版")){img.setImageResource(R.drawable.dy_zhengzaizuban);}
	}
	//处理列表项点击后的功能跳转
	public boolean onContextItemSelected(MenuItem item){
		// Reads the row chosen when the menu was created via layoutID, and stores its page ID for
		// the revoke handler.
		Map<String, String> alonePaper = DYDataAdapter.dataList.get(layoutID);
		String pageID=alonePaper.get("pageID").toString();
		this.pageID=pageID;
		String layoutName=alonePaper.get("layoutName").toString();
		String status=alonePaper.get("status").toString();
		// The same ID means different actions per status: for "已经组版", ID 1 opens DYLayoutFileList,
		// the action ID 2 has for the other two statuses.
		switch(item.getItemId()) {
		case 0:
			if(status.equals("组版完毕")){
				Bundle bundle=new Bundle();
				bundle.putInt("layoutID", layoutID);
				bundle.putString("pageID",pageID);
				bundle.putString("layoutName",layoutName);
				bundle.putString("layoutDate",mPager_date);
				DaYangHelper.startActivity(instance, bundle, DYLayoutSignActivity.class);
			}else if(status.equals("签发大样")){
				doUnSignLayout(pageID,status,layoutName);
			}else if(status.equals("已经组版")){
				Bundle bundle=new Bundle();
				bundle.putString("pageID",pageID);
				bundle.putString("layoutName",layoutName);
				DaYangHelper.startActivity(instance, bundle, DYLayoutNotation.class);
			}
			break;
		case 1:
			if(status.equals("组版完毕")){
				Bundle bundle=new Bundle();
				bundle.putString("pageID",pageID);
				bundle.putString("layoutName",layoutName);
				DaYangHelper.startActivity(instance, bundle, DYLayoutNotation.class);
			}else if(status.equals("签发大样")){
				Bundle bundle=new Bundle();
				bundle.putString("pageID",pageID);
				bundle.putString("layoutName",layoutName);
				DaYangHelper.startActivity(instance, bundle, DYLayoutNotation.class);
			}else if(status.equals("已经组版")){
				Bundle bundle=new Bundle();
				bundle.putString("pageID",pageID);
				bundle.putString("layoutName",layoutName);
				DaYangHelper.startActivity(instance, bundle, DYLayoutFileList.class);
			}
			break;
		case 2:
			if(status.equals("组版完毕")){
				Bundle bundle=new Bundle();
				bundle.putString("pageID",pageID);
				bundle.putString("layoutName",layoutName);
				DaYangHelper.startActivity(instance, bundle, DYLayoutFileList.class);
			}else if(status.equals("签发大样")){
				Bundle bundle=new Bundle();
				bundle.putString("pageID",pageID);
				bundle.putString("layoutName",layoutName);
				DaYangHelper.startActivity(instance, bundle, DYLayoutFileList.class);
			}else if(status.equals("已经组版")){
				Bundle bundle=new Bundle();
				bundle.putString("pageID",pageID);
				bundle.putString("layoutName",layoutName);
				DaYangHelper.startActivity(instance, bundle, DYLayoutFlowRecords.class);
			}
			break;
		// ID 3 only exists for the two four-item statuses, so this case needs no status check.
		case 3:
			Bundle bundle=new Bundle();
			bundle.putString("pageID",pageID);
			bundle.putString("layoutName",layoutName);
			DaYangHelper.startActivity(instance, bundle, DYLayoutFlowRecords.class);
			break;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * Revokes signing for one page off the main thread and reloads that page before signalling
	 * unSignHandler.
	 */
	class UnSignThread extends Thread{
		private String pageID;
		public UnSignThread(String pageID){
			this.pageID=pageID;
		}
		/**
		 * unSignSuccess is set on this worker thread before the message is sent, so the handler reads
		 * the final result.
		 */
		public void run(){
			// paramsMap保存报业请求参数
			Map<Object, Object> params = new HashMap<Object, Object>();
			params.put("pageID", pageID);
			unSignSuccess = DaYangHelper.doUnSignLayout(mContext,oHttpRequest,
					getSharedPreferences("loginMsg", MODE_PRIVATE), params, true);
			// The page is reloaded here, off the main thread, for updateListView.
			unSignPage = getPageData(pageID);
			unSignHandler.sendEmptyMessage(1);
		}
	}
	/**
	 * updateListView runs before the result toast on success and failure alike, so the row shows
	 * the page as reloaded after the attempt.
	 */
	Handler unSignHandler = new Handler(){
		public void handleMessage(Message msg) {
			pd.dismiss();
			updateListView(layoutID,pageID);
			if(unSignSuccess){
				Toast.makeText(mContext, R.string.success, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(mContext, R.string.fail, Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Only a layout in "签发大样" status gets the confirmation dialog; any other status shows a toast
	 * asking to sign the layout first.
	 */
	public void doUnSignLayout(String id,String status,String name){
		AlertDialog.Builder builder = new AlertDialog.Builder(instance);
		final String pageID=id;
		if(status.equals("签发大样")){
			Map<String, String> params = new HashMap<String, String>();
	 		params.put("pageID", id);
			builder.setTitle(R.string.unsign_title);
			builder.setMessage(R.string.unsign_msg);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// This progress dialog is not cancelable; unSignHandler dismisses it when the
					// worker finishes.
					pd = ProgressDialog.show(instance, 
							"", 
							getResources().getString(R.string.unsign_dig), 
							true, 
							false);
					new UnSignThread(pageID).start();
				}
			});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}else{
			Toast.makeText(mContext, name+"版面请先签发！", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Set by UnSignThread and read by unSignHandler after its message.
	 */
	private boolean unSignSuccess = false;
	private Map<String, String> unSignPage;
	@Override
	protected void onResume() {
		super.onResume();
		// The adapter stays null until the first load succeeds; afterwards returning to this
		// screen redraws the rows from the shared list.
		if(adapter!=null){
			//通过ImageAndTextListAdapter对象为列表提供数据刷新
			adapter.notifyDataSetChanged();
		}
	}
	private void updateListView(int theLayoutID,String thePageID) {
		// Skips the update when no row was picked or the page ID is blank, e.g. layoutID still -1.
		if(theLayoutID>=0&&!StringUtils.isBlank(thePageID)){
			Map<String, String> map = unSignPage;
			// Replaces the row at this position with the reloaded page map, then the adapter
			// redraws the list.
			DYDataAdapter.notifyDataSetChanged(theLayoutID,map);//更新DataAdapter类中对应列表项的数据
			adapter.notifyDataSetChanged();	//刷新列表显示
		}
		
		
	}
	//获取版面页面详细信息组成的字符串
	private void getStrOfLayout(){
		// Resets then joins every row's page ID, name and status with commas; the first row starts
		// each string, e.g. IDs "11" and "12" give "11,12".
		strPageID = "";
		strLayoutName = "";
		strLayoutStatus = "";
		int listSize = DYDataAdapter.dataList.size();
		for(int i=0;i<listSize;i++){
			Map<String, String> map = DYDataAdapter.dataList.get(i);
			if(strPageID ==""){
				strPageID = map.get("pageID").toString();
				strLayoutName = map.get("layoutName").toString();	
				strLayoutStatus = map.get("status").toString();
			}else{
				strPageID = strPageID+","+map.get("pageID").toString();
				strLayoutName = strLayoutName+","+map.get("layoutName").toString();
				strLayoutStatus = strLayoutStatus+","+map.get("status").toString();
			}
		}
	}
    
}
