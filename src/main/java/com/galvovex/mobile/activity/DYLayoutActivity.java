/*
 * Shows a set of layout pages in a gallery, one selected at a time, with the selected page's name,
 * status and operation text above it and a status-dependent toolbar below. The page list arrives
 * in the launching intent as comma-joined id, name and status strings. MyAdapter's getItemId
 * counter picks the current page, and run() fetches that page's details and image on a worker
 * thread, handing results back to the UI thread through Handlers. Toolbar items open other screens
 * or, for a signed page, unsign it on another worker thread. After signing or unsigning, the page
 * arrays are rebuilt from DYDataAdapter.dataList and the toolbar is rebuilt for the new status.
 */
package com.galvovex.mobile.activity;

import android.app.Activity;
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
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.DYLayoutFileList;
import com.galvovex.mobile.R;
import com.galvovex.mobile.common.DaYangHelper;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.InfoHelper;
import com.galvovex.mobile.common.StringUtils;
import com.galvovex.mobile.view.DYGalleryClass;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements Runnable so that imgGetThreadStart can run the page-loading work in run() on a new
 * Thread with this activity as its target.
 */
public class DYLayoutActivity extends BaseActivity implements Runnable {

	private final String TAG = "DYLayoutActivity";
	private Context mContext;

	/**
	 * Same object as this; inner listeners use it as the Context for dialogs and as the starting
	 * point for other screens.
	 */
	private DYLayoutActivity instance;
	private HttpRequestInterface oHttpRequest = null;
	private static Resources res = null;

	/**
	 * These view fields, like res, oGallery and toolbarGrid, are static and so shared by every
	 * instance of this activity; each onCreate reassigns them, and the latest instance's views are
	 * the ones written to.
	 */
	private static TextView textView_alone_name, textView_alone_status,
			textView_alone_operate;
	/**
	 * Reassigned by MyAdapter.getView for each new view and by imageLoadHandler to the gallery's
	 * selected view; the bitmap goes into whichever view it holds at that moment.
	 */
	private static ImageView imageView = null; // 定义一个ImageView对象

	/**
	 * Created once in initParams and reused for every page load; run() sets its URL and directory
	 * before asking it for a path.
	 */
	private ImageLoadByAsync task = null;// 定义一个异步任务对象

	private static DYGalleryClass oGallery;

	/**
	 * Replaced by each imgGetThreadStart call and each unsign confirmation; the handlers dismiss
	 * whichever dialog it refers to when they run.
	 */
	private ProgressDialog pd;
	/**
	 * Gallery position of the current page once getItemId has switched pages; handler passes it to
	 * DYDataAdapter.notifyDataSetChanged and skips that update while it is -1.
	 */
	private int layoutID = -1;
	private String pageID = "";
	private String imgPath = "";
	/**
	 * Detail-image URL of the current page, written by getPageData on the worker thread and read
	 * by run() right after.
	 */
	private String imgUrl = "";
	/**
	 * Directory name handed to the image task together with each URL.
	 */
	private String sdCardDir;
	private Map<String, String> layoutMsg;
	private Bundle mLayoutBundle;
	// 获取版面页名称
	private String alone_name;
	// 获取版面页状态
	private String alone_status;
	// 获取支持操作
	private String alone_operate;
	// 获取页码时间
	private String mPager_date;
	private String strPageID = "";
	private String strLayoutName = "";
	private String strLayoutStatus = "";
	/**
	 * Position of the intent's pageID within pageID_array; the gallery starts there, and it stays
	 * 0 when no id matches.
	 */
	private int iCurrentLayoutID = 0;
	/**
	 * Counts MyAdapter.getItemId calls; reaching 3, and later 8, 12, 16 and so on, switches to
	 * that position's page and starts a load.
	 */
	private int iNum = 0;
	/**
	 * Number of pages, taken from the split id list; the name and status arrays are read with the
	 * same positions.
	 */
	private int iImgLength = 0;

	// 获取屏幕固定尺寸
	private int screenWidth; // 宽度
	private int screenHeight; // 高度

	// 版面页列表信息
	private String[] pageID_array;
	private String[] layoutName_array;
	private String[] layoutStatus_array;
	private int[] image_array;

