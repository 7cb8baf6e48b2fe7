/*
 * Lists the attachments of one text record and adds new ones from the gallery, camera or video
 * recorder. A database cursor held in a field backs the list adapter. Every change closes it,
 * reopens it by textID and calls notifyDataSetChanged, and onResume does the same.
 * onActivityResult turns a picked or captured file into an Attach with a thumbnail and stores it.
 * Leaving through the back key or the first toolbar item returns the current attachment ids to the
 * caller.
 */
package com.galvovex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.R;
import com.galvovex.mobile.bean.Attach;
import com.galvovex.mobile.common.DocHelper;
import com.galvovex.mobile.common.FileUtils;
import com.galvovex.mobile.common.InfoHelper;
import com.galvovex.mobile.common.MediaUtils;
import com.galvovex.mobile.common.ResChooseUtil;
import com.galvovex.mobile.common.StringUtils;
import com.galvovex.mobile.provider.NewsColumn;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachListActivity extends BaseActivity{
	
	private final static int 	REQUEST_CODE_GETIMAGE 		= 0; // request code of photo album
	private final static int 	REQUEST_CODE_CAMER_IMAGE 	= 1; // request code of camera
	private final static int 	REQUEST_CODE_GETVIDEO 		= 2; // request code of video 
	private final static int 	REQUEST_CODE_CAMER_VIDEO 	= 3; //request code of video record
	private final static int	REQUEST_CODE_ATT_CONETN		= 4; //request code of content
    private final static int CONTEXTITEM0 = 1;// context menu
	
	private static GridView toolbarGrid = null;
	private static ListView listView = null;
	
	private BaseAdapter adapter = null;
	/**
	 * AttachAdapter reads this field on every call, so swapping in a fresh cursor and calling
	 * notifyDataSetChanged is enough to redraw the list.
	 */
	private Cursor cursor = null;
	private long textID = 0;
	/**
	 * Set when a row's context menu is built and read when its delete item is chosen, so the
	 * delete applies to the row that was long-pressed.
	 */
	private long thisAttID = 0;
	private String thisLarge = null; //absolute path of the attachment 
	private Uri thisUri = null;
	/**
	 * Target file for a camera photo. It is kept between starting the camera and getting its
	 * result.
	 */
	private String tempPath = "";
	/**
	 * Zero means attachments may be added, which shows the video and image toolbar items. Any
	 * other value shows only the back item.
	 */
	private int textStatus = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView (R.layout.attach_list);
		instance = this;
		mContext = getApplicationContext();
		initView();
		Bundle bundle = getIntent().getExtras();
		// Without extras, textID and textStatus stay 0.
		if (bundle!=null)
		{
			textID = bundle.getLong("textID");
			textStatus = bundle.getInt("textStatus");
		}
		initToolbar();
		setAdapter();
	}
	private void initView(){
		listView = (ListView) findViewById(R.id.attach_listview);
		listView.setDivider(mContext.getResources().getDrawable(R.drawable.divider_horizontal_timeline));
		listView.setDividerHeight(2);
		listView.setCacheColorHint(0);
	}
	private void setAdapter(){
		cursor = DocHelper.getAttachsCursor(mContext, textID);
		adapter = new AttachAdapter(mContext);
		listView.setAdapter(adapter);
	}
	/**
	 * Adapter over the shared cursor: the row count comes from the cursor, and each position is
	 * drawn by moving the cursor to that row.
	 */
	class AttachAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;
		public AttachAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return cursor.getCount();
		}

		/**
		 * The position is returned as both item and id; the row data is read straight from the
		 * cursor in getView.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The cursor is moved before any column is read, because one cursor serves every row.
			cursor.moveToPosition(position);
			View view = convertView;
			if (view == null) 
				view = mInflater.inflate(R.layout.attach_listview_item, parent, false);
			final long attachID = cursor.getLong(NewsColumn._ID_ATTACHMENT);
			final String attachContent = cursor.getString(NewsColumn.ATT_CONTENT_COLUMN);
			final String attachFormat = cursor.getString(NewsColumn.ATT_FORMAT_COLUMN);
			byte[] iconArr = cursor.getBlob(NewsColumn.ATT_ICON_COLUMN);
			String attContent = cursor.getString(NewsColumn.ATT_CONTENT_COLUMN);
			// A blank caption is shown as a placeholder prompt. The click handler still passes the
			// real, possibly blank, caption.
			attContent = StringUtils.isBlank(attContent) ? "点击填写说明.." : attContent;
			TextView titleView = (TextView)view.findViewById(R.id.item_text);
			titleView.setText(InfoHelper.replaceEnter(attContent));
			titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			ImageView imageView = (ImageView)view.findViewById(R.id.item_image);
			// The video file icon is set as the background, and the stored icon bytes are decoded
			// and drawn on top of it.
			imageView.setBackgroundResource(R.drawable.fileicon_video);
			imageView.setImageBitmap(InfoHelper.getPicFromBytes(iconArr, null));			
			// Opens the caption editor for this row. That screen never sets a result, so
			// onActivityResult ignores its return, and the edited caption appears through the
			// cursor reload in onResume.
			view.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("content", attachContent);
					bundle.putLong("attachID", attachID);
					bundle.putString("attachFormat", attachFormat);
					Intent intent = new Intent();
					intent.setClass(AttachListActivity.this, AttachContentActivity.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, REQUEST_CODE_ATT_CONETN);	
				}
			});

			view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
			{
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		               menu.setHeaderTitle("附件操作");
		                       //添加一个要绑定的菜单项。它的itemid是CONTEXTITEM0
		               menu.add(0, CONTEXTITEM0, 0, "删除");
		               // The id is captured here because onContextItemSelected receives only the
		               // MenuItem and needs to know which row to delete.
		               thisAttID = attachID;
				}
		    });
			return view;
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item){
		// After the delete, the cursor is reopened so the removed row drops out of the list.
		switch(item.getItemId()){
			//删除附件
			case CONTEXTITEM0:{
				DocHelper.attachDelete(mContext, thisAttID);
				cursor.close();
				cursor = DocHelper.getAttachsCursor(mContext, textID);
				adapter.notifyDataSetChanged();
				break;
			}
		}
		return super.onContextItemSelected(item);
	}
	private void initToolbar(){
		String[] toolbar_title_array1 = {"返回"};
		String[] toolbar_title_array2 = {"返回", "视频附件", "图片附件"};
		int[] toolbar_icon_array1 = {R.drawable.detail_icon1};
		int[] toolbar_icon_array2 = {R.drawable.detail_icon1, R.drawable.attach_video, R.drawable.attach_image};
		toolbarGrid = (GridView)this.findViewById(R.id.attach_toolobar)	;
		toolbarGrid.setGravity(Gravity.CENTER);
		toolbarGrid.setVerticalSpacing(0);
		toolbarGrid.setHorizontalSpacing(0);
		toolbarGrid.setPadding(0, 0, 0, 0);
	
		// Toolbar positions map to actions in the click listener below: 0 returns, 1 adds a video,
		// 2 adds an image. With textStatus non-zero only position 0 exists.
		if (textStatus == 0) {
			toolbarGrid.setNumColumns(3);
			toolbarGrid.setAdapter(getAdapter(toolbar_title_array2,toolbar_icon_array2, 1));
		} else {
			toolbarGrid.setNumColumns(1);
			toolbarGrid.setAdapter(getAdapter(toolbar_title_array1,toolbar_icon_array1, 1));
		}
		toolbarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					updateAtts();
					break;
				case 1:
					dealMultiAtt();
					break;
				case 2:
					dealImageAtt();
					break;
				}
			}
		});
	}
	
	/**
	 * Builds a SimpleAdapter from parallel arrays of titles and icon resources, which must have
	 * equal length. place 0 selects the list-item layout and any other value the toolbar layout.
	 */
	private BaseAdapter getAdapter(String[] titleArr, int[] iconArr, int place){
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < titleArr.length; i++)
		{
			Map<String, Object> map=new HashMap<String, Object>();
			map.put("itemImage", iconArr[i]);
			map.put("itemText", titleArr[i]);
			data.add(map);
		}
		
		int resourceID;
		if (place == 0)
			resourceID = R.layout.content_listview_item;
		else
			resourceID = R.layout.toolbar_item_detail;
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, 
				data, 
				resourceID, 
				new String[] {"itemImage","itemText"}, 
				new int[] {R.id.item_image, R.id.item_text});
		return simpleAdapter;
	}
	/**
	 * Offers a choice between the gallery (0) and the camera (1), each started with its own
	 * request code so onActivityResult can tell the results apart.
	 */
	private void dealImageAtt(){
		CharSequence[] items = new CharSequence[] {"手机相册", "相机拍摄"};
		ResChooseUtil.resourceChoose(instance, "插入图片", items, new ResChooseUtil.CallBack() {
			@Override
			public void doSomeThing(int item) {
				if (item == 0) {				
					Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
					getImage.setType("image/*");
					startActivityForResult(getImage, REQUEST_CODE_GETIMAGE);
				} else if (item == 1) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					String camerName = InfoHelper.getFileName();
					// The photo is first written as a .tmp file; its format is later taken from
					// thisLarge, which is this name unless the fallback below replaces it.
					String fileName = "Founder" + camerName + ".tmp"; 
					File camerFile = new File(InfoHelper.getCameraPath(), fileName);
					camerFile.getParentFile().mkdirs();
					// The path is kept in a field because the camera writes to the file and may
					// return no data. getCameraPath is joined without a separator here, so it must
					// end with one for this path to match camerFile.
					tempPath = InfoHelper.getCameraPath() + fileName;
					Uri originalUri = Uri.fromFile(camerFile);		
					// The "output" extra is MediaStore's EXTRA_OUTPUT key, which tells the camera
					// where to write the full-size photo.
					intent.putExtra("output", originalUri);
					startActivityForResult(intent, REQUEST_CODE_CAMER_IMAGE);
				}
			}
		});
	}	
	private void dealMultiAtt(){
		CharSequence[] items = new CharSequence[] {"手机视频", "视频录制"};
		ResChooseUtil.resourceChoose(instance, "插入视频", items, new ResChooseUtil.CallBack() {
			@Override
			public void doSomeThing(int item) {			
				if (item == 0){
					Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
					innerIntent.setType("video/*");
					Intent wrapperIntent = Intent.createChooser(innerIntent, null);
					startActivityForResult(wrapperIntent, REQUEST_CODE_GETVIDEO);
				} else if (item == 1) {
					Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					// EXTRA_VIDEO_QUALITY 0 requests the camera's low-quality setting.
					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
					startActivityForResult(intent, REQUEST_CODE_CAMER_VIDEO);
				}
			}
		});
	}
	
	@Override	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Uri uriVideo = null;
			switch (requestCode) {
			case REQUEST_CODE_GETIMAGE:
				if (data != null) {
					// Non-standard URIs are resolved by InfoHelper first. Only when that yields a
					// blank path is the media-store lookup used.
					thisUri = data.getData();String thePath = InfoHelper.getAbsolutePathFromNoStandardUri(thisUri);
					if (StringUtils.isBlank(thePath))
						thisLarge = getAbsoluteImagePath(thisUri);
					else
						thisLarge = thePath;
					// The extension must map to the "photo" content type, so a non-image picked
					// from the gallery is rejected with a toast and nothing is stored.
					if (!"photo".equals(MediaUtils.getContentType(FileUtils.getFileFormat(thisLarge)))) {		
						setProgressBarIndeterminateVisibility(false);
						Toast.makeText(mContext, "请选择图片文件！", Toast.LENGTH_SHORT).show();
						return;
					}
				} else 
					return;
				break;
			case REQUEST_CODE_CAMER_IMAGE:	
				super.onActivityResult(requestCode, resultCode, data);
				thisLarge = tempPath;		
				// The camera writes tempPath. Only when it saved the photo elsewhere does the
				// newest image in the media store take its place.
				String latestImage = getLatestImage();
				if (!StringUtils.isBlank(latestImage) && !new File(tempPath).exists()) {
					thisLarge = getLatestImage();		
					File latestImageFile = new File(thisLarge);		
					thisUri = Uri.fromFile(latestImageFile);
				}	
				break;
			case REQUEST_CODE_GETVIDEO:
			case REQUEST_CODE_CAMER_VIDEO:
				// Both the picked video and the recorded video return a content URI in data, so
				// they share one path; no data means nothing is stored.
				super.onActivityResult(requestCode, resultCode, data);		
				if (data == null)
					return;
				uriVideo = data.getData();
				String thePath = InfoHelper.getAbsolutePathFromNoStandardUri(uriVideo);
				if (StringUtils.isBlank(thePath)) 
					thisLarge = getAbsoluteAudioPath(uriVideo);
				else
					thisLarge = thePath;							
				if (!"video".equals(MediaUtils.getContentType(FileUtils.getFileFormat(thisLarge)))){
					setProgressBarIndeterminateVisibility(false);
					Toast.makeText(mContext, "请选择视频文件！", Toast.LENGTH_SHORT).show();
					return;
				}	
				break;
			}
			
			// Video attachments get the fixed video icon. Photos get a thumbnail from
			// loadImgThumbnail. Any other type leaves bitmap null.
			Bitmap bitmap = null;
			String format = FileUtils.getFileFormat(FileUtils.getFileFormat(thisLarge));		
			if (MediaUtils.getContentType(format).equals("video"))
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fileicon_video);
			else if (MediaUtils.getContentType(format).equals("photo"))
				bitmap = loadImgThumbnail(FileUtils.getFileName(thisLarge), 3);
			Attach attach = new Attach();
			attach.setAttTextID(textID);
			attach.setAttPath(thisLarge);
			attach.setAttFormat(FileUtils.getFileFormat(FileUtils.getFileName(thisLarge)));
			attach.setAttSize(FileUtils.getFileSize(thisLarge));
			// If encoding the bitmap fails, the trace is printed and the attachment is still
			// created without icon bytes. The bitmap is recycled in every case once its bytes are
			// read.
			try {
				attach.setAttIconArr(InfoHelper.readStream(InfoHelper.getInputStream(bitmap)));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			DocHelper.createAttach(mContext, attach);	
			cursor.close();
			cursor = DocHelper.getAttachsCursor(mContext, textID);
			adapter.notifyDataSetChanged();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		cursor.close();
		cursor = DocHelper.getAttachsCursor(mContext, textID);
		adapter.notifyDataSetChanged();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cursor.close();
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK  
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
         	updateAtts();
        }
		return true;
	}
	/**
	 * Reports the attachments currently stored for textID as an "attachIDs" array plus an
	 * "attCounter" count, then finishes with RESULT_OK.
	 */
	private void updateAtts(){
		List<Attach> list = DocHelper.getAttachs(mContext, textID);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putLongArray("attachIDs", getAttIDArr(list));	
		bundle.putLong("attCounter", list.size());
		intent.putExtras(bundle);				
		setResult(RESULT_OK, intent);
		finish();
	}
	/**
	 * Returns null, not an empty array, when the list is null or empty, so "attachIDs" is null
	 * when there are no attachments.
	 */
	private long[] getAttIDArr(List<Attach> list){
		long[] attIDArr = null;
		if (list == null || list.size() == 0)
			return attIDArr;
		else {
			attIDArr = new long[list.size()];
			for (int i = 0; i < list.size(); i++){
				attIDArr[i] = list.get(i).getAttID();
			}
			return attIDArr;
		}
	}
}
