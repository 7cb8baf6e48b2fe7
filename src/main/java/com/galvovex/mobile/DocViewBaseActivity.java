/*
 * Holds the state and upload flow shared by the document view screens. A subclass fills textID,
 * mediaID and the other fields, shows the static progress dialog and starts an UploadThread. The
 * thread calls DocHelper.submit and posts the int result to uploadHandler. On the UI thread, the
 * handler dismisses the dialog and either finishes with a success toast or stays open and shows a
 * longer failure toast, with the text chosen by getToastInfo.
 */
package com.galvovex.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.GridView;
import android.widget.Toast;

import com.galvovex.mobile.common.DocHelper;
import com.galvovex.mobile.activity.BaseActivity;

public class DocViewBaseActivity extends BaseActivity{
	/**
	 * Static, so the fields are shared by every instance; dialog is the progress dialog of the
	 * upload in progress.
	 */
	protected static GridView toolbarGrid = null;
	protected static ProgressDialog dialog = null;
	
	protected Uri mUri;  
    protected Cursor mCursor;
    protected Context mContext;

    protected long textID = 0;
    protected long imageID = 0;
	protected long groupID = 0;
    protected int mediaID = 0;
	protected int textFlag = 0;
	protected int textStatus = 0;
	private int result = 0;
	protected boolean opSuccess;
	
	protected Handler uploadHandler = new Handler() {  
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			result = data.getInt("result");
			
			if (dialog != null) {
				dialog.dismiss();  
			}
			// On success the screen closes; on failure it stays open so the user can try again.
			if (DocHelper.isSuccess(result)) {
				finish();
				Toast.makeText(mContext, getToastInfo(mediaID, true), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, getToastInfo(mediaID, false), Toast.LENGTH_LONG).show();
			}
		}  
	};
	
	/**
	 * mediaID 0, 1 and 2 map to the text, image and multimedia messages; any other value gives an
	 * empty string.
	 */
	public String getToastInfo(int mediaID, boolean success) {
		String toastInfo = "";
		
		switch (mediaID) {
			case 0:
				if (success) {
					toastInfo = getString(R.string.text_submit_success);
				} else {
					toastInfo = getString(R.string.text_only_submit_error);
				}
				break;
			case 1:
				if (success) {
					toastInfo = getString(R.string.image_submit_success);
				} else {
					toastInfo = getString(R.string.image_only_submit_error);
				}
				break;
			case 2:
				if (success) {
					toastInfo = getString(R.string.multimedia_submit_success);
				} else {
					toastInfo = getString(R.string.multimedia_only_submit_error);
				}
				break;
		}
		
		return toastInfo;
	}
	
	class UploadThread implements Runnable {
		public void run() {
			// This local result hides the field of the same name; the value reaches the field only
			// through the message Bundle.
			int result = DocHelper.submit(mContext, getSharedPreferences("loginMsg", Context.MODE_PRIVATE), textID, dialog, 2 == Integer.parseInt(getServerType()[0]));
					
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("result", result);
			message.setData(bundle);
			uploadHandler.sendMessage(message);
		}
	};
}
