/*
 * Shows a two-button confirmation dialog and runs the callback only when the positive button is
 * tapped.
 */
package com.galvovex.mobile.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogUtils {

	public interface DialogCallBack {
		void callBack();
	}

	public static void dialogBuilder(Activity a, String title, String message, final DialogCallBack cb) {
		new AlertDialog.Builder(a).setTitle(title).setMessage(message)
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Dismisses before calling back, so the callback may open another dialog
						// or finish the activity.
						cb.callBack();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					// The negative button only dismisses and never runs the callback.
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
}
