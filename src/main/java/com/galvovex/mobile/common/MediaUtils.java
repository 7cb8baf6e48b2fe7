/*
 * Classifies a file extension as photo, video or audio by lookup in three fixed lists.
 */
package com.galvovex.mobile.common;

import java.util.Arrays;
import java.util.List;

public class MediaUtils {
	private static final List<String> PHOTO = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
	private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "3gpp", "avi", "mov", "wmv", "mkv", "flv", "mpg", "mpeg", "rmvb");
	private static final List<String> AUDIO = Arrays.asList("mp3", "amr", "wav", "aac", "m4a", "ogg", "wma", "mid", "3ga");

	/** 按扩展名返回photo、video或audio，未知时返回"" */
	public static String getContentType(String extension) {
		// Lowercasing first lets "JPG" match; the lists hold bare extensions, so ".jpg" or a full
		// file name gives "".
		String ext = extension == null ? "" : extension.toLowerCase();
		if (PHOTO.contains(ext)) {
			return "photo";
		} else if (VIDEO.contains(ext)) {
			return "video";
		} else if (AUDIO.contains(ext)) {
			return "audio";
		}
		return "";
	}
}
