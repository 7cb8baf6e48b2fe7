/*
 * Shared base for the app's activities. It keeps the login and settings state in the private
 * "loginMsg" preference file, and most helpers here read or write that file, including the
 * per-author category keys. It also looks up media paths and thumbnails through MediaStore, drives
 * the soft keyboard, builds the exit, switch-user and about dialogs, and starts activities by
 * class name. exit, userChange and operateStart depend on the fields instance, mContext, loginMsg
 * and activityMgr having been assigned before they run.
 */
package com.galvovex.mobile.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.R;
import com.galvovex.mobile.bean.Screen;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.InfoHelper;
import com.galvovex.mobile.common.StringUtils;
import com.galvovex.mobile.common.VerUpdateHelper;
import com.galvovex.mobile.provider.TextProvider;
import com.mobclick.android.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * <strong>公共处理Activity类</strong>
 * </p>
 */
public abstract class BaseActivity extends Activity {
	/**
	 * Passed by operateStart to exit as the owner of the exit dialog.
	 */
	protected BaseActivity instance;
	/**
	 * Context that userChange uses as the source of the intent that opens LoginActivity.
	 */
	protected Context mContext;
	/**
	 * Only exit uses this handle, and it clears the stored credentials only when the field is
	 * non-null; the other helpers open the same file themselves.
	 */
	protected SharedPreferences loginMsg;
	/**
	 * exit calls restartPackage on this static manager, so it must be set before the user confirms
	 * the exit dialog.
	 */
	protected static ActivityManager activityMgr;
	/**
	 * Thumbnail kind values for loadThumbnail and loadImgThumbnail, the same numbers as
	 * MediaStore's MINI_KIND (1) and MICRO_KIND (3).
	 */
	protected static final int miniKind = 1;
	protected static final int microKind = 3;

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume is reported to MobclickAgent after the platform's own handling, and onPause
		// reports the matching pause.
		MobclickAgent.onResume(this);
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 开启软键盘
	 * @param editText  EditText
	 * @return  void
	 */
	protected void toggleSoftInput(EditText editText) {
		if (editText != null) {
			editText.requestFocus();

			// Each call makes its own Timer and waits 1000 ms, so the focus request can settle
			// before the keyboard is toggled on the timer's thread; because it is a toggle, a
			// keyboard that is already open gets hidden.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					// One toggle per timer, so its thread ends here.
					timer.cancel();
				}
			}, 1000);
		}
	}

	/**
	 * 隐藏软键盘
	 * @return void
	 */
	protected void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus() must return a view; when nothing has focus the call throws
		// NullPointerException before the keyboard is touched.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	// 打开软键盘
	protected void showSoftInput(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, 0);
	}

	// 获取屏幕尺寸
	protected Screen getScreen() {
		DisplayMetrics dm = new DisplayMetrics();
		// The width and height are in pixels for the display's current orientation, so rotating
		// the device swaps the two values.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		Screen screen = new Screen();
		screen.setWidth(screenWidth);
		screen.setHeight(screenHeight);

		return screen;
	}

	// 获取默认作者userLocalName
	protected String getDefaultAuthor() {
		SharedPreferences sp;
		sp = getSharedPreferences("loginMsg", MODE_PRIVATE);
		// Returns "" until saveLoginMsg has stored a local user name; exit does not remove this
		// key.
		String strAuthor = sp.getString("userLocalName", "");

		return strAuthor;
	}

	/**
	 * 根据图片uri得到图片的绝对地址
	 * @param uri  项目在设备上的uri地址 
	 * @return 
	 */
	protected String getAbsoluteImagePath(Uri uri) {
		String imagePath = "";
		String[] proj = { "_data" };
		// managedQuery ties the cursor to this activity's lifecycle. The file path comes from the
		// "_data" column of the first row, and "" is returned when the cursor is null or empty. A
		// uri whose provider lacks that column makes getColumnIndexOrThrow throw
		// IllegalArgumentException.
		Cursor cursor = managedQuery(uri, proj, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow("_data");
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				imagePath = cursor.getString(column_index);
			}
		}

		return imagePath;
	}

	/**
	 * 根据录音片段的uri得到录音片段的绝对地址
	 * @param uri  项目在设备上的uri地址
	 * @return 
	 */
	protected String getAbsoluteAudioPath(Uri uri) {
		String path = "";
		String[] proj = { "_data" };
		// Same "_data" lookup as getAbsoluteImagePath, applied to an audio recording's uri.
		Cursor cursor = managedQuery(uri, proj, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow("_data");
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				path = cursor.getString(column_index);
			}
		}

		return path;
	}

	// 自动登录时服务器端验证
	protected boolean autoLoginSaveInfo() {
		HttpRequestInterface oHttpRequest = new HttpRequestInterface();
		Boolean flag = false;

		// 请求参数
		Map<Object, Object> loginInfo = new HashMap<Object, Object>();
		// 读取本地保存的登录信息
		SharedPreferences loginMsg = getSharedPreferences("loginMsg", MODE_PRIVATE);
		// A key that was never saved is sent as "", so a first run sends empty credentials.
		loginInfo.put("userName", loginMsg.getString("userName", ""));
		loginInfo.put("serverIP", loginMsg.getString("serverIP", ""));
		loginInfo.put("password", loginMsg.getString("password", ""));

		// Success is judged only by the presence of "token". The result then goes straight to
		// saveLoginMsg, so it must also carry the other five keys.
		// 返回结果
		Map<Object, Object> loginResult = oHttpRequest.doLoginAuto(loginInfo);

		if (loginResult.containsKey("token") == true) {
			// 记录Token
			saveLoginMsg(loginResult);
			flag = true;

		}
		return flag;
	}

	// 保存用户登录信息
	protected void saveLoginMsg(Map<Object, Object> params) {

		SharedPreferences loginMsg2 = getSharedPreferences("loginMsg", MODE_PRIVATE);
		// All six keys must be present in params; a missing one makes get return null, toString
		// then throws, and nothing is committed. commit writes synchronously on the calling
		// thread.
		loginMsg2.edit().putString("userName", params.get("userName").toString()).putString("password", params.get("password").toString())
				.putString("loginUrl", params.get("loginUrl").toString()).putString("serverIP", params.get("serverIP").toString())
				.putString("token", params.get("token").toString()).putString("userLocalName", params.get("userLocalName").toString()).commit();
	}

	// 将groupid保存到本地
	protected void saveGroupMsg(int groupid) {

		SharedPreferences loginMsg2 = getSharedPreferences("loginMsg", MODE_PRIVATE);
		// Stored in the login file, but exit does not remove it.
		loginMsg2.edit().putInt("groupid", groupid).commit();

	}

	// 保存服务器版本类型
	protected void saveServerType(int serverType, String serverVersion) {
		SharedPreferences loginMsg2 = getSharedPreferences("loginMsg", MODE_PRIVATE);
		// getServerType reads these back; exit removes serverType but keeps serverVersion.
		loginMsg2.edit().putInt("serverType", serverType).putString("serverVersion", serverVersion).commit();
	}

	// 是否需要删除，默认否
	protected boolean needDelete() {
		// Default answers for subclasses that override these hooks.
		return false;
	}

	// 是否已修改，默认否
	protected boolean isModified() {
		return false;
	}

	/**
	 * 得到视频缩略图
	 * @param videoName 视频名称
	 * @param kind 缩略类型
	 * @return
	 */
	protected Bitmap loadThumbnail(String videoName, int kind) {
		Bitmap curThumb = null;
		String[] proj = { "_id", "_display_name" };
		// Matches the exact display name. Single quotes are doubled for the SQL literal, so O'Neil
		// becomes 'O''Neil', and a null name becomes the text "null". Column 0 of the first row,
		// the media _id, selects the thumbnail.
		Cursor videocursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, "_display_name='" + String.valueOf(videoName).replace("'", "''") + "'",
				null, null);
		if (videocursor != null && videocursor.getCount() > 0 && videocursor.moveToFirst()) {
			ContentResolver crThumb = getContentResolver();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// inSampleSize 1 decodes the thumbnail at full size; null is returned when no video
			// matches the name.
			curThumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb, videocursor.getInt(0), kind, options);
		}

		return curThumb;
	}

	/**
	 * 得到相应图片的缩略图
	 * @param imgName 图片名称
	 * @param kind 缩略类型
	 * @return Bitmap 图片缩略图
	 */
	protected Bitmap loadImgThumbnail(String imgName, int kind) {
		Bitmap bitmap = null;

		String[] proj = { "_id", "_display_name" };
		// Same name lookup as loadThumbnail, against the images table and image thumbnails.
		Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, "_display_name='" + String.valueOf(imgName).replace("'", "''") + "'", null,
				null);
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			ContentResolver crThumb = getContentResolver();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(crThumb, cursor.getInt(0), kind, options);
		}

		return bitmap;
	}

	/**
	 * 文件名不为空时返回默认缩略图
	 * @param fileName 相应视频或图片的名称
	 * @param kind 缩略图类型：minikind或microkind
	 * @param imgType 缩略图文件类型，见getDefaultBitmap
	 * @return Bitmap 缩略图
	 */
	protected Bitmap getMediaBitmap(String fileName, int kind, int imgType) {
		Bitmap bitmap = null;

		// kind is not used. A blank name gives null, and any other name gives the fixed default
		// icon rather than the file's own thumbnail.
		if (!StringUtils.isBlank(fileName)) {
			bitmap = getDefaultBitmap(imgType);
		}

		return bitmap;
	}

	/**
	 * 返回默认的图片对应的Bitmap
	 * @param imgType 0为媒体播放图标,其他为视频图标
	 * @return Bitmap 缩略图
	 */
	protected Bitmap getDefaultBitmap(int imgType) {
		Bitmap bitmap;
		Resources res = getResources();

		// Only 0 selects media_player; any other value, such as 2, selects fileicon_video. Each
		// call decodes a new Bitmap.
		if (imgType == 0) {
			bitmap = BitmapFactory.decodeResource(res, R.drawable.media_player);
		}
		else {
			bitmap = BitmapFactory.decodeResource(res, R.drawable.fileicon_video);
		}

		return bitmap;
	}

	/**
	 * 自定义标题栏
	 * @param value
	 */
	protected void setCustomizeTitle(String value) {
		// This only works if the activity requested FEATURE_CUSTOM_TITLE before setting its
		// content view; otherwise title_username is not found and setText throws.
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		TextView titleUserName = (TextView) findViewById(R.id.title_username);
		titleUserName.setText(value);
	}

	// 定义标题
	@Override
	public void setTitle(CharSequence value) {
		// Plain pass-through to Activity.setTitle.
		super.setTitle(value);
	}

	/**
	 * 系统退出
	 */
	protected void exit(Activity currentActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		builder.setMessage("程序退出后，将自动注销本次登录，是否确认退出?");
		builder.setTitle(getString(R.string.menu_sysExit));
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// 删除用户验证记录
				if (loginMsg != null) {
					// Removes the token, user name, password, server IP and server type.
					// userLocalName, loginUrl, serverVersion, groupid and the category keys stay,
					// so getDefaultAuthor still returns the last user.
					loginMsg.edit().remove("token").remove("userName").remove("password").remove("serverIP").remove("serverType").commit();
				}

				// The package restart is requested first, then this activity finishes.
				activityMgr.restartPackage(getPackageName());
				finish();

			}
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	// 切换用户
	protected void userChange(final Activity currentActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		builder.setMessage("确定要切换账号吗？");
		builder.setTitle(getString(R.string.menu_userChange));
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// 切换为用户登录界面
				Intent intent = new Intent();
				// The stored login is left untouched here; only the screen changes to
				// LoginActivity, and this activity finishes.
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
				finish();

			}
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();

	}

	// 关于系统
	protected void about() {
		// This local variable hides the mContext field; the application context is used only for
		// the inflater and the version lookup.
		Context mContext = getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated under this activity's layout_root view if one exists, otherwise
		// without a parent.
		View layout = inflater.inflate(R.layout.about_dialog, (ViewGroup) findViewById(R.id.layout_root));
		PackageInfo packInfo = VerUpdateHelper.getVersionCur(mContext);
		TextView textView = (TextView) layout.findViewById(R.id.app_ver);
		StringBuffer verSB = new StringBuffer();
		verSB.append("版本号：").append(packInfo.versionName);
		textView.setText(verSB.toString());
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(layout);
		// The dialog that is shown is built on this activity, since a dialog window needs an
		// activity context.
		new AlertDialog.Builder(this).setView(layout).setTitle(getString(R.string.about_title))
				.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * 允许无返回结果的开始
	 */
	protected void operateStart(Activity currentActivity, String actName, String proLabel) {
		/** 系统退出时单独处理*/
		if ("exit".equals(proLabel)) {
			// The dialog is owned by the instance field, not by currentActivity.
			exit(instance);
		}
		else {
			Intent oIntent = new Intent();

			/** 新建文章时设置数据URI和INSERT动作*/
			if ("textNew".equals(proLabel) && oIntent.getData() == null) {
				// For "textNew" the target receives TextProvider.CONTENT_URI with the INSERT
				// action, so it opens in create mode.
				oIntent.setData(TextProvider.CONTENT_URI);
				oIntent.setAction("android.intent.action.INSERT");
			}
			try {
				// If actName cannot be loaded, the stack trace is printed and the intent is
				// started without a target class, relying only on any action and data it carries.
				oIntent.setClass(currentActivity, Class.forName(actName));
			}
			catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			startActivity(oIntent);
		}
	}

	/**
	 * 取得最新的图像
	 * @return String 图像地址
	 */
	protected String getLatestImage() {
		String latestImage = null;
		String[] items = { "_id", "_data" };

		// Sorting by _id in descending order puts the most recently inserted image first; column 1
		// is its _data path, and null is returned when there are no images.
		Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, items, null, null, "_id desc");

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				latestImage = cursor.getString(1);
			}
		}

		return latestImage;
	}

	/**
	 * 显示长时间的提示信息
	 * @param oContext 当前的Activity
	 * @param text 提示信息
	 */
	protected void makeLongText(Context oContext, String text) {
		// Shown on whatever context is passed, not necessarily this activity.
		Toast.makeText(oContext, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * 显示短时间的提示信息
	 * @param oContext 当前的Activity
	 * @param text 提示信息
	 */
	protected void makeShortText(Context oContext, String text) {
		// Same as makeLongText but with LENGTH_SHORT.
		Toast.makeText(oContext, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 
	 * 检测网络
	 * @param oContext
	 * @return void
	 */
	protected void netWorkCheck(Context oContext) {
		// Airplane mode is checked first, so at most one toast appears; the network error toast
		// only appears when airplane mode is off.
		if (InfoHelper.isAirPlaneMode(oContext)) {
			Toast.makeText(oContext, oContext.getString(R.string.network_airplane), Toast.LENGTH_LONG).show();
		}
		else {
			if (!InfoHelper.checkNetWork(oContext)) {
				Toast.makeText(oContext, oContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * 根据文件类型取得对应的图标
	 * @param flag
	 * @return int 图标
	 */
	protected int getIconResourceID(int flag, int item) {
		// The document icon is the fallback for flag 0 and for any value outside 0 to 2. For
		// example, flag 1 with item 1 gives groupicon_img, flag 1 with item 0 gives fileicon_img,
		// and flag 7 gives fileicon_document.
		int id = R.drawable.fileicon_document;

		switch (flag) {
		case 0:
			// 文档类型图标
			id = R.drawable.fileicon_document;
			break;

		case 1:
			if (item == 1) {
				// 图片组类型图标
				id = R.drawable.groupicon_img;
			}
			else {
				// 图片类型图标
				id = R.drawable.fileicon_img;
			}
			break;

		case 2:
			// 视频类型图标
			id = R.drawable.fileicon_video;
			break;
		}

		return id;
	}

	// 取得稿件分类信息
	protected String[] getCategoryInfo() {
		// Keys are prefixed with the local author name, so each user keeps a separate choice:
		// author "li" reads "li_categoryTitle" and "li_categoryID". Missing keys come back as "".
		String strAuthor = getDefaultAuthor();
		String[] categoryInfo = new String[2];
		SharedPreferences sp;
		sp = getSharedPreferences("loginMsg", MODE_PRIVATE);
		categoryInfo[0] = sp.getString(strAuthor + "_categoryTitle", "");
		categoryInfo[1] = sp.getString(strAuthor + "_categoryID", "");

		return categoryInfo;
	}

	// 设置稿件分类信息
	protected void setCategoryInfo(String categoryTitle, String categoryID) {
		String strAuthor = getDefaultAuthor();
		// Nothing is written while no author name is stored.
		if (!StringUtils.isBlank(strAuthor)) {
			SharedPreferences sp = getSharedPreferences("loginMsg", MODE_PRIVATE);

			sp.edit().putString(strAuthor + "_categoryTitle", categoryTitle).putString(strAuthor + "_categoryID", categoryID).commit();
		}
	}

	// 取得新闻专题分类信息
	protected String[] getCategoryInfoOfNewsTopics() {
		// Same per-author scheme with a "_newsTopics_" infix, so the news-topic choice is stored
		// separately from the regular category.
		String strAuthor = getDefaultAuthor();
		String[] categoryInfo = new String[2];
		SharedPreferences sp;
		sp = getSharedPreferences("loginMsg", MODE_PRIVATE);
		categoryInfo[0] = sp.getString(strAuthor + "_newsTopics_categoryTitle", "");
		categoryInfo[1] = sp.getString(strAuthor + "_newsTopics_categoryID", "");

		return categoryInfo;
	}

	// 设置新闻专题分类信息
	protected void setCategoryInfoOfNewsTopics(String categoryTitle, String categoryID) {
		String strAuthor = getDefaultAuthor();
		if (!StringUtils.isBlank(strAuthor)) {
			SharedPreferences sp = getSharedPreferences("loginMsg", MODE_PRIVATE);

			sp.edit().putString(strAuthor + "_newsTopics_categoryTitle", categoryTitle).putString(strAuthor + "_newsTopics_categoryID", categoryID)
					.commit();
		}
	}

	// 取得服务器类型
	protected String[] getServerType() {
		String[] strSType = new String[2];
		SharedPreferences sp;
		sp = getSharedPreferences("loginMsg", MODE_PRIVATE);

		// The int is turned into text, and a missing value, for example after exit removed it,
		// reads as "0"; serverVersion survives exit and can still be returned.
		strSType[0] = sp.getInt("serverType", 0) + "";
		strSType[1] = sp.getString("serverVersion", "");

		return strSType;
	}

}
