/*
 * Handles sign-in through a chain of worker threads and main-thread handlers. A login click checks
 * the fields, shows a progress dialog and runs GetServerType, which gets the server info through
 * InfoHelper; handlerType then runs GroupThread when the server type is 2, and LoginThread
 * otherwise. GroupThread fetches the user's groups and, through handler, either shows a
 * single-choice role dialog whose pick sets groupid before LoginThread runs, or goes straight to
 * LoginThread. LoginThread calls validateLogin, which sends the login request and saves the
 * credentials and token on success, then opens the screen chosen by appLayout. On failure
 * loginHandler shows a network, server or credential message.
 */
package com.galvovex.mobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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

import com.galvovex.mobile.R;
import com.galvovex.mobile.bean.ServerInfo;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.InfoHelper;
import com.galvovex.mobile.common.StringUtils;
import com.galvovex.mobile.common.UrlConstants;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity {

	private static EditText userCodeEditText;
	
	private static EditText passwordEditText;
	
	private static EditText ipAddressEditText;
	
	private static Button loginBtn;	
	
	private HttpRequestInterface oHttpRequest = null;
	
	/**
	 * Shared by getGroups and validateLogin; holds whichever URL was built last.
	 */
	private String strUrlIP = "";
	
	private Map<Object, Object> resultMap = null;
	
	private LoginActivity instance;
	
	/**
	 * Written by validateLogin on a worker thread, then passed to loginHandler in the message
	 * bundle.
	 */
	private boolean isNetError;	
	
	/**
	 * The server's description from a failed login; loginHandler shows it instead of the generic
	 * credential message when it is not blank.
	 */
	private String strServerError = "";

	private CharSequence  loginSequence;
	
	private CharSequence  networkError;
	
	private CharSequence  userPWDError;	
	
	private static ProgressDialog dialog = null;	

	/**
	 * Zero means no group is sent; validateLogin adds it to the request only when it is above
	 * zero.
	 */
	private int groupid = 0;
	
	/**
	 * Index checked in the role dialog, so reopening the dialog preselects the last pick.
	 */
	private int position = 0;
	
	/**
	 * Never changed in this class, so validateLogin always saves false.
	 */
	private boolean isAutoLogin = false;
	
	private ServerInfo serverinfo = null;
	
	/**
	 * Set by GetServerType; the value 2 adds the group-selection step before login.
	 */
	private int serverType = 0;
	
	private Toast oToast = null;
	
	/**
	 * Read from settings in onCreate: 0 opens StyleBoxMain after login, and any other value opens
	 * DocListActivity.
	 */
	private int appLayout;

	private SharedPreferences settingMsg;
	
	 private View.OnClickListener loginListener = new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Cancels an earlier message so toasts do not queue up behind each other.
	        	if (oToast != null) {
					oToast.cancel();
				}
	        	boolean inputCheckSuccess = inputCheck();
	            if (inputCheckSuccess) {
	                // Indeterminate and cancelable; it is dismissed by whichever handler or thread
	                // ends the chain.
	                dialog = ProgressDialog.show(LoginActivity.this, "", loginSequence, true, true);
	                /* 获取服务器类型 */
	                Thread threadType = new Thread(new GetServerType());
	                threadType.start();	             
	            }
	        }
	    };
	    
	    Handler loginHandler = new Handler(){
	    	
	    	public void handleMessage(Message msg) {
	    		/* 取得从子线程传来的布尔值 */
	    		isNetError = msg.getData().getBoolean("isNetError");
	    		if (dialog != null) {
					dialog.dismiss();
				}	            
	            if (isNetError) {	            	
	            	oToast = Toast.makeText(LoginActivity.this, networkError, Toast.LENGTH_LONG);
	            	oToast.show();
	            } else {	 
	            	// A server-supplied description takes precedence over the generic user and
	            	// password message.
	            	if (!StringUtils.isBlank(strServerError)) {
	            		oToast = Toast.makeText(LoginActivity.this, strServerError, Toast.LENGTH_LONG);
	            	} else {
	            		oToast = Toast.makeText(LoginActivity.this, userPWDError, Toast.LENGTH_LONG);
	            	}	            	
	            	oToast.show();
	            }
	    	};
	    };
	    
	    private String[] groupidArr = null; 
	    private String[] groupArr = null;
	    private static Dialog groupDialog = null; 
	    Handler handler = new Handler(){
	    	public void handleMessage(Message msg) {
	    		// Closes the progress dialog before the role dialog or the login thread starts.
	    		if (dialog != null) {
					dialog.dismiss();
				}
	    		switch (msg.what) {
				// No groups were returned, so login proceeds without a group id.
				case -1://无组id参数
					Thread loginThread = new Thread(new LoginThread());
					loginThread.start();
	                
					break;
				case 1://输出组id列表
                	 groupDialog = new AlertDialog.Builder(LoginActivity.this).setTitle("选择角色").setIcon(
 							android.R.drawable.ic_dialog_info).setSingleChoiceItems(
                 			        groupArr, position, new DialogInterface.OnClickListener () {
                          	    public void onClick(DialogInterface dialogInterface,	int i) {
                                	position = i;
                          			// groupidArr is parallel to groupArr, so index i maps the
                          			// chosen name to its id.
                          			groupid = Integer.parseInt(groupidArr[i]);
                          		  
                                    groupDialog.dismiss();
                                    Thread loginThread = new Thread(new LoginThread());
    		                		loginThread.start();
                          	      }
                                }
         			).show();
                  
                  
				  break;
				}
            }
	    };
	    
	    Handler handlerType = new Handler(){
	    	public void handleMessage(Message msg) {    		
	    		// The message content is ignored; only serverType, assigned before the message was
	    		// sent, decides the next step.
	    		if (serverType == 2) {
		    		Thread thread = new Thread(new GroupThread());
		    		thread.start();
		    	} else {
		    		Thread loginThread = new Thread(new LoginThread());
		    		loginThread.start();
		    	}
	    		
            }
	    };
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 顶部进度条显示
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);;
        setContentView(R.layout.login);
        setTitle("登录");
        instance = this;
        mContext = getApplicationContext();
        settingMsg = getSharedPreferences("settingMsg", Context.MODE_PRIVATE);
        loginMsg = getSharedPreferences("loginMsg", Context.MODE_PRIVATE);
        inieView();        
        appLayout = settingMsg.getInt("appLayout", 0);
        loginBtn.setOnClickListener(loginListener);        
        // When a server address is already filled in, focus moves to the user name field.
        if (!StringUtils.isBlank(ipAddressEditText.getText().toString())) {
        	userCodeEditText.requestFocus();
		}  
    }
    
    private void inieView() {
    	oHttpRequest = new HttpRequestInterface();
    	
    	userCodeEditText = (EditText)findViewById(R.id.userCode);
        passwordEditText = (EditText)findViewById(R.id.password);
        ipAddressEditText = (EditText)findViewById(R.id.ip);       
        loginBtn = (Button)findViewById(R.id.login);
        
        // Saved values from the last successful login take precedence; the resource strings are
        // the defaults.
        String initUserName= loginMsg.getString("userName", getString(R.string.login_initUserCode));
        String initServerIP= loginMsg.getString("serverIP", getString(R.string.login_initServerIP));
        userCodeEditText.setText(initUserName);
        ipAddressEditText.setText(initServerIP);
        // Selecting the whole prefilled name lets typing replace it.
        userCodeEditText.selectAll();
        
        loginSequence = getString(R.string.login_message);
        networkError = getString(R.string.login_netWorkError);
        userPWDError = getString(R.string.login_UserPWDError);
    }	
    
    /**
     * 输入校验
     * @return
     */
    private boolean inputCheck() {
    	// Only the user name and server address must be non-blank; an empty password passes.
    	boolean checkPassed = false;    	
    	
    	if (StringUtils.isBlank(userCodeEditText.getText().toString())) {	// 判断账号是否为空
			userCodeEditText.requestFocus();
			oToast = Toast.makeText(this, "用户名不能为空！", Toast.LENGTH_SHORT);
			oToast.show();
		} else if (StringUtils.isBlank(ipAddressEditText.getText().toString())) {	// 判断服务器地址输入不能为空
			ipAddressEditText.requestFocus();
			oToast = Toast.makeText(this, "服务器地址不能为空！", Toast.LENGTH_SHORT);
			oToast.show();
		} else {	// 输入无错误
			checkPassed = true;
		} 
    	
    	return checkPassed;
    }
    
    /**
     * 登录校验
     * @return
     */
    private boolean validateLogin() {    	
    	boolean loginState = false;
    	String strIP = StringUtils.trim(ipAddressEditText.getText().toString());
    	if (!strIP.startsWith("http://") && !strIP.startsWith("https://")) {
    		strIP = "http://" + strIP;
		}
    	strUrlIP = strIP + UrlConstants.URL_LOGIN;
    	//Params
    	Map<Object, Object> requestMap = new HashMap<Object, Object>();    	
    	requestMap.put("userName", StringUtils.trim(userCodeEditText.getText().toString()));
    	requestMap.put("password", StringUtils.trim(passwordEditText.getText().toString()));
    	// The device id from TelephonyManager is sent along with the credentials.
    	requestMap.put("deviceid",getIMEI());
    	
    	/* 设置所选组id */
    	if (groupid > 0) {
    		// Only set after the role dialog, because groupid stays zero otherwise.
    		requestMap.put("groupid", groupid);
    		saveGroupMsg(groupid);		
		}
    	
    	resultMap = oHttpRequest.doRequestGet(strUrlIP, requestMap, true);
    	// A token key means success, and the saved login data then includes the token and
    	// userLocalName from the response.
    	if (resultMap.containsKey("token")) {
    		loginState = true;
    		/* 保存登录信息 */
    		Map<Object, Object> loginInfoSave = new HashMap<Object, Object>();
    		loginInfoSave.put("userName", StringUtils.trim(userCodeEditText.getText().toString()));
    		loginInfoSave.put("password", StringUtils.trim(passwordEditText.getText().toString()));
    		loginInfoSave.put("loginUrl", strUrlIP);
    		loginInfoSave.put("serverIP", strIP);
    		loginInfoSave.put("token", resultMap.get("token").toString());
    		loginInfoSave.put("userLocalName", resultMap.get("userLocalName").toString());
    		loginInfoSave.put("isAutoLogin", isAutoLogin);
    		saveLoginMsg(loginInfoSave);    		
		} else {
			// Without a token, result means a credential failure, Exception a network failure, and
			// description a server message; if none is present, isNetError keeps its earlier
			// value.
			if (resultMap.containsKey("result")) {				
				isNetError = false;
			} else if (resultMap.containsKey("Exception")) {
				isNetError = true;
			} else if (resultMap.containsKey("description")) {
				isNetError = false;
				strServerError =  resultMap.get("description").toString();
			}
		}
    	return loginState;
    }    
    private String getIMEI() {
    	TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    	String imei = tm.getDeviceId(); // 获取智能设备唯一编号
    	return imei;
	}
    
    class LoginThread implements Runnable {

		public void run() {
			// Runs on a worker thread, at the end of either the direct path or the group path.
			boolean loginState = validateLogin();
    		
    		if (loginState) { // 登陆成功进入风格盒子或新闻列表
    			
    			// serverinfo was filled by GetServerType earlier in the same chain.
    			saveServerType(serverType,serverinfo.getServerVersion());
    			Intent intent = new Intent();
    			if (appLayout == 0) {
    				intent.setClass(LoginActivity.this, StyleBoxMain.class);
				} else {
					Bundle bundle = new Bundle();
					bundle.putInt("AppLayoutType", 1);
					intent.putExtras(bundle);
        			intent.setClass(LoginActivity.this, DocListActivity.class);
				}    			
    			startActivity(intent);
    			if (dialog != null) {
    				dialog.dismiss();
    			}    			
    			finish();
    			// Also finishes the instance the target class holds in its static field, if one is
    			// set.
    			if (appLayout == 0) {
					if (StyleBoxMain.styleboxInstance != null) {   					
						StyleBoxMain.styleboxInstance.finish();
					}
				} else {
					if (DocListActivity.instance != null) {      					
						DocListActivity.instance.finish();
					}
				}   			
    		} else { // 登录失败，提醒用户重新登陆  
    			// On failure, the outcome goes to loginHandler on the main thread for the toast.
    			Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isNetError", isNetError);
                message.setData(bundle);
                loginHandler.sendMessage(message);
    		}      		
		}    	
    }
    class GetServerType implements Runnable {		
		public void run() {			
			String ip = StringUtils.trim(ipAddressEditText.getText().toString());
			// Applies the same scheme rule as validateLogin before asking for the server info.
			if (!ip.startsWith("http://") && !ip.startsWith("https://")) {
				ip = "http://" + ip;
			}		
			serverinfo = InfoHelper.getServerType(mContext, ip);
			serverType = serverinfo.getServerType();  
				
			Log.i("GetServerType", "serverType is " + serverType);
			Log.i("GetServerType", "serverViesion is " + serverinfo.getServerVersion());
			// The message value is not used; handlerType only reads serverType.
			handlerType.sendEmptyMessage(1);

		}
    }
    
    class GroupThread implements Runnable {
		
		public void run() {
			String groups= getGroups(StringUtils.trim(userCodeEditText.getText().toString()),StringUtils.trim(passwordEditText.getText().toString()), StringUtils.trim(ipAddressEditText.getText().toString()));
			
	    		// When the groups text is blank or absent, the role dialog is skipped and message
	    		// -1 starts a plain login.
	    		if (!StringUtils.isBlank(groups)) {
	    			getGroupArr(groups, ",");
	    			handler.sendEmptyMessage(1);
	    			
				} else {
					handler.sendEmptyMessage(-1);
	    			
				}
	    		

		}
	}
    private String getGroups(String userName, String password,String ipAddress) {    	
    	
    	String strIP = ipAddress;
    	if (!strIP.startsWith("http://") && !strIP.startsWith("https://")) {
    		strIP = "http://" + strIP;
		}
    	// Overwrites strUrlIP with the group URL; validateLogin sets it again to the login URL
    	// afterwards.
    	strUrlIP = strIP + UrlConstants.URL_GROUPID_GET;
    	
    	String groupids = null;
    	
    	//Params
    	Map<Object, Object> requestMap = new HashMap<Object, Object>();    	
    	requestMap.put("userName", userName);
    	requestMap.put("password", password);
    	
    	// This local resultMap hides the field, so the group response never replaces the stored
    	// login result.
    	Map<Object, Object> resultMap = oHttpRequest.doRequestGet(strUrlIP, requestMap, true);
    	if (resultMap != null && resultMap.containsKey("groups")) {
    		groupids = resultMap.get("groups").toString();		
		}
    	
    	return groupids;
	}
    /**
     * Drops the first and last characters, splits on the separator, strips quotes, and splits each
     * entry at '*'. For example, ["Editor*12","Reporter*15"] gives names Editor and Reporter and
     * ids 12 and 15.
     */
    private void getGroupArr(String str,String split){
    	String strMsg = str.substring(1, str.length()-1);
		String[] arrInfo = StringUtils.split(strMsg, split);
		groupidArr = new String[arrInfo.length];
		groupArr = new String[arrInfo.length];
		for(int i = 0; i < arrInfo.length;i++ ){
			String temp = arrInfo[i].replace("\"", "");
			groupArr[i] =temp.substring(0,temp.indexOf('*'));		
			groupidArr[i] = temp.substring(temp.indexOf('*')+1);
		}		
	
	}
}
