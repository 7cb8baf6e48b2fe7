/*
 * Static helpers used across screens: bitmap decoding and scaling, text and path cleanup,
 * time-based file names, network and storage state, and a lookup of the server's type and version.
 * getScaleBitmap first reads only the image bounds, then decodes at a power-of-two sample size and
 * scales down exactly to the limit. getServerType asks the server through HttpRequestInterface,
 * and isCB52 reads the saved type and version back from the login preferences.
 */
package com.galvovex.mobile.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.galvovex.mobile.bean.Screen;
import com.galvovex.mobile.bean.ServerInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class InfoHelper {

	public static Bitmap getPicFromBytes(byte[] b, BitmapFactory.Options o) {
		if (b == null || b.length == 0) {
			return null;
		}
		// Null or empty input returns null without calling the decoder.
		return BitmapFactory.decodeByteArray(b, 0, b.length, o);
	}

	/** 去掉回车换行 */
	public static String replaceEnter(String s) {
		return s == null ? "" : s.replace("\r", "").replace("\n", "");
	}

	public static String replaceRNToN(String s) {
		// Changes only CRLF pairs; a lone CR stays.
		return s == null ? "" : s.replace("\r\n", "\n");
	}

	/** 拍照临时目录，以分隔符结尾 */
	public static String getCameraPath() {
		return Environment.getExternalStorageDirectory() + File.separator + "FounderCamera" + File.separator;
	}

	public static String getFileName() {
		// Millisecond timestamp, so two calls within the same millisecond give the same name.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}

	public static String getAbsolutePathFromNoStandardUri(Uri u) {
		String decoded = Uri.decode(u.toString());
		String sdcard = "file:///sdcard/";
		String mntSdcard = "file:///mnt/sdcard/";
		if (decoded.startsWith(sdcard)) {
			return insideCard(Environment.getExternalStorageDirectory() + File.separator + decoded.substring(sdcard.length()));
		} else if (decoded.startsWith(mntSdcard)) {
			return insideCard(Environment.getExternalStorageDirectory() + File.separator + decoded.substring(mntSdcard.length()));
		} else if ("file".equals(u.getScheme())) {
			return u.getPath();
		}
		return "";
	}

	/** A card path, or "" when its ".." steps lead out of the card. */
	public static String insideCard(String path) {
		// Normalizing removes "." and ".." steps before the prefix test, so root/../data/x falls
		// outside the root and gives "". A path that passes is returned as given, not normalized.
		return new File(path).toURI().normalize().getPath().startsWith(Environment.getExternalStorageDirectory().toURI().getPath()) ? path : "";
	}

	public static InputStream getInputStream(Bitmap bm) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Re-encodes as JPEG at quality 90, so transparency is lost.
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	public static byte[] readStream(InputStream in) throws Exception {
		return FileUtils.toBytes(in);
	}

	public static Bitmap getScaleBitmap(Context c, String path, int maxWidth) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode fills outWidth without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Doubles the sample size while the halved width would still be at least maxWidth, e.g.
		// width 4000 and max 1024 stop at 2, giving a 2000-wide decode that the next step scales
		// to 1024.
		while (options.outWidth / (options.inSampleSize * 2) >= maxWidth) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap != null && bitmap.getWidth() > maxWidth) {
			bitmap = getScaleBitmap(bitmap, maxWidth);
		}
		return bitmap;
	}

	public static Bitmap getScaleBitmap(Bitmap src, int width) {
		// Keeps the aspect ratio with integer math, e.g. 2000x1500 to width 1024 gives height 768;
		// both max calls keep the divisor and the height at least 1.
		int height = Math.max(1, src.getHeight() * width / Math.max(1, src.getWidth()));
		return Bitmap.createScaledBitmap(src, width, height, true);
	}

	/** 缩小采样，避免内存溢出 */
	public static Bitmap getBitmapSmall(Context c, String path) {
		return getScaleBitmap(c, path, 200);
	}

	public static Bitmap resizeBitmap(Bitmap b, int w, int h) {
		return Bitmap.createScaledBitmap(b, w, h, true);
	}

	public static int getIconWidth(Screen s) {
		// A fifth of the shorter side, e.g. 1080x1920 gives 216.
		return Math.min(s.getWidth(), s.getHeight()) / 5;
	}

	/** 上传质量：0低（宽640），1中（宽1024） */
	public static Bitmap getBitmapLarge(Context c, String path, File f, int quality) {
		// Uses only the path and quality; any quality other than 0 gives width 1024.
		return getScaleBitmap(c, path, quality == 0 ? 640 : 1024);
	}

	public static Bitmap resizeBitmapByWidth(Bitmap b, long newWidth) {
		return getScaleBitmap(b, (int) newWidth);
	}

	public static int getMaxHeight(List<Bitmap> l) {
		int max = 0;
		for (Bitmap bitmap : l) {
			if (bitmap != null && bitmap.getHeight() > max) {
				max = bitmap.getHeight();
			}
		}
		return max;
	}

	public static boolean equals(List<String> a, List<String> b) {
		// Two nulls are equal; otherwise List.equals compares the elements in order.
		return a == null ? b == null : a.equals(b);
	}

	public static String getFormatTime(Timestamp t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(t);
	}

	public static boolean checkNetWork(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isAirPlaneMode(Context c) {
		// Reads the global setting and treats a missing value as off.
		return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
	}

	public static boolean isSDMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static int getResID(Context c, String iconName) {
		// Returns 0 when no drawable has that name.
		return c.getResources().getIdentifier(iconName, "drawable", c.getPackageName());
	}

	/** 取得服务器类型，失败时类型为0 */
	public static ServerInfo getServerType(Context c, String ipWithHttp) {
		ServerInfo info = new ServerInfo();
		info.setServerVersion("");
		// request never throws, so a failed call just yields a map without these keys and the
		// defaults stay.
		Map<Object, Object> result = new HttpRequestInterface().doRequestGet(ipWithHttp + UrlConstants.URL_SERVER_TYPE);
		try {
			if (result.containsKey("serverType")) {
				info.setServerType(Integer.parseInt(result.get("serverType").toString()));
			}
			if (result.containsKey("serverVersion")) {
				info.setServerVersion(result.get("serverVersion").toString());
			}
		} catch (NumberFormatException e) {
			// A non-numeric type resets the type to 0 and also skips reading the version, which
			// keeps its default.
			info.setServerType(0);
		}
		return info;
	}

	/** 采编系统5.2版本 */
	public static boolean isCB52(SharedPreferences loginMsg) {
		// Needs type 2 and a version starting with "5.2", e.g. "5.2.1"; missing preferences
		// default to 0 and "".
		return loginMsg.getInt("serverType", 0) == 2 && loginMsg.getString("serverVersion", "").startsWith("5.2");
	}
}
