/*
 * A plain Button subclass that adds only the constructor used when inflating from layout.
 */
package com.galvovex.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 标签按钮，不可用状态表示当前标签
 */
public class TextButton extends Button {

	public TextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
