/*
 * Shows one stored document opened through an ACTION_VIEW intent: onCreate reads the row at the
 * intent's URI into fields, closes the cursor, then binds those fields to views. When textFlag is
 * 1, the document's images are decoded into middleList and shown in a Gallery through
 * ImageAdapter; otherwise one image is shown, and for mediaID 2 a tap on it opens the file in an
 * external app. A toolbar grid handles back, delete, edit, submit and scroll-to-top. Delete and
 * submit run on worker threads and report back through handlers on the UI thread. The attachment
 * link opens AttachListActivity and takes the new count from its result.
 */
package com.galvovex.mobile;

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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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
import com.galvovex.mobile.activity.AttachListActivity;

public class DocViewActivity extends DocViewBaseActivity{
	/**
	 * Last created instance; the toolbar's dialogs use it as their context.
	 */
	public static DocViewActivity instance = null;
	
	/**
	 * The view fields are static, so they hold the views of the most recently created instance;
	 * initLayout must assign them before any setText call.
	 */
	private static TextView titleView = null;
	private static TextView authorView = null;
	private static TextView contentView = null;
	private static TextView timeView = null;	
	private static TextView sourceView = null;
	private ScrollView scrollView = null;
	private LinearLayout linearLayout = null;
	
	private String titleValue = "";
	private String authorValue = "";
	private String contentValue = "";
	private String timeValue = "";
	private String sourceValue = "";
	
	private static Gallery gallery = null;
	private static TextView imageIndexView = null;
	
	private static ImageView imageView = null;
	private String filePath = "";
	
	private static LinearLayout sourceLayout = null;
	private static LinearLayout attachLayout = null;
	/**
	 * Attachment count; it is only counted for plain text documents (mediaID 0) and stays 0
	 * otherwise.
	 */
	private int attCounter = 0;
	private static TextView attachView = null;
	
	/**
	 * Image rows of a gallery document, and their decoded middle-size bitmaps. Rows whose bitmap
	 * fails to decode are skipped, so middleList can be shorter than imageList, and ImageAdapter
	 * indexes middleList only.
	 */
	private List<Image> imageList = null;
	private List<Bitmap> middleList = null;
	private ProgressDialog deleteDialog = null; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		
		mContext = this.getApplicationContext();
		imageList = new ArrayList<Image>();
		middleList = new ArrayList<Bitmap>(); 
		
		// 获取Intent和Action
    	Intent intent = getIntent();
    	String action = intent.getAction();
    	
