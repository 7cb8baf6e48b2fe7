/*
 * An EditText that draws a black underline along its bottom edge.
 */
package com.galvovex.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class LinearEditText extends EditText {
	
	private Paint mPaint = new Paint();

	public LinearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 初始化画线的样式
		
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0xff000000);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The text is drawn first so the line lies on top; it runs along the last pixel row and
		// stops 10 px short of the right edge.
		super.onDraw(canvas);
		// 在控件底部画下划线
		canvas.drawLine(0, getHeight() - 1, getWidth() - 10,getHeight() - 1, mPaint);
	}

}
