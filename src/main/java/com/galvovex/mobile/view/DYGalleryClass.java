/*
 * Turns every fling of the gallery into a single one-item step instead of a free scroll.
 */
package com.galvovex.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.widget.Gallery;

/**
 * 版面浏览：每次滑动只翻一页
 */
@SuppressWarnings("deprecation")
public class DYGalleryClass extends Gallery {

	public DYGalleryClass(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A rightward fling (positive velocityX) moves to the previous item; super is not called,
		// so Gallery's own momentum scroll never starts.
		onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		return true;
	}
}
