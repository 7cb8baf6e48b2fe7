/*
 * Screen for writing or editing an image document (title, author, source, content, category and
 * one or more pictures) that is saved locally as a draft or submitted to a server. onCreate either
 * loads an existing record named by the intent's data URI, when the action is
 * com.galvovex.action.EDIT_IMAGE, or starts a new one with the default author and category.
 * Pictures from the system picker or the camera are processed on an ImageCreateThread. Its result
 * lands in four index-aligned lists (imageList, smallList, middleList, largePathList) that back
 * the gallery, and imageIndex tracks the selected item. Drafts are written by dealImage(false)
 * from the draft button or from onPause when something changed and needSave is set. Submitting
 * runs dealImage(true) on an UploadThread, which reports to uploadHandler.
 */
package com.galvovex.mobile.activity;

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

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * mContext, loginMsg and the helpers getServerType, getCategoryInfo, setCategoryInfo,
 * getDefaultAuthor, getScreen, getLatestImage and getAbsoluteImagePath are used here without being
 * declared in this class, so they are inherited through BaseActivity.
 */
public class ImageNewActivity extends BaseActivity{
	
	private static final String TAG = "ImageNewActivity";
		
	/**
	 * The widgets, request codes, category values and dialog are static, so every instance of this
	 * activity shares them; initLayoutView reassigns the widgets on each onCreate.
	 */
	private static ProgressBar progressBar;	
	private static EditText imageTitleText;
	private static EditText imageAuthorText;
	private static EditText imageSourceText;
	private static EditText imageContentText;
	private static EditText imageCategoryTitle;//editText控件，用来显示分类名称
	private static Button imageSaveDraftBtn;
	private static Button imageSubmitBtn;
	private static Button imageDeleteBtn;
	private static Button imageCategory;
    private static ImageButton imageChoose;
    private static Gallery gallery;	
    private static TextView imageIndexView = null;	    
    /**
     * onActivityResult uses 0 for a picture picked from the gallery and 1 for a camera capture;
     * the category picker uses 102 instead.
     */
    private static int REQUEST_CODE_GETIMAGE = 0;  
    private static int REQUEST_CODE_CAMER_IMAGE = 1;
    /**
     * Filled from getCategoryInfo in onCreate, replaced when an existing record loads or a
     * category is picked, and sent with both drafts and submissions.
     */
    private static String strCategoryID = "";//用于保存分类ID
    private static String strCategoryTitle = "";//用于保存分类名称
    /**
     * Created by the submit button, then updated by UploadThread, passed to the DocHelper submit
     * calls for progress, and dismissed by uploadHandler.
     */
    private static ProgressDialog dialog = null;

	protected HttpRequestInterface oHttpRequest = null;
	protected SharedPreferences settingMsg;
    /**
     * These four lists are parallel: entry i in each describes the same picture, and the delete
     * button removes the same index from all of them.
     */
    private List<Image> imageList = null;
    private List<Bitmap> smallList = null;
    private List<Bitmap> middleList = null;
    private List<String> largePathList = null;
    /**
     * Position of the selected gallery item, written by the selection listeners and read by the
     * delete button.
     */
    private int imageIndex = 0;
    /**
     * Written by ImageCreateThread in the background and read by imageCreateHandler once message 1
     * arrives.
     */
    private Image thisImage;
    private Uri thisUri;
    /**
     * Path of the source picture that the next ImageCreateThread processes; set in
     * onActivityResult before imageCreate runs.
     */
    private String thisLarge;
    private Uri mUri;
    private Cursor mCursor;
    /**
     * Result of the last upload, set by UploadThread and again by uploadHandler from the message
     * bundle.
     */
    private boolean opSuccess;
    /**
     * When false, onPause writes no draft; the draft button, the picker dialog and UploadThread
     * clear it, and onActivityResult sets it again.
     */
    private boolean needSave = true;
    
    /**
     * Snapshot of the stored record taken in initMultiPhotoInfo; isModified compares the current
     * fields against these.
     */
    private String originalTextTitleText = "";
	private String originalTextAuthorText = "";
	private String originalTextSourceText = "";
	private String originalTextContentText = "";
	private String originalTextCategoryTitle = "";//原始分类名称
	private String originalTextCategoryID = "";//原始分类ID
    private List<String> originalLargePathList = null;
    
    /**
     * Stays 0 for a new document until dealImage gets a Text with a positive ID back, so later
     * saves pass the same record ID.
     */
    private long textID;
    private long imageID;
    /**
     * Column 12 of the loaded row; a value above 0 selects the multi-image loading path, any other
     * value the single-image path.
     */
    private long textFlag;
    
