/*
 * Shows the detail of one document whose docID and type arrive in the intent extras. onCreate
 * binds the views and starts a thread on run(), which calls getFileDocDate and posts only a
 * success flag to handlerFileListDate; the fetched map itself is shared through the fileDocDate
 * field. On success the handler fills the views through initXML; otherwise it toasts the map's
 * result text and closes the screen. When the map has a url, runGetImg downloads the picture on a
 * second thread into the bitmap field, and a second handler shows it.
 */
package com.galvovex.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.common.DaYangHelper;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.InfoHelper;

import java.util.HashMap;
import java.util.Map;

public class DYLayoutFileListMsg extends Activity implements Runnable {
	private static TextView textViewTitle;
	private static TextView textViewAuthor;
	private static TextView textViewContent;
	private static TextView textViewCount;
	private static ImageView imgView;

	private static Bundle bundle;
	private static String type;
	private static Bundle mBundle;
	private static String docID;

	private ProgressDialog pd;
	private Map<Object, Object> fileDocDate;

	private Context mContext;
	private HttpRequestInterface oHttpRequest = null;
	private Thread thGetImgRun;
	private Bitmap bitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dy_file_list_msg);
		setTitle("稿件详情");

		initParams();
		thGetDocDate();
	}	
	
	/**
	 * 初始化变量
	 */
	private void initParams() {
		mContext = getApplicationContext();
		oHttpRequest = new HttpRequestInterface();

		fileDocDate = new HashMap<Object, Object>();
		bundle = getIntent().getExtras();
		docID = bundle.getString("docID");
		type = bundle.getString("type");

		textViewTitle = (TextView)findViewById(R.id.dy_file_msg_show_title);
		textViewAuthor = (TextView)findViewById(R.id.dy_file_msg_show_author);
		textViewContent = (TextView)findViewById(R.id.dy_file_msg_show_content);
		textViewCount = (TextView)findViewById(R.id.dy_file_msg_show_count);
		imgView = (ImageView)findViewById(R.id.dy_file_msg_show_img);
	}

	/**
	 * 根据docID请求相应文件数据
	 */
	private boolean getFileDocDate() {
		boolean isSuccess = false;
		
		// Type "1" fetches the text form of the document and any other type fetches the image
		// form; type must not be null here.
		if (type.equals("1")) {
			fileDocDate = DaYangHelper.getSignLayoutListMsg(mContext, oHttpRequest, getSharedPreferences("loginMsg", MODE_PRIVATE), docID, true);
		} else {
			fileDocDate = DaYangHelper.getSignLayoutListMsgImg(mContext, oHttpRequest, getSharedPreferences("loginMsg", MODE_PRIVATE), docID, true);
		}

		// Either sysTopic or author counts as a successful response; on failure the handler reads
		// the map's result entry for its toast.
		if (fileDocDate.containsKey("sysTopic") || fileDocDate.containsKey("author")) {
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * 开启线程请求相应文件数据
	 */
	private void thGetDocDate() {
		pd = ProgressDialog.show(this, "", "稿件信息获取中...", true, true);
        Thread thFileDocDialog = new Thread(this);
        thFileDocDialog.start();
	}

	/**
	 * 修改界面相应文件数据
	 */
	private void initXML() {
		// initXML calls toString on sysTopic, author and content, so each of them must be present
		// in the map.
		textViewTitle.setText(fileDocDate.get("sysTopic").toString());
		textViewAuthor.setText(fileDocDate.get("author").toString());

		String textContent = InfoHelper.replaceRNToN(fileDocDate.get("content").toString());

		textViewContent.setText(textContent);
		// The count is the character length after replaceRNToN, so a 120-character text shows as
		// "120 ( 字 )".
		int length = textContent.length();
		String strLen = String.valueOf(length) + " ( 字 )";
		textViewCount.setText(strLen);

		if (fileDocDate.containsKey("url")) {
			Resources res = mContext.getResources();
			// The default picture is shown first, and it stays when the url is empty or the
			// download yields no bitmap.
			imgView.setImageBitmap(BitmapFactory.decodeResource(res, R.drawable.paper_default));
			if (fileDocDate.get("url").toString().length() > 0) {
				runGetImg(fileDocDate.get("url").toString());
			}
		}
	}


	@Override
	public void run() {
		boolean isSuccess = getFileDocDate();
		
		Bundle data = new Bundle();
		data.putBoolean("isSuccess", isSuccess);				
		Message msg = new Message();
		msg.setData(data);
		handlerFileListDate.sendMessage(msg);		
	}
	
	Handler handlerFileListDate = new Handler() {   //用来处理“获取文件数据”线程结束后的逻辑判断
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			pd.dismiss();
			boolean isSuccess = bundle.getBoolean("isSuccess");
			if (isSuccess) {
				initXML();
				
			} else {
				// finish() closes this screen after the toast, so a failed load returns to the
				// previous screen.
				Toast.makeText(mContext, fileDocDate.get("result").toString(), Toast.LENGTH_SHORT).show();
				finish();				
			}			
  		}
	};

	
	//图片加载设置
	public void runGetImg(String imgUrl) {
		final String url = imgUrl;
		// runGetImg is called from initXML on the main thread, so this handler is bound to that
		// thread and may set the image.
		final Handler handlerImg = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (bitmap != null) {
					imgView.setImageBitmap(bitmap);
				}
			}
		};

		thGetImgRun = new Thread() {
			@Override
			public void run() {
				// The bitmap is written on the worker thread and read by handlerImg after the
				// message arrives; a null result leaves the default picture.
				bitmap = oHttpRequest.getBitStr(url);
				handlerImg.sendEmptyMessage(1);
			}
		};
		thGetImgRun.start();
	}

}
