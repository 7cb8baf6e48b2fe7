/*
 * Decodes Base64 bytes through android.util.Base64 using its default flags.
 */
package com.galvovex.mobile.common;

public class Base64 {

	public static byte[] decodeBase64(byte[] base64Ascii) {
		return android.util.Base64.decode(base64Ascii, android.util.Base64.DEFAULT);
	}
}
