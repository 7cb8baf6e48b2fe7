package com.galvovex.mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.bean.Image;
import com.galvovex.mobile.bean.Text;
import com.galvovex.mobile.common.DocHelper;
import com.galvovex.mobile.common.FileUtils;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.InfoHelper;
import com.galvovex.mobile.common.JSONHelper;
import com.galvovex.mobile.common.MediaUtils;
import com.galvovex.mobile.common.StringUtils;
import com.galvovex.mobile.provider.NewsColumn;
import com.galvovex.mobile.provider.TextDBHelper;

import java.util.HashMap;
import java.util.Map;
import com.galvovex.mobile.activity.BaseActivity;

public class MultiMediaNewActivity extends BaseActivity {

	private static final String TAG = "MultiMediaNewActivity";

	/** 请求选择视频标志 */
	protected static int REQUEST_CODE_GETVIDEO = 2;

	/** 请求选择音频标志 */
	protected static int REQUEST_CODE_GETAUDIO = 3;

	/** 请求录制视频标志 */
	protected static int REQUEST_CODE_CAMER_VIDEO = 4;

	/** 请求录制音频标志 */
	protected static int REQUEST_CODE_MAKE_AUDIO = 5;

	/** 视频标题控件 */
	protected static EditText titleEditText;

	/** 视频作者控件 */
	protected static EditText authorEditText;

	/**  文字内容  */
	private static EditText contentEditText;

	/**  视频参数控件  */
	private static TextView paramTextView;

	/** 进度条 */
	private static ProgressBar progressBar;

	private static AlertDialog videoDialog;

	/**  进度  */
	private static ProgressDialog dialog = null;

	/** 删除文件控件 */
	protected static Button docDeleteBtn;

	/** 发布控件 */
	protected static Button docSubmitBtn;

	/** 草稿控件 */
	protected static Button docSaveDraftBtn;

	/** 视频选择控件 */
	protected static ImageButton multiChoose;

	protected static ImageView imageView;

	/** 记录uri */
	protected Uri mUri;

	/** 服务器连接对象 */
	protected HttpRequestInterface oHttpRequest;

	private boolean opSuccess;

	/**  视频文件路径  */
	private String filePath = "";

	/**  视频格式  */
	private String fileFormat = "";

	/**  textID  */
	private long textID = 0;

	/**  imageID  */
	private long imageID = 0;

	private boolean needSave = true;

	/**  原始标题  */
	private String originalTextTitleText = "";

	/**  原始作者  */
	private String originalTextAuthorText = "";

	/**  原始内容  */
	private String originalTextContentText = "";

	/**  原始文件路径  */
	private String originalTextFilePath = "";

	private Cursor mCursor;

	/**
	 * Runs on the main thread and receives the message UploadThread posts 500 ms after the upload
	 * ends. The activity is closed only when the progress dialog exists; a toast then reports the
	 * opSuccess flag carried in the message bundle.
	 */
	Handler uploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			opSuccess = data.getBoolean("opSuccess");

			// The dialog field is static and is set by the submit button just before the upload
			// thread starts.
			if (dialog != null) {
				dialog.dismiss();
				finish();
			}

