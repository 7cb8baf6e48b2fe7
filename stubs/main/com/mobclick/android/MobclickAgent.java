package com.mobclick.android;

import android.content.Context;

/**
 * Stand-in for the analytics SDK, which can't be had here: it records nothing.
 */
public class MobclickAgent {

	/**
	 * Empty here; the real agent's onResume starts session tracking.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