    private String tempPath = "";//未裁剪相机拍摄的图片临时存放位置
    /**
     * Read from settingMsg in onCreate (default 2) and passed to DocHelper.imageCreate for each
     * new picture.
     */
    private int photoUploadQuality = 0;//图片压缩方式设置
    //------------------@override method--------------------//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		mContext = this.getApplicationContext();

		loginMsg = getSharedPreferences("loginMsg", MODE_PRIVATE);
        oHttpRequest = new HttpRequestInterface();
        settingMsg = getSharedPreferences("settingMsg", 0);
        
        //获取首个分类，用来作为默认分类
        String[] categoryInfo = getCategoryInfo();
        // Element 0 is the category title and element 1 its ID; an edited record replaces both
        // later in initMultiPhotoInfo.
        strCategoryID = categoryInfo[1];
        strCategoryTitle = categoryInfo[0];
        
        Intent intent = getIntent();        
        String action = intent.getAction();
        Log.e(TAG+":onCreate", StringUtils.getNotNull(action));
		if(!StringUtils.isBlank(action))
        {
        	// Only this action sets mUri; with any other action or none, mUri stays null and the
        	// screen opens as a new document.
        	if("com.galvovex.action.EDIT_IMAGE".equals(action))
		    {
        		mUri = intent.getData();	        	
		    }
        }
		
        // The layout must be set before initLayoutView, because findViewById looks up views in it.
        setContentView(R.layout.image_new);
        setTitle("上传图片");

        initLayoutView();
        // The lists must exist before initMultiPhotoInfo, which fills them from the stored record.
        imageList = new LinkedList<Image>();
        smallList = new LinkedList<Bitmap>();
        middleList = new LinkedList<Bitmap>();
        largePathList = new LinkedList<String>();
        
        originalLargePathList = new LinkedList<String>();
              
        setOnClickListener();     
        
        if(mUri != null)
        {
        	// The column indexes read in initMultiPhotoInfo depend on the order of
        	// NewsColumn.PROJECTION_TEXT.
        	mCursor = this.managedQuery(mUri, NewsColumn.PROJECTION_TEXT, null, null, null);
            initMultiPhotoInfo();
        }
        else
        {
        	//新建时作者默认填写为当前的登录用户名
        	String defaultAuthor = getDefaultAuthor();//提取登录用户名
            imageAuthorText.setText(defaultAuthor);
            imageCategoryTitle.setText(strCategoryTitle);//显示默认分类
        }
        
        photoUploadQuality = settingMsg.getInt("photoUploadQuality", 2);
        
		// Creates the camera directory ahead of time so a capture has a folder to write its
		// temporary file into.
		File fileDir = new File(InfoHelper.getCameraPath());
		if (!fileDir.exists())
			fileDir.mkdirs();
		// The first element of getServerType is parsed as an int, so a non-numeric value throws
		// NumberFormatException here.
		int iServerType = Integer.parseInt(getServerType()[0]);
		
		// Category widgets stay visible only for server types 1 and 4, and the source field only
		// for type 2; hidden fields are also disabled.
		if(1 != iServerType &&
				 4 != iServerType )
		{
			imageCategoryTitle.setVisibility(View.GONE);
			imageCategoryTitle.setEnabled(false);
			
			imageCategory.setVisibility(View.GONE);
			imageCategory.setEnabled(false);
		}
		
