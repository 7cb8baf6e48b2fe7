/*
 * Edits one text entry stored in a content provider: either an existing row (edit action) or a row
 * inserted at start (insert action). From this screen the user can save the entry as a draft, add
 * attachments or submit it to a server. onCreate picks the state and URI, binds the views and
 * loads the row through a managed cursor; onResume refills the fields and the attachment count,
 * and onPause writes changes back on its own. Submitting checks the fields, shows a progress
 * dialog and runs the upload on a worker thread, whose result returns through uploadHandler to
 * updateText. updateText stores the final status and closes the screen. A null mCursor means the
 * row has already been written or deleted, so later saves skip it.
 */
package com.galvovex.mobile;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.common.DocHelper;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.InfoHelper;
import com.galvovex.mobile.common.JSONHelper;
import com.galvovex.mobile.common.StringUtils;
import com.galvovex.mobile.provider.NewsColumn;

import java.util.HashMap;
import java.util.Map;
import com.galvovex.mobile.activity.AttachListActivity;
import com.galvovex.mobile.activity.BaseActivity;

public class TextActivity extends BaseActivity {

	private static final String TAG = "TextActivity";

	private static final int STATE_EDIT = 0;
	private static final int STATE_INSERT = 1;

	/**
	 * The views, textID and the original values are static, so every instance of this activity
	 * shares them, and they keep their last values from one instance to the next.
	 */
	private static TextView textCountView = null;
	
	private static EditText textTitleText;
	private static EditText textAuthorText;
	private static EditText textContentText;
	private static Button textSaveDraftBtn;
	private static Button textSubmitBtn;
	private static Button attachBtn;

	/**
	 * Row id read from column 0 of the loaded cursor; it keys both the attachment list and the
	 * submitted data, and it keeps its previous value if the cursor has no row.
	 */
	private static long textID = 0;
	
	/**
	 * Values loaded at creation, which isModified compares against to decide whether onPause must
	 * save in edit state.
	 */
	private static String originalTextTitleText = "";
	private static String originalTextAuthorText = "";
	private static String originalTextContentText = "";
	private String textsubmitResult;
	private Cursor mCursor;
	private int mState;
	private Uri mUri;

	private static ProgressDialog dialog = null;
	private HttpRequestInterface oHttpRequest = null;
	private int attCounter = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getApplicationContext();

		loginMsg = getSharedPreferences("loginMsg", MODE_PRIVATE);

		oHttpRequest = new HttpRequestInterface();

		final Intent intent = getIntent();

		// Do some setup based on the action being performed.
		final String action = intent.getAction();
		Log.e(TAG + ":onCreate", StringUtils.getNotNull(action));

		if (!StringUtils.isBlank(action)
				&& Intent.ACTION_EDIT.equals(intent.getAction())) {
			// Requested to edit: set that state, and the data being edited.
			mState = STATE_EDIT;
			mUri = intent.getData();

		} else if (!StringUtils.isBlank(action)
				&& Intent.ACTION_INSERT.equals(intent.getAction())) {
			// Requested to insert: set that state, and create a new entry
			// in the container.
			mState = STATE_INSERT;
			// Inserting with null values creates an empty row and returns its URI, which becomes
			// the row this screen edits.
			mUri = getContentResolver().insert(intent.getData(), null);

			// If we were unable to create a new text, then just finish
			// this activity.
			if (mUri == null) {
				Log.e(TAG + ":onCreate", "Failed to insert new text into "
						+ getIntent().getData());
				finish();
				return;
			}

			// The new entry was created, so assume all will end well and
			// set the result to be returned.
			setResult(RESULT_OK, (new Intent()).setAction(mUri.toString()));

		} else {
			// Unknown action, bail.
			Log.e(TAG + ":onCreate", " unknown action");
			finish();
			return;
		}

		// Set the layout for this activity: res/layout/text_new.xml
		setContentView(R.layout.text_new);
		setTitle("上传稿件");

