/*
 * Shared base for screens that fetch the user's selectable roles and let the user pick one.
 * GroupThread calls getGroups off the main thread, parses the reply into parallel name and ID
 * arrays, and posts 1 on success or -1 on failure. The handler closes any open dialogs. For 1 it
 * shows a single-choice dialog preselected at the current groupid, and a pick stores the new ID
 * through saveGroupMsg. userCode, password, ipAddress, oHttpRequest and instance must be set
 * before GroupThread runs.
 */
package com.galvovex.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.StringUtils;
import com.galvovex.mobile.common.UrlConstants;

import java.util.HashMap;
import java.util.Map;
import com.galvovex.mobile.activity.BaseActivity;

public class GroupGetActivity extends BaseActivity {
	/**
	 * Used as the dialog's context, so it must be non-null when message 1 arrives.
	 */
	protected GroupGetActivity instance;
	protected HttpRequestInterface oHttpRequest = null;
    protected Dialog groupDialog = null;
    protected ProgressDialog groupProgressDialog = null;
    protected int position = 0;
    protected int groupid = 0;
    protected String userCode = null;
    protected String password = null;
    protected String ipAddress = null;
    protected String[] groupidArr = null;
    protected String[] groupArr = null;
    /**
     * Stays empty when the reply is null or carries neither "Exception" nor "result"; the failure
     * toast then shows no text.
     */
    protected String errorCode = "";
    
    Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(groupProgressDialog!=null){
				groupProgressDialog.dismiss();
			}
			if(groupDialog!=null){
				groupDialog.dismiss(); 
			}
			switch (msg.what) {
			case -1:
				Toast.makeText(mContext, errorCode, Toast.LENGTH_LONG).show();
				break;
			case 1:
				// getPosition falls back to index 0 when groupid is not in the list.
				groupDialog = new AlertDialog.Builder(instance)
				.setTitle("选择角色")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(groupArr, getPosition(groupidArr,groupid),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0,
					int position) {
						// The callback parameter shadows the field, so the field is reached
						// through instance.
						instance.position = position;
						groupid = Integer.parseInt(groupidArr[position]);
						saveGroupMsg(groupid);
						groupDialog.dismiss(); 
					}
				}).setNegativeButton("取消", null).show();
				break;
			}
		}	
	};
	
	protected String getGroups(String userName,String password,String ipAddress){
		
    	if (!ipAddress.startsWith("http://") && !ipAddress.startsWith("https://")){
    		ipAddress = "http://"+ipAddress;
    	}
    	
    	String strUrlIP = ipAddress+ UrlConstants.URL_GROUPID_GET;
    	String groupids = null;
    	//初始化参数
		Map<Object, Object> requestMap = new HashMap<Object, Object>();
		requestMap.put("userName", userName);
		requestMap.put("password", password);
		Map<Object, Object> resultMap = oHttpRequest.doRequestGet(strUrlIP, requestMap, true);
		if(resultMap!=null&&resultMap.containsKey("groups")){
			groupids = resultMap.get("groups").toString();
		}else if(resultMap!=null){
			if(resultMap.containsKey("Exception")){
				errorCode = getString(R.string.login_netWorkError);
			}
			// Checked after "Exception", so a reply with both keys reports the user/password
			// error.
			if(resultMap.containsKey("result")){
				errorCode = getString(R.string.login_UserPWDError);
			}
		}
    	return groupids;
	}
    
    class GroupThread implements Runnable{
		@Override
		public void run() {
			String groups = getGroups(userCode,password,ipAddress);
			if(!StringUtils.isBlank(groups)){
				getGroupArr(groups,",");
				handler.sendEmptyMessage(1);
			}else{
				handler.sendEmptyMessage(-1);
			}

		}
		
	}
    
    /**
     * Strips the first and last characters of the reply, splits it on the separator, removes
     * quotes and cuts each item at its first '*'. For example, ["A*3","B*7"] gives names {A, B}
     * and IDs {"3", "7"}. An item without '*' makes substring throw.
     */
    protected void getGroupArr(String str,String split){
    	String strMsg = str.substring(1,str.length() -1);
    	String[] arrInfo = StringUtils.split(strMsg,split);
    	//创建角色名称数组
    	groupidArr = new String[arrInfo.length];
    	groupArr = new String[arrInfo.length];
    	for (int i = 0; i < arrInfo.length; i++) {
    		String temp = arrInfo[i].replace("\"", "");
    		groupArr[i] = temp.substring(0, temp.indexOf('*'));
    		groupidArr[i] = temp.substring(temp.indexOf('*')+1);
		}
    	
    }
    
    /**
     * Returns the first index whose parsed value equals value. It returns 0 when the array is null
     * or nothing matches, and a non-numeric entry throws NumberFormatException. For example,
     * {"3","7"} with 7 gives 1.
     */
    private int getPosition(String[] array, int value) {
		int postion = 0;
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (value == Integer.parseInt(array[i])) {
					postion = i;
					break;
				}
			}
		}
		return postion;
	}
}
