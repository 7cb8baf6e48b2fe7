/*
 * Shows the documents of one column, fetched off the main thread and listed in a ListView.
 * onCreate reads layoutName and pageID from the intent extras, binds the views, then shows a
 * cancelable progress dialog and starts a thread on run(). run() asks DaYangHelper.getDYFileList
 * for the list, stores it in fileListData and posts a Message carrying isSuccess and result to
 * handlerFileList. That handler dismisses the dialog and either attaches a CheckAdapter over
 * fileListData or shows the result text as a toast. Tapping a row opens DYLayoutFileListMsg with
 * that row's docID and type.
 */
package com.galvovex.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.mobile.common.DaYangHelper;
import com.galvovex.mobile.common.HttpRequestInterface;

import java.util.ArrayList;
import java.util.Map;

public class DYLayoutFileList extends Activity implements Runnable {
	private static BaseAdapter adapter;

	private static ListView listView;
	private static TextView textView;

	private ProgressDialog pd;
	private ArrayList<Map<String, String>> fileListData;

	private static Intent mFileMsgIntent;
	private static Bundle mFileMsgBundle;

	private Context mContext;
	private Bundle mFileBundle;
	private HttpRequestInterface oHttpRequest = null;
	private String layoutName = "";         //栏目名称
	private String pageID = "";             //栏目ID

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dy_file_info);

		// initParams must run first, because initLayout puts layoutName, which initParams reads
		// from the extras, into the header text.
		initParams();
		initLayout();

		thGetFileData();
	}

	/**
	 * 得到界面布局中的对象
	 */
	private void initLayout() {
		textView = (TextView)this.findViewById(R.id.dy_file_layoutname);
		listView = (ListView)this.findViewById(R.id.dy_file_show_list);
		setTitle("栏目稿件");

		textView.setText(layoutName);
	}

	/**
	 * @function 初始化主类使用的对象或变量
	 */
	private void initParams() {
		mContext = getApplicationContext();
		oHttpRequest = new HttpRequestInterface();

		mFileBundle = getIntent().getExtras();
		layoutName = mFileBundle.getString("layoutName");
		pageID = mFileBundle.getString("pageID");

		mFileMsgIntent = new Intent();
		mFileMsgBundle = new Bundle();

		fileListData = new ArrayList<Map<String, String>>();
	}

	/**
	 * @param listView
	 * @function 获取文件ID和标题，并以类似简易Map的功能展示列表
	 */
	private void setAdapter(ListView listView) {
		adapter = new CheckAdapter(this);

		listView.setAdapter(adapter);
		// A cache color hint of 0 is transparent, so the list does not paint a solid color behind
		// its rows while scrolling.
		listView.setCacheColorHint(0);
	}

	/**
	 * 开启线程获取稿件列表
	 */
	public void thGetFileData() {
		pd = ProgressDialog.show(this, "", "稿件列表获取中...", true, true);
        Thread thFileDialog = new Thread(this);
        thFileDialog.start();
	}

	@Override
	public void run() {
		String resultMsg = "";
		boolean isSuccess = true;

		//获取栏目稿件列表
		fileListData = DaYangHelper.getDYFileList(mContext, oHttpRequest, getSharedPreferences("loginMsg", MODE_PRIVATE), pageID, true);
		if (fileListData.size() > 0) {
			if (fileListData.get(0).containsKey("error")) {
				isSuccess = false;
				String errorInfo = (String) fileListData.get(0).get("error").toString();
				// getErrorMsg turns the returned error value into the text that the handler later
				// shows in the toast.
				resultMsg = oHttpRequest.getErrorMsg(errorInfo);				
			}

		} else {
			isSuccess = false;
			resultMsg = "暂无稿件信息";
		}

		Bundle data = new Bundle();
		data.putBoolean("isSuccess", isSuccess);
		data.putString("result", resultMsg);
		Message msg = new Message();
		msg.setData(data);
		// The handler was built while the activity was constructed on the main thread, so its
		// handleMessage runs there and may touch views.
		handlerFileList.sendMessage(msg);
	}

	Handler handlerFileList = new Handler() {   //用来处理“获取文件列表”线程结束后的逻辑判断
		@Override
		public void handleMessage(Message msg) {
			pd.dismiss();
			Bundle bundle = msg.getData();
			boolean isSuccess = bundle.getBoolean("isSuccess");
			if (isSuccess) {
				// The adapter is attached only on success, so getView does not meet the leading
				// error entry.
				setAdapter(listView);

			} else {
				Toast.makeText(mContext, bundle.getString("result"), Toast.LENGTH_SHORT).show();
			}
  		}
	};

	/**
	 *   @class 稿件列表
	 */
	public class CheckAdapter extends BaseAdapter{
		private final LayoutInflater mInflater;

		public CheckAdapter(Context context) {
			mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			return fileListData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, String> map = fileListData.get(position);

			// Each row map needs docID and type; a missing key makes toString throw a
			// NullPointerException.
			final String docID = map.get("docID").toString();
			final String type = map.get("type").toString();

			// A recycled row is reused as it is; the icon, title and click listener are all set
			// again below.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.content_listview_item, parent, false);
			}

	        ImageView imageView01 = (ImageView)convertView.findViewById(R.id.item_image);
	        // Type "1" gets the document icon and any other value gets the image icon;
	        // DYLayoutFileListMsg uses the same value to choose which detail request to send.
	        if (type.equals("1")) {
	        	imageView01.setBackgroundResource(R.drawable.fileicon_document);
	        } else {
	        	imageView01.setBackgroundResource(R.drawable.fileicon_img);
	        }

	        TextView textTitle = (TextView)convertView.findViewById(R.id.item_text);
	        textTitle.setText(map.get("title"));

	        //点击稿件进入稿件详情
	        convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The intent and bundle are shared by all rows, so each click overwrites docID
					// and type before the next screen starts.
					mFileMsgBundle.putString("docID", docID);
					mFileMsgBundle.putString("type", type);
					mFileMsgIntent.putExtras(mFileMsgBundle);
					mFileMsgIntent.setClass(DYLayoutFileList.this, DYLayoutFileListMsg.class);
					startActivity(mFileMsgIntent);
				}
			});

			return convertView;
		}
	}

}
