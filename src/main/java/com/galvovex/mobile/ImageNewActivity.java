/*
 * Lets the user compose an image article with title, author, source and caption text, plus one or
 * more pictures taken from the device gallery or the camera and shown in a Gallery strip. When
 * started with the EDIT_IMAGE action, the record at the intent's data URI is read and its text and
 * pictures are loaded; otherwise the author field gets the default author. The lists imageList,
 * smallList, middleList and largePathList hold one entry per picture at the same index, and
 * imageIndex marks the selected picture. Picture processing and upload run on worker threads and
 * report back through handlers. dealImage saves the draft locally and optionally submits it, and
 * onPause saves a draft when the form differs from its starting state.
 */
package com.galvovex.mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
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

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import com.galvovex.mobile.activity.BaseActivity;

/**
 *图片-撰写端
 */
public class ImageNewActivity extends BaseActivity {
	private static final String TAG = "ImageNewActivity";
	private static ProgressBar progressBar;
	private static EditText imageTitleText = null;
	private static EditText imageAuthorText = null;
	private static EditText imageSourceText = null;
	private static EditText imageContentText = null;
	private static TextView imageIndexView = null;
	private static Button imageDeleteBtn = null;
	private static Button imageSaveDraftBtn = null;
	private static Button imageSubmitBtn = null;
	private static Gallery gallery = null;
	private static ImageButton imageChoose = null;
	private Image thisImage;
	/**
	 * Request codes handed to startActivityForResult so that onActivityResult can tell a gallery
	 * pick (0) from a camera capture (1).
	 */
	private static int REQUEST_CODE_GETIMAGE = 0;
	private static int REQUEST_CODE_CAMER_IMAGE = 1;
	private Uri mUri;
	private Cursor mCursor;
	/**
	 * Read in onCreate for the "photoUploadQuality" key.
	 */
	protected SharedPreferences settingMsg;
	protected HttpRequestInterface oHttpRequest = null;
	private static ProgressDialog dialog = null;

	/**
	 * Entry i of each of these four lists describes the same picture, so adds and removes must
	 * keep them in step; the gallery, the delete button and the upload all index into them.
	 */
	private List<Image> imageList = null;
	private List<Bitmap> smallList = null;
	private List<Bitmap> middleList = null;
	private List<String> largePathList = null;
	/**
	 * Id of the stored text record, passed to DocHelper.imageTextCreate on each save and replaced
	 * by any positive id that call returns.
	 */
	private long textID;
	private long imageID;
	/**
	 * Updated by the gallery selection listeners and used by the delete button to pick which
	 * picture to remove.
	 */
	private int imageIndex = 0;
	private boolean opSuccess;
	private long textFlag;
	/**
	 * Gate for the draft save in onPause; cleared after an explicit save or submit, and while the
	 * picker or camera is open.
	 */
	private boolean needSave = true;
	/**
	 * Snapshot of the loaded record's fields that isModified compares against; for a new article
	 * they stay empty.
	 */
	private String originalTextTitleText = "";
	private String originalTextAuthorText = "";
	private String originalTextSourceText = "";
	private String originalTextContentText = "";
	
	private List<String> originalLargePathList = null;
	
