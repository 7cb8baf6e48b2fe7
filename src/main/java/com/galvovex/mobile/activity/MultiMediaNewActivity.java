/*
 * Edits a video or audio draft. The form is filled either from a stored text row named by the
 * intent's data URI or from defaults. The user can pick or record a media file, then save the form
 * as a local draft through TextDBHelper or submit it over HTTP. Picking a file starts
 * BitmapGetThread, which builds a thumbnail, stores it as an Image and signals bitmapGetHandler on
 * the main thread. Submitting starts UploadThread, which saves, uploads through DocHelper and
 * reports to uploadHandler. textID, imageID and filePath are shared between the UI thread and
 * these workers, and onPause saves a draft automatically while needSave is still set.
 */
package com.galvovex.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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

import com.galvovex.mobile.R;
import com.galvovex.mobile.bean.Image;
import com.galvovex.mobile.bean.Text;
import com.galvovex.mobile.common.DocHelper;
import com.galvovex.mobile.common.FileUtils;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.InfoHelper;
import com.galvovex.mobile.common.JSONHelper;
import com.galvovex.mobile.common.MediaUtils;
import com.galvovex.mobile.common.StringUtils;
import com.galvovex.mobile.common.UrlConstants;
import com.galvovex.mobile.provider.NewsColumn;
import com.galvovex.mobile.provider.TextDBHelper;

import java.util.HashMap;
import java.util.Map;

public class MultiMediaNewActivity extends BaseActivity {
	
	private static final String TAG = "MultiMediaNewActivity";
	/**
	 * Views are kept in static fields, assigned by initLayoutView during onCreate and read by the
	 * listeners, handlers and worker threads.
	 */
	protected static Button docDeleteBtn;
	protected static Button docSaveDraftBtn;	
	protected static Button docSubmitBtn;
	protected static EditText titleEditText;  
	protected static EditText authorEditText;
	private static EditText contentEditText;
	private static EditText categoryTitleEditText;
	protected static ImageButton multiChoose;
	private static Button multiCategory;
	protected static ImageView imageView;
	private Cursor mCursor;
	protected Uri mUri; 
	protected HttpRequestInterface oHttpRequest; 
	/**
	 * Result of the last upload, written by UploadThread and read back from the message in
	 * uploadHandler.
	 */
	private boolean opSuccess;
	/**
	 * Absolute path of the chosen media file; an empty string means no file is chosen, which
	 * getParam, onPause and the submit check all rely on.
	 */
	private String filePath = "";
	private String fileFormat = "";
	/**
	 * Id of the draft row; it stays 0 until the first textSave creates a row, after which every
	 * save updates that same row.
	 */
	private long textID = 0;
	/**
	 * Id of the thumbnail Image row; 0 means there is no thumbnail, and the delete button resets
	 * it to 0.
	 */
	private long imageID = 0; 
	/**
	 * Cleared after an explicit draft save or an upload, so onPause does not save a second time
	 * while the activity finishes.
	 */
	private boolean needSave = true;
	private static TextView paramTextView;
	private static ProgressBar progressBar;
	/**
	 * Request codes for the media pickers and recorders; onActivityResult handles a file only when
	 * one of these returns with RESULT_OK. The category picker uses 103 instead.
	 */
	protected static int REQUEST_CODE_GETVIDEO = 2;
	protected static int REQUEST_CODE_GETAUDIO = 3;
	protected static int REQUEST_CODE_CAMER_VIDEO = 4;
	protected static int REQUEST_CODE_MAKE_AUDIO = 5;
	private static AlertDialog videoDialog;
	/**
	 * Progress dialog of the running upload; it is handed to DocHelper.allMediaSubmit and stepped
	 * by UploadThread.
	 */
	private static ProgressDialog dialog = null;
	
	/**
	 * Values as loaded from the stored row, compared by isModified; they stay empty for a new
	 * draft.
	 */
	private String originalTextTitleText = "";
	private String originalTextAuthorText = "";
	private String originalTextContentText = "";
	private String originalTextFilePath = "";
	private static String originalTextCategoryTitle = "";
	private static String originalTextCategoryID = "";
	/**
	 * Current category id and title, seeded from getCategoryInfo, replaced by the stored row or
	 * the category picker, and both saved and submitted with the text.
	 */
	private static String strCategoryID = "";
	private static String strCategoryTitle = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    
				
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		instance = this;
		mContext = this.getApplicationContext();
		loginMsg = getSharedPreferences("loginMsg", Context.MODE_PRIVATE);
		