		if(2 != iServerType )
		{
			imageSourceText.setVisibility(View.GONE);
			imageSourceText.setEnabled(false);
			
		}
		
    }
    
    /**初始化layout中的组员
	 */
	private void initLayoutView()
	{		
		// Binds every static widget field to this instance's layout; it must run after
		// setContentView and before any listener or loader touches a widget.
		progressBar = (ProgressBar)this.findViewById(R.id.image_progressBar);
        imageTitleText = (EditText)this.findViewById(R.id.image_title);
        imageAuthorText = (EditText)this.findViewById(R.id.image_author);
        imageSourceText = (EditText)this.findViewById(R.id.image_source);                
        imageContentText = (EditText)this.findViewById(R.id.image_content);
        imageCategoryTitle = (EditText)this.findViewById(R.id.image_category);
        imageIndexView = (TextView)this.findViewById(R.id.image_index);
        imageDeleteBtn = (Button)this.findViewById(R.id.image_delete);
        imageSaveDraftBtn = (Button)this.findViewById(R.id.image_saveDraft);
        imageSubmitBtn = (Button)this.findViewById(R.id.image_submit);
        imageCategory = (Button)this.findViewById(R.id.imb_image_category);		
        imageChoose = (ImageButton)this.findViewById(R.id.image_choose);
        gallery = (Gallery)this.findViewById(R.id.image_gallery);
	}
	
	
	/*多图片时的初始化
	 * 判断图片是单个还是多个
	 */
	private void initMultiPhotoInfo()
	{
		// Only the first row of the cursor is read, and nothing happens when the cursor is null or
		// empty.
		if (mCursor != null&&mCursor.getCount()>0) 
		{
			mCursor.moveToFirst();
		   
		    // The same columns are read in both branches: 0 text ID, 1 title, 3 author, 5 source,
		    // 6 content, 10 image ID, 12 flag, 13 category title, 14 category ID.
		    this.textID = mCursor.getLong(0);
			this.textFlag = mCursor.getLong(12);
			this.imageID = mCursor.getLong(10);
			originalTextTitleText = mCursor.getString(1);
			originalTextAuthorText = mCursor.getString(3);
			originalTextSourceText = mCursor.getString(5);//出处（简介）
			originalTextContentText = mCursor.getString(6);
			originalTextCategoryTitle = mCursor.getString(13);//查询原始分类名称
			originalTextCategoryID = mCursor.getString(14);//查询原始分类ID			
			
			if(textFlag>0)
			{
								
				imageTitleText.setText(originalTextTitleText);
			    imageAuthorText.setText(originalTextAuthorText);
			    //初始多图片编辑时，取照片出处字段与文章出处字段数值相同
			    imageSourceText.setText(originalTextSourceText);
			    imageContentText.setText(originalTextContentText);
			    strCategoryTitle = originalTextCategoryTitle;//赋值分类名称
			    strCategoryID = originalTextCategoryID;//赋值分类ID
			    showCategoryMsg(strCategoryTitle, strCategoryID);//层层传递，最终在分类编辑框中显示  
			    
			    // The multi-image path loads every image stored under textID. Each one goes into
			    // both path lists and the bitmap lists in the same order, so the indexes stay
			    // aligned.
			    List<Image> images = DocHelper.getImages(mContext, this.textID);
		        if(null != images && 0 != images.size())
		        {
		        	for(int i = 0;i < images.size();i++)
		        	{
		        		largePathList.add(images.get(i).getFilePath());
		        		originalLargePathList.add(images.get(i).getFilePath());
		        		smallList.add(InfoHelper.getPicFromBytes(images.get(i).getSmallArr(), null));
		        		middleList.add(InfoHelper.getPicFromBytes(images.get(i).getMiddleArr(), null));            	
		        		imageList.add(images.get(i));
			        	
			        	// middleList is non-empty after the first add, so this block runs on every
			        	// pass. The adapter set right after it then replaces this one with
			        	// selection 0, which leaves all loaded images shown, the first one
			        	// selected and the listener installed.
			        	if(middleList != null && middleList.size() > 0)
			        	{
			        		 gallery.setAdapter(new ImageAdapter(this));
			        		 //设置选定项，滑动后可以使第一项，滑动回去
				        	 gallery.setSelection(middleList.size()-1);
						     //设置图片间的间隔
						     gallery.setSpacing(80);
						     gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						    	 @Override
						    	 public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						    		// The index label appears only when there is more than one
						    		// image; with 3 images, selecting position 1 shows "2/3".
						    		// imageIndex updates either way.
						    		if(middleList.size()>1)
						    		{
						    			String info = new StringBuilder(String.valueOf(position + 1))
						    			.append("/")
						    			.append(middleList.size()).toString();					    			
							    		imageIndexView.setVisibility(View.VISIBLE);
							    		imageIndexView.setText(info);	
						    		}
				    				imageIndex = position;
						    	 }
						    	 @Override
						    	 public void onNothingSelected(AdapterView<?> parent) {}} );
						     
			        	   }						        
							  gallery.setAdapter(new ImageAdapter(mContext));
							  gallery.setSelection(0);
						      gallery.setSpacing(80);
		        	}
		        }
		        //显示index信息
				imageIndexView.setVisibility(View.VISIBLE);
			}else
			{
				//针对单个图片的处理begin
				
				imageTitleText.setText(originalTextTitleText);
			    imageAuthorText.setText(originalTextAuthorText);
			    imageSourceText.setText(originalTextSourceText);
			    imageContentText.setText(originalTextContentText);
			    strCategoryTitle = originalTextCategoryTitle;//赋值分类名称
			    strCategoryID = originalTextCategoryID;//赋值分类ID
			    showCategoryMsg(strCategoryTitle, strCategoryID);//层层传递，最终在分类编辑框中显示
				// A record whose flag is not above 0 has one picture, found by imageID instead of
				// by textID.
				Image image = DocHelper.getImage(mContext, this.imageID);
				if(null != image)
		        {
					largePathList.add(image.getFilePath());
		        	originalLargePathList.add(image.getFilePath());
		        	smallList.add(InfoHelper.getPicFromBytes(image.getSmallArr(), null));
		        	middleList.add(InfoHelper.getPicFromBytes(image.getMiddleArr(), null));            	
		        	imageList.add(image);
		        	gallery.setAdapter(new ImageAdapter(mContext));
		        	  gallery.setSelection(0);
				      gallery.setSpacing(80);
		        }						
				
				
				//针对单个图片的处理end
			}
			
			
		    
		}
		
	}
	/**监听按钮事件
	 */
	private void setOnClickListener()
	{	
		//点击编辑框监听器
		imageCategoryTitle.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(arg0  == imageCategoryTitle)
				{
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("originOfClassName", "ImageNewActivity");
					bundle.putString("requestCode", "102");
					bundle.putString("categoryTitle", "稿件分类");
					bundle.putString("categoryUrl", UrlConstants.URL_GET_CATEGORY_DATA);
					intent.putExtras(bundle);
					intent.setClass(ImageNewActivity.this, CategoryActivity.class);
                    startActivityForResult(intent, 102);
				}
			}
		});
		
		 imageCategory.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(arg0 == imageCategory)
				{
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("originOfClassName", "ImageNewActivity");
					bundle.putString("requestCode", "102");
					bundle.putString("categoryTitle", "稿件分类");
					bundle.putString("categoryUrl", UrlConstants.URL_GET_CATEGORY_DATA);
					intent.putExtras(bundle);
					intent.setClass(ImageNewActivity.this, CategoryActivity.class);
                    startActivityForResult(intent, 102);					
				}
			}
		   
	   });
		
		// The draft is written here, so needSave is cleared first to stop the onPause that
		// finish() triggers from saving a second time.
		imageSaveDraftBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {			
				dealImage(false);
				needSave = false;
				finish();
				
	            Toast.makeText(mContext, "保存到草稿箱。", Toast.LENGTH_SHORT).show();
			}
		});
		
		// Nothing happens when there are no pictures. The Image at imageIndex is captured before
		// the lists change, so its stored record can be deleted afterwards.
		imageDeleteBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(largePathList.size() != 0)	
				{
					Image image = imageList.get(imageIndex);
					// With a single picture, clear() empties all four lists and hides the gallery
					// instead of removing one index.
					if(largePathList.size() == 1)
					{
						clear();
					}
					else
					{
						gallery.setVisibility(View.VISIBLE);
						// The size before removal is kept to detect deleting the last item. With 2
						// pictures and imageIndex 1, one remains, the label is hidden and
						// imageIndex becomes 0.
						int imageSize = largePathList.size();
						imageList.remove(imageIndex);
						smallList.remove(imageIndex);
						middleList.remove(imageIndex);
						largePathList.remove(imageIndex);
						if(largePathList.size()>1)
			    		{
							String indexInfo = new StringBuilder(String.valueOf(imageIndex + 1))
					           .append("/")
					           .append(largePathList.size()).toString();
				    		imageIndexView.setText(indexInfo);	
			    		}
						else
						{
							imageIndexView.setVisibility(View.GONE);
				    		imageIndexView.setText("");
						}		
						//删除的是最后一张时，选中前一张
						if(imageIndex == imageSize - 1)
						{
							imageIndex = imageSize - 2;
						}
							 
							  // A new adapter is set so the gallery re-reads middleList after the
							  // removal, then the adjusted imageIndex is reselected.
							  gallery.setAdapter(new ImageAdapter(mContext));
							  gallery.setSelection(imageIndex);
						      gallery.setSpacing(80);
						    
		        		}						        
					DocHelper.imageDelete(mContext,image.getImageID());
				}
			}
		});
		
		// Server types 1 and 4, the same ones that show the category widgets, pass isCaiJi as true
		// to the check. Only when the check passes does the progress dialog open and the upload
		// start on a separate thread.
		imageSubmitBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
			    int iServerType = Integer.parseInt(getServerType()[0]);
			    
			    boolean isCaiJi = false;
			    if(1 == iServerType ||  
			    		4 == iServerType )
			    {
			    	isCaiJi= true;
			    }
			    
				boolean checkSuccess = DocHelper.submitCheckPhoto(mContext,imageTitleText.getText().toString(),
						                           imageAuthorText.getText().toString(), imageSourceText.getText().toString(),
						                           imageContentText.getText().toString(),strCategoryTitle,
						                           imageList,isCaiJi);
				if(checkSuccess)
				{
					dialog = new ProgressDialog(ImageNewActivity.this);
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
		
		// Option 0 opens the system picker and option 1 the camera; see imageChoose.
		imageChoose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final CharSequence[] items = { "手机相册", "相机拍摄" };  
				imageChoose(items);				
			}
		});
		
	}
	
	/**选择图片
	 */
	private void imageChoose(final CharSequence[] items)
	{
		AlertDialog imageDialog = new AlertDialog.Builder(this)
        .setTitle("插入图片")
        .setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {  
            	// Draft saving is switched off while the picker or camera is in front, so the
            	// onPause caused by leaving this screen does not write a draft; onActivityResult
            	// switches it back on, whatever the result.
            	needSave = false;
            	if(item == 0)
            	{
            		Intent intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT);
 				    //設置文件類型
 				    intentFromGallery.setType("image/*");
 				    //跳轉到相冊
 				    startActivityForResult(intentFromGallery, REQUEST_CODE_GETIMAGE); 
            	}else if(item == 1)
            	{					
					// The camera is told through EXTRA_OUTPUT to write to a new .tmp file in the
					// camera directory, named with InfoHelper.getFileName().
					Intent intentFromCamer = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					String camerName = InfoHelper.getFileName();
					String fileName = "Founder" + camerName + ".tmp";
					//根据设定好的存储路径，文件名生成新的存储文件
					File camerFile = new File(InfoHelper.getCameraPath(), fileName);				
					// Built by plain concatenation, so this equals the path of camerFile only when
					// getCameraPath() ends with a separator.
					ImageNewActivity.this.tempPath = InfoHelper.getCameraPath()+fileName;
					//利用Uri传递路径信息
					Uri originalUri = Uri.fromFile(camerFile);
					intentFromCamer.putExtra(MediaStore.EXTRA_OUTPUT, originalUri);
					startActivityForResult(intentFromCamer, REQUEST_CODE_CAMER_IMAGE);
            	}	          
            }
		}).create();
		imageDialog.show();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    	needSave = true;
        //데이터를 접할시 onActivityResult 호출    	
    	//categoryId 稿件分类
    	if(resultCode == 102 && data != null)
        {
    		Bundle bundle = data.getExtras();
            String strTitle = bundle.getString("categoryName");
            String strId = bundle.getString("categoryId");
            strCategoryTitle = strTitle.equals("") ? strCategoryTitle : strTitle;
            strCategoryID = strId.equals("") ? strCategoryID : strId;
            
            showCategoryMsg(strCategoryTitle, strCategoryID);//层层传递，最终在分类编辑框中显示
        }
    	
    	if (requestCode == REQUEST_CODE_GETIMAGE) 
    	{  
    		// A cancelled pick or a result without data leaves everything as it was.
    		if(resultCode != RESULT_OK||data==null)
    			return;
    		 thisUri = data.getData();   
    		 
             // The non-standard URI resolver is tried first; only a blank answer falls back to
             // getAbsoluteImagePath.
             String thePath = InfoHelper.getAbsolutePathFromNoStandardUri(thisUri);
             if(StringUtils.isBlank(thePath))
            	 thisLarge  = getAbsoluteImagePath(thisUri);
             else
            	 thisLarge = thePath;
 	       // The file's format is mapped to a content type; anything other than "photo" is
 	       // rejected with a toast, and the progress indicators are reset before returning.
 	       String fileFormat = FileUtils.getFileFormat(thisLarge);
 	     
 	       String contentType = MediaUtils.getContentType(fileFormat);
 	      if(!"photo".equals(contentType))
        	{
        		this.setProgressBarIndeterminateVisibility(false);
        		this.setProgressBar(false);
        		Toast.makeText(mContext, "请选择图片文件！",Toast.LENGTH_SHORT).show();
        		return;	
        	}
 	        imageCreate(); 	       
 	       
        } 
       
    	else if(requestCode ==REQUEST_CODE_CAMER_IMAGE)
    	{
    		//resultCode为0时表示取消，是针对未裁剪的图片而言，裁剪后的情况不再研究。
			if(resultCode != RESULT_OK)
    		return;
    		// A cancelled capture has already returned above, so everything from here on handles a
    		// saved photo.
    		super.onActivityResult(requestCode, resultCode, data);
    		
    		// The camera writes the temporary file. Only when it saved the photo elsewhere does a
    		// non-blank latest image from getLatestImage() take its place.
    		thisLarge = this.tempPath;
    		String latestImage =  getLatestImage();
    		if(!StringUtils.isBlank(latestImage) && !new File(tempPath).exists())
    		{
    			thisLarge = getLatestImage();
        		File latestImageFile = new File(thisLarge);
				thisUri = Uri.fromFile(latestImageFile);	
    		}
        	imageCreate();

    		
    	}
	}
    
    /**调用Handler方法获取Bitmap，并且准备在Gallery中调用
     */
    private void imageCreate()
    {
    	// The title-bar spinner and progress bar go on and the three buttons are disabled;
    	// imageCreateHandler turns them back off when the thread posts message 1.
    	this.setProgressBarIndeterminateVisibility(true);
     	this.setProgressBar(true);
       Thread thread = new Thread(new ImageCreateThread());//创建imageCreate数据
       thread.start();			   
    }
    
    /***
     * 清除gallery中的所有数据
     */
    private void clear()
    {
    	// The stored record of the first picture is deleted, then every list is replaced with a
    	// new empty one. ImageAdapter reads the outer fields on each call, so it sees the new
    	// lists.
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
        thisLarge ="";
    }
    
    /**保存图片
	 */
    private boolean dealImage(boolean submitFlag)
    {
    	// This local opSuccess hides the field of the same name; only UploadThread copies the
    	// result into the field.
    	boolean opSuccess = false;
    	boolean submitSuccess = false;
    	
	    Map<String, String> photoInfo = new HashMap<String,String>();
		// The title goes through replaceEnter before saving; the other fields are stored as typed.
		photoInfo.put("title", InfoHelper.replaceEnter(imageTitleText.getText().toString()));
		photoInfo.put("author", imageAuthorText.getText().toString());
		photoInfo.put("source", imageSourceText.getText().toString());
		photoInfo.put("content", imageContentText.getText().toString());
		photoInfo.put("categoryTitle", strCategoryTitle);
		photoInfo.put("categoryID", strCategoryID);
						
		// For a new document textID is still 0 here. A returned positive ID is kept, so the next
		// draft or submit updates that record.
		Text text = DocHelper.imageTextCreate(mContext, imageList, photoInfo,textID);
		
		if(null != text)
		{
			if(text.getTextID()>0)
			{	
				textID = text.getTextID();	
			}
		}	
		
		//提交部分
		if(submitFlag)
		{	
			// Each value is wrapped by JSONHelper.String2Json, and the source field is sent under
			// the key "caption".
			Map<Object,Object> fileMsg = new HashMap<Object, Object>();
			fileMsg.put("title", JSONHelper.String2Json(imageTitleText.getText().toString()));
			fileMsg.put("author", JSONHelper.String2Json(imageAuthorText.getText().toString()));
			fileMsg.put("content", JSONHelper.String2Json(imageContentText.getText().toString()));
			fileMsg.put("caption", JSONHelper.String2Json(imageSourceText.getText().toString())); 
            fileMsg.put("categoryID", JSONHelper.String2Json(strCategoryID));//提交过程中，增加分类ID字段
			String result = null;
			// More than one path uses the group upload; otherwise only largePathList.get(0) is
			// sent. Server type 2 selects the 4CB variant of either URL.
			if(largePathList.size() > 1)
			{
			    int iServerType = Integer.parseInt(getServerType()[0]);
				boolean isCaiBian = false;
				if(2 == iServerType)
				{
					isCaiBian = true;
				}
				String url = null;
			    if(isCaiBian)
			    {
			    	url = UrlConstants.URL_UPLOAD_IMG_GROUPDOC4CB;
			    }
				else
				{//传递json
					
					url = UrlConstants.URL_UPLOAD_IMG_GROUPDOC;			   
				}
			    
				result = DocHelper.groupSubmit(mContext, oHttpRequest, loginMsg, fileMsg, largePathList, url,true,dialog);
			}
			else
			{
				String url = null;
				int iServerType = Integer.parseInt(getServerType()[0]);
				boolean isCaiBian = false;
				if(2 == iServerType)
				{
					isCaiBian = true;
				}
			    if(isCaiBian)
			    {
			    	url = UrlConstants.URL_UPLOAD_IMG_DOC4CB;
			    }
			    else
			    {//传递json
			    	url = UrlConstants.URL_UPLOAD_IMG_DOC;
			    }				
				result = DocHelper.allMediaSubmit(mContext, oHttpRequest, loginMsg, fileMsg, 
						                         largePathList.get(0), url,true,dialog);
			}
			
				// The local record is marked as submitted only when isErrorInfo accepts the
				// server's reply.
				if(!oHttpRequest.isErrorInfo(result))
				{//提交给服务器成功 修改状态为已提交   
				    DocHelper.updateSubmitStatus(mContext, textID);					 
					submitSuccess = true;
				}
		}
		
		// A draft counts as a success whatever happened locally; a submit succeeds only when the
		// server reply was accepted.
		if(submitFlag)
		{
			if(submitSuccess)
			{
				opSuccess = true;
			}
		}
		else
		{
			opSuccess = true;
		}
		
		return opSuccess;
    }
        
	
    /**设置上传图片的进度条
	 */
	private void setProgressBar(boolean display)
	{	
		// While a picture is processed, the draft, submit and delete buttons are made unclickable
		// and greyed, and the bar is shown; false restores them to black.
		if(display)
		{
			progressBar.setVisibility(View.VISIBLE);
			imageSaveDraftBtn.setClickable(false);
			imageSubmitBtn.setClickable(false);
			imageDeleteBtn.setClickable(false);
			imageSaveDraftBtn.setTextColor(Color.GRAY);
			imageSubmitBtn.setTextColor(Color.GRAY);
			imageDeleteBtn.setTextColor(Color.GRAY);
		}
		else{
			progressBar.setVisibility(View.GONE);
			imageSaveDraftBtn.setClickable(true);
			imageSubmitBtn.setClickable(true);
			imageDeleteBtn.setClickable(true);
			imageSaveDraftBtn.setTextColor(Color.BLACK);
			imageSubmitBtn.setTextColor(Color.BLACK);
			imageDeleteBtn.setTextColor(Color.BLACK);
		}
	}
	
	@Override
	protected void onPause() {
		// For a new document, "changed" means any non-blank title, source or content, any picture,
		// or an author that is blank or differs from the default. The default author alone with
		// everything else empty saves nothing.
		super.onPause();
		boolean isModified =false;
		if(mUri == null)
		{
			String title = imageTitleText.getText().toString();
			String author = imageAuthorText.getText().toString();
			String source = imageSourceText.getText().toString();
			String content = imageContentText.getText().toString();			
			boolean authorModified = true;
			if(!StringUtils.isBlank(author) && author.equals(getDefaultAuthor()))
			{
				authorModified = false;
			}
			if( StringUtils.isBlank(title) && !authorModified &&
				        StringUtils.isBlank(source) &&
			            StringUtils.isBlank(content) && 
			            (largePathList == null || largePathList.size() == 0))
			{
				isModified = false;
			}else{
				isModified =true;
			}			
		}else
		{
			// An edited document is compared field by field with its stored values through
			// isModified.
			if (isModified()){
				isModified = true;
			}
		}
		
		// Even a changed document is not saved while needSave is false, for example while the
		// picker or camera is open or after the draft button.
		if(isModified && needSave)
		{
		dealImage(false);
		Toast.makeText(mContext, "保存到草稿箱。", Toast.LENGTH_SHORT).show();
		}			
	}
	    
    /***
     * 多图片文章是否有变动
     */
    @Override
	protected boolean isModified() {
		// The category is compared by title only, not by ID; the picture paths are compared as
		// whole lists through InfoHelper.equals.
		boolean isModified = false;
		if(!imageTitleText.getText().toString().equals(originalTextTitleText) ||!imageAuthorText.getText().toString().equals(originalTextAuthorText) || !imageSourceText.getText().toString().equals(originalTextSourceText) ||
				!imageContentText.getText().toString().equals(originalTextContentText) || !strCategoryTitle.equals(originalTextCategoryTitle) || !InfoHelper.equals(largePathList, originalLargePathList))
		{
			isModified = true;
		}
		return isModified;
	}
    
    //在分类编辑框中显示分类，并保存分类信息
    private void showCategoryMsg(String title, String id)
    {
    	// The box only displays the title; setCategoryInfo stores both title and ID.
    	imageCategoryTitle.setText(title);
    	setCategoryInfo(title, id);
    }
    
    /**
     * Items and IDs are just positions, and the count follows middleList, so an empty or null list
     * gives 0 items.
     */
    private class ImageAdapter extends BaseAdapter {

        /** The parent context */
        private Context mContext;        

        public ImageAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
        	
        	int count = 0;
        	if(null != middleList && middleList.size()>0)
        	{
        		count = middleList.size();
        	}
        	
        	return count;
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
            // A new ImageView is built on every call, without reusing convertView. A null bitmap
            // at that position yields an empty view.
            ImageView i = new ImageView(mContext);
            if(null != middleList && null != middleList.get(position))
            {
            
               i.setImageBitmap(middleList.get(position));
               i.setAdjustViewBounds(true);
               i.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
               // This replaces the layout params set just before: width is the bitmap's own, and
               // height is InfoHelper.getMaxHeight over all of middleList, giving every item the
               // same height.
               i.setLayoutParams(new Gallery.LayoutParams(middleList.get(position).getWidth(),
            		InfoHelper.getMaxHeight(middleList)));          
            }
            		
           
            return i;
        }
    }
    
    /*
     *本地图片创建
     */
    class ImageCreateThread implements Runnable {
        
        @Override
        public void run() {
        	
        	// The size limit is the shorter screen side; a 480x800 screen gives 480. Only the path
        	// is appended here, and imageCreateHandler appends the other three lists once message
        	// 1 arrives.
        	thisImage = DocHelper.imageCreate(mContext, thisLarge,Math.min(getScreen().getWidth(),getScreen().getHeight())
        			                          ,photoUploadQuality,getScreen());
        	largePathList.add(thisImage.getFilePath());
            imageCreateHandler.sendEmptyMessage(1);
        }
    }    
   
    
    /**  用于上传图片和文字信息
     */
    class UploadThread implements Runnable {        
        @Override
        public void run() {
        	// The network submit runs here, off the UI thread. needSave is cleared so the onPause
        	// that follows finish() writes no extra draft.
        	opSuccess = dealImage(true);
        	dialog.incrementProgressBy(1);
        	needSave = false;
			if (opSuccess)
			{
				dialog.dismiss();
				finish();
			}
			
			// The outcome goes to uploadHandler even after a successful finish() above, so the
			// dialog is dismissed and finish() called there again.
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putBoolean("opSuccess", opSuccess);
			message.setData(bundle);
			uploadHandler.sendMessage(message);
        }
    }
    
    
    /**  用于接收 UploadThread
     */
    Handler uploadHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // Both branches close the screen; only the toast text depends on the result.
            opSuccess = msg.getData().getBoolean("opSuccess");
            
            if(dialog != null)
            {
            	dialog.dismiss();
            }            
            
            if (opSuccess)
			{
				finish();
				Toast.makeText(mContext, getString(R.string.image_submit_success),Toast.LENGTH_LONG).show();
			}
			else
			{  
				finish();
				Toast.makeText(mContext, getString(R.string.image_write_submit_error),Toast.LENGTH_LONG).show();
			}  
        }
    };
    
    //用于接收 ImageCreateThread
    Handler imageCreateHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {          
        	// Only message 1, sent by ImageCreateThread, is handled. The progress indicators are
        	// reset even when no Image was produced.
        	if (msg.what == 1)
            {
            	setProgressBar(false);
            	setProgressBarIndeterminateVisibility(false);
            	if(null != thisImage)
            	{
            		// The three lists are appended in the same order as the path list, which keeps
            		// the indexes aligned. The gallery then gets a new adapter and selects the
            		// newest picture, the last in middleList.
            		imageList.add(thisImage);
                	smallList.add(InfoHelper.getPicFromBytes(thisImage.getSmallArr(), null));
                	middleList.add(InfoHelper.getPicFromBytes(thisImage.getMiddleArr(), null));                	
                	gallery.setVisibility(View.VISIBLE);
                	gallery.setAdapter( new ImageAdapter(mContext));
                    
                   //设置选定项，滑动后可以使第一项，滑动回去
            	   gallery.setSelection(middleList.size()-1);
            	   gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Same as the listener in initMultiPhotoInfo: a "position/count" label
						// only when there are two or more pictures, and imageIndex updated either
						// way.
						if(middleList.size()>1)
			    		{
							String info = new StringBuilder(String.valueOf(position + 1))
			    			.append("/")
			    			.append(middleList.size()).toString();						    				
				    		imageIndexView.setVisibility(View.VISIBLE);
				    		imageIndexView.setText(info);	
			    		}
	    				imageIndex = position;
						
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
                	
            	}
            }
        }
    };
    
}