	private Button preBtn, nextBtn;

	// GridView
	private static GridView toolbarGrid;
	/**
	 * Title and icon arrays are paired by index and passed together to getAdapter. Sets 1 and 2
	 * have five entries, with a sign or unsign action at index 1; set 3 has four and no such
	 * action, so its later entries sit one position earlier.
	 */
	private final static String[] toolbar_title_array1 = { "返回", "签发大样",
			"修改意见", "栏目稿件", "流程记录" };
	private final static String[] toolbar_title_array2 = { "返回", "撤签大样",
			"修改意见", "栏目稿件", "流程记录" };
	private final static String[] toolbar_title_array3 = { "返回", "修改意见", "栏目稿件",
			"流程记录" };

	private final static int[] toolbar_icon_array1 = { R.drawable.detail_icon1,
			R.drawable.detail_icon2, R.drawable.detail_icon3,
			R.drawable.detail_icon4, R.drawable.detail_icon5, };
	private final static int[] toolbar_icon_array2 = { R.drawable.detail_icon1,
			R.drawable.detail_icon6, R.drawable.detail_icon3,
			R.drawable.detail_icon4, R.drawable.detail_icon5, };
	private final static int[] toolbar_icon_array3 = { R.drawable.detail_icon1,
			R.drawable.detail_icon2, R.drawable.detail_icon3,
			R.drawable.detail_icon4 };
	/**
	 * Upper bound for a page image's height: setScreenProperties replaces this starting value,
	 * imageLoadHandler may lower it to fit a bitmap, and getView uses it for the next view and
	 * then restores it.
	 */
	private int imgMaxHeight = 300;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, so this call comes first.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		instance = this;
		setContentView(R.layout.dy_alone_layout);
		this.setProgressBarIndeterminateVisibility(true);
		// Order matters: initParams finds the views that initLayoutXML fills, getLayoutDate
		// supplies the status that initLayoutXML and initToolbar branch on, and
		// setScreenProperties sets the heights getView reads once the adapter is attached.
		initParams();
		// 获取到版面信息
		getLayoutDate();
		// 初始化基本信息
		initLayoutXML();
		// 初始化工具栏xml
		initToolbar();
		// 获取屏幕的固定尺寸
		setScreenProperties();
		// 判断sd卡是否挂载
		if (InfoHelper.isSDMounted()) {
			// No selection listener is set; page loads start from the counter in
			// MyAdapter.getItemId instead.
			oGallery.setAdapter(new MyAdapter(this, image_array));
			oGallery.setSelection(iCurrentLayoutID);
			oGallery.setSpacing(20);

			// 点击大图片
			oGallery.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// Lowers the getItemId counter by one, which moves the call that reaches the
					// next trigger value.
					iNum--;
					// Opens the last downloaded image file in an external image viewer; nothing
					// happens while no path is known.
					if (!StringUtils.isBlank(imgPath)) {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(
								Uri.fromFile(new File(imgPath)), "image/*");
						startActivity(intent);
					}
				}
			});

		} else {
			// Without a mounted SD card the gallery is not set up and the screen closes right
			// after the message.
			Toast.makeText(mContext, R.string.sd, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	// 初始化一些参数信息
	private void initParams() {
		mContext = getApplicationContext();
		oHttpRequest = new HttpRequestInterface();
		layoutMsg = new HashMap<String, String>();

		oHttpRequest = new HttpRequestInterface();
		task = new ImageLoadByAsync();
		textView_alone_name = (TextView) findViewById(R.id.dy_alone_layout_name);
		textView_alone_status = (TextView) findViewById(R.id.dy_alone_layout_status);
		textView_alone_operate = (TextView) findViewById(R.id.dy_alone_layout_operate);
		oGallery = (DYGalleryClass) findViewById(R.id.gallery_view);
		sdCardDir = "FounderDY";
		res = mContext.getResources();
	}

	/**
	 * 版面页前、后切换
	 */
	public void onPreBtn(View view) {
		// Stops at the first page; selection does not wrap.
		if (oGallery.getSelectedItemPosition() != 0) {
			oGallery.setSelection(oGallery.getSelectedItemPosition() - 1);
		}
	}

	public void onNextBtn(View view) {
		// Stops at the last page, position iImgLength - 1.
		if (oGallery.getSelectedItemPosition() != iImgLength - 1) {
			oGallery.setSelection(oGallery.getSelectedItemPosition() + 1);
		}
	}

	/**
	 * Reads the page list and starting page from the intent extras and splits each comma-joined
	 * string into an array. Example: strPageID "p1,p2,p3" with pageID "p2" gives iImgLength 3 and
	 * iCurrentLayoutID 1; with duplicate ids the last match wins.
	 */
	private void getLayoutDate() {
		mLayoutBundle = getIntent().getExtras();
		layoutID = mLayoutBundle.getInt("layoutID");
		pageID = mLayoutBundle.get("pageID").toString();
		alone_name = mLayoutBundle.getString("layoutName").toString();
		alone_status = mLayoutBundle.getString("layoutStatus").toString();
		mPager_date = mLayoutBundle.getString("layoutDate").toString();

		strPageID = mLayoutBundle.getString("strPageID").toString();
		strLayoutName = mLayoutBundle.getString("strLayoutName").toString();
		strLayoutStatus = mLayoutBundle.getString("strLayoutStatus").toString();
		pageID_array = StringUtils.split(strPageID, ",");
		layoutName_array = StringUtils.split(strLayoutName, ",");
		layoutStatus_array = StringUtils.split(strLayoutStatus, ",");
		iImgLength = pageID_array.length;
		image_array = new int[iImgLength];
		// 初始化图片
		for (int i = 0; i < iImgLength; i++) {
			image_array[i] = R.drawable.paper_default;
			if (pageID_array[i].equals(pageID)) {
				iCurrentLayoutID = i;
			}
		}
	}

	/**
	 * Maps the three known statuses to the operation text; any other status leaves alone_operate
	 * at its previous value. initLayoutHandler calls this again after each page fetch.
	 */
	private void initLayoutXML() {
		// 根据当前状态给出支持操作

		if (alone_status.equals("组版完毕")) {
			alone_operate = "等待签发";
		}
		if (alone_status.equals("签发大样")) {
			alone_operate = "签发完成";
		}
		if (alone_status.equals("已经组版")) {
			alone_operate = "等待完成";
		}
		textView_alone_name.setText(alone_name);
		textView_alone_status.setText(alone_status);
		textView_alone_operate.setText(alone_operate);
	}

	/**
	 * Runs on the worker thread: asks DaYangHelper for the page's layout data, then parses its
	 * detailImage JSON string and keeps the url entry as imgUrl.
	 */
	private void getPageData() {
		Map<Object, Object> map = new HashMap<Object, Object>();
		map.put("pageID", pageID);
		layoutMsg = DaYangHelper.getPageLayout(mContext, oHttpRequest,
				getSharedPreferences("loginMsg", MODE_PRIVATE), map, true);
		// A page without a detail image gets no URL, so no other page's image is shown for it.
		imgUrl = "";
		if (layoutMsg.containsKey("detailImage")) {
			if (!StringUtils.isBlank(layoutMsg.get("detailImage").toString())) {
				Map<String, String> mapImg = DaYangHelper.strJsonToMap(layoutMsg.get("detailImage")
						.toString());
				imgUrl = mapImg.get("url").toString();
			}
		}
	}

	private void setScreenProperties() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int h = dm.heightPixels;
		// Multiplying before dividing keeps integer math from truncating the factor to zero: an
		// 800-pixel-high screen gives 800 * 63 / 100 = 504.
		screenHeight = h * 63 / 100;
		imgMaxHeight = screenHeight;
		screenWidth = dm.widthPixels; // 屏幕宽度（像素）
	}

	/**
	 * Worker-thread body started by imgGetThreadStart: it fetches the page, asks initLayoutHandler
	 * to refresh the texts, downloads the image when there is a URL, then tells imageLoadHandler
	 * whether a path came back.
	 */
	public void run() {
		getPageData();

		// 1.创建消息对象。
		Message msg = new Message();
		// initLayoutHandler acts only on what 0; the texts are refreshed there because views may
		// only be changed on the UI thread.
		msg.what = 0;
		// 2.发送消息
		initLayoutHandler.sendMessage(msg);
		Message message = new Message();
		Bundle bundleRun = new Bundle();
		// Without a URL there is no path, and isLoadImg below is false.
		imgPath = "";
		if (!StringUtils.isBlank(imgUrl)) {
			// 设置path和url
			task.setImgUrlAndDir(imgUrl, sdCardDir);
			// The path the task returns after this call decides isLoadImg below.
			task.getOtherMsgByUrl();
			imgPath = task.getAsyncLoadImgPath();
			Log.i(TAG, "111" + imgPath);
		}
		// 1.存放参数
		if (!StringUtils.isBlank(imgPath)) {
			bundleRun.putBoolean("isLoadImg", true);
		} else {
			bundleRun.putBoolean("isLoadImg", false);
		}
		// The result is held back 1000 ms before imageLoadHandler dismisses the dialog and draws
		// the image.
		message.setData(bundleRun);
		// 2.发送消息
		imageLoadHandler.sendMessageDelayed(message, 1000);
	}

	/**
	 * Runs on the UI thread: closes the progress dialog and title-bar indicator, then draws the
	 * downloaded file or the placeholder into the gallery's selected view.
	 */
	Handler imageLoadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pd.dismiss();
			DYLayoutActivity.this.setProgressBarIndeterminateVisibility(false);
			// The gallery also makes views for the neighbouring pages, so the last one made is
			// not always the page shown.
			imageView = (ImageView) oGallery.getSelectedView();
			// 1.从message中获取数据
			Bundle data = msg.getData();
			boolean isLoadImg = data.getBoolean("isLoadImg");
			if (isLoadImg) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Decodes at a quarter of each side, one sixteenth of the pixels.
				opts.inSampleSize = 4;
				Log.i(TAG, imgPath);
				Bitmap btp = BitmapFactory.decodeFile(imgPath, opts);
				if (btp != null) {
					// Height the image would take at full screen width, kept as the new cap only
					// when smaller. Example: a 600x400 bitmap on a 480-wide screen gives
					// 400/600*480 = 320, below a cap of 504, so the cap becomes 320; a 400x600
					// bitmap gives 720 and the cap stays 504.
					float height = (((float) btp.getHeight()) / btp.getWidth()) * screenWidth;
					int intHeight = (int) height;
					if (intHeight < imgMaxHeight) {
						imgMaxHeight = intHeight;
					}
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER); // 设置缩放类型
					imageView.setAdjustViewBounds(true);
					imageView.setMaxHeight(imgMaxHeight);
					imageView.setMaxWidth(screenWidth);
					imageView.setBackgroundResource(R.drawable.dy_bg);
					imageView.setImageBitmap(btp);
					// 显示图片
					Log.i(TAG, "222222222222222" + btp.getWidth());
				} else {
					// decodeFile returns null when the file cannot be decoded, and that is
					// reported as a fetch failure.
					Toast.makeText(mContext, R.string.getdatafail,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// No image path: the placeholder drawable is shown and a failure toast follows.
				imageView.setImageBitmap(BitmapFactory.decodeResource(
						res, R.drawable.paper_default)); // 显示图片
				Toast.makeText(mContext, R.string.getdatafail,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * The dialog is indeterminate and cancelable; each call creates a new dialog and a new thread
	 * running run().
	 */
	private void imgGetThreadStart() {
		pd = ProgressDialog.show(this, "", res.getString(R.string.getdata),
				true, true);
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * 毛坯版撤签
	 */
	public void doUnSignLayout(final String id, String status, String name) {

		// Only a page whose status is "签发大样" can be unsigned: after confirmation, UnSignThread
		// sends the request and handler reports the result. Any other status only shows a toast
		// naming the page.
		AlertDialog.Builder builder = new AlertDialog.Builder(instance);
		final String pageID = id;
		if (status.equals("签发大样")) {
			Map<String, String> layoutData = new HashMap<String, String>();
			layoutData.put("pageID", id);
			builder.setTitle(R.string.unsign_title);
			builder.setMessage(R.string.unsign_msg);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							dialog.dismiss();
							pd = ProgressDialog.show(DYLayoutActivity.this, "",
									res.getString(R.string.unsign_dig), true,
									true);
							new UnSignThread(pageID).start();
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							dialog.dismiss();
						}
					});
			builder.create().show();

		} else {
			Toast.makeText(mContext, name + "版面请先签发！", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Sends the unsign request for one page id off the UI thread, reloads that page only if the
	 * request succeeded, then signals handler.
	 */
	class UnSignThread extends Thread {
		private String pageID;

		public UnSignThread(String id) {
			this.pageID = id;
		}

		public void run() {
			Map<Object, Object> param = new HashMap<Object, Object>();
			param.put("pageID", pageID);
			// unSignSuccess and the reloaded page are written on this thread and read in handler after
			// message 1 arrives.
			unSignSuccess = DaYangHelper.doUnSignLayout(mContext, oHttpRequest,
					getSharedPreferences("loginMsg", MODE_PRIVATE), param, true);
			unSignPage = unSignSuccess ? DaYangHelper.getPageData(mContext, oHttpRequest,
					getSharedPreferences("loginMsg", MODE_PRIVATE), pageID) : null;
			handler.sendEmptyMessage(1);
		}
	}

	private boolean unSignSuccess = false;
	private Map<String, String> unSignPage;
	/**
	 * Created during construction on the UI thread, so initLayoutXML runs there when run() posts
	 * message 0.
	 */
	Handler initLayoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				initLayoutXML();
			}

		}
	};

	/**
	 * Builds a SimpleAdapter that puts each icon into item_image and each title into item_text;
	 * iconArr needs at least as many entries as titleArr.
	 */
	private BaseAdapter getAdapter(String[] titleArr, int[] iconArr, int place) {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < titleArr.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", iconArr[i]);
			map.put("itemText", titleArr[i]);
			data.add(map);
		}
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
				R.layout.toolbar_item_detail, new String[] { "itemImage",
						"itemText" }, new int[] { R.id.item_image,
						R.id.item_text });
		return simpleAdapter;
	}

	/**
	 * Rebuilds the toolbar for the current alone_status; runs at start, on each page switch in
	 * getItemId and after signing or unsigning. A status outside the three known ones leaves the
	 * previous adapter and column count in place, and each call replaces the click listener.
	 */
	private void initToolbar() {

		toolbarGrid = (GridView) findViewById(R.id.MainToolBar);

		toolbarGrid.setGravity(Gravity.CENTER);
		toolbarGrid.setVerticalSpacing(0);
		toolbarGrid.setHorizontalSpacing(0);
		toolbarGrid.setPadding(0, 0, 0, 0);// 设置整个ToolBar的内间距为0

		if (alone_status.equals("组版完毕")) {
			toolbarGrid.setNumColumns(5);
			toolbarGrid.setAdapter(getAdapter(toolbar_title_array1,
					toolbar_icon_array1, 1));
		} else if (alone_status.equals("签发大样")) {
			toolbarGrid.setNumColumns(5);
			toolbarGrid.setAdapter(getAdapter(toolbar_title_array2,
					toolbar_icon_array2, 1));
		} else if (alone_status.equals("已经组版")) {
			toolbarGrid.setNumColumns(4);
			toolbarGrid.setAdapter(getAdapter(toolbar_title_array3,
					toolbar_icon_array3, 1));
		}
		toolbarGrid.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Until getPageData has filled layoutMsg, the page is the one the gallery shows.
				String currentPageID = layoutMsg != null && layoutMsg.containsKey("pageID") ? layoutMsg.get(
						"pageID").toString() : pageID;
				// With five items, 1 signs or unsigns, 2 opens DYLayoutNotation, 3
				// DYLayoutFileList and 4 DYLayoutFlowRecords; with the four-item set each of these
				// screens sits one position earlier and there is no sign action.
				switch (arg2) {
				case 0:
					instance.finish();
					break;
				case 1:
					if (alone_status.equals("组版完毕")) {
						Bundle bundle = new Bundle();
						bundle.putInt("layoutID", layoutID);
						bundle.putString("pageID", currentPageID);
						bundle.putString("layoutName", alone_name);
						bundle.putString("layoutDate", mPager_date);
						// Started for a result with request code 201, which onActivityResult
						// checks to reload the page after signing.
						DaYangHelper.startActivityForResult(instance, bundle,
								DYLayoutSignActivity.class, 201);
					} else if (alone_status.equals("签发大样")) {
						doUnSignLayout(currentPageID, alone_status, alone_name);
					} else if (alone_status.equals("已经组版")) {
						Bundle bundle = new Bundle();
						bundle.putString("pageID", currentPageID);
						bundle.putString("layoutName", alone_name);
						DaYangHelper.startActivity(instance, bundle,
								DYLayoutNotation.class);
					}
					break;
				case 2:
					if (alone_status.equals("组版完毕")) {
						Bundle bundle = new Bundle();
						bundle.putString("pageID", currentPageID);
						bundle.putString("layoutName", alone_name);
						DaYangHelper.startActivity(instance, bundle,
								DYLayoutNotation.class);
					} else if (alone_status.equals("签发大样")) {
						Bundle bundle = new Bundle();
						bundle.putString("pageID", currentPageID);
						bundle.putString("layoutName", alone_name);
						DaYangHelper.startActivity(instance, bundle,
								DYLayoutNotation.class);
					} else if (alone_status.equals("已经组版")) {
						Bundle bundle = new Bundle();
						bundle.putString("pageID", currentPageID);
						bundle.putString("layoutName", alone_name);
						DaYangHelper.startActivity(instance, bundle,
								DYLayoutFileList.class);
					}
					break;
				case 3:
					if (alone_status.equals("组版完毕")) {
						Bundle bundle = new Bundle();
						bundle.putString("pageID", currentPageID);
						bundle.putString("layoutName", alone_name);
						DaYangHelper.startActivity(instance, bundle,
								DYLayoutFileList.class);
					} else if (alone_status.equals("签发大样")) {
						Bundle bundle = new Bundle();
						bundle.putString("pageID", currentPageID);
						bundle.putString("layoutName", alone_name);
						DaYangHelper.startActivity(instance, bundle,
								DYLayoutFileList.class);
					} else if (alone_status.equals("已经组版")) {
						Bundle bundle = new Bundle();
						bundle.putString("pageID", currentPageID);
						bundle.putString("layoutName", alone_name);
						DaYangHelper.startActivity(instance, bundle,
								DYLayoutFlowRecords.class);
					}
					break;
				// Only the five-item toolbars have a position 4.
				case 4:
					Bundle bundle = new Bundle();
					bundle.putString("pageID", currentPageID);
					bundle.putString("layoutName", alone_name);
					DaYangHelper.startActivity(instance, bundle,
							DYLayoutFlowRecords.class);
					break;
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on resultCode first; only RESULT_OK combined with request 201 does any work.
		switch (resultCode) {
		// 此处的 RESULT_OK 是系统自定义得一个常量

		case Activity.RESULT_OK: {

			// 201 is the request code used when starting DYLayoutSignActivity from toolbar item 1.
			// The page is reloaded on a worker thread, and the views are updated back on this one.
			if (requestCode == 201) {
				new Thread() {
					public void run() {
						final Map<String, String> map = DaYangHelper.getPageData(mContext,
								oHttpRequest,
								getSharedPreferences("loginMsg", MODE_PRIVATE), pageID);
						runOnUiThread(new Runnable() {
							public void run() {
								// The status text is taken over only when the reloaded page has a
								// detail image; the arrays and toolbar are rebuilt either way.
								if (!StringUtils.isBlank(map.get("detailImage").toString())) {
									alone_status = map.get("status").toString();
									textView_alone_status.setText(alone_status);
								}
								getStrOfLayout();
								initToolbar();
							}
						});
					}
				}.start();
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 对版面页new String[] 数组进行赋值
	 */
	private void getStrOfLayout() {
		// Rebuilds the three comma-joined strings from DYDataAdapter.dataList and splits them
		// again, so the arrays follow the shared list. The first entry starts each string and
		// later ones add a comma first: pages A and B give "A,B". Values must not contain commas,
		// since each comma starts a new array entry.
		strPageID = "";
		strLayoutName = "";
		strLayoutStatus = "";
		int listSize = DYDataAdapter.dataList.size();
		for (int i = 0; i < listSize; i++) {
			Map<String, String> map = DYDataAdapter.dataList.get(i);
			if (strPageID == "") {
				strPageID = map.get("pageID").toString();
				strLayoutName = map.get("layoutName").toString();
				strLayoutStatus = map.get("status").toString();
			} else {
				strPageID = strPageID + "," + map.get("pageID").toString();
				strLayoutName = strLayoutName + ","
						+ map.get("layoutName").toString();
				strLayoutStatus = strLayoutStatus + ","
						+ map.get("status").toString();
			}
		}
		pageID_array = StringUtils.split(strPageID, ",");
		layoutName_array = StringUtils.split(strLayoutName, ",");
		layoutStatus_array = StringUtils.split(strLayoutStatus, ",");
	}

	/**
	 * Gallery adapter whose item count is iImgLength; its getItemId also drives page switching.
	 */
	class MyAdapter extends BaseAdapter {
		int GalleryItemBackground;
		Context context;
		private int[] imgs;

		MyAdapter(Context c, int[] imgInfo) {
			context = c;
			imgs = imgInfo;
			// Reads the resource id at index 0 of the Gallery styleable, 0 when unset, and
			// recycles the array afterwards.
			TypedArray a = c.obtainStyledAttributes(R.styleable.Gallery);
			GalleryItemBackground = a.getResourceId(0, 0);
			a.recycle();
		}

		public int getCount() {
			return iImgLength;
		}

		public Object getItem(int position) {
			return position;
		}

		/**
		 * Besides returning the position, each call advances iNum; on a trigger value it makes
		 * this position the current page, rebuilds the toolbar and starts a load. Example: calls 1
		 * and 2 do nothing, call 3 loads, then calls 8, 12 and 16 load. position is below
		 * getCount, so iID equals position.
		 */
		public long getItemId(int position) {
			iNum++;
			int iID = position % iImgLength;
			if (iNum == 3) {
				layoutID = iID;
				pageID = pageID_array[iID];
				alone_name = layoutName_array[iID];
				alone_status = layoutStatus_array[iID];
				initToolbar();
				imgGetThreadStart();
			} else if (iNum % 4 == 0 && iNum > 7) {
				layoutID = iID;
				pageID = pageID_array[iID];
				alone_name = layoutName_array[iID];
				alone_status = layoutStatus_array[iID];
				initToolbar();
				imgGetThreadStart();
			}
			return position;
		}

		/**
		 * Makes a fresh view for every position, ignoring convertView. The view's height is the
		 * current imgMaxHeight, and then the cap returns to screenHeight, so a cap lowered for one
		 * image applies only to the next view made.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// imageLoadHandler draws the downloaded page into the gallery's selected view.
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT, imgMaxHeight));
			imgMaxHeight = screenHeight;
			// Every item gets imgs[0], the placeholder from image_array, as its background.
			imageView.setBackgroundResource(imgs[0]);
			return imageView;
		}
	}

	// 1.创建消息处理对象
	Handler handler = new Handler() {
		// Handles UnSignThread's message on the UI thread without checking what: on success it
		// updates DYDataAdapter at layoutID, rebuilds the arrays and takes the new status when the
		// reloaded page has a detail image; initToolbar runs in both outcomes.
		@Override
		public void handleMessage(Message msg) {
			pd.dismiss();
			if (unSignSuccess) {
				Toast.makeText(mContext, R.string.success, Toast.LENGTH_SHORT)
						.show();
				Map<String, String> map = unSignPage;
				if (layoutID != -1) {
					DYDataAdapter.notifyDataSetChanged(layoutID, map);
					getStrOfLayout();
				}
				// unSignPage is set together with unSignSuccess in UnSignThread, so this map
				// belongs to the page just unsigned.
				if (map.get("detailImage").toString().length() > 0) {
					alone_status = map.get("status").toString();
					textView_alone_status.setText(alone_status);
				}
			} else {
				Toast.makeText(mContext, R.string.fail, Toast.LENGTH_SHORT)
						.show();
			}
			initToolbar();
		}
	};

}