		// The text for each of the fields we track.
		textTitleText = (EditText) findViewById(R.id.text_title);
		textAuthorText = (EditText) findViewById(R.id.text_author);
		textContentText = (EditText) findViewById(R.id.text_content);
		
		textCountView = (TextView) findViewById(R.id.text_count);
		// Save draft.
		textSaveDraftBtn = (Button) findViewById(R.id.text_saveDraft);
		// Submit text.
		textSubmitBtn = (Button) findViewById(R.id.text_submit);
		// Add attachment button.
		attachBtn = (Button) findViewById(R.id.text_addattach);
		
		//若为CB52版本，则隐藏附件按钮
		if (InfoHelper.isCB52(loginMsg)) {
			attachBtn.setVisibility(View.GONE);
		} else {
			attachBtn.setVisibility(View.VISIBLE);
		}

		// Set listener on submit button.
		textSubmitBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The upload starts only when all three fields are non-blank; the dialog goes into
				// the static field so UploadThread can advance it and the handler can dismiss it.
				boolean checkPassed = submitCheck();
				if (checkPassed) {
					dialog = new ProgressDialog(TextActivity.this);
					dialog.setTitle("提交中...");
					dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					dialog.setProgress(0);

					dialog.setIndeterminate(false);
					dialog.setCancelable(true);

					dialog.show();
					Thread t = new Thread(new UploadThread());
					t.start();
				}
			}
		});
		// Set listener on save draft button.
		textSaveDraftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Status 0 stores the entry as a draft; updateText also finishes the activity, so
				// the toast appears as the screen closes.
				updateText(0);
				Toast.makeText(TextActivity.this, "保存到草稿箱。", Toast.LENGTH_SHORT)
						.show();
			}
		});
		// Set listener on attachment button.
		attachBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putLong("textID", textID);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(TextActivity.this, AttachListActivity.class);
				// Request code 0xc9 is not checked in onActivityResult; the attachment count is
				// refreshed in onResume when this screen comes back.
				startActivityForResult(intent, 0xc9);
			}
		});
		// All three callbacks recount, so the counter stays current whichever one fires;
		// beforeTextChanged still sees the old text, and afterTextChanged then corrects it.
		TextWatcher tw = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				textCountSet();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				textCountSet();
			}

			@Override
			public void afterTextChanged(Editable s) {
				textCountSet();
			}

		};
		textContentText.addTextChangedListener(tw);

		// Get the text's data, as a cursor.
		Log.e(TAG + ":onCreate", mUri.toString());
		mCursor = managedQuery(mUri, NewsColumn.PROJECTION_TEXT, null, null,
				null);
		// Columns 0, 1, 3 and 6 are read as id, title, author and content, the same indices
		// onResume uses. The author field is then set to the default author, which onResume
		// replaces with the stored author in edit state.
		if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
			textID = mCursor.getLong(0);
			originalTextTitleText = mCursor.getString(1);
			originalTextAuthorText = mCursor.getString(3);
			originalTextContentText = mCursor.getString(6);
		}
		// 默认作者
		textAuthorText.setText(getDefaultAuthor());
		
		Log.e(TAG, "end of onCreate()");
	}
	
	// 计算字数
	private void textCountSet() {
		// Counts UTF-16 chars of the content, so "abc" shows 3 and a character outside the Basic
		// Multilingual Plane counts as 2.
		String textContent = textContentText.getText().toString();
		textCountView.setText(String.valueOf(textContent.length()));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only the edit state reloads the fields from the cursor, so an insert screen keeps what
		// was typed, while an edit screen is reset to the cursor's current row.
		if (mCursor != null && mCursor.getCount() > 0
				&& mCursor.moveToFirst()) {
			Log.e(TAG + ":onResume", "count:" + mCursor.getColumnCount());
			if (mState == STATE_EDIT) {
				String title = mCursor.getString(1);
				String author = mCursor.getString(3);
				String content = mCursor.getString(6);
				Log.e(TAG + ":onResume", "title:" + title + "author:"
						+ author + "content:" + content);
				textTitleText.setText(title);
				textAuthorText.setText(author);
				textContentText.setText(content);
			}
		}

		// get attachment counter.
		Cursor attCursor = DocHelper.getAttachsCursor(mContext, textID);
		// If the query returns null, attCounter keeps its previous value; with 3 attachments the
		// button reads 附件(3).
		if (attCursor != null) {
			attCounter = attCursor.getCount();
			attCursor.close();
		}
		if (attCounter > 0) {
			attachBtn.setText("附件(" + attCounter + ")");
		} else {
			attachBtn.setText("附件");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// A null cursor means updateText or deleteText has already handled the row, so nothing is
		// auto-saved.
		if (mCursor != null) {

			boolean needSave = false;
			if (mState == STATE_INSERT) {
				String title = textTitleText.getText().toString();
				String text = textContentText.getText().toString();
				String author = textAuthorText.getText().toString();

				// An insert screen counts as untouched when title and content are blank and the
				// author still equals the non-blank default; only then is the save skipped.
				boolean authorIsUnchange = !StringUtils.isBlank(author)
						&& author.equals(getDefaultAuthor()) ? true
						: false;
				if (StringUtils.isBlank(title) && StringUtils.isBlank(text)
						&& authorIsUnchange) {
					needSave = false;
				} else {
					needSave = true;
				}
			} else {
				// In edit state a save happens only when some field differs from the values loaded
				// in onCreate.
				if (isModified()) {
					needSave = true;
				}
			}
			if (needSave) {
				// Write our text back to the provider.
				ContentValues values = new ContentValues();
				// Unlike updateText, this save leaves status, media id and modification date as
				// they were.
				values.put("TEXT_TITLE", InfoHelper
						.replaceEnter(textTitleText.getText().toString()));
				values.put("TEXT_AUTHOR", textAuthorText.getText()
						.toString());
				values.put("TEXT_CONTENT", textContentText.getText()
						.toString());

				getContentResolver().update(mUri, values, null, null);

				// Tell the user we saved the text.
				Toast.makeText(TextActivity.this,
						getString(R.string.text_auto_save), Toast.LENGTH_SHORT)
						.show();
			}
		}

	}

	/**
	 * Closing and nulling the cursor first makes the following onPause skip its save, so the
	 * deleted row is not written back.
	 */
	private void deleteText() {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
			getContentResolver().delete(mUri, null, null);
			textTitleText.setText("");
		}
	}

	/**
	 * Writes all fields with the given status (0 for drafts and failed submits, 1 after a
	 * successful one), a media id of 0 and the current time in milliseconds, then finishes with
	 * RESULT_CANCELED. If the cursor is already null the write is skipped but the activity still
	 * finishes.
	 */
	private void updateText(int status) {
		if (mCursor != null) {
			// Write our text back to the provider.
			mCursor.close();
			mCursor = null;

			ContentValues values = new ContentValues();
			values.put("TEXT_TITLE", InfoHelper
					.replaceEnter(textTitleText.getText().toString()));
			values.put("TEXT_AUTHOR", textAuthorText.getText()
					.toString());
			values.put("TEXT_CONTENT", textContentText.getText()
					.toString());
			values.put("TEXT_STATUS", String.valueOf(status));
			values.put("TEXT_MEDIAID", String.valueOf(0));
			Long now = Long.valueOf(System.currentTimeMillis());
			values.put("DATE_LASTMODIFIED", now);

			Log.e(TAG + ":onPause", mUri.toString());
			Log.e(TAG + ":onPause", values.toString());

			getContentResolver().update(mUri, values, null, null);

		}
		setResult(RESULT_CANCELED);
		finish();

	}

	/**
	 * Checks title, author and content in that order; the first blank one gets focus and a toast,
	 * and the method returns true only when none is blank.
	 */
	private boolean submitCheck() {
		boolean isSubmit = false;
		String title = textTitleText.getText().toString();
		String author = textAuthorText.getText().toString();
		String text = textContentText.getText().toString();
		if (StringUtils.isBlank(title)) {
			isSubmit = false;

			textTitleText.requestFocus();
			Toast.makeText(TextActivity.this, "稿件标题不能为空！",
					Toast.LENGTH_SHORT).show();

		} else if (StringUtils.isBlank(author)) {
			isSubmit = false;

			textAuthorText.requestFocus();
			Toast.makeText(TextActivity.this, "稿件作者不能为空！",
					Toast.LENGTH_SHORT).show();

		} else if (StringUtils.isBlank(text)) {
			isSubmit = false;

			textContentText.requestFocus();
			Toast.makeText(TextActivity.this, "稿件内容不能为空！",
					Toast.LENGTH_SHORT).show();

		} else {
			isSubmit = true;
		}

		return isSubmit;
	}

	@Override
	protected boolean isModified() {
		// True when any of the three fields differs from its loaded value; for example, changing
		// only the author makes it true.
		return !(textTitleText.getText().toString()
				.equals(originalTextTitleText)
				&& textAuthorText.getText().toString().equals(
						originalTextAuthorText) && textContentText.getText()
				.toString().equals(originalTextContentText));
	}

	final private String textSubmit() {

		// Text fields pass through JSONHelper.String2Json before sending. The last flag is true
		// when the first server type entry parses to 2, and parseInt throws if that entry is not a
		// number.
		Map<Object, Object> datas = new HashMap<Object, Object>();
		datas.put("title", JSONHelper.String2Json(textTitleText.getText()
				.toString()));
		datas.put("author", JSONHelper.String2Json(textAuthorText.getText()
				.toString()));
		datas.put("content", JSONHelper.String2Json(textContentText.getText()
				.toString()));
		datas.put("textID", textID);

		return DocHelper.textSubmit(mContext, oHttpRequest, loginMsg, datas,
				dialog, true, 2 == Integer.parseInt(getServerType()[0]));
	}

	/**
	 * The Handler is created along with the activity on the main thread, so handleMessage runs
	 * there and may touch the views and the dialog for results posted from UploadThread.
	 */
	Handler uploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Bundle data = msg.getData();
			textsubmitResult = data.getString("textsubmitResult");

			if (dialog != null) {
				dialog.dismiss();
			}
			String notify = "";
			// Both branches store the row through updateText, with status 0 when the server reply
			// is an error and 1 otherwise.
			if (oHttpRequest.isErrorInfo(textsubmitResult)) {
				notify = getString(R.string.text_write_submit_error);
				TextActivity.this.finish();
				TextActivity.this.updateText(0);
			} else {
				notify = getString(R.string.text_submit_success);
				TextActivity.this.finish();
				TextActivity.this.updateText(1);
			}
			Toast.makeText(TextActivity.this, notify, Toast.LENGTH_SHORT)
					.show();
		}
	};

	class UploadThread implements Runnable {
		/**
		 * Runs off the UI thread because textSubmit calls the HTTP request interface; the result
		 * goes back in a Message bundle under the key textsubmitResult.
		 */
		public void run() {
			textsubmitResult = textSubmit();

			// 以下方法可以更新进度
			dialog.incrementProgressBy(1);

			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("textsubmitResult", textsubmitResult);
			msg.setData(data);
			uploadHandler.sendMessage(msg);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results reach the base class; canceled or failed ones are ignored.
		if (resultCode == RESULT_OK)
			super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Back in insert state on an untouched screen deletes the row inserted in onCreate. This
		// check runs for both the down and up events of the key, and deleteText does nothing on
		// the second one because the cursor is already null.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& mState == STATE_INSERT) {
			String title = textTitleText.getText().toString();
			String text = textContentText.getText().toString();
			String author = textAuthorText.getText().toString();

			boolean authorIsUnchange = !StringUtils.isBlank(author)
					&& author.equals(getDefaultAuthor()) ? true : false;
			if (StringUtils.isBlank(title) && StringUtils.isBlank(text)
					&& authorIsUnchange) {
				Log.e(TAG + ":onPause", "the title and content is null, "
						+ "delete it...");
				setResult(RESULT_CANCELED);
				deleteText();
			}
		}

		return super.dispatchKeyEvent(event);
	}

}
