/*
 * Drives a login screen that checks the user name and server address fields, then talks to the
 * server on worker threads in a fixed order. GetServerType runs first and stores serverinfo and
 * serverType. handlerType then picks a flow: if serverType is 2, GroupThread fetches the user's
 * roles and handler shows a role chooser; otherwise LoginThread logs in at once. Worker results
 * travel back to the main thread through Handlers and shared fields such as groupid, groupArr and
 * isNetError. On success the credentials, token and server address are saved through saveLoginMsg,
 * and the next screen depends on the stored appLayout setting.
 */
package com.galvovex.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galvovex.mobile.bean.ServerInfo;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.InfoHelper;
import com.galvovex.mobile.common.StringUtils;
import com.galvovex.mobile.common.UrlConstants;

import java.util.HashMap;
import java.util.Map;
import com.galvovex.mobile.activity.BaseActivity;
import com.galvovex.mobile.activity.DocListActivity;
import com.galvovex.mobile.activity.StyleBoxMain;

public class LoginActivity extends BaseActivity {

	/** 初始化 变量 */
	private LoginActivity instance =null; // 得到关闭实例
	/**
	 * Created in inieView and shared by validateLogin and getGroups for their GET requests.
	 */
	private HttpRequestInterface oHttpRequest = null;
	private static EditText userCodeEditText = null;
	private static EditText passwordEditText = null;
	private static EditText ipAddressEditText = null;
	private static Button loginBtn = null;
	private SharedPreferences settingMsg;// 判断用户的设置信息
	private static ProgressDialog dialog = null;// 转动的圈节 进行一些较耗时的操作
	private static Dialog groupDialog = null;// 进行选择用户角色的对话框
	/**
	 * Holds the last request URL. validateLogin sets it to the login URL, which it then saves as
	 * loginUrl, and getGroups overwrites it with the role URL.
	 */
	private String strUrlIP = "";
	/**
	 * Response of the last login request. A "token" key means success, "result" means the
	 * credentials were rejected, and "Exception" means the request failed.
	 */
	private Map<Object, Object> resultMap = null;
	private String errorCode;
	private CharSequence loginSequence;
	private CharSequence userPWDError;
	private CharSequence networkError;
	/**
	 * Set by validateLogin on failure and passed to loginHandler in a Bundle. If the response has
	 * neither "result" nor "Exception", the previous value is kept.
	 */
	private boolean isNetError;
	/**
	 * Role number sent as "groupid". 0 means no role was chosen, and only values above zero are
	 * sent and saved.
	 */
	private int groupid = 0;
	/**
	 * Index of the role picked last time, used as the preselected item when the chooser is shown
	 * again.
	 */
	private int position = 0;
	private boolean isAutoLogin = false;// 是否正在自动登陆

	private int appLayout;// 判断界面布局按钮的显示
	private ServerInfo serverinfo = null;
	/**
	 * Filled by GetServerType from serverinfo. 2 makes handlerType request roles first, and any
	 * other value logs in directly.
	 */
	private int serverType = 0;// 当前服务器的类型

	/** 登陆按钮的响应 */
	private View.OnClickListener loginListener = new View.OnClickListener() {
		public void onClick(View v) {
			boolean inputCheckSuccess = inputCheck();
			if(inputCheckSuccess){
	            // The progress dialog can be cancelled and stays up until a handler or LoginThread
	            // dismisses it.
	            dialog = ProgressDialog.show(LoginActivity.this, "", loginSequence, true, true);
	            // 开始进行请求，Type请求
	            Thread threadType = new Thread(new GetServerType());
	            threadType.start();
			}
 
		}
	};

