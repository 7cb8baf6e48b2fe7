/*
 * Lets the user edit the caption of one attachment. The attachment id, current caption and format
 * arrive as intent extras, and the format picks the label and hint. On submit the new text is
 * written to the database only when it differs from the caption it started with, and then the
 * screen closes.
 */
package com.galvovex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galvovex.mobile.R;
import com.galvovex.mobile.common.DocHelper;
import com.galvovex.mobile.common.MediaUtils;

public class AttachContentActivity extends BaseActivity{

	private TextView textView = null;
	private EditText editText = null;
	private Button submitBtn = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); // resize layout for the keyboard
		setContentView(R.layout.attach_content);
		mContext = getBaseContext();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		editText = (EditText)findViewById(R.id.attach_content);
		textView = (TextView)findViewById(R.id.attach_label);
		submitBtn = (Button)findViewById(R.id.attach_submit);
		editText.setWidth(screenWidth);
		textView.setWidth(screenWidth);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// The intent must carry extras; the bundle is used without a null check.
		final long attachID = bundle.getLong("attachID");
		final String content = bundle.getString("content");
		String format = bundle.getString("attachFormat");
		// A format whose content type is neither video nor photo keeps the label and hint defined
		// in the layout.
		if ("video".equals(MediaUtils.getContentType(format))) {
			textView.setText("视频说明");
			editText.setHint("视频说明");
		} else if ("photo".equals(MediaUtils.getContentType(format))) {
			textView.setText("图片说明");
			editText.setHint("图片说明");
		}
		editText.setText(content);

		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String thisContent = editText.getText().toString();
				// If the text is unchanged the database write is skipped. A missing original
				// caption (null) always counts as changed, so it is written.
				if (!thisContent.equals(content)) {
					DocHelper.updateContent(mContext, attachID, thisContent);
				}
				finish(); 
			}
		});

	}

}
