/*
 * Returns the external storage root as a string ending with the path separator.
 */
package com.galvovex.mobile.common;

import android.os.Environment;

import java.io.File;

public class FileUtil {

	public String getSDPATH() {
		return Environment.getExternalStorageDirectory() + File.separator;
	}
}
