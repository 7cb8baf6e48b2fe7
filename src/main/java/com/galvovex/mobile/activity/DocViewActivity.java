/*
 * Shows one document record named by the data URI of a VIEW intent; any other action finishes the
 * screen at once. onCreate reads the row once into fields and closes the cursor. It then builds
 * the views through initLayout and initToolbar, which depend on mediaID, attCounter and textStatus
 * already being read. Documents with textFlag 1 show their images in a gallery fed by middleList;
 * others show a single image that, for mediaID 2, opens the file in an outside viewer. Delete runs
 * on a worker thread and reports back through deleteHandler, while submit uses the base class's
 * UploadThread and uploadHandler.
 */
package com.galvovex.mobile.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.R;
import com.galvovex.mobile.bean.Image;
import com.galvovex.mobile.common.DocHelper;
import com.galvovex.mobile.common.FileUtils;
import com.galvovex.mobile.common.InfoHelper;
import com.galvovex.mobile.common.MediaUtils;
import com.galvovex.mobile.common.StringUtils;
import com.galvovex.mobile.provider.ImageDBHelper;
import com.galvovex.mobile.provider.NewsColumn;
import com.galvovex.mobile.provider.TextDBHelper;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文稿查看，多媒体文稿点击图片时用系统程序打开对应的文件。
 */
public class DocViewActivity  extends DocViewBaseActivity {

	/**
	 * Static reference to the live screen, used as the Activity context for the delete and submit
	 * dialogs built inside listeners.
	 */
	public static DocViewActivity instance = null;
	private static TextView imageIndexView = null;
	private static Gallery gallery;
	private static ImageView imageView;
	private static TextView titleView;
	private static TextView authorView;
	private static TextView contentView;
	private static TextView timeView;
	private static TextView sourceView;
	private static TextView categoryView;
	private static TextView textCategoryKey;
	private static LinearLayout sourceLayout;
	private static LinearLayout attachLayout;
	private static TextView attachView;
	private ScrollView scrollView;
	private LinearLayout linearLayout;
	private String titleValue = "";
	private String authorValue = "";
	private String contentValue = "";
	private String timeValue = "";
	private String sourceValue = "";
	private String categoryValue = "";
	private String filePath = "";
	private int attCounter = 0;
	/**
	 * Filled from ImageDBHelper for textFlag 1 documents. middleList holds the bitmaps decoded
	 * from it, and the gallery and index label count middleList, not this list.
	 */
	private List<Image> imageList = null;
	private List<Bitmap> middleList = null;
	private ProgressDialog deleteDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		mContext = DocViewActivity.this.getApplicationContext();
		imageList = new ArrayList<Image>();
		middleList = new ArrayList<Bitmap>();
		
		Intent intent = getIntent();
		String action = intent.getAction();

