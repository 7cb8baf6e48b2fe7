/*
 * Base for the document viewers, holding the record fields a subclass reads from its cursor and
 * running submission. UploadThread calls DocHelper.submit off the main thread with the static
 * dialog and posts the result code to uploadHandler. The handler dismisses the dialog and shows
 * the toast getToastInfo picks from mediaID, finishing only on success.
 */
package com.galvovex.mobile.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.GridView;
import android.widget.Toast;

import com.galvovex.mobile.R;
import com.galvovex.mobile.common.DocHelper;

public class DocViewBaseActivity  extends BaseActivity{
	
	protected static GridView toolbarGrid;
	protected static ProgressDialog dialog = null;
	protected Cursor mCursor;
	protected Uri mUri;
	protected Context mContext;
	protected boolean opSuccess;
	protected long textID = 0;
	protected long imageID = 0;
	protected long groupID = 0;
	protected int mediaID = 0;
	protected int textFlag = 0;
	protected int textStatus = 0;
	private int result = 0;
	
	/**
	 * mediaID 0, 1 and 2 pick the text, image and multimedia messages; any other id returns an
	 * empty string.
	 */
	public String getToastInfo(int id, boolean isSuccess) {
		String toastInfo = "";
		switch (id) {

		case 0:
			if (isSuccess) {
				toastInfo = getString(R.string.text_submit_success);
			} else {
				toastInfo = getString(R.string.text_only_submit_error);
			}
			break;
		case 1:
			if (isSuccess) {
				toastInfo = getString(R.string.image_submit_success);
			} else {
				toastInfo = getString(R.string.image_only_submit_error);
			}
			break;
		case 2:
			if (isSuccess) {
				toastInfo = getString(R.string.multimedia_submit_success);
			} else {
				toastInfo = getString(R.string.multimedia_only_submit_error);
			}
			break;
		default:
			break;
		}

		return toastInfo;
	}
	

	// 上传线程
	class UploadThread implements Runnable {
		public void run() {

			int iServerType = Integer.parseInt(getServerType()[0]);
			// serverFlag is true only when the first server type entry is 2.
			boolean serverFlag = 2 == iServerType ? true : false;
			int result = DocHelper.submit(mContext, getSharedPreferences("loginMsg",Context.MODE_PRIVATE), textID, dialog, serverFlag);

			Message m = new Message();
			Bundle b = new Bundle();
			b.putInt("result", result);
			m.setData(b);

			uploadHandler.sendMessage(m);
		}
	}

	/**
	 * Built on the main thread, so it may dismiss the dialog and finish there. A failed submit
	 * keeps the activity open and shows the error toast for longer.
	 */
	protected Handler uploadHandler = new Handler() {
		public void handleMessage(Message msg) {
			result = msg.getData().getInt("result");
			if (dialog != null) {
				dialog.dismiss();
			}
			if (DocHelper.isSuccess(result)) {
				finish();
				Toast.makeText(mContext, getToastInfo(mediaID, true), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, getToastInfo(mediaID, false), Toast.LENGTH_LONG).show();
			}
		}
	};

}
