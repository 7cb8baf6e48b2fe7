/*
 * Handles an audio file shared into the app. With a stored login token it reads the EXTRA_STREAM
 * URI from an ACTION_SEND intent, resolves it to a file path and pre-fills the title and author of
 * the inherited multimedia form. It then starts a BitmapGetThread on that path. Without a token it
 * closes and opens LoginActivity.
 */
package com.galvovex.mobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.galvovex.mobile.R;
import com.galvovex.mobile.common.FileUtils;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.InfoHelper;
import com.galvovex.mobile.common.StringUtils;

import java.io.File;

@SuppressWarnings("unused")
public class AudioRecordActivity extends MultiMediaNewActivity { 
	private final String SDCARD_MNT = "/mnt/sdcard";
	private final String SDCARD = "/sdcard";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		mContext = getApplicationContext();
		loginMsg = getSharedPreferences("loginMsg", MODE_PRIVATE);
		oHttpRequest = new HttpRequestInterface();		
		setContentView(R.layout.multimedia_new);
		setTitle("传视音频");
		// Only the presence of the "token" key is checked, not its value.
		if (loginMsg != null && loginMsg.contains("token")) {					
			Intent intent = getIntent();				
			String action = intent.getAction();	
			initLayoutView();		
			if (!(StringUtils.isBlank(action))
					&& Intent.ACTION_SEND.equals(action)) {
				boolean hasExtra = intent.hasExtra(Intent.EXTRA_STREAM);
				if (hasExtra) {
					mUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
				}
				// Click listeners are attached only for ACTION_SEND intents.
				setOnClickListener();
				if (mUri != null) {
					String mUriString = mUri.toString();		

					// The URI is decoded first so that escaped characters, such as %20, match the
					// plain prefixes below.
					mUriString = Uri.decode(mUriString);
					String pre1 = "file:///sdcard" + File.separator;
			        String pre2 = "file:///mnt/sdcard" + File.separator;
			        String filePath;
			        if (mUriString.startsWith(pre1)) {
			            filePath = InfoHelper.insideCard(Environment.getExternalStorageDirectory().getPath() + File.separator + mUriString.substring(pre1.length()));
			        } else if (mUriString.startsWith(pre2)) {
			            filePath = InfoHelper.insideCard(Environment.getExternalStorageDirectory().getPath() + File.separator + mUriString.substring(pre2.length()));
			        } else {
			        	filePath = getAbsoluteAudioPath(mUri);
			        }
			        if (!StringUtils.isBlank(filePath)) {
			        	String file = FileUtils.getFileName(filePath);
			        	final int point = file.lastIndexOf('.');

			        	// The title is the file name without its last extension: "memo.amr" gives
			        	// "memo", and "notes" with no dot stays "notes".
			        	String fileName = point >= 0 ? file.substring(0, point) : file;
						titleEditText.setText(fileName);
						multiChoose.setVisibility(View.GONE);
						docDeleteBtn.setVisibility(View.GONE);
						authorEditText.setText(getDefaultAuthor());
				    	Thread thread = new Thread(new BitmapGetThread(filePath));
				    	thread.start();
			        } else {
			        	makeShortText(mContext, "请使用手机自带录音机对该音频共享！");
			        	finish();
			        }
				}
			}
		}else {
			finish();		
			Intent mIntent = new Intent();
			mIntent.setClass(this,LoginActivity.class);
			startActivity(mIntent);
		}		
	}
	
	
}