	/** 主要用来接收更新UI */
	Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message without this key reads as false, so the wrong user or password text is
			// shown.
			isNetError = msg.getData().getBoolean("isNetError");
			if (dialog != null)
				dialog.dismiss();
			if (isNetError) {
				Toast.makeText(LoginActivity.this, networkError, Toast.LENGTH_LONG)
				.show();
			} else {
				Toast.makeText(LoginActivity.this, userPWDError, Toast.LENGTH_LONG)
				.show();
			}
		}
	};

	/**
	 * Runs parallel to groupArr: groupidArr[i] is the number of the role whose name is
	 * groupArr[i].
	 */
	private String[] groupidArr = null;

	private String[] groupArr = null;
	/** 主要用来接收普通登陆的跳转和选择用户角色的跳转 **/
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (dialog != null)
				dialog.dismiss();
			// what 1 comes from GroupThread when roles were parsed. -1 comes when the role text
			// was blank or the request failed, and it falls back to a login without a role.
			switch (msg.what) {
			case 1:
				groupDialog = new AlertDialog.Builder(LoginActivity.this)
				.setTitle("选择角色")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(groupArr,position, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int position) {
						// Remembers the choice so the chooser preselects it next time, then parses
						// the matching number. A non-numeric entry throws NumberFormatException
						// here.
						instance.position=position;
						groupid=Integer.parseInt(groupidArr[position]);
						groupDialog.dismiss();
						Thread loginThread = new Thread(new LoginThread());
						loginThread.start();
					}
				}).show();
				break;
			case -1:
				// 普通的登陆（不判断角色）
				Thread loginThread = new Thread(new LoginThread());
				loginThread.start();
				break;
			}
		}

	};
	
	/**
	 * 根据服务器类型选择登陆流程
	 */
	Handler handlerType = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs after GetServerType posts its message. The message content is ignored, and only
			// the shared serverType decides the flow.
			if (serverType == 2) {
				// 请求用户角色
				Thread thread = new Thread(new GroupThread());
				thread.start();
			}else {
				// 直接登陆
				Thread loginThread = new Thread(new LoginThread());
				loginThread.start();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 标题栏显示不确定进度
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.login);

		this.setTitle("登录");
		instance=this;
		mContext = getApplicationContext();
		settingMsg = getSharedPreferences("settingMsg", MODE_PRIVATE);// 判断用户的设置信息
		// loginMsg must be set before inieView, which reads the last user name and server address
		// from it.
		loginMsg = getSharedPreferences("loginMsg", MODE_PRIVATE);// 记录用户上次登陆系统时的相关信息

		/** 初始化 内部变量 **/
		inieView();
		// 0 opens StyleBoxMain after login. Any other value opens DocListActivity with
		// AppLayoutType set to 1.
		appLayout = settingMsg.getInt("appLayout", 0);

		loginBtn.setOnClickListener(loginListener);

	}

	private void inieView() {
		oHttpRequest = new HttpRequestInterface();

		userCodeEditText = (EditText) findViewById(R.id.userCode);
		passwordEditText = (EditText) findViewById(R.id.password);
		ipAddressEditText = (EditText) findViewById(R.id.ip);
		loginBtn = (Button) findViewById(R.id.login);

		// The defaults from string resources apply until a successful login has saved values.
		String initUserName = loginMsg.getString("userName", getString(R.string.login_initUserCode));
		String initServerIP = loginMsg.getString("serverIP", getString(R.string.login_initServerIP));
		// 控件绘制完毕时显示原先登录的用户名、地址PI信息
		userCodeEditText.setText(initUserName);
		ipAddressEditText.setText(initServerIP);
		// Selecting the preset name lets a different user replace it just by typing.
		userCodeEditText.selectAll();

		// 获得3个提示信息
		loginSequence = getString(R.string.login_message);
		networkError = getString(R.string.login_netWorkError);
		userPWDError = getString(R.string.login_UserPWDError);
	}

	/**
	 * 检查用户输入信息的合法性
	 * 
	 * @return 检查的结果。
	 */
	private boolean inputCheck() {
		// Only the user name and server address are required. An empty password passes this check
		// and is judged by the server.
		if (StringUtils.isBlank(userCodeEditText.getText().toString())) {
			userCodeEditText.requestFocus();
			Toast.makeText(this, "用户名不能为空！", Toast.LENGTH_SHORT).show();
			return false;
		} else if (StringUtils.isBlank(ipAddressEditText.getText().toString())) {
			ipAddressEditText.requestFocus();
			Toast.makeText(this, "服务器地址不能为空！", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * 用户登录（用户名、密码、服务器地址取自输入框）
	 * 
	 * @return 是否登录成功
	 */

	private boolean validateLogin() {

		String strIP = StringUtils.trim(ipAddressEditText.getText().toString());

		if (!strIP.startsWith("http://") && !strIP.startsWith("https://")) {
			strIP = "http://" + strIP;
		}
		strUrlIP = strIP + UrlConstants.URL_LOGIN;

		Map<Object, Object> requestMap = new HashMap<Object, Object>();
		requestMap.put("userName", StringUtils.trim(
				userCodeEditText.getText().toString()));
		requestMap.put("password", StringUtils.trim(
				passwordEditText.getText().toString()));
			requestMap.put("deviceid", getIMEI());
		// A role is sent and recorded through saveGroupMsg only after the user picked one in the
		// chooser.
		if (groupid > 0) {
			requestMap.put("groupid", groupid);
			saveGroupMsg(groupid);
		}
		resultMap = oHttpRequest.doRequestGet(strUrlIP, requestMap, true);
		boolean loginState = false;
		// Success depends only on the token key, but userLocalName is read next as well, so a
		// successful response must carry both keys.
		if (resultMap.containsKey(String.valueOf("token"))) {
			loginState = true;
			Map<Object, Object> loginInfoSave = new HashMap<Object, Object>();
			loginInfoSave.put("userName", StringUtils.trim(
					userCodeEditText.getText().toString()));
			loginInfoSave.put("password", StringUtils.trim(
					passwordEditText.getText().toString()));
			loginInfoSave.put("loginUrl", strUrlIP);
			loginInfoSave.put("serverIP", strIP);
			loginInfoSave.put("token", resultMap.get("token").toString());
			loginInfoSave.put("userLocalName", resultMap.get("userLocalName").toString());
			loginInfoSave.put("isAutoLogin", isAutoLogin);
			saveLoginMsg(loginInfoSave);

		} else {
			if (resultMap.containsKey("result")) {
				isNetError = false;// 用户名或密码不对
			} else if (resultMap.containsKey("Exception")) {
				isNetError = true;// 服务器有错
			}
		}
		return loginState;
	}
	
	/**
	 * 获得设备的IMEI
	 */
	private String getIMEI() {
		// The device id obtained here is sent as "deviceid" with every login request.
		TelephonyManager tm = (TelephonyManager) LoginActivity.this
		.getSystemService(TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * 根据用户,进行请求得到角色
	 * 
	 * @param userName
	 *            用户名称
	 * @param password
	 *            密码
	 * @param ipAddress
	 *            服务器IP地址
	 * @return 角色列表文本，失败时为null
	 */
	private String getGroups(String userName, String password, String ipAddress) {

		if (!ipAddress.startsWith("http://") && !ipAddress.startsWith("https://")) {
			ipAddress = "http://" + ipAddress;
		}
		strUrlIP = ipAddress + UrlConstants.URL_GROUPID_GET;

		Map<Object, Object> requestMap = new HashMap<Object, Object>();
		requestMap.put("userName", userName);
		requestMap.put("password", password);
		String groupids = null;

		Map<Object, Object> resultMap = oHttpRequest.doRequestGet(strUrlIP,
				requestMap, true);
		// Returns the raw text of the "groups" entry, or null on failure with errorCode set. If
		// both "Exception" and "result" are present, the password message wins because it is
		// checked last.
		if (resultMap != null && resultMap.containsKey(String.valueOf("groups"))) {
			groupids = resultMap.get("groups").toString();
		} else {
			if (resultMap.containsKey("Exception")) {
				errorCode = getString(R.string.login_netWorkError);
			}

			if (resultMap.containsKey("result")) {
				errorCode = getString(R.string.login_UserPWDError);
			}
		}
		return groupids;
	}
	
	class GroupThread implements Runnable {
		public void run() {
			String groups = getGroups(StringUtils.trim(userCodeEditText
					.getText().toString()),
					StringUtils.trim(passwordEditText.getText().toString()),
					StringUtils.trim(ipAddressEditText.getText().toString()));
			// Null or blank role text sends -1, so handler logs in without a role.
			if (!StringUtils.isBlank(groups)) {
				getGroupArr(groups, ",");
				handler.sendEmptyMessage(1);
			} else {
				handler.sendEmptyMessage(-1);
			}
		}
	}

	/**
	 * Expects text such as ["Admin*3","Clerk*7"]. It drops the first and last character, splits on
	 * the separator and removes the quotes, so "Admin*3" gives the name "Admin" and the number
	 * "3". Every entry must contain '*', because indexOf returns -1 otherwise and substring
	 * throws.
	 */
	private void getGroupArr(String groupsText, String separator) {
		String strMsg = groupsText.substring(1, groupsText.length() - 1);// 去掉两头的[]
		String[] arrInfo = StringUtils.split(strMsg, separator);// 用","分割当前返回的角色数组
		groupidArr = new String[arrInfo.length];
		groupArr = new String[arrInfo.length];
		for (int i = 0; i < arrInfo.length; i++) {
			String temp = arrInfo[i].replace("\"", "");// 去掉内部的双引号
			groupArr[i] = temp.substring(0, temp.indexOf('*'));// groupArr=角色
			groupidArr[i] = temp.substring(temp.indexOf('*') + 1);// groupidArr=角色编号
		}

	}

	class LoginThread implements Runnable {
		public void run() {
			boolean loginState = validateLogin();
			if (loginState) {
				// 记录系统版本
				saveServerType(serverType, serverinfo.getServerVersion());

				Intent intent = new Intent();
				// Uses the appLayout read in onCreate, so a change to the setting takes effect
				// only when this activity is created again.
				if (appLayout == 0) {
					intent.setClass(LoginActivity.this, StyleBoxMain.class);
				} else {
					Bundle bundle = new Bundle();
					bundle.putInt("AppLayoutType", 1);
					intent.putExtras(bundle);
					intent.setClass(LoginActivity.this, DocListActivity.class);
				}
				startActivity(intent);
				if (dialog != null)
					dialog.dismiss();// 关闭对话框
				LoginActivity.this.finish();
				
				if (appLayout == 0) {
					if (StyleBoxMain.styleboxInstance != null)// 如果doc主界面存在
						StyleBoxMain.styleboxInstance.finish();
				} else {
					if (DocListActivity.instance != null) {// 如果docList存在
						DocListActivity.instance.finish();
					}
				}
			} else {
				// The outcome goes in a Bundle because loginHandler reads isNetError from the
				// message data, not from the field.
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putBoolean("isNetError", isNetError);
				message.setData(bundle);
				// 发送消息更新UI
				loginHandler.sendMessage(message);
			}
		}
	}

	/**
	 * 判断当前服务器的类型
	 */
	class GetServerType implements Runnable{

		public void run() {
			String ip = StringUtils.trim(ipAddressEditText.getText().toString());
			if (!ip.startsWith("http://") && !ip.startsWith("https://")) {
				ip = "http://" + ip;
			}
			// The returned serverinfo is kept in a field because LoginThread later saves its
			// server version along with serverType.
			serverinfo = InfoHelper.getServerType(mContext, ip);
			serverType = serverinfo.getServerType();

			Log.i("GetServerType", "serverType is " + serverType);
			Log.i("GetServerType", "serverViesion is " + serverinfo.getServerVersion());
			// The value 1 is not checked by handlerType; the message only moves control back to
			// the main thread.
			handlerType.sendEmptyMessage(1);
		}
		
	}
}
