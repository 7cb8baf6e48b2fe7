/*
 * Collects a free-text revision comment for one page and submits it to the server. onCreate binds
 * the views, reads pageID and layoutName from the launching intent, attaches a live character
 * counter and wires the two buttons, in that order, because getData and initWatch use views bound
 * by intLayout. On submit, the text is JSON-encoded and posted with the page ID on a worker thread
 * through DaYangHelper. The result returns to a Handler on the UI thread, which dismisses the
 * progress dialog and then either closes the screen or shows a failure toast.
 */
package com.galvovex.mobile.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.R;
import com.galvovex.mobile.common.DaYangHelper;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.JSONHelper;
import com.galvovex.mobile.common.StringUtils;
import com.mobclick.android.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class DYLayoutNotation extends Activity {
	
	private Context mContext;
	private String pageID;
	private String layoutName;
	private String notation;
	private Bundle bundle;
	private ProgressDialog pd;
	/**
	 * A new worker thread is created for each submission in doNation.
	 */
	private Thread thNotationRun;

	private HttpRequestInterface oHttpRequest = null; 
	private static EditText editTextContent;
	private static TextView textViewName;
	private static TextView textCountView;
	private static Button btnSubmit;
	private static Button btnCancel;

	
	
	/**
	 * MobclickAgent session tracking; each onResume call is paired with the onPause call below.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dy_notation);
		setTitle("修改意见");
		intLayout();
		getData();
		initWatch();
		initClick();
		
	}
	

	private void intLayout(){
		textViewName = (TextView)findViewById(R.id.dy_notation_papername);
		editTextContent = (EditText)findViewById(R.id.dy_notation_content);
		btnSubmit = (Button)findViewById(R.id.dy_notation_submit);
		btnCancel = (Button)findViewById(R.id.dy_notation_cancle);
		textCountView = (TextView)findViewById(R.id.dy_notation_count);
		mContext = DYLayoutNotation.this.getApplicationContext();
		oHttpRequest = new HttpRequestInterface();
		
	}
	
	/**
	 * The intent extras are expected to hold "pageID" and "layoutName"; the name is only
	 * displayed, while pageID is sent with the submission.
	 */
	private void getData(){
		bundle = getIntent().getExtras();
		pageID=bundle.getString("pageID");
		layoutName=bundle.getString("layoutName");
		textViewName.setText(layoutName);
	}
	
	private void initClick(){
		
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The text is captured on the UI thread and stored in the field that the worker
				// thread in doNation later reads.
				notation=editTextContent.getText().toString();
				if(!StringUtils.isBlank(notation)){
					doNation();
				}else{
					Toast.makeText(mContext, "请填写修改意见！", Toast.LENGTH_SHORT).show();
					
				}
			}
		});
		
		
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				DYLayoutNotation.this.finish();
				
			}
		});
		
		
	}
	
	public void doNation(){
		// The dialog is indeterminate and cancelable, and the handler below dismisses it when the
		// result arrives.
		pd = ProgressDialog.show(DYLayoutNotation.this, "", "提交中...", true, true);
		// The handler is created here on the UI thread, so handleMessage runs where toasts and
		// finish() may be called.
		final Handler myHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				boolean isSubNo = data.getBoolean("isSubNO");
				pd.dismiss();
				if(isSubNo){
					Toast.makeText(mContext, R.string.success, Toast.LENGTH_SHORT).show();
					DYLayoutNotation.this.finish();
				}else{
					Toast.makeText(mContext, R.string.fail, Toast.LENGTH_SHORT).show();
				}
				
			}
			
		};
		
		thNotationRun= new Thread(){
			@Override
			public void run() {
				Map<Object, Object> parameMaps = new HashMap<Object,Object>();
				parameMaps.put("pageID", pageID);
				parameMaps.put("notation", JSONHelper.String2Json(notation));
				// Login data comes from the "loginMsg" shared preferences; the returned flag says
				// whether the server accepted the comment.
				boolean isSubNo = DaYangHelper.doSubmitNotation(mContext, oHttpRequest, getSharedPreferences("loginMsg", MODE_PRIVATE), parameMaps, true);	
				Bundle data = new Bundle();
    			// The key "isSubNO" must match the one read in handleMessage, or the result always
    			// reads as false.
    			data.putBoolean("isSubNO", isSubNo);
    			Message msg = new Message();
    			msg.setData(data);
    			myHandler.sendMessage(msg);
			}
		};
		
		thNotationRun.start();
		
	}
	
    private void initWatch() {
	    // All three callbacks refresh the counter, so it follows every edit, including deletions.
	    TextWatcher watcher = new TextWatcher() {
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	textCountSet();
	        }
	        public void beforeTextChanged(CharSequence s, int start, int count,int after) {
	        	textCountSet();
	        }
            public void afterTextChanged(Editable s) {
            	textCountSet();
            }
    	};
    	editTextContent.addTextChangedListener(watcher);
    	
    }
    
    /**
     * Shows the current character count, for example "abc" displays 3.
     */
    private void textCountSet(){
    	String textContent = editTextContent.getText().toString();
    	textCountView.setText((String.valueOf(textContent.length())));
    }
	

}
