/*
 * Base activity that fetches the current user's roles from a server and lets the user pick one in
 * a dialog. userCode, password, ipAddress, oHttpRequest and instance must be set before a
 * GroupThread runs. The thread requests the groups string, parses it into parallel name and id
 * arrays, and posts 1 or -1 to handler. Case 1 shows a single-choice dialog with the current
 * groupid preselected and saves the choice; case -1 shows errorCode in a toast.
 */
package com.galvovex.mobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.galvovex.mobile.R;
import com.galvovex.mobile.common.HttpRequestInterface;
import com.galvovex.mobile.common.StringUtils;
import com.galvovex.mobile.common.UrlConstants;

import java.util.HashMap;
import java.util.Map;

public class GroupGetActivity extends BaseActivity {
	protected HttpRequestInterface oHttpRequest = null;
	protected Dialog groupDialog = null;
	protected ProgressDialog groupProgressDialog = null;
	
	protected GroupGetActivity instance;
	
	protected int position = 0;
	protected int groupid = 0;
	
	protected String userCode = null;
	protected String password = null;
	protected String ipAddress = null;
	protected String[] groupidArr = null;
	protected String[] groupArr = null;
	protected String errorCode = "";

	/**
	 * Runs on the main thread, where it is created. Open dialogs are closed first so repeated
	 * results never stack.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (groupProgressDialog != null) {
				groupProgressDialog.dismiss();
			}
			if (groupDialog != null) {
				groupDialog.dismiss();
			}
			switch (msg.what) {
			case 1:
				groupDialog = new AlertDialog.Builder(instance).setTitle(
						"选择角色").setIcon(android.R.drawable.ic_dialog_info)
						.setSingleChoiceItems(groupArr,
								getPosition(groupidArr, groupid),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface arg0,
											int position) {

										// groupid is read from the same index in groupidArr, since
										// the two arrays are parallel.
										instance.position = position;
										groupid = Integer
												.parseInt(groupidArr[position]);

										// 保存所选角色
										saveGroupMsg(groupid);

										groupDialog.dismiss();
									}
								}).setNegativeButton(R.string.cancel, null)
						.show();

				break;
			case -1:
				Toast.makeText(mContext, errorCode, Toast.LENGTH_LONG).show();

				break;
			}
		}
	};

	protected String getGroups(String userName, String password,
					String ipAddress) {
		if (!ipAddress.startsWith("http://") && !ipAddress.startsWith("https://")) {
			ipAddress = "http://" + ipAddress;
		}
		String strUrlIP = ipAddress + UrlConstants.URL_GROUPID_GET;
		String groupids = null;
		
		Map<Object,Object> requestMap = new HashMap<Object, Object>();
		requestMap.put("userName", userName);
		requestMap.put("password", password);
		
		Map<Object, Object> resultMap = oHttpRequest.doRequestGet(strUrlIP,requestMap, true);
			
		// Returns null when there is no response or no "groups" key. In that case errorCode keeps
		// its earlier value, unless the map has "Exception" or "result"; "result" wins because it
		// is checked second.
		if (resultMap != null) {
			if (resultMap.containsKey("groups")) {
				groupids = resultMap.get("groups").toString();
			}else {
				if (resultMap.containsKey("Exception")) {
					errorCode = getString(R.string.login_netWorkError);
				}
				if (resultMap.containsKey("result")) {
					errorCode = getString(R.string.login_UserPWDError);
				}
			}
	    }
		
		return groupids;
	}

	// 获取角色，用“,”分割后，再对单个角色使用“*”分割
	protected void getGroupArr(String str, String split) {
		// Drops the first and last character of the whole string, then splits on split.
		str = str.substring(1, str.length() - 1);
		String[] arrInfo = StringUtils.split(str, split);

		groupidArr = new String[arrInfo.length];
		groupArr = new String[arrInfo.length];

		// Every item must contain '*'. For example ["Editor*3","Admin*5"] becomes "Editor*3" and
		// "Admin*5" after the outer trim, split and quote removal, so the names are Editor and
		// Admin and the ids are 3 and 5.
		for (int i = 0; i < arrInfo.length; i++) {
			String temp = arrInfo[i].replace("\"", "");
			groupArr[i] = temp.substring(0, temp.indexOf('*'));
			groupidArr[i] = temp.substring(temp.indexOf('*') + 1);
		}
	}

	// 获取用户默认组的位置
	private int getPosition(String[] array, int value) {
		// Falls back to 0, the first choice, when the array is null or holds no matching id. A
		// non-numeric entry makes parseInt throw.
		int position = 0;
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (value == Integer.parseInt(array[i])) {
					position = i;
					break;
				}
			}
		}
		return position;
	}

	class GroupThread implements Runnable {
		@Override
		public void run() {
			String groups = getGroups(userCode, password,
					ipAddress);
			// A null or blank groups string goes to the -1 path, which shows errorCode.
			if(!StringUtils.isBlank(groups)) {
				// 如果不为空，进行分组操作
				getGroupArr(groups, ",");
				handler.sendEmptyMessage(1);
			} else {
				handler.sendEmptyMessage(-1);
			}
		}
	}
}
