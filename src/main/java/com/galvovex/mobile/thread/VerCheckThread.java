/*
 * Checks for a newer app version on a background thread, then offers to download and install it.
 * run() queries the server only when the network is available, reads the installed package info,
 * and posts a message to handler. handler compares the two versions. If external storage is not
 * mounted it only shows a toast; otherwise it asks for confirmation and calls targetAPKGet. That
 * method downloads to tempFileName on another thread and opens the file only when its package name
 * and signatures match the installed app.
 */
package com.galvovex.mobile.thread;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.galvovex.mobile.R;
import com.galvovex.mobile.bean.Version;
import com.galvovex.mobile.common.DialogUtils;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.InfoHelper;
import com.galvovex.mobile.common.UrlConstants;
import com.galvovex.mobile.common.VerUpdateHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

public class VerCheckThread extends Thread{
	private ProgressDialog dialog = null;

	private Activity instance = null;
	private Context mContext = null;
	private SharedPreferences loginMsg = null;

	private Version serverVer = null;
	private PackageInfo packInfo = null;

	private String tempFileName = "";
	
	public VerCheckThread(Activity instance, Context mContext,SharedPreferences loginMsg) {
		super();
		this.instance = instance;
		this.mContext = mContext;
		this.loginMsg = loginMsg;
		
		dialog = new ProgressDialog(instance);
		StringBuffer tempSB = new StringBuffer();
		// The download target is a fixed file name under external storage, reused by every check.
		tempSB.append(Environment.getExternalStorageDirectory()).append(File.separator).append(mContext.getString(R.string.app_update_temp_file));
		tempFileName = tempSB.toString();
	}

	@Override
	public void run() {
		if (InfoHelper.checkNetWork(mContext)) {
			serverVer = getVersionServer(loginMsg);
			packInfo = VerUpdateHelper.getVersionCur(mContext);
		}
		
		// The message is sent even without network, so handler then runs with serverVer and
		// packInfo still null.
		handler.sendEmptyMessage(-1);
	}

	/**
	 * This Handler() is built during construction, so its messages run on the constructing
	 * thread's looper, not on this worker thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (VerUpdateHelper.isHighVersionExists(serverVer, packInfo)) {
				if (!InfoHelper.isSDMounted()) {
					Toast.makeText(mContext, R.string.newversion, Toast.LENGTH_SHORT).show();
				} else {
					// A null serverVer gives an empty URL.
					final String newVersionUrl = (serverVer != null) ? serverVer.getAppUrl() : "";
					DialogUtils.dialogBuilder(instance, mContext.getString(R.string.app_update_dialog_title), mContext.getString(R.string.app_update_dialog_message), new DialogUtils.DialogCallBack() {
						@Override
						public void callBack() {
							targetAPKGet(newVersionUrl);
						}
					});
				}
			}

		}
	};

	// 从服务器端获取新版本信息
	public static Version getVersionServer(SharedPreferences loginMsg) {
		Version ver = new Version();

		// The stored "serverIP" value is used as a prefix; if it is missing, only the path
		// constant remains.
		String httpUrl = loginMsg.getString("serverIP", "") + UrlConstants.URL_VER_UPDATE;
		HttpRequestInterface oHttpRequest = new HttpRequestInterface();
		Map<Object, Object> map = oHttpRequest.doRequestGet(httpUrl);

		if (map != null) {
			if (map.containsKey("downloadUrl")) {
				ver.setAppUrl(map.get("downloadUrl").toString());
			}
			if (map.containsKey("lastestVersion")) {
				// For example, "2.1.5" yields 2, 1 and 5. Any other number of parts leaves the
				// version fields unset, and a non-numeric part makes parseInt throw.
				String[] array = map.get("lastestVersion").toString().split("\\.");
				if (array != null && array.length == 3) {
					ver.setMainVer(Integer.parseInt(array[0]));
					ver.setSubVer(Integer.parseInt(array[1]));
					ver.setModVer(Integer.parseInt(array[2]));
				}
			}
		}
		return ver;
	}

	/**
	 * 下载新APP
	 */
	public void targetAPKGet(final String newVersionUrl) {
		dialog.setMessage("新版本下载中...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(true);
		// 设置ProgressDialog 是否为不确定模式
		dialog.setIndeterminate(false);
		dialog.show();

		// This local handler shadows the field. what 0 means failure and 1 means success.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				dialog.dismiss();
				switch (msg.what) {
				case 0:
					Toast.makeText(mContext, "新版本下载失败！", Toast.LENGTH_LONG).show();
					break;
				case 1:
					VerUpdateHelper.openFile(instance, new File(tempFileName));
					break;
				}
			}
		};

		Thread thread = new Thread() {
			public void run() {
				try {
					int what = 0;
					// Success needs both a non-null download result and a signature match;
					// otherwise what stays 0.
					if (VerUpdateHelper.targetFileGet(mContext, newVersionUrl, tempFileName) != null
							&& isSignedAsInstalled(new File(tempFileName))) {
						what = 1;
					}
					handler.sendEmptyMessage(what);
				} catch (Exception e) {
					Log.e("apkDownLoad", e.getMessage());
				}
			}
		};
		thread.start();
	}

	/**
	 * Rejects archives that cannot be parsed, carry no signatures, or declare another package
	 * name. It then compares them with the installed app's signatures using Arrays.equals, so
	 * order and count must match.
	 */
	private boolean isSignedAsInstalled(File apk) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !mContext.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