		// 只处理查看动作
		if (StringUtils.isBlank(action)
				|| (!Intent.ACTION_VIEW.equals(action))) {
			finish();
		} else {
			mUri = intent.getData();
			mCursor = this.managedQuery(mUri, NewsColumn.PROJECTION_TEXT, null, null, null);// 获取当前intent所对应的游标
			// Only the first row is used; a URI matching several rows shows the first one.
			if(mCursor.getCount() > 0) {
				if (mCursor.moveToFirst()) {
					// With no row every field keeps its empty or zero default.
					textID = mCursor.getInt(NewsColumn._ID_TEXT);
					titleValue = mCursor.getString(NewsColumn.TEXT_TITLE_COLUMN);
					authorValue = mCursor.getString(NewsColumn.TEXT_AUTHOR_COLUMN);
					contentValue = InfoHelper.replaceRNToN(mCursor.getString(NewsColumn.TEXT_CONTENT_COLUMN));
					timeValue = InfoHelper.getFormatTime(new Timestamp(mCursor.getLong(NewsColumn.DATE_CREATED_COLUMN)));
					sourceValue = mCursor.getString(NewsColumn.TEXT_SOURCE_COLUMN);
					textStatus = mCursor.getInt(NewsColumn.TEXT_STATUS_COLUMN);
					imageID = mCursor.getInt(NewsColumn.IMAGE_ID_COLUMN);
					textFlag = mCursor.getInt(NewsColumn.TEXT_FLAG_COLUMN);
					mediaID = mCursor.getInt(NewsColumn.TEXT_MEDIAID_COLUMN);
					filePath = mCursor.getString(NewsColumn.FILE_PATH_COLUMN);
					categoryValue = mCursor.getString(NewsColumn.TEXT_CATEGORY_TITLE_COLUMN);
					// Attachments are counted only for mediaID 0; for any other media type
					// attCounter stays 0, so the attachment row is hidden.
					if(mediaID == 0) {
						Cursor cursor = DocHelper.getAttachsCursor(mContext, textID);
						if(cursor != null) {
							attCounter = cursor.getCount();
							cursor.close();
						}
					}
				}
			}
			// Closed here, so the activity must not requery it when it restarts.
			stopManagingCursor(mCursor);
			mCursor.close();
			
			setContentView(R.layout.doc_view);
			// initLayout must run after the cursor fields are read, since it picks the visibility
			// of the source and attachment rows from mediaID and attCounter.
			initLayout();
			initToolbar();
			
			if(textFlag == 1) {
				TextDBHelper textDB = new TextDBHelper(mContext);
				ImageDBHelper imgDB = new ImageDBHelper(mContext);
				textDB.open();
				imgDB.open();
				imageList = imgDB.getImages(textID);
				if(imageList != null && imageList.size() > 0) {
					for(int i = 0; i < imageList.size(); i ++) {
						if(imageList.get(i) != null) {
							// Null entries and entries whose bytes fail to decode are skipped, so
							// middleList can be shorter than imageList; for example, three images
							// with one bad blob give a two-item gallery.
							Bitmap bitmap = InfoHelper.getPicFromBytes(imageList.get(i).getMiddleArr(), null);
							if(bitmap != null) {
								middleList.add(bitmap);
							}
						}
					}
				}
				
				titleView.setText(titleValue);
				authorView.setText(authorValue);
				contentView.setText(contentValue);
				timeView.setText(timeValue);
				sourceView.setText(sourceValue);
				categoryView.setText(categoryValue);
				
				textDB.close();
				imgDB.close();
				
				gallery.setAdapter(new ImageAdapter(mContext));
				gallery.setSpacing(80);
				gallery.setSelection(0);
				gallery.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
						// The label is set only when there are two or more bitmaps; selecting
						// position 1 of 3 shows "2/3".
						if(textFlag != 0 && middleList.size() > 1) {
							String info = new StringBuilder(String.valueOf(position + 1)).append("/").append(middleList.size()).toString();
							imageIndexView.setText(info);
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
			
			} else {
				// Single-image documents have no gallery position, so the index label is removed
				// from the layout.
				imageIndexView.setVisibility(View.GONE);
				titleView.setText(titleValue);
				authorView.setText(authorValue);
				contentView.setText(contentValue);
				timeView.setText(timeValue);
				categoryView.setText(categoryValue);
				sourceView.setText(sourceValue);
				
				// imageID 0 means no stored image, and passing null clears the view.
				if(imageID > 0) {
					Image image = DocHelper.getImage(mContext, imageID);
					if(image != null) {
						Bitmap b = InfoHelper.getPicFromBytes(image.getMiddleArr(), null);
						imageView.setImageBitmap(b);
					}
				} else {
					imageView.setImageBitmap(null);
				}
				
				if(mediaID == 2) {
					imageView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if(!StringUtils.isBlank(filePath)) {
								String format = FileUtils.getFileFormat(filePath);
								String contentType = MediaUtils.getContentType(format);
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(new File(filePath)), new StringBuilder(String.valueOf(contentType)).append("/*").toString());
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(mContext, "没有可以打开此文件的程序！", Toast.LENGTH_SHORT).show();
								}
							}
						}
						
					});
				}
			}
		
			contentView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
					menu.setHeaderTitle("文本操作");
					// Item id 101 is the one onContextItemSelected matches to copy the text.
					menu.add(0, 101, 0, "复制文本");
				}
			});
		
			if(attCounter > 0) {
				attachView.setTextColor(Color.BLUE);
				attachView.setText(Html.fromHtml("<u>" + attCounter + "个附件</u>"));
				attachView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putLong("textID", textID);
						bundle.putInt("textStatus", textStatus);
						Intent intent = new Intent();
						intent.putExtras(bundle);
						intent.setClass(DocViewActivity.this, AttachListActivity.class);
						// Request code 201 is the one onActivityResult checks to refresh the
						// attachment count after the list screen returns.
						startActivityForResult(intent, 201);
					}
					
				});
			} else {
				attachLayout.setVisibility(View.GONE);
			}
			
			// Only the first entry of getServerType() is parsed. Any value but 1 hides both the
			// category caption and its value, and a non-numeric entry throws NumberFormatException
			// here.
			int iServerType = Integer.parseInt(getServerType()[0]);
			if (1 != iServerType)
			{
				textCategoryKey.setVisibility(View.GONE);
				categoryView.setVisibility(View.GONE);
			}
			
		
			
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK leaves the attachment label as it was.
		if(resultCode == RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			if(requestCode == 201) {
				Bundle bundle = data.getExtras();
				// The list screen reports the new count under "attCounter". A count of 0, after
				// all attachments were removed, hides the whole row; a count of 2 relabels it
				// "2个附件".
				long counter = bundle.getLong("attCounter");
				if(counter > 0) {
					attachLayout.setVisibility(View.VISIBLE);
					attachView.setText(Html.fromHtml("<u>" + counter + "个附件</u>"));
				} else {
					attachLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	private void initLayout() {
		imageIndexView = (TextView) findViewById(R.id.view_index);
		gallery = (Gallery) findViewById(R.id.view_gallery);
		imageView = (ImageView) findViewById(R.id.view_image);
		titleView = (TextView) findViewById(R.id.view_title);
		contentView = (TextView) findViewById(R.id.view_content);
		categoryView = (TextView) findViewById(R.id.view_category);
		textCategoryKey = (TextView) findViewById(R.id.text_category);
		scrollView = (ScrollView) findViewById(R.id.view_scrollView);
		linearLayout = (LinearLayout) findViewById(R.id.view_LinearLayout);
		authorView = (TextView) findViewById(R.id.view_author);
		timeView = (TextView) findViewById(R.id.view_time);
		sourceView = (TextView) findViewById(R.id.view_source);
		sourceLayout = (LinearLayout) findViewById(R.id.view_source_layout);
		// The source row is shown only for mediaID 1.
		if(mediaID != 1) {
			sourceLayout.setVisibility(View.GONE);
		}
		
		attachLayout = (LinearLayout) findViewById(R.id.view_attach_layout);
		if(mediaID == 0 && attCounter > 0) {
			attachLayout.setVisibility(View.VISIBLE);
		} else {
			attachLayout.setVisibility(View.GONE);
		}
		attachView = (TextView) findViewById(R.id.view_attach_text);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 101:
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// Copies the full content held in contentValue, not a selection.
			clipboard.setText(contentValue);
			Toast.makeText(mContext, "已复制到剪切板", Toast.LENGTH_SHORT).show();
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Editable documents (textStatus 0) get five buttons and others get three. The click handler
	 * switches on grid position, so position 2 means Edit in the five-button bar but Back to top
	 * in the three-button bar, and positions 3 and 4 exist only in the first.
	 */
	protected void initToolbar() {
		String[] toolbar_title_array1 = { "返回", "删除", "编辑", "提交", "回到顶端" };
		String[] toolbar_title_array2 = { "返回", "删除", "回到顶端" };
		int[] toolbar_icon_array1 = { R.drawable.detail_icon1, R.drawable.detail_icon2,
				R.drawable.detail_icon3, R.drawable.detail_icon4,
				R.drawable.detail_icon5, };
		int[] toolbar_icon_array2 = { R.drawable.detail_icon1, R.drawable.detail_icon2,R.drawable.detail_icon5 };
		toolbarGrid = (GridView) findViewById(R.id.MainToolBar);
		if (textStatus == 0) {
			toolbarGrid.setNumColumns(5);
		} else {
			toolbarGrid.setNumColumns(3);
		}
		toolbarGrid.setGravity(Gravity.CENTER);
		toolbarGrid.setVerticalSpacing(0);
		toolbarGrid.setHorizontalSpacing(0);
		toolbarGrid.setPadding(0, 0, 0, 0);
		if (textStatus == 0) {
			toolbarGrid.setAdapter(getAdapter(toolbar_title_array1, toolbar_icon_array1, 1));
		} else {
			toolbarGrid.setAdapter(getAdapter(toolbar_title_array2, toolbar_icon_array2, 1));
		}
		toolbarGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				switch (arg2) {
				// 返回
				case 0:
					finish();
					break;
				// 删除
				case 1:
					// A dialog needs an Activity window, so the activity instance is used here
					// rather than the application context held in mContext.
					AlertDialog.Builder builder = new AlertDialog.Builder(instance);
					builder.setMessage("确定要删除吗?");
					builder.setTitle("删除");
					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// The progress dialog is shown before the thread starts and is
									// dismissed in deleteHandler. It is indeterminate and
									// cancelable, so the user can hide it while deletion
									// continues.
									deleteDialog = ProgressDialog.show(
											DocViewActivity.this, "", "删除中...",
											true, true);
									Thread thread = new Thread(new DeleteThread(mContext, textID));
									thread.start();
								}
							});
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
					break;
				// 编辑
				case 2:
					// With textStatus nonzero, this position is the third button, Back to top, so
					// it scrolls instead of editing.
					if (textStatus == 0) {
						docEdit();
					} else {
						// off is positive only when the content is taller than the scroll view.
						// For example, 1200 px of content in an 800 px view gives 400 and scrolls
						// to the top, while shorter content is left alone.
						int off = linearLayout.getMeasuredHeight()
								- scrollView.getHeight();
						if (off > 0) {
							scrollView.scrollTo(0, 0);
						}
					}
					break;
				// 提交
				case 3:

					// isCaiJi is true only when the first server type entry is 1, the same test
					// onCreate uses to show the category.
					int iServerType = Integer.parseInt(getServerType()[0]);
					boolean isCaiJi = 1 == iServerType ? true : false;

					// A document that fails submitCheck is sent to the editor instead of being
					// uploaded.
					if (!DocHelper.submitCheck(mContext, textID, mediaID, isCaiJi)) {
						// 跳转到编辑状态
						docEdit();
					} else {
						// dialog is the base class's static field; UploadThread hands it to
						// DocHelper.submit and uploadHandler dismisses it, so it must exist before
						// the thread starts.
						dialog = new ProgressDialog(instance);
						dialog.setTitle("提交中..");
						dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						dialog.setProgress(0);
						dialog.setCancelable(true);
						dialog.setIndeterminate(false);
						dialog.show();
						Thread t = new Thread(new UploadThread());
						t.start();
					}
					break;
				// 回到顶端
				case 4:
					int off = linearLayout.getMeasuredHeight()
							- scrollView.getHeight();
					if (off > 0) {
						scrollView.scrollTo(0, 0);
					}
					break;
				default:
					break;
				}

			}
		});

	}

	/**
	 * For editable documents, opens the editor that matches mediaID, on the content URI with
	 * textID appended (textID 42 gives .../textlib/42). mediaID 1 and 2 use custom actions and
	 * anything else uses ACTION_EDIT. Non-editable documents scroll back to the top instead, and
	 * the activity finishes in both cases.
	 */
	private void docEdit() {
		if (textStatus == 0) {
			Uri baseUri = Uri.parse("content://com.galvovex.mobile.provider.textlib/textlib");
			Uri uri = ContentUris.withAppendedId(baseUri, textID);
			if (mediaID == 1) {
				startActivity(new Intent("com.galvovex.action.EDIT_IMAGE", uri));
			} else if (mediaID == 2) {
				startActivity(new Intent("com.galvovex.action.EDIT_MULTIMEDIA", uri));
			} else {
				startActivity(new Intent(Intent.ACTION_EDIT, uri));
			}
			finish();
		} else {
			int off = linearLayout.getMeasuredHeight()- scrollView.getHeight();
			if (off > 0) {
				scrollView.scrollTo(0, 0);
			}
		}
		finish();
	}

	/**
	 * Builds one map per title, pairing titleArr[i] with iconArr[i], so iconArr must be at least
	 * as long as titleArr. place 0 selects the list item layout and any other value the toolbar
	 * layout; initToolbar always passes 1.
	 */
	protected BaseAdapter getAdapter(String[] titleArr, int[] iconArr, int place) {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < titleArr.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", iconArr[i]);
			map.put("itemText", titleArr[i]);
			data.add(map);
		}
		int resourceID;
		if (place == 0) {
			resourceID = R.layout.content_listview_item;
		} else {
			resourceID = R.layout.toolbar_item_detail;
		}
		// The key array and view id array line up by index: "itemImage" fills item_image and
		// "itemText" fills item_text.
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
				resourceID, new String[] { "itemImage", "itemText" },
				new int[] { R.id.item_image, R.id.item_text });
		return simpleAdapter;
	}

	/**
	 * Created on the main thread with the activity, so handleMessage runs there and may touch
	 * views. It ignores the message content and reports success. It returns textID with RESULT_OK
	 * so the caller can tell which record was removed, then finishes.
	 */
	Handler deleteHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (deleteDialog != null) {
				deleteDialog.dismiss();
			}

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putLong("textID", textID);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
			Toast toast = Toast.makeText(mContext, "删除成功。", Toast.LENGTH_SHORT);
			toast.show();
		}
	};

	// 删除线程
	class DeleteThread implements Runnable {

		/**
		 * Context and id are copied in at construction, so run reads its own fields rather than
		 * the activity's.
		 */
		private Context context;
		private long textID = 0;

		public DeleteThread(Context context, long id) {
			this.context = context;
			this.textID = id;
		}

		/**
		 * Deletion runs off the main thread; the empty message, sent after DocHelper.delete
		 * returns, is what brings control back to the UI.
		 */
		public void run() {
			DocHelper.delete(context, textID);
			deleteHandler.sendEmptyMessage(1);
		}

	}
	
	/**
	 * Gallery adapter over middleList, where each position doubles as its item and its id.
	 */
	protected class ImageAdapter extends BaseAdapter {  
        private Context mContext;  
      
        public ImageAdapter(Context c) {  
            mContext = c;  
            TypedArray a = c.obtainStyledAttributes(R.styleable.Gallery);  
            a.recycle();  
        }  
      
        @Override
        public int getCount() {  
            return middleList.size(); 
        }  
      
        @Override
        public Object getItem(int position) {  
            return position;  
        }  
      
        @Override
        public long getItemId(int position) {  
            return position;  
        }  
      
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {  
      
            ImageView i = new ImageView(mContext);  
            if(middleList != null && middleList.size() > 0) {
            	i.setImageBitmap(middleList.get(position));
            	i.setAdjustViewBounds(true);  
            	// Each view gets its own bitmap's width and a height from InfoHelper.getMaxHeight
            	// over the whole list, so the height does not vary with position.
            	i.setLayoutParams(new Gallery.LayoutParams(middleList.get(position).getWidth(), InfoHelper.getMaxHeight(middleList)));  
            }
            return i;  
        }  
    }  

}