	/**
	 * Full path the camera is asked to write to; used as the picture path once the capture
	 * returns.
	 */
	private String tempPath = "";
	private Uri thisUri;
	private String thisLarge;
	/**
	 * Read from settings in onCreate and passed to DocHelper.imageCreate when a picture is
	 * processed.
	 */
	private int photoUploadQuality = 0;	
	/**
	 * Receives the result bundle that UploadThread posts after 500 ms, dismisses the progress
	 * dialog and closes the screen in both cases, showing a success or error toast.
	 */
	Handler uploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			opSuccess = msg.getData().getBoolean("opSuccess");
			if (dialog != null) {
				dialog.dismiss();
			}
			if (opSuccess==true) {
				finish();
				Toast
						.makeText(mContext,
								getString(R.string.image_submit_success),
								Toast.LENGTH_LONG).show();
			} else {
				finish();
				Toast.makeText(mContext,
						getString(R.string.image_write_submit_error),
						Toast.LENGTH_LONG).show();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which runs further down.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		mContext = getApplicationContext();
		loginMsg = getSharedPreferences("loginMsg", MODE_PRIVATE);
        oHttpRequest = new HttpRequestInterface();
        settingMsg = getSharedPreferences("settingMsg", MODE_PRIVATE);
		
		Intent intent = getIntent();
		String action = intent.getAction();
		Log.e("ImageNewActivity:onCreate", StringUtils.getNotNull(action));
		// Only the EDIT_IMAGE action sets mUri; any other action, or none, leaves it null and the
		// screen starts as a new article.
		if (!StringUtils.isBlank(action)) {
			if ("com.galvovex.action.EDIT_IMAGE".equals(action)) {
				mUri = intent.getData();
			} 
		}

		setContentView(R.layout.image_new);	
		setTitle("上传图片");
		initLayoutView();

		// The lists are created after the views are found and before initMultiPhotoInfo fills
		// them, since the loader adds to them directly.
		imageList = new LinkedList<Image>();
		smallList = new LinkedList<Bitmap>();
		middleList = new LinkedList<Bitmap>();
		largePathList = new LinkedList<String>();
		originalLargePathList = new LinkedList<String>();
		
		setOnClickListener();
		
		if (mUri != null) {
			// managedQuery ties the cursor to the activity's lifecycle; only its first row is
			// read.
			mCursor = managedQuery(mUri, NewsColumn.PROJECTION_TEXT, null, null,
					null);
			initMultiPhotoInfo();

		} else {
			imageAuthorText.setText(getDefaultAuthor());
		}
		// Falls back to quality 2 when the setting has never been stored.
		photoUploadQuality = settingMsg.getInt("photoUploadQuality", 2);
		
		// Creates the camera directory up front so the capture intent has somewhere to write the
		// temp file.
		File fileDir = new File(InfoHelper.getCameraPath());
		if (!fileDir.exists()){
			fileDir.mkdirs();
		}		
	}
	/**
	 * 初始布局
	 */
	private void initLayoutView() {
		progressBar = (ProgressBar) findViewById(R.id.image_progressBar);
		
		imageTitleText = (EditText) findViewById(R.id.image_title);
		imageAuthorText = (EditText) findViewById(R.id.image_author);
		imageSourceText = (EditText) findViewById(R.id.image_source);
		imageContentText = (EditText) findViewById(R.id.image_content);
		imageIndexView = (TextView) findViewById(R.id.image_index);

		imageDeleteBtn = (Button) findViewById(R.id.image_delete);
		imageSaveDraftBtn = (Button) findViewById(R.id.image_saveDraft);
		imageSubmitBtn = (Button) findViewById(R.id.image_submit);
		imageChoose = (ImageButton) findViewById(R.id.image_choose);
		gallery = (Gallery) findViewById(R.id.image_gallery);
	}
	/**
	 * A flag above zero loads every image of the text by text id.
	 * Otherwise one image is loaded by image id.
	 */
	private void initMultiPhotoInfo(){
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			textID = mCursor.getLong(NewsColumn._ID_TEXT);
			textFlag = mCursor.getLong(NewsColumn.TEXT_FLAG_COLUMN);
			imageID = mCursor
					.getLong(NewsColumn.IMAGE_ID_COLUMN);
			originalTextTitleText = mCursor
					.getString(NewsColumn.TEXT_TITLE_COLUMN);
			originalTextAuthorText = mCursor
					.getString(NewsColumn.TEXT_AUTHOR_COLUMN);
			originalTextSourceText = mCursor
					.getString(NewsColumn.TEXT_SOURCE_COLUMN);
			// Both branches below copy these originals into the fields, so an unedited form
			// matches the snapshot exactly.
			originalTextContentText = mCursor.getString(NewsColumn.TEXT_CONTENT_COLUMN);
			if (textFlag > 0) {
				imageTitleText
						.setText(originalTextTitleText);
				imageAuthorText
						.setText(originalTextAuthorText);
				imageSourceText
						.setText(originalTextSourceText);
				imageContentText.setText(originalTextContentText);
				List<Image> images = DocHelper.getImages(
						mContext, textID);
				if (images != null && images.size() != 0) {
					for (int i = 0; i < images.size(); i++) {
						largePathList.add(images.get(i)
								.getFilePath());
						originalLargePathList.add(images.get(i)
								.getFilePath());
						smallList.add(InfoHelper.getPicFromBytes(
								images.get(i).getSmallArr(), null));
						middleList
								.add(InfoHelper.getPicFromBytes(
										images.get(i).getMiddleArr(), null));

						imageList.add(images.get(i));
						// The adapter is rebuilt on each pass of the loop, and the second
						// setAdapter with setSelection(0) runs last, so after the loop the gallery
						// holds every loaded picture with the first one selected.
						if (middleList != null
								&& middleList.size() > 0) {
							gallery.setAdapter(new ImageAdapter(
									this));
							gallery.setSelection(middleList
									.size() - 1);
							gallery.setSpacing(80);
							gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(
										AdapterView<?> parent, View v,
										int position, long id) {
									if (middleList
											.size() > 1) {
										// The label shows a 1-based position; for example,
										// selecting position 1 of 3 pictures shows "2/3". With a
										// single picture the label is left untouched.
										String info = new StringBuilder()
												.append(position + 1)
												.append("/")
												.append(middleList
														.size())
												.toString();
										imageIndexView
												.setVisibility(View.VISIBLE);
										imageIndexView
												.setText(info);
									}
									imageIndex = position;

								}
								@Override
								public void onNothingSelected(
										AdapterView<?> arg0) {

								}
							});
						}
						gallery.setAdapter(new ImageAdapter(
								mContext));
						gallery.setSelection(0);
						gallery.setSpacing(80);
					}
				}
				imageIndexView.setVisibility(View.VISIBLE);
			} else {
				imageTitleText
						.setText(originalTextTitleText);
				imageAuthorText
						.setText(originalTextAuthorText);
				imageSourceText
						.setText(originalTextSourceText);
				imageContentText.setText(originalTextContentText);
				// The single-image branch loads by imageID and fills the same four lists with one
				// entry.
				Image image = DocHelper.getImage(mContext,
						imageID);
				if (image != null) {
					largePathList.add(image.getFilePath());
					originalLargePathList.add(image.getFilePath());
					smallList.add(InfoHelper.getPicFromBytes(
							image.getSmallArr(), null));
					middleList
							.add(InfoHelper.getPicFromBytes(
									image.getMiddleArr(), null));
					imageList.add(image);
					gallery.setAdapter(new ImageAdapter(
							mContext));
					gallery.setSelection(0);
					gallery.setSpacing(80);
				}
			}
		}
	}
	/**
	 * 设置监听
	 */
	private void setOnClickListener() {
		//保存到草稿箱
		imageSaveDraftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dealImage(false);
				needSave = false;
				finish();
				Toast.makeText(mContext, "保存到草稿箱。", Toast.LENGTH_SHORT)
						.show();				
			}
		});
		//删除
		imageDeleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Does nothing when no picture is attached. The Image is fetched before the lists
				// change so its stored record can still be deleted afterwards.
				if (largePathList.size() != 0) {
					Image image = imageList.get(imageIndex);
					// With only one picture left, clear() empties every list and hides the gallery
					// and label instead of removing by index.
					if (largePathList.size() == 1) {
						clear();
					} else {
						gallery.setVisibility(View.VISIBLE);
						int currentCount = largePathList.size();
						imageList.remove(imageIndex);
						smallList.remove(imageIndex);
						middleList.remove(imageIndex);
						largePathList.remove(imageIndex);
						// The label is refreshed for the remaining count; for example, deleting
						// index 0 of 3 shows "1/2". With one picture left it is hidden.
						if (largePathList.size() > 1) {
							String info = new StringBuilder()
									.append(imageIndex + 1).append("/")
									.append(largePathList.size()).toString();
							imageIndexView.setText(info);
						} else {
							imageIndexView.setVisibility(View.GONE);
							imageIndexView.setText("");
						}
						// Only deleting the last item moves the index: removing index 2 of 3 sets
						// it to 1. Removing an earlier index keeps it, now pointing at the picture
						// that moved into that slot.
						if (imageIndex == currentCount - 1) {
							imageIndex = currentCount - 2;
						}
						gallery.setAdapter(new ImageAdapter(mContext));
						gallery.setSelection(imageIndex);
						gallery.setSpacing(80);
					}
					DocHelper.imageDelete(mContext, image.getImageID());
				}
			}
		});
		//提交至服务器
		imageSubmitBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// DocHelper.submitCheckPhoto decides whether the form may be sent; the dialog and
				// the upload thread start only when it returns true.
				boolean checkSuccess = DocHelper.submitCheckPhoto(mContext,
						imageTitleText.getText().toString(),
						imageAuthorText.getText().toString(),
						imageSourceText.getText().toString(),
						imageContentText.getText().toString(), "", imageList, false);
				if (checkSuccess) {
					// The dialog is kept in the static field so UploadThread and dealImage can
					// update and dismiss it; dealImage passes it on to the submit calls.
					dialog = new ProgressDialog(
							ImageNewActivity.this);
					dialog.setTitle("提交中...");
					dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					dialog.setProgress(0);// 初始化ProgressDialog的进度
					dialog.setIndeterminate(false);
					dialog.setCancelable(true);// 能用“Back”键取消
					dialog.show();
					Thread thread = new Thread(new UploadThread());
					// 启动线程
					thread.start();
				}
			}
		});
		//选择
		imageChoose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				CharSequence[] items = { "手机相册", "相机拍摄" };
				imageChoose(items);
			}
		});
	}
	class UploadThread implements Runnable {
		public void run() {
			// Runs on a worker thread: dealImage(true) saves locally and then uploads. needSave is
			// cleared so the onPause that follows finish does not save the draft again.
			opSuccess = dealImage(true);
			dialog.incrementProgressBy(1);// 设置进度条的当前位置        
			needSave = false;
			if (opSuccess==true) {
				dialog.dismiss();
				finish();
			}
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putBoolean("opSuccess", opSuccess);
			message.setData(bundle);
			// The result goes back through uploadHandler, which dismisses the dialog and shows the
			// toast on the handler's thread.
			uploadHandler.sendMessageDelayed(message, 500);// 延时0.5秒将msg发回主程序中处理
		}
	}

	private void imageChoose(CharSequence[] items) {
		AlertDialog imageDialog = new AlertDialog.Builder(this)
				.setTitle("插入图片").setItems(items,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								// Opening the gallery or camera pauses this activity, so the
								// draft save in onPause is switched off here. onActivityResult
								// switches it back on, whatever the result.
								needSave = false;
								// The item index follows the order of the items array: 0 is the
								// gallery, 1 the camera.
								if (item == 0) {
									Intent getImage = new Intent(
											Intent.ACTION_GET_CONTENT);
									getImage.setType("image/*");
									startActivityForResult(getImage,
											REQUEST_CODE_GETIMAGE);
								} else if (item == 1) {
									Intent intent = new Intent(
											"android.media.action.IMAGE_CAPTURE");
									String camerName = InfoHelper.getFileName();
									String fileName = "Founder" + camerName
											+ ".tmp";
									File camerFile = new File(
											InfoHelper.getCameraPath(), fileName);
									// The camera returns no path of its own, so the path written
									// into EXTRA_OUTPUT is kept in tempPath for onActivityResult.
									tempPath = InfoHelper.getCameraPath()
											+ fileName;
									Uri originalUri = Uri.fromFile(camerFile);
									intent.putExtra(MediaStore.EXTRA_OUTPUT,
											originalUri);
									startActivityForResult(intent,
											REQUEST_CODE_CAMER_IMAGE);
								}
							}
						}).create();
		imageDialog.show();
	}

	// 获取图片，并进行显示，保存
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		needSave = true;

		//选择图片
		if (requestCode == REQUEST_CODE_GETIMAGE) {
			if (resultCode == RESULT_OK && data != null) {
				thisUri = data.getData();
				// The path comes from InfoHelper first; when that is blank, getAbsoluteImagePath
				// resolves the content URI instead.
				String thePath = InfoHelper.getAbsolutePathFromNoStandardUri(thisUri);
				if (StringUtils.isBlank(thePath)) {
					thisLarge = getAbsoluteImagePath(thisUri);
				} else {
					thisLarge = thePath;
				}
				// The file extension is mapped to a content type, and anything other than "photo"
				// is rejected with a toast: the progress indicators are turned off and no picture
				// is added.
				if (!"photo".equals(MediaUtils
						.getContentType(FileUtils.getFileFormat(thisLarge)))) {
					setProgressBarIndeterminateVisibility(false);
					setProgressBar(false);
					Toast.makeText(mContext, "请选择图片文件！", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				imageCreate();
			} else {
				return;
			}
		}
		//拍摄图片
		else if (requestCode == REQUEST_CODE_CAMER_IMAGE) {
			// A cancelled or failed capture returns without touching the lists or the temp path.
			if (resultCode != RESULT_OK) {
				return;
			}
			super.onActivityResult(requestCode, resultCode, data);
			thisLarge = tempPath;
			// The temp file written by the camera is used. Only when the camera saved the photo
			// elsewhere does a non-blank result from getLatestImage replace it.
			String latestImage = getLatestImage();
			if (!StringUtils.isBlank(latestImage) && !new File(tempPath).exists()) {
				thisLarge = getLatestImage();
				File latestImageFile = new File(thisLarge);
				thisUri = Uri.fromFile(latestImageFile);
			}
			imageCreate();
		}
	}

	private void imageCreate() {
		// Turns on the progress indicators and disables the three buttons until imageCreateHandler
		// reports that the worker has finished.
		setProgressBarIndeterminateVisibility(true);
		setProgressBar(true);
		Thread thread = new Thread(new ImageCreateThread());
		// 启动线程
		thread.start();
	}


	// 新线程
	class ImageCreateThread implements Runnable {
		@Override
		public void run() {
			// The smaller screen side is the size limit; for example, a 480x800 screen passes 480.
			// thisImage is null when creation fails, and only then is no path added.
			thisImage = DocHelper.imageCreate(mContext, thisLarge, Math.min(
					getScreen().getWidth(), getScreen().getHeight()),
					photoUploadQuality, getScreen());
			if (thisImage != null) {
				largePathList.add(thisImage.getFilePath());
			}
			// Message 1 is sent whether or not creation succeeded, so the handler always turns the
			// progress indicators off and re-enables the buttons.
			imageCreateHandler.sendEmptyMessage(1);
		}
	}

	Handler imageCreateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Appends the new Image and its decoded bitmaps after the path already added by the
			// worker, so all four lists line up again, then selects the newest picture.
			if (msg.what == 1) {
				
				setProgressBar(false);
				setProgressBarIndeterminateVisibility(false);
				if (thisImage != null) {
					imageList.add(thisImage);
					smallList.add(InfoHelper.getPicFromBytes(
							thisImage.getSmallArr(), null));
					middleList.add(InfoHelper.getPicFromBytes(
							thisImage.getMiddleArr(), null));
					gallery.setVisibility(View.VISIBLE);
					gallery.setAdapter(new ImageAdapter(mContext));
					gallery.setSelection(middleList.size() - 1);
					gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View v, int position, long id) {
							if (middleList.size() > 1) {
								String info = new StringBuilder()
										.append(position + 1).append("/")
										.append(middleList.size()).toString();
								imageIndexView.setVisibility(View.VISIBLE);
								imageIndexView.setText(info);
							}
							imageIndex = position;
						}

						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
				}
			}
		}
	};

	private class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context context) {
			mContext = context;
		}

		/**
		 * The count follows middleList, giving 0 when the list is null or empty, so the gallery
		 * shows exactly the decoded middle bitmaps.
		 */
		public int getCount() {
			int count = 0;
			if (middleList != null && middleList.size() > 0) {
				count = middleList.size();
			}
			return count;
		}

		/**
		 * Items and ids are just positions; getView reads the bitmap from middleList itself.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is built on every call and convertView is not reused. When the
			// bitmap at the position is null, an empty view is returned.
			ImageView imageView = new ImageView(mContext);
			if (middleList != null && middleList.get(position) != null) {
				imageView.setImageBitmap(middleList.get(position));
				imageView.setAdjustViewBounds(true);
				imageView.setLayoutParams(new Gallery.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// This second call replaces the WRAP_CONTENT params: width comes from the bitmap
				// and height from InfoHelper.getMaxHeight over all middle bitmaps, so every item
				// shares one height.
				imageView.setLayoutParams(new Gallery.LayoutParams(
						middleList.get(position).getWidth(), InfoHelper
								.getMaxHeight(middleList)));
			}
			return imageView;
		}
	}
	private void clear() {
		// Deletes the stored record of the first picture, then swaps in new empty lists.
		// originalLargePathList is not touched, so isModified still sees a difference after
		// everything is removed.
		DocHelper.imageDelete(mContext, imageList.get(0).getImageID());
		imageList = new LinkedList<Image>();
		smallList = new LinkedList<Bitmap>();
		middleList = new LinkedList<Bitmap>();
		largePathList = new LinkedList<String>();
		imageIndex = 0;
		gallery.setVisibility(View.GONE);
		imageIndexView.setVisibility(View.GONE);
		imageIndexView.setText("");
		thisUri = null;
		thisLarge = "";
	}
	
	/**
	 * 保存到本地，submitFlag为true时再提交至服务器
	 */
	private boolean dealImage(boolean submitFlag) {
		// The local opSuccess shadows the field; UploadThread copies the return value into the
		// field.
		boolean opSuccess = false;
		boolean submitSuccess = false;
		Text text = null;
		
		Map<String, String> photoInfo = new HashMap<String,String>();
		// Only the local save runs the title through InfoHelper.replaceEnter; the submit map below
		// takes raw field text through JSONHelper.String2Json, with the source field sent as
		// "caption".
		photoInfo.put("title", InfoHelper.replaceEnter(imageTitleText.getText().toString()));
		photoInfo.put("author", imageAuthorText.getText().toString());
		photoInfo.put("source", imageSourceText.getText().toString());
		photoInfo.put("content", imageContentText.getText().toString());
		// The local save runs on every call, submit or not, so a submit always writes the draft
		// first.
		text = DocHelper.imageTextCreate(mContext, imageList, photoInfo, textID);

		if (text != null && text.getTextID() > 0) {
			textID = text.getTextID();
		}
		// 提交
		if (submitFlag) {
			String result = "";
			Map<Object,Object> fileMsg = new HashMap<Object,Object>();
			fileMsg.put("title", JSONHelper.String2Json(imageTitleText.getText().toString()));
			fileMsg.put("author", JSONHelper.String2Json(imageAuthorText.getText().toString()));
			fileMsg.put("content", JSONHelper.String2Json(imageContentText.getText().toString()));
			fileMsg.put("caption", JSONHelper.String2Json(imageSourceText.getText().toString()));
			//1,多图片  2,单图片
			if(largePathList.size()>1)
			{
				result = DocHelper.groupSubmit(mContext, oHttpRequest, loginMsg, fileMsg, largePathList, "/Service/v1/Article.mvc/UploadImageGroupDoc?format=json", true, dialog);
			}else{
				result = DocHelper.allMediaSubmit(mContext, oHttpRequest, loginMsg, fileMsg, largePathList.get(0), "/Service/v1/Article.mvc/UploadImageDoc?format=json", true, dialog);
			}
			// The text is marked as submitted only when isErrorInfo finds no error in the
			// response.
			if (!oHttpRequest.isErrorInfo(result)) {
				DocHelper.updateSubmitStatus(mContext,textID);
				submitSuccess = true;
			}
		}
		// A draft save returns true. A submit returns true only when the upload succeeded, so a
		// failed upload still leaves the local copy saved but reports false.
		if(submitFlag){
			if(submitSuccess==true){
				opSuccess = true;
			}
		}else {
			opSuccess = true;
		}

		return opSuccess;
	}
	/**
	 * 设置进度条及按钮状态
	 */
	private void setProgressBar(boolean display) {
		// While processing, the progress bar is shown and the three action buttons are greyed and
		// made unclickable; passing false restores them in black.
		if (display) {
			progressBar.setVisibility(View.VISIBLE);
			imageSaveDraftBtn.setClickable(false);
			imageSubmitBtn.setClickable(false);
			imageDeleteBtn.setClickable(false);
			imageSaveDraftBtn.setTextColor(Color.GRAY);
			imageSubmitBtn.setTextColor(Color.GRAY);
			imageDeleteBtn.setTextColor(Color.GRAY);
		} else {
			progressBar.setVisibility(View.GONE);
			imageSaveDraftBtn.setClickable(true);
			imageSubmitBtn.setClickable(true);
			imageDeleteBtn.setClickable(true);
			imageSaveDraftBtn.setTextColor(Color.BLACK);
			imageSubmitBtn.setTextColor(Color.BLACK);
			imageDeleteBtn.setTextColor(Color.BLACK);
		}
	}
	// pause时保存数据
	@Override
	protected void onPause() {
		super.onPause();
		boolean isModified = false;
		// For a new article the form counts as modified when any text field is filled, the author
		// is blank or differs from the default, or any picture is attached. For example, the
		// default author alone with nothing else saves no draft.
		if (mUri == null) {
			String title = imageTitleText.getText().toString();
			String author = imageAuthorText.getText().toString();
			String source = imageSourceText.getText().toString();
			String content = imageContentText.getText().toString();
			boolean authorModified;
			if (!StringUtils.isBlank(author)
					&& author.equals(getDefaultAuthor())) {
				authorModified = false;
			} else {
				authorModified = true;
			}
			isModified = StringUtils.isBlank(title) && !authorModified
					&& StringUtils.isBlank(source)
					&& StringUtils.isBlank(content)
					&& ((largePathList == null || largePathList.size() == 0)) ? false
					: true;
		} else {
			// When editing, the comparison with the loaded snapshot decides.
			isModified = isModified();
			if (isModified) {
				isModified = true;
			}else {
				isModified = false;
			}
		}
		// Nothing is saved after an explicit save or submit, or while the picker or camera has the
		// screen paused.
		if (isModified && needSave) {
			dealImage(false);
			Toast.makeText(mContext, "保存到草稿箱。", Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected boolean isModified() {
		boolean isModified = false;
		if (!imageTitleText.getText().toString().equals(originalTextTitleText)
				|| !imageAuthorText.getText().toString().equals(originalTextAuthorText)
				|| !imageSourceText.getText().toString().equals(originalTextSourceText)
				|| !imageContentText.getText().toString().equals(originalTextContentText)
				|| !InfoHelper.equals(largePathList, originalLargePathList))
			isModified = true;
		return isModified;
	}
}
