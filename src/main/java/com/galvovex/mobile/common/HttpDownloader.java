/*
 * Downloads a URL into a file under the external storage root and skips files that already exist.
 */
package com.galvovex.mobile.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {

	/** 下载到SD卡目录：0下载成功，1已存在，-1失败 */
	public int downFile(String url, String dir, String fileName) {
		File folder = new File(new FileUtil().getSDPATH() + dir);
		File file = new File(folder, fileName);
		if (file.exists()) {
			return 1;
		}
		try {
			// Any exception, including a connect timeout, becomes -1.
			return download(url, file) ? 0 : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	/** 下载到文件（创建所在目录），服务器未返回200时为false */
	static boolean download(String url, File file) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(30000);
		// A non-200 reply leaves no file behind, because the file is opened only after this check.
		if (conn.getResponseCode() != 200) {
			return false;
		}
		file.getParentFile().mkdirs();
		InputStream in = conn.getInputStream();
		FileOutputStream out = new FileOutputStream(file);
		try {
			// Reads the whole body into memory before writing it out.
			out.write(FileUtils.toBytes(in));
		} finally {
			out.close();
		}
		return true;
	}
}
