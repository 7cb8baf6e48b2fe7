/*
 * Reads the installed package's version and compares it part by part with a server Version,
 * downloads a package file, and hands that file to the system installer.
 */
package com.galvovex.mobile.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.galvovex.mobile.bean.Version;

import java.io.File;

public class VerUpdateHelper {

	public static PackageInfo getVersionCur(Context c) {
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** 服务器版本是否高于当前版本 */
	public static boolean isHighVersionExists(Version server, PackageInfo cur) {
		if (server == null || cur == null || cur.versionName == null) {
			return false;
		}
		int[] remote = { server.getMainVer(), server.getSubVer(), server.getModVer() };
		String[] local = cur.versionName.split("\\.");
		for (int i = 0; i < remote.length; i++) {
			// Missing local parts count as 0, and parts beyond the third are ignored; a part that
			// is not an integer makes parseInt throw to the caller. Example: server 1.2.0 against
			// "1.1.9" matches at the first part and wins at the second, so the result is true.
			int localPart = i < local.length ? Integer.parseInt(local[i].trim()) : 0;
			if (remote[i] != localPart) {
				return remote[i] > localPart;
			}
		}
		// All three parts are equal, so there is no newer version.
		return false;
	}

	/** 下载到destPath，失败返回null */
	public static File targetFileGet(Context c, String url, String destPath) throws Exception {
		File file = new File(destPath);
		return HttpDownloader.download(url, file) ? file : null;
	}

	public static void openFile(Activity a, File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		a.startActivity(intent);
	}
}