    	// Only a VIEW intent with a non-blank action gets a page; anything else falls through to
    	// finish() at the end.
    	if (!StringUtils.isBlank(action) && Intent.ACTION_VIEW.equals(action)){
    		mUri = intent.getData();
	    	
			mCursor = managedQuery(mUri, NewsColumn.PROJECTION_TEXT, null, null, null);
			// If the row is missing, every field keeps its default (empty strings, zero ids,
			// textFlag 0), so the page is still built, with blank views and no image.
			if(mCursor.getCount() > 0 && mCursor.moveToFirst()){		
				textID = mCursor.getInt(NewsColumn._ID_TEXT);
				titleValue = mCursor.getString(NewsColumn.TEXT_TITLE_COLUMN);		
				authorValue = mCursor.getString(NewsColumn.TEXT_AUTHOR_COLUMN);
				contentValue = mCursor.getString(NewsColumn.TEXT_CONTENT_COLUMN);
				// The creation column holds epoch milliseconds, which Timestamp wraps before
				// InfoHelper formats it for display.
				Timestamp timestamp = new Timestamp(mCursor.getLong(NewsColumn.DATE_CREATED_COLUMN));
				timeValue = InfoHelper.getFormatTime(timestamp);
				sourceValue = mCursor.getString(NewsColumn.TEXT_SOURCE_COLUMN);
				textStatus = mCursor.getInt(NewsColumn.TEXT_STATUS_COLUMN);
				imageID = mCursor.getInt(NewsColumn.IMAGE_ID_COLUMN);
				textFlag = mCursor.getInt(NewsColumn.TEXT_FLAG_COLUMN);
				mediaID = mCursor.getInt(NewsColumn.TEXT_MEDIAID_COLUMN);
				filePath = mCursor.getString(NewsColumn.FILE_PATH_COLUMN); 
				
				if (mediaID == 0) {
					// The cursor is opened only to count the rows and is closed at once.
					Cursor cursor = DocHelper.getAttachsCursor(mContext, textID);
					if (cursor != null) {
						attCounter = cursor.getCount();
						cursor.close();
					}
				}
			}					
			// All needed values are copied into fields before the cursor is closed.
			// Closed here, so the activity must not requery it when it restarts.
			stopManagingCursor(mCursor);
			mCursor.close();

			setContentView(R.layout.doc_view);
			
			// initLayout reads mediaID and attCounter, and initToolbar reads textStatus, so both
			// must run after the cursor fields are loaded.
			initLayout();
			initToolbar();
			
			// textFlag 1 selects the multi-image gallery layout; any other value uses the single
			// image view.
			if(textFlag == 1){
				TextDBHelper textDB = new TextDBHelper(mContext);
				ImageDBHelper imgDB = new ImageDBHelper(mContext);
				textDB.open();
				imgDB.open();
				imageList = imgDB.getImages(textID);
				
				if(imageList != null && imageList.size() > 0){
					for(int i=0; i < imageList.size(); i++){
						if (imageList.get(i) != null) {
							Bitmap bitmap = InfoHelper.getPicFromBytes(imageList.get(i).getMiddleArr(), null);
							if (bitmap != null) {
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
				
				textDB.close();
				imgDB.close();
				
				// The adapter reads middleList, so it is attached only after every bitmap has been
				// decoded.
				gallery.setAdapter(new ImageAdapter(mContext));
				gallery.setSpacing(80);
	            gallery.setSelection(0);
	            gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
	            	@Override 
	            	public void onItemSelected(AdapterView<?> parent,View v,int position,long id){
	            		// The "n/m" label is only updated when there are at least two images; for
	            		// example, selecting position 1 of 3 shows "2/3".
	            		if (textFlag != 0 && middleList.size() > 1) {
							String info = (position + 1) + "/" + (middleList.size()) ;
				            imageIndexView.setText(info);
	            		}
	            	} 
	            	@Override
	            	public void onNothingSelected(AdapterView<?> arg0) { 
	            		
	            	}
	            }); 
			}else{
				imageIndexView.setVisibility(View.GONE);
				titleView.setText(titleValue);
				authorView.setText(authorValue);
				contentView.setText(contentValue);
				timeView.setText(timeValue);
				sourceView.setText(sourceValue);
				
				// A positive imageID loads one stored image; otherwise the view is cleared.
				if (imageID > 0) {
					Image image = DocHelper.getImage(mContext, imageID);
					if (image != null) {
						imageView.setImageBitmap(InfoHelper.getPicFromBytes(image.getMiddleArr(), null));
					}
				} else {
					imageView.setImageBitmap(null);
				}
				
				// 播放声音，视频
				if(mediaID == 2){
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if(!StringUtils.isBlank(filePath)){
								String mimeType = FileUtils.getFileFormat(filePath);
								String contentType = MediaUtils.getContentType(mimeType);
								
								// 启动系统新程序
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
							    intent.setDataAndType(Uri.fromFile(new File(filePath)), contentType+"/*");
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
			
			// 复制文本
			contentView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
				@Override
				public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
					menu.setHeaderTitle("文本操作");
					// Item id 101 is the one onContextItemSelected handles by copying
					// contentValue.
					menu.add(0, 101, 0, "复制文本");
				}
	        });
			
			// 如果附件数> 0，显示附件
			if(attCounter > 0){
				attachView.setTextColor(Color.BLUE);
				// The count is wrapped in <u> tags and coloured blue so that it looks like a link.
				attachView.setText(Html.fromHtml("<u>" + attCounter + "个附件" + "</u>"));
				
				attachView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putLong("textID", textID);
						bundle.putInt("textStatus", textStatus);
						
						Intent intent = new Intent();
						intent.putExtras(bundle);
						intent.setClass(DocViewActivity.this, AttachListActivity.class);
						// Request code 201 is matched in onActivityResult, which reads the updated
						// "attCounter" extra.
						startActivityForResult(intent, 201);
					}
				});
			}else{
				attachLayout.setVisibility(View.GONE);
			}
    	}else{
    		finish();
    	}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, so a cancelled attachment list leaves the
		// count as it was.
		if (resultCode == RESULT_OK) {  
			super.onActivityResult(requestCode, resultCode, data);
			
			// 返回附件列表
			if (requestCode == 201) {  
				// The count from AttachListActivity replaces the one shown; when it is zero, the
				// attachment row is hidden.
				long counter = data.getExtras().getLong("attCounter");
				// 有附件增加
				if(counter > 0){
					attachLayout.setVisibility(View.VISIBLE);
					attachView.setText(Html.fromHtml("<u>" + counter + "个附件" + "</u>"));
				} else {
					attachLayout.setVisibility(View.GONE);
				}
			}
		}
	}
	
	private void initLayout(){
		imageIndexView = (TextView) findViewById(R.id.view_index);
		gallery = (Gallery) findViewById(R.id.view_gallery);

		imageView = (ImageView) findViewById(R.id.view_image);
		titleView = (TextView) findViewById(R.id.view_title);
		contentView = (TextView) findViewById(R.id.view_content);
		scrollView = (ScrollView) findViewById(R.id.view_scrollView);
		linearLayout = (LinearLayout) findViewById(R.id.view_LinearLayout);
		authorView = (TextView) findViewById(R.id.view_author);
		timeView = (TextView) findViewById(R.id.view_time);
		sourceView = (TextView) findViewById(R.id.view_source);
		
		sourceLayout = (LinearLayout) findViewById(R.id.view_source_layout);
		// The source row is only shown for mediaID 1.
		if (mediaID != 1) {
			sourceLayout.setVisibility(View.GONE);
		}
		
		attachLayout = (LinearLayout) findViewById(R.id.view_attach_layout);
		// This hides the attachment row before attachView is looked up; onCreate later sets its
		// text only when attCounter > 0.
		if (mediaID == 0 && attCounter > 0) {
			attachLayout.setVisibility(View.VISIBLE);
		} else {
			attachLayout.setVisibility(View.GONE);
		}
		attachView = (TextView) findViewById(R.id.view_attach_text);
	}
	
	/**
	 * 选择复制文本
	 */
	public boolean onContextItemSelected(MenuItem item) {  
		switch(item.getItemId()) {  
			case 101:  
				// 复制到剪切板。
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(contentValue);
				Toast.makeText(mContext, "已复制到剪切板", Toast.LENGTH_SHORT).show();
				break;
		}  
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Builds the bottom toolbar. An editable document (textStatus 0) gets five items: back,
	 * delete, edit, submit, top. Any other status gets three: back, delete, top. The click switch
	 * works by position, so the same index means different actions in the two layouts.
	 */
	protected void initToolbar() {
		// 初始化工具栏
		String[] toolbar_title_array1 = {"返回","删除","编辑","提交","回到顶端"};
		String[] toolbar_title_array2 = {"返回","删除","回到顶端"};
		int[] toolbar_icon_array1 = {R.drawable.detail_icon1,R.drawable.detail_icon2,R.drawable.detail_icon3,R.drawable.detail_icon4,R.drawable.detail_icon5};
		int[] toolbar_icon_array2 = {R.drawable.detail_icon1,R.drawable.detail_icon2,R.drawable.detail_icon5};
		
		//得到工具栏的GridView
		toolbarGrid = (GridView)findViewById(R.id.MainToolBar);		 
		if(textStatus == 0){
			toolbarGrid.setNumColumns(5);
		}else{
			toolbarGrid.setNumColumns(3);
		}
		toolbarGrid.setGravity(Gravity.CENTER);
		toolbarGrid.setVerticalSpacing(0);
		toolbarGrid.setHorizontalSpacing(0);
		toolbarGrid.setPadding(0, 0, 0, 0);
		
		if(textStatus == 0){
			toolbarGrid.setAdapter(getAdapter(toolbar_title_array1,toolbar_icon_array1,1));
		}else{
			toolbarGrid.setAdapter(getAdapter(toolbar_title_array2,toolbar_icon_array2,1));
		}
		
		//修改栏目式菜单每一项的触发事件
		toolbarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){			
			public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				// arg2 is the clicked item's position in the grid.
				switch(arg2){
					case 0:
						finish();
						break;	
					case 1:
						AlertDialog.Builder builder = new AlertDialog.Builder(instance);
						builder.setMessage("确定要删除吗?");
						builder.setTitle("删除");
						builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

								// The progress dialog stays up until deleteHandler dismisses it
								// once the worker thread has finished.
								deleteDialog = ProgressDialog.show(DocViewActivity.this, "", "删除中...", true, true);

								Thread thread = new Thread(new DeleteThread(mContext, textID));
								thread.start();
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();			
						break;
					case 2:
						// In the three-item toolbar, position 2 is "回到顶端" (back to top), so for a
						// status other than 0 it scrolls instead of editing.
						if(textStatus == 0){
							docEdit();
						}else{
							// off is the content height minus the viewport height; for example,
							// 1200 - 800 = 400 > 0 scrolls, and content that already fits is left
							// alone.
							int off = linearLayout.getMeasuredHeight() - scrollView.getHeight();
							if (off > 0){
								scrollView.scrollTo(0 , 0);
							}
						}
						
						break;
					case 3:
						// Position 3 only exists in the five-item toolbar. When the check fails,
						// the user is sent to the editor instead of uploading.
						if(DocHelper.submitCheck(mContext, textID, mediaID, 1 == Integer.parseInt(getServerType()[0]))) {
							// This assigns the static dialog shared with DocViewBaseActivity,
							// which UploadThread hands to DocHelper.submit and uploadHandler
							// dismisses.
							dialog = new ProgressDialog(instance);  
							dialog.setTitle("提交中..");  
							dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
							dialog.setProgress(0);
							dialog.setCancelable(true);
						    dialog.setIndeterminate(false);
						    dialog.show(); 
						    
						    Thread thread = new Thread(new UploadThread());
					        thread.start();
						} else {
							docEdit();
						}

						break;
					case 4:
						int off = linearLayout.getMeasuredHeight() - scrollView.getHeight();
						if (off > 0){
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
	 * Opens the editor that matches the media type, using the textlib content URI with textID
	 * appended, and then closes this page. For a status other than 0 it only scrolls to the top
	 * before closing.
	 */
	private void docEdit() {
		if(textStatus == 0){
			Uri baseUri = Uri.parse("content://com.galvovex.mobile.provider.textlib/textlib");
		    Uri uri = ContentUris.withAppendedId(baseUri, textID);
		    
		    if(mediaID == 1){
	    		startActivity(new Intent("com.galvovex.action.EDIT_IMAGE", uri));
		    }else if(mediaID == 2){
		    	startActivity(new Intent("com.galvovex.action.EDIT_MULTIMEDIA", uri));
		    }else{
		    	startActivity(new Intent(Intent.ACTION_EDIT, uri));
		    }

			finish();
		}else{
			int off = linearLayout.getMeasuredHeight() - scrollView.getHeight();
			if (off > 0){
				scrollView.scrollTo(0 , 0);
			}
		}
		
		finish();
	}
	
	/**
	 * Maps each title and icon pair at the same index to one SimpleAdapter row; image must be at
	 * least as long as title. place 0 selects the list-row layout and any other value selects the
	 * toolbar layout; this class always passes 1.
	 */
	protected BaseAdapter getAdapter(String title[],int image[],int place) {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		
		for(int i=0;i<title.length;i++){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("itemImage", image[i]);
			map.put("itemText", title[i]);
			data.add(map);
		}
		
		int resourceID;
		if(place==0){
			resourceID = R.layout.content_listview_item;
		}else{	
			resourceID = R.layout.toolbar_item_detail;
		}
		
		SimpleAdapter simpleAdapter = new SimpleAdapter(this,data,resourceID, new String[]{"itemImage","itemText"},
				new int[] { R.id.item_image,R.id.item_text });
		
		return simpleAdapter;
	}
	
	/**
	 * Runs the delete off the UI thread, then wakes deleteHandler; the message content is not
	 * used.
	 */
	class DeleteThread implements Runnable {
		private Context context;
		private long textID;
		
		public DeleteThread(Context context, long id) {
			this.context = context;
			textID = id;
		}
		
		public void run() {
			DocHelper.delete(context, textID);
			deleteHandler.sendEmptyMessage(1);
		}
	};
	
	/**
	 * Created when the activity is constructed, so it handles messages on the main thread and can
	 * touch views and finish the activity.
	 */
	Handler deleteHandler = new Handler() {  
		public void handleMessage(Message msg) {  
			if (deleteDialog != null) {
				deleteDialog.dismiss();  
			}
			
			Intent intent = new Intent();
			Bundle b=new Bundle();
			b.putLong("textID", textID);
			intent.putExtras(b);
			// Returns the deleted textID with RESULT_OK so the caller can drop that entry.
			setResult(RESULT_OK, intent);
			finish();
			
			Toast.makeText(mContext, "删除成功。", Toast.LENGTH_SHORT).show();
		}  
	};
	
	protected class ImageAdapter extends BaseAdapter {  
        private Context mContext;  
        public ImageAdapter(Context c) {  
            mContext = c;  
            // The styled attributes are obtained and recycled straight away; nothing is read from
            // them.
            TypedArray a = c.obtainStyledAttributes(R.styleable.Gallery);  
            a.recycle();  
        }  
        public int getCount() {  
            //图片的数量  
            return middleList.size();  
        }  
        public Object getItem(int position) {  
            // Both the item and its id are just the position.
            return position;  
        }  
        public long getItemId(int position) {  
            return position;  
        }  
        public View getView(int position, View convertView, ViewGroup parent) {  
	            //创建ImageView对象  
	            ImageView imageView = new ImageView(mContext);  
	            if (middleList != null && middleList.size() > 0) {
	            	imageView.setImageBitmap(middleList.get(position));
					
		            //设置ImageView大小  
		            imageView.setAdjustViewBounds(true);  
		            // The width is the bitmap's own width, and the height is the same
		            // InfoHelper.getMaxHeight value over the whole list for every item, so all
		            // gallery items share one height.
		            imageView.setLayoutParams(new Gallery.LayoutParams(middleList.get(position).getWidth(), InfoHelper.getMaxHeight(middleList)));
	            }
	            
            return imageView;  
        }
    }
}