		oHttpRequest = new HttpRequestInterface();
		
		// Index 0 of the returned array holds the title and index 1 holds the id.
		String[] categoryInfo = getCategoryInfo();
		strCategoryID = categoryInfo[1];
		strCategoryTitle = categoryInfo[0];

		Intent intent = getIntent();
		String action = intent.getAction(); 
		// Only the edit action loads an existing row; any other action leaves mUri null, so the
		// form starts with the default author and category.
		if (!StringUtils.isBlank(action) && "com.galvovex.action.EDIT_MULTIMEDIA".equals(action)) {
			mUri = intent.getData();
		}
		// Views must be bound before listeners are attached and before the form is filled, because
		// both steps go through the static view fields.
		setContentView(R.layout.multimedia_new);
		setTitle("传视音频");
		initLayoutView();
		setOnClickListener();
		if (mUri != null) {
			initMultiMediaInfo();
		} else {
			authorEditText.setText(getDefaultAuthor());
			categoryTitleEditText.setText(strCategoryTitle);
		}
		// Server types 1 and 4 keep the category field and button; every other type hides and
		// disables them. A non-numeric first entry makes parseInt throw.
		int iServerType = Integer.parseInt(getServerType()[0]);
		if (1==iServerType || 4==iServerType) {
			//采编和采集上稿，需要显示栏目选择项
		} else {
			categoryTitleEditText.setVisibility(View.GONE);
			categoryTitleEditText.setEnabled(false);
			multiCategory.setVisibility(View.GONE);
			multiCategory.setEnabled(false);
		}
	}
	
	protected void initLayoutView() {  
		progressBar = (ProgressBar) findViewById(R.id.multimedia_progressBar);
		paramTextView = (TextView) findViewById(R.id.multimedia_param);
		titleEditText = (EditText) this.findViewById(R.id.multimedia_title);
		authorEditText = (EditText) this.findViewById(R.id.multimedia_author);
		contentEditText = (EditText) this.findViewById(R.id.multimedia_content);
		categoryTitleEditText = (EditText) this.findViewById(R.id.multimedia_category);
		docDeleteBtn = (Button) this.findViewById(R.id.multimedia_delete);
		docSaveDraftBtn = (Button) this.findViewById(R.id.multimedia_saveDraft);
		docSubmitBtn = (Button) this.findViewById(R.id.multimedia_submit);
		multiCategory = (Button) this.findViewById(R.id.imb_multimedia_category);
		multiChoose=(ImageButton)findViewById(R.id.multimedia_choose); 
		imageView=(ImageView) findViewById(R.id.multimedia_logo);
	}
	
	protected void setOnClickListener() {
		// The category field and the category button both open CategoryActivity with request code
		// 103; the choice returns to onActivityResult.
		categoryTitleEditText.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View view) {
				Intent intent = new Intent();  
				Bundle bundle = new Bundle();
				bundle.putString("originOfClassName", "MultiMediaNewActivity");
				bundle.putString("requestCode", "103");
				bundle.putString("categoryTitle", "稿件分类");
				bundle.putString("categoryUrl", UrlConstants.URL_GET_CATEGORY_DATA);
				intent.putExtras(bundle);
				intent.setClass(MultiMediaNewActivity.this, CategoryActivity.class);  
				startActivityForResult(intent, 103);
			}
		});
		multiCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();  
				Bundle bundle = new Bundle();
				bundle.putString("originOfClassName", "MultiMediaNewActivity");
				bundle.putString("requestCode", "103");
				bundle.putString("categoryTitle", "稿件分类");
				bundle.putString("categoryUrl", UrlConstants.URL_GET_CATEGORY_DATA);
				intent.putExtras(bundle);
				intent.setClass(MultiMediaNewActivity.this, CategoryActivity.class);  
				startActivityForResult(intent, 103);
			}
		});
		docSaveDraftBtn.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View arg0) {
				// needSave is cleared before finish, so the onPause that follows does not store
				// the same draft again.
				textSave();
				needSave = false;
				Toast.makeText(mContext, "保存到草稿箱。", Toast.LENGTH_SHORT).show();
				finish();
			}	
		});
		docSubmitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Types 1 and 4 pass isCaiJi as true to the check. The progress dialog and the
				// upload thread start only when the check passes, which keeps the network work off
				// the UI thread.
				int iServerType = Integer.parseInt(getServerType()[0]);
				boolean isCaiJi = false;
				if (1==iServerType || 4==iServerType) {
					isCaiJi = true;
				}
				
				boolean checkSuccess = DocHelper.submitCheckMulti(mContext, titleEditText.getText().toString(), 
						authorEditText.getText().toString(), 
						contentEditText.getText().toString(), 
						strCategoryTitle, 
						filePath, isCaiJi);
				if (checkSuccess) {
					dialog = new ProgressDialog(instance);    
					dialog.setTitle("提交中...");    
					dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);    
					dialog.setProgress(0);    
					dialog.setIndeterminate(false);    
					dialog.setCancelable(true);  
					dialog.show();		
					Thread thread = new Thread(new UploadThread());
					thread.start();
				}
			}
		});
		multiChoose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				CharSequence[] items = {"手机视频","手机音频", "视频拍摄"};

				fileChoose(items);
			}
		});
		docDeleteBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Deletes the thumbnail row and empties filePath. For an edited draft that had a
				// stored file, this makes isModified report a change on the next pause.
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
		boolean isModified = false;
		// For a new draft, the form counts as changed unless title, content and file are all blank
		// and the author still equals the default. For example, a form holding only the default
		// author is not saved, but a blank author counts as a change.
		if (mUri == null) {
			String title = titleEditText.getText().toString();
			String content = contentEditText.getText().toString();
			String author = authorEditText.getText().toString();
			boolean authorModified;
			if (!StringUtils.isBlank(author) && author.equals(getDefaultAuthor())) {
				authorModified = false;
			} else {
				authorModified = true;
			}
			isModified = (StringUtils.isBlank(title) && !authorModified && StringUtils.isBlank(content) && StringUtils.isBlank(filePath)) ? false : true; 
		} else {
			// An edited draft is compared field by field against the values loaded from its row.
			if (isModified()) {
				isModified = true;
			}
		}
		
		if (isModified && needSave) {
			textSave();
			Toast.makeText(mContext, "保存到草稿箱。", Toast.LENGTH_SHORT).show();
		}	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (data != null) {
			// The category picker answers with result code 103 and the extras categoryName and
			// categoryId; an empty value keeps the current title or id.
			if (resultCode == 103) {
				Bundle bundle = data.getExtras();  
				String strTitle = bundle.getString("categoryName");
				String strId = bundle.getString("categoryId");
				strCategoryTitle = strTitle.equals("") ? strCategoryTitle : strTitle;
				strCategoryID = strId.equals("") ? strCategoryID : strId;
				showCategoryMsg(strCategoryTitle,strCategoryID);
			}
			if ((requestCode == REQUEST_CODE_CAMER_VIDEO || requestCode == REQUEST_CODE_GETVIDEO||
					requestCode==REQUEST_CODE_MAKE_AUDIO || requestCode==REQUEST_CODE_GETAUDIO)
					&& resultCode == Activity.RESULT_OK) {
				super.onActivityResult(requestCode, resultCode, data);
				Uri uriVideo = data.getData();
				// The path is resolved first through InfoHelper. If that is blank, the _data
				// column of the first row from the content resolver is read, and the cursor is
				// closed either way.
				String thisFilePath = InfoHelper.getAbsolutePathFromNoStandardUri(uriVideo);
				if (StringUtils.isBlank(thisFilePath)) {
					Cursor cursor = getContentResolver().query(uriVideo, null, null, null, null);
					if (cursor != null && cursor.moveToNext()) {
						thisFilePath = cursor.getString(cursor.getColumnIndex("_data"));
					}
					if (cursor != null) {
						cursor.close();
					}
				}
				// Buttons stay locked while the thumbnail is built; bitmapGetHandler unlocks them,
				// as does the wrong-type branch below.
				setProgressBar(true);
				setProgressBarIndeterminateVisibility(true);
				String attFormat = FileUtils.getFileFormat(thisFilePath);
				// Only files from the two pickers are type-checked. If the content type of the
				// extension is neither video nor audio, a toast is shown and the current selection
				// is kept; recorded files skip this check.
				if ((requestCode == REQUEST_CODE_GETVIDEO || requestCode==REQUEST_CODE_GETAUDIO)
						&& !("video".equals(MediaUtils.getContentType(attFormat)) || "audio".equals(MediaUtils.getContentType(attFormat)))) {
					setProgressBarIndeterminateVisibility(false);
					setProgressBar(false);
					Toast.makeText(mContext, "请选择视音频文件！", Toast.LENGTH_SHORT).show();
				} else {
					//这边也需要获取中间图
					//获取一张中间图
					filePath = "";
					imageView.setImageBitmap(null);
					paramTextView.setText("");
					DocHelper.imageDelete(mContext, imageID);
					Thread thread = new Thread(new BitmapGetThread(thisFilePath));
					thread.start();
				} 
			}
		}
	}
	
	protected void initMultiMediaInfo() {
		// Columns are read by position in NewsColumn.PROJECTION_TEXT: 0 text id, 1 title, 3
		// author, 6 content, 7 file path, 10 image id, 13 category title and 14 category id.
		mCursor = managedQuery(mUri, NewsColumn.PROJECTION_TEXT, null, null, null);
		if (mCursor != null && mCursor.moveToFirst() && mCursor.getCount() > 0) {
			Log.e(TAG + ":onResume", "count:" + mCursor.getColumnCount());
			textID = mCursor.getLong(0);
			imageID = mCursor.getLong(10);
			filePath = mCursor.getString(7);
			
			originalTextTitleText = mCursor.getString(1);
			originalTextAuthorText = mCursor.getString(3);
			originalTextContentText = mCursor.getString(6);
			originalTextFilePath = mCursor.getString(7);
			originalTextCategoryTitle = mCursor.getString(13);
			originalTextCategoryID = mCursor.getString(14);
			titleEditText.setText(originalTextTitleText);
			authorEditText.setText(originalTextAuthorText);
			contentEditText.setText(originalTextContentText);
			strCategoryTitle = originalTextCategoryTitle;
			strCategoryID = originalTextCategoryID;
			showCategoryMsg(strCategoryTitle,strCategoryID);
			// The thumbnail and the format and size line are shown only when an Image row exists
			// for the stored image id.
			if (imageID > 0) {
				Image image = DocHelper.getImage(mContext, imageID);
				if(image!=null){
					byte[] buffer = image.getMiddleArr();
					fileFormat = FileUtils.getFileFormat(filePath);
					imageView.setImageBitmap(InfoHelper.getPicFromBytes(buffer, null));
					paramTextView.setVisibility(View.VISIBLE);
					paramTextView.setText(getParam(fileFormat, FileUtils.getFileSize(FileUtils.getFileSize(filePath))));
				}
			}
		}
	}
	
		
	/**
	 * The index of the tapped dialog item selects the intent. 0 opens a video picker, 1 opens an
	 * audio picker limited to audio/mpeg, and 2 starts camera video capture at quality 0. Each
	 * result comes back under its own request code.
	 */
	private void fileChoose(CharSequence[] items) {
		videoDialog = new AlertDialog.Builder(instance)
		.setTitle("插入视音频").setItems(items, new
		DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int item) { 
			if (item == 3) {
				//录音
				finish();
				Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
				startActivityForResult(intent, REQUEST_CODE_MAKE_AUDIO);
			} else if (item == 2) {
				//视频拍摄
				Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE); 
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
				startActivityForResult(intent, REQUEST_CODE_CAMER_VIDEO);
			} else if (item == 1) {//选择音频
				Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
				innerIntent.setType("audio/mpeg");
				Intent wrapperIntent = Intent.createChooser(innerIntent, null);
				startActivityForResult(wrapperIntent, REQUEST_CODE_GETAUDIO);
			} else {//选择视频
				Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
				innerIntent.setType("video/*");
				Intent wrapperIntent = Intent.createChooser(innerIntent, null);
				startActivityForResult(wrapperIntent, REQUEST_CODE_GETVIDEO);
			}   
		}
		}).create(); 
		videoDialog.show();
	}
	
	/**
	 * This tests the field filePath, not the arguments; with no file it returns the not-chosen
	 * message whatever format and size are passed in.
	 */
	private String getParam(String format, String fileSize) {
		StringBuffer infoBuffer = new StringBuffer();
		if (!StringUtils.isBlank(filePath)) {
			infoBuffer.append("格式：").append(format).append(" ");
			infoBuffer.append("大小：").append(fileSize);
		} else {
			infoBuffer.append("未选择视音频！");
		}
		return infoBuffer.toString();
	}
	
	@Override
	protected boolean isModified() {
		boolean isModified = false;
		// The category title is compared but the category id is not, so an id change alone does
		// not count as a modification.
		if (!titleEditText.getText().toString().equals(originalTextTitleText) ||
				!authorEditText.getText().toString().equals(originalTextAuthorText) ||
				!contentEditText.getText().toString().equals(originalTextContentText) ||
				!strCategoryTitle.equals(originalTextCategoryTitle) ||
				!filePath.equals(originalTextFilePath)) {
			isModified = true;
		}
		return isModified;
	}
	
	/**
	 * Builds a Text from the current form with media id 2, status 0 and group 0. It updates the
	 * row when textID is above 0; otherwise it creates a row and keeps the new id. The database is
	 * closed in finally, even if the write throws.
	 */
	private long textSave() {
		TextDBHelper textDB = new TextDBHelper(mContext);  
		Text text = new Text();
		text.setTextID(textID);
		text.setTextTitle(InfoHelper.replaceEnter(titleEditText.getText().toString()));
		text.setTextMediaID(2);
		text.setTextAuthor(authorEditText.getText().toString());
		text.setTextStatus(0);
		text.setTextSource("");
		text.setTextContent(contentEditText.getText().toString());
		text.setFilePath(filePath);
		text.setImageID(imageID);
		text.setTextCategoryTitle(strCategoryTitle);
		text.setTextCategoryID(strCategoryID);
		text.setGroupID(0L);
				
		try {
			textDB.open();
			if (textID > 0) {
				textDB.update(text);
				textID = text.getTextID();
			} else {
				textID = textDB.create(text);
			}
		} finally {
			textDB.close();
		} 
		return textID;
	}
	
	private boolean dealMulti(boolean submitFlag) {
		boolean dealSuccess = false;
		// The draft is always saved locally first. Without submitFlag, the result is only whether
		// the saved row has an id above 0.
		long theTextID = textSave();
		if (theTextID > 0) {
			dealSuccess = true;
		}
		if (submitFlag) {
			Map<Object, Object> fileMsg = new HashMap<Object, Object>();
			fileMsg.put("title", JSONHelper.String2Json(titleEditText.getText().toString()));
			fileMsg.put("author", JSONHelper.String2Json(authorEditText.getText().toString()));
			fileMsg.put("content", JSONHelper.String2Json(contentEditText.getText().toString()));
			fileMsg.put("categoryID", JSONHelper.String2Json(strCategoryID));
			
			int iServerType = Integer.parseInt(getServerType()[0]);
			boolean isCaiBian = false;
			// Server type 2 posts to URL_UPLOAD_VIDEODOC4CB; every other type posts to
			// URL_UPLOAD_VIDEODOC.
			if (2==iServerType) {//采编使用不同的上稿接口
				isCaiBian = true;
			}
			String result = DocHelper.allMediaSubmit(mContext, oHttpRequest, loginMsg, fileMsg, filePath, (isCaiBian ? UrlConstants.URL_UPLOAD_VIDEODOC4CB : UrlConstants.URL_UPLOAD_VIDEODOC), true, dialog);
			// The upload outcome overrides the save result: a reply that isErrorInfo accepts gives
			// false even after a good save, and success marks the row as submitted.
			if (!oHttpRequest.isErrorInfo(result)) {
				dealSuccess = true;
				DocHelper.updateSubmitStatus(mContext, theTextID);
			} else {
				dealSuccess = false;
			}
		}
		return dealSuccess;
	}
	
	private void setProgressBar(boolean display) {
		// Buttons are locked by disabling clicks and graying their text; the false branch restores
		// both.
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
	
	private void showCategoryMsg(String title,String id) {
		// A blank title changes nothing. Otherwise the title is shown and the title and id pair is
		// stored through setCategoryInfo.
		if (!StringUtils.isBlank(title)) {
			categoryTitleEditText.setText(title);
			setCategoryInfo(title,id);
		}
	}
	
	Handler uploadHandler = new Handler() {
		public void handleMessage(Message msg) {
			opSuccess =msg.getData().getBoolean("opSuccess");
			// The activity is finished only when a dialog exists; the result toast is shown in
			// either case.
			if (dialog!=null) {	
				dialog.dismiss();
				finish();
			}
			if (opSuccess) {
				Toast.makeText(mContext, getString(R.string.multimedia_submit_success), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(mContext, getString(R.string.multimedia_write_submit_error), Toast.LENGTH_LONG).show();  
			}
		}
	};
	
	
	/**
	 * 上稿处理方法
	 */
	class UploadThread implements Runnable {
		@Override
		public void run() {
			// needSave is cleared whether the upload succeeded or not, because dealMulti has
			// already saved the row. This stops the finish triggered by the handler from saving
			// again.
			opSuccess = dealMulti(true);
			// dealMulti runs on this worker thread and reads the EditText contents from here, so
			// the network call never blocks the UI thread.
			dialog.incrementProgressBy(1);
			needSave = false;
			Message message=new Message();
			Bundle bundle=new Bundle();
			bundle.putBoolean("opSuccess", opSuccess);
			message.setData(bundle);
			uploadHandler.sendMessage(message);
			
		}
	}
	
	/**
	 * Scaled thumbnail written by BitmapGetThread and read by bitmapGetHandler; it keeps its
	 * previous value when no new thumbnail can be made.
	 */
	private Bitmap middleBitmap = null; 
	
	/**
	 * 启动一个新线程来获取视音频文件的缩略图
	 */
	class BitmapGetThread implements Runnable {
		private String theFilePath;
		
		public BitmapGetThread(String theFilePath) {
			this.theFilePath = theFilePath;
		}
		
		@Override
		public void run() {
			// The thumbnail is requested by file name at MICRO_KIND size, then scaled against the
			// shorter screen side; on a 1080 by 1920 screen that value is 1080.
			Bitmap middle = getMediaBitmap(FileUtils.getFileName(theFilePath), MediaStore.Video.Thumbnails.MICRO_KIND, 0);
			if (middle != null) {
				middleBitmap = InfoHelper.getScaleBitmap(middle, Math.min(getScreen().getWidth(), getScreen().getHeight()));
			}
			image = new Image();
			image.setFilePath(theFilePath);
			// If encoding fails, the middle array stays unset, but the Image row is still created.
			try {
				image.setMiddleArr(InfoHelper.readStream(InfoHelper.getInputStream(middleBitmap)));
			} catch (Exception e) {;}
			// imageID and filePath are written on this thread before the handler is signalled, so
			// the handler already sees the new path.
			imageID = DocHelper.imageCreate(mContext, image);
			image.setImageID(imageID);
			
			filePath = theFilePath;
			bitmapGetHandler.sendEmptyMessage(1);
		}
	}
	
	private Image image;
	
	Handler bitmapGetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only message 1 is handled. It unlocks the buttons, shows the thumbnail, and writes
			// the format and size of the new file.
			if (msg.what == 1) {
				setProgressBar(false);
				setProgressBarIndeterminateVisibility(false);
				imageView.setImageBitmap(middleBitmap);
				paramTextView.setVisibility(View.VISIBLE);
				paramTextView.setText(getParam(FileUtils.getFileFormat(filePath), FileUtils.getFileSize(FileUtils.getFileSize(filePath))));
		}
	}};
}
