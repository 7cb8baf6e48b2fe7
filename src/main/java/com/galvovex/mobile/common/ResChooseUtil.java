/*
 * Shows a list dialog of items and passes the zero-based index of the tapped item to the callback;
 * choosing an item also closes the dialog.
 */
package com.galvovex.mobile.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ResChooseUtil {

	public interface CallBack {
		void doSomeThing(int item);
	}

	public static void resourceChoose(Activity a, String title, CharSequence[] items, final CallBack cb) {
		new AlertDialog.Builder(a).setTitle(title).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				cb.doSomeThing(item);
			}
		}).show();
	}
}
