/*
 * Static helpers for file names, sizes and byte streams, plus writing and clearing folders under
 * external storage. toBytes is the shared stream reader that the HTTP classes use.
 */
package com.galvovex.mobile.common;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class FileUtils {

	public static String getFileFormat(String pathOrName) {
		// Returns the text after the last dot. With no dot, lastIndexOf is -1, so the whole string
		// comes back, e.g. "a.b.jpg" gives "jpg" and "readme" gives "readme".
		return pathOrName.substring(pathOrName.lastIndexOf('.') + 1);
	}

	public static long getFileSize(String path) {
		return new File(path).length();
	}

	/**
	 * Uses 1024-based units with two decimals, e.g. 1536 gives "1.50KB" and 500 gives "500B".
	 */
	public static String getFileSize(long bytes) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (bytes < 1024) {
			return bytes + "B";
		} else if (bytes < 1024 * 1024) {
			return df.format(bytes / 1024.0) + "KB";
		}
		return df.format(bytes / (1024.0 * 1024.0)) + "MB";
	}

	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String getFileNameNoFormat(String path) {
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading-dot name such as ".nomedia" whole.
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public static byte[] toBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			// Closes the caller's stream even when reading fails, so the caller must not reuse it.
			in.close();
		}
		return out.toByteArray();
	}

	public static void writeFile(byte[] data, String folder, String fileName) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		// The result is not checked; if the folder cannot be made, the FileOutputStream
		// constructor throws instead.
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, fileName));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public static boolean clear(String dirName) {
		File dir = new File(Environment.getExternalStorageDirectory(), dirName);
		boolean success = true;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				// &= keeps going after a failed delete, so every file is tried. Only direct
				// children are removed, and a non-empty subfolder fails to delete and makes the
				// result false.
				success &= file.delete();
			}
		}
		return success;
	}
}