			if (opSuccess) {
				Toast.makeText(mContext,
						getString(R.string.multimedia_submit_success),
						Toast.LENGTH_LONG).show();

			} else {
				Toast.makeText(mContext,
						getString(R.string.multimedia_write_submit_error),
						Toast.LENGTH_LONG).show();

			}
		}
	};

	/**
	 * Receives what == 1 from BitmapGetThread after middleBitmap, imageID and filePath have been
	 * set. It re-enables the buttons, shows the thumbnail and fills the format and size line.
	 * Other message codes are ignored.
	 */
	Handler bitmapGetHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				setProgressBar(false);
				setProgressBarIndeterminateVisibility(false);
				imageView.setImageBitmap(middleBitmap);
				paramTextView.setVisibility(View.VISIBLE);
				paramTextView.setText(getParam(FileUtils
						.getFileFormat(filePath), FileUtils
						.getFileSize(FileUtils.getFileSize(filePath))));

			}
		}
	};

	/**
	 * Thumbnail record built by BitmapGetThread, holding the media path and the scaled thumbnail
	 * bytes stored through DocHelper.imageCreate.
	 */
	private Image image;

	/**
	 * Stays null when getMediaBitmap returns null; the image view is then given a null bitmap and
	 * shows nothing.
	 */
	private Bitmap middleBitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView. The title-bar spinner it enables is toggled while a
		// thumbnail loads.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// instance is used as the Context for the ProgressDialog and the AlertDialog, which need
		// an activity rather than the application context in mContext.
		instance = this;
		this.mContext = this.getApplicationContext();
		this.loginMsg = getSharedPreferences("loginMsg", MODE_PRIVATE);
		setContentView(R.layout.multimedia_new);
		oHttpRequest = new HttpRequestInterface();

		// 获得Intent
		Intent intent = this.getIntent();
		String action = intent.getAction();
		if (!StringUtils.isBlank(action)) {// 不等于空
			// Only this action puts the activity in edit mode. Any other action, or none, leaves
			// mUri null and starts a new item.
			if ("com.galvovex.action.EDIT_MULTIMEDIA".equals(action)) {
				mUri = intent.getData();
			}
		}
		setTitle("传视音频");
		this.initLayoutView();
		this.setOnClickListener();
		// In edit mode the fields come from the stored row. Otherwise the author is prefilled with
		// the default so that onPause can tell an untouched author from an edited one.
		if (mUri != null) {
			this.initMultiMediaInfo();
		} else {
			authorEditText.setText(getDefaultAuthor());
		}
	}

	/** 初始化页面视图 */
	protected void initLayoutView() {

		// The views are kept in static fields. initLayoutView must run before setOnClickListener
		// and initMultiMediaInfo, because both dereference these fields.
		progressBar = (ProgressBar) findViewById(R.id.multimedia_progressBar);
		paramTextView = (TextView) findViewById(R.id.multimedia_param);

		titleEditText = (EditText) findViewById(R.id.multimedia_title);
		authorEditText = (EditText) findViewById(R.id.multimedia_author);
		contentEditText = (EditText) findViewById(R.id.multimedia_content);

		docDeleteBtn = (Button) findViewById(R.id.multimedia_delete);
		docSaveDraftBtn = (Button) findViewById(R.id.multimedia_saveDraft);
		docSubmitBtn = (Button) findViewById(R.id.multimedia_submit);
		multiChoose = (ImageButton) findViewById(R.id.multimedia_choose);

		imageView = (ImageView) findViewById(R.id.multimedia_logo);

	}

	protected void setOnClickListener() {

		// Clearing needSave after the explicit save stops the onPause that follows finish() from
		// saving again and showing a second toast.
		docSaveDraftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textSave();
				needSave = false;
				Toast.makeText(mContext, "保存到草稿箱。", Toast.LENGTH_SHORT).show();
				finish();
			}
		});

		docSubmitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a true result from this check starts the upload. The empty string and the
				// false flag are fixed arguments of this screen.
				boolean checkSuccess = DocHelper.submitCheckMulti(mContext,
						titleEditText.getText().toString(), authorEditText
								.getText().toString(), contentEditText
								.getText().toString(), "", filePath, false);
				if (checkSuccess) {
					// The horizontal dialog starts at 0. It is handed to allMediaSubmit,
					// UploadThread adds 1 after the work, and uploadHandler dismisses it.
					dialog = new ProgressDialog(instance);
					dialog.setTitle("提交中...");
					dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					dialog.setProgress(0);
					dialog.setIndeterminate(false);
					dialog.setCancelable(true);
					dialog.show();

					// 启动新的线程处理业务,防止UI主线程阻塞.
					Thread thread = new Thread(new UploadThread());
					// Network work runs off the UI thread, and its outcome returns through
					// uploadHandler.
					thread.start();

				}
			}
		});

		multiChoose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index order matters: fileChoose maps 0 to the video picker, 1 to the audio
				// picker and 2 to video capture.
				CharSequence[] items = { "手机视频", "手机音频", "视频拍摄" };
				fileChoose(items);
			}
		});

		docDeleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes the stored thumbnail record, then resets imageID to 0 and filePath to ""
				// so a later save stores no file.
				paramTextView.setText("");
				paramTextView.setVisibility(View.GONE);
				imageView.setImageBitmap(null);
				DocHelper.imageDelete(mContext, imageID);
				imageID = 0;
				filePath = "";
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();

		// For a new item, the draft counts as modified when the title, content or file path is
		// non-blank, or when the author is not the default. For example, clearing the author field
		// alone makes author blank, so authorMod is true and a draft is saved. In edit mode the
		// fields are compared with the loaded snapshot instead.
		boolean isModified = false; // 记录文件信息是否已修改
		if (mUri == null) {
			// 先把输入的标题和内容赋值
			String title = titleEditText.getText().toString();
			String content = contentEditText.getText().toString();
			String author = authorEditText.getText().toString();

			// 文章作者修改过
			boolean authorMod;
			// authorMod is false only when the author is non-blank and equals the default author.
			if (!StringUtils.isBlank(author)
					&& author.equals(this.getDefaultAuthor())) {
				authorMod = false;
			} else {
				authorMod = true;
			}
			if (StringUtils.isBlank(title) && authorMod == false
					&& StringUtils.isBlank(content)
					&& StringUtils.isBlank(filePath)) {
				isModified = false;
			} else {
				isModified = true;
			}
		} else {
			if (this.isModified()) {
				isModified = true;
			}
		}
		// needSave is false after an explicit draft save or an upload, and that suppresses this
		// automatic save.
		if (isModified && needSave) {
			textSave();
			Toast.makeText(mContext, "保存到草稿箱。", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with no data Intent is ignored entirely, whatever its codes.
		if (data != null) {
			if (requestCode == REQUEST_CODE_CAMER_VIDEO
					|| requestCode == REQUEST_CODE_GETVIDEO
					|| requestCode == REQUEST_CODE_MAKE_AUDIO
					|| requestCode == REQUEST_CODE_GETAUDIO) {

				if (resultCode == RESULT_OK) {
					// super.onActivityResult is reached only for these four request codes with
					// RESULT_OK.
					super.onActivityResult(requestCode, resultCode, data);

					Uri uriVideo = data.getData();
					String thisFilePath = InfoHelper
							.getAbsolutePathFromNoStandardUri(uriVideo);
					// If the helper cannot resolve a path, the content resolver is queried and the
					// "_data" column of the first row is used. The cursor is closed either way.
					if (StringUtils.isBlank(thisFilePath)) {
						Cursor cursor = this.getContentResolver().query(
								uriVideo,
								null,
								null,
								null,
								null);
						if (cursor != null && cursor.moveToNext()) {
							thisFilePath = cursor.getString(cursor
									.getColumnIndex("_data"));
						}
						if (cursor != null) {
							cursor.close();
						}
					}
					// Disables the buttons until bitmapGetHandler re-enables them. The early
					// return below restores them itself.
					setProgressBar(true);

					setProgressBarIndeterminateVisibility(true);
					String attFormat = FileUtils.getFileFormat(thisFilePath);
					// Only picked files are type-checked, by mapping the extension through
					// MediaUtils.getContentType to "video" or "audio". Recorded files skip this
					// check.
					if (requestCode == REQUEST_CODE_GETVIDEO
							|| requestCode == REQUEST_CODE_GETAUDIO) {
						if (!("video".equals(MediaUtils
								.getContentType(attFormat)))
								&& !("audio".equals(MediaUtils
										.getContentType(attFormat)))) {
							setProgressBarIndeterminateVisibility(false);
							setProgressBar(false);
							Toast.makeText(mContext, "请选择视音频文件！",
									Toast.LENGTH_SHORT).show();
							return;
						}
					}

					// The previous selection is cleared and its stored thumbnail deleted. filePath
					// stays "" until BitmapGetThread finishes and replaces imageID and filePath.
					filePath = "";
					imageView.setImageBitmap(null);
					paramTextView.setText("");
					DocHelper.imageDelete(mContext, imageID);
					Thread thread = new Thread(new BitmapGetThread(
							thisFilePath));
					thread.start();
				}
			}

		}
	}

	/**
	 * 更新视音频信息
	 * */
	protected void initMultiMediaInfo() {
		// Columns are read by position (0 id, 1 title, 3 author, 6 content, 7 file path, 10 image
		// id), so these indices must match the order of NewsColumn.PROJECTION_TEXT.
		mCursor = managedQuery(mUri, NewsColumn.PROJECTION_TEXT, null, null,
				null);
		// An empty result leaves the fields blank and both ids at 0, so a later save creates a new
		// row.
		if (mCursor != null && mCursor.moveToFirst() && mCursor.getCount() > 0) {
			Log.e(TAG + ":onResume", "count:" + mCursor.getColumnCount());
			textID = mCursor.getLong(0);
			imageID = mCursor.getLong(10);
			// 文件路径
			this.filePath = mCursor.getString(7);

			this.originalTextTitleText = mCursor.getString(1);
			this.originalTextAuthorText = mCursor.getString(3);
			this.originalTextContentText = mCursor.getString(6);
			// These originals are the snapshot that isModified compares against.
			this.originalTextFilePath = mCursor.getString(7);

			titleEditText.setText(this.originalTextTitleText);
			authorEditText.setText(this.originalTextAuthorText);
			contentEditText.setText(this.originalTextContentText);

			// A thumbnail is shown only for a positive imageID with a stored Image; its middle
			// bytes are decoded for the view.
			if (imageID > 0) {
				Image image = DocHelper.getImage(mContext, imageID);
				if (image != null) {
					byte[] buffer = image.getMiddleArr();
					fileFormat = FileUtils.getFileFormat(filePath);
					imageView.setImageBitmap(InfoHelper
							.getPicFromBytes(buffer, null));
					paramTextView.setVisibility(View.VISIBLE);
					paramTextView.setText(getParam(fileFormat,
							FileUtils.getFileSize(FileUtils
									.getFileSize(filePath))));
				}
			}
		}
	}

	private void fileChoose(CharSequence[] items) {
		videoDialog = new AlertDialog.Builder(instance).setTitle("插入视音频")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 3) {
							finish();
							Intent intent = new android.content.Intent(
									"android.provider.MediaStore.RECORD_SOUND");
							startActivityForResult(intent,
									REQUEST_CODE_MAKE_AUDIO);

						} else if (item == 2) {
							// 视频录制
							Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
							// A value of 0 for EXTRA_VIDEO_QUALITY asks the recorder for low
							// quality.
							intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
							startActivityForResult(intent,
									REQUEST_CODE_CAMER_VIDEO);

						} else if (item == 1) {
							Intent innerIntent = new Intent(
									Intent.ACTION_GET_CONTENT);
							// The audio picker is limited to audio/mpeg, while the video picker
							// accepts any video type.
							innerIntent.setType("audio/mpeg");
							Intent wrapperIntent = Intent.createChooser(
									innerIntent, null);
							startActivityForResult(wrapperIntent,
									REQUEST_CODE_GETAUDIO);

						} else {
							Intent innerIntent = new Intent(
									Intent.ACTION_GET_CONTENT);
							innerIntent.setType("video/*");
							Intent wrapperIntent = Intent.createChooser(
									innerIntent, null);
							startActivityForResult(wrapperIntent,
									REQUEST_CODE_GETVIDEO);
						}
					}
				}).create();
		videoDialog.show();
	}

	/**
	 * The blank check reads the filePath field, not the arguments. With a non-blank filePath and
	 * format "mp4", the result is "格式：mp4 " followed by "大小：" and the size text.
	 */
	private String getParam(String fromat, String fileSize) {
		StringBuffer infoBuffer = new StringBuffer();
		if (!StringUtils.isBlank(filePath)) {
			infoBuffer.append("格式：").append(fromat).append(" ");
			infoBuffer.append("大小：").append(fileSize);
		} else {
			infoBuffer.append("未选择视音频！");
		}
		return infoBuffer.toString();
	}

	@Override
	protected boolean isModified() {
		boolean isModified = false; 
		if (!(titleEditText.getText().toString()
				.equals(this.originalTextTitleText)
				&& authorEditText.getText().toString()
						.equals(this.originalTextAuthorText)
					&& contentEditText.getText().toString()
							.equals(this.originalTextContentText) 
						&& filePath
								.equals(this.originalTextFilePath))) {
			isModified = true;
		}
		return isModified;
	}

	/**
	 * 保存到草稿箱。
	 * 
	 * @return textID 返回存入文章的id
	 * */
	private long textSave() {
		// Builds a Text with media id 2, status 0 and group 0. A positive textID updates the
		// existing row; otherwise a row is created and its id kept, so later saves update it
		// instead of adding duplicates.
		TextDBHelper textDB = new TextDBHelper(mContext);

		// 存入数据库新闻信息数据表
		Text text = new Text();
		text.setTextID(this.textID);
		text.setTextTitle(InfoHelper.replaceEnter(titleEditText.getText()
				.toString()));
		// 2--表示视频类型
		text.setTextMediaID(2);
		text.setTextAuthor(authorEditText.getText().toString());
		text.setTextStatus(0);
		text.setTextSource("");
		text.setTextContent(contentEditText.getText().toString());
		text.setFilePath(filePath);
		text.setImageID(imageID);
		text.setGroupID(0);

		try {
			textDB.open();
			if (this.textID > 0) {
				textDB.update(text);
				this.textID = text.getTextID();
			} else {
				this.textID = textDB.create(text);
			}
		} finally {
			// The database is closed in finally, so it is closed even if create or update throws.
			textDB.close();
		}
		return this.textID;
	}

	/**
	 * 保存到数据库，submitFlag为true时再上传到服务器。
	 * 
	 * @param submitFlag
	 *            是否提交到服务器，true：是；false：否
	 * @return 不提交时本地保存成功则返回true；提交时服务器上传成功则返回true，否则返回false
	 * */
	private boolean dealMulti(boolean submitFlag) {
		// Local success means textSave returned a positive id. When submitting, the server result
		// overrides it, so a failed local save followed by a successful upload still returns true.
		boolean dealSuccess = false;

		// 保存到草稿箱。
		long theTextID = textSave();
		if (theTextID > 0) {
			dealSuccess = true;
		}

		if (submitFlag) {

			// 网络操作
			Map<Object, Object> fileMsg = new HashMap<Object, Object>();

			// 标题作者
			fileMsg.put("title", JSONHelper.String2Json(titleEditText.getText()
					.toString()));

			// Each field is encoded with JSONHelper.String2Json before it is sent.
			fileMsg.put("author", JSONHelper.String2Json(authorEditText
					.getText().toString()));

			fileMsg.put("content", JSONHelper.String2Json(contentEditText
					.getText().toString()));

			String result = DocHelper.allMediaSubmit(mContext, oHttpRequest,
					loginMsg, fileMsg, filePath,
					"/Service/v1/Article.mvc/UploadVideoDoc?format=json",
					true, dialog);

			// Only a response that isErrorInfo does not flag marks the saved row as submitted.
			if (!oHttpRequest.isErrorInfo(result)) {
				dealSuccess = true;

				// 更新提交状态
				DocHelper.updateSubmitStatus(mContext, theTextID);
			} else {
				dealSuccess = false;
			}
		}

		return dealSuccess;
	}

	/**
	 * 视音频中间控件加载进度条
	 * 
	 * @param display
	 * 
	 * */
	private void setProgressBar(boolean display) {
		// Greys and disables the save, submit and delete buttons, leaving the chooser button
		// active.
		if (display) {
			progressBar.setVisibility(View.VISIBLE);
			docSaveDraftBtn.setClickable(false);
			docSubmitBtn.setClickable(false);
			docDeleteBtn.setClickable(false);
			docSaveDraftBtn.setTextColor(Color.GRAY);
			docSubmitBtn.setTextColor(Color.GRAY);
			docDeleteBtn.setTextColor(Color.GRAY);

		} else {
			progressBar.setVisibility(View.GONE);
			docSaveDraftBtn.setClickable(true);
			docSubmitBtn.setClickable(true);
			docDeleteBtn.setClickable(true);
			docSaveDraftBtn.setTextColor(Color.BLACK);
			docSubmitBtn.setTextColor(Color.BLACK);
			docDeleteBtn.setTextColor(Color.BLACK);
		}
	}

	/**
	 * 获取视音频图片
	 */
	class BitmapGetThread implements Runnable {

		private String theFilePath;

		public BitmapGetThread(String theFilePath) {
			this.theFilePath = theFilePath;
		}

		@Override
		public void run() {
			// 获取文件名称
			Bitmap middle = getMediaBitmap(FileUtils.getFileName(theFilePath),
					3, 0);
			if (middle != null) {
				middleBitmap = InfoHelper.getScaleBitmap(middle, Math.min(
						getScreen().getWidth(), getScreen().getHeight()));
			}

			image = new Image();
			image.setFilePath(theFilePath);
			// Any exception here is swallowed, and the Image is then stored without middle bytes.
			try {
				image.setMiddleArr(InfoHelper.readStream(InfoHelper
						.getInputStream(middleBitmap)));
			} catch (Exception e) {
			}

			// imageID and filePath are written on this worker thread before the message asks the
			// main thread to update the views.
			imageID = DocHelper.imageCreate(mContext, image);
			image.setImageID(imageID);
			filePath = theFilePath;
			bitmapGetHandler.sendEmptyMessage(1);

		}
	}

	/**
	 * 上传触发线程。
	 */
	class UploadThread implements Runnable {
		public void run() {
			opSuccess = dealMulti(true);

			// The single increment is made only after dealMulti has finished.
			dialog.incrementProgressBy(1);

			// Prevents the onPause that follows finish() from saving the already uploaded item as
			// a draft again.
			needSave = false;

			Message message = new Message();
			Bundle b = new Bundle();
			b.putBoolean("opSuccess", opSuccess);
			message.setData(b);
			// The result reaches uploadHandler 500 ms later on the main thread.
			uploadHandler.sendMessageDelayed(message, 500);
		}
	}

}
