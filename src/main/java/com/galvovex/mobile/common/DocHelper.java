/*
 * Keeps locally stored drafts (plain text, single photo, photo group, audio/video, plus their
 * attachments) in three database helpers and uploads them to a server through
 * HttpRequestInterface. Every database method opens its own helper and closes it before returning,
 * so no connection is held between calls. submit reads a Text record, picks an upload path from
 * its media ID and text flag, and sends title, author and content fields through String2Json. The
 * upload methods read token and serverIP from the login SharedPreferences. When the token is
 * missing they return the sentinel "result", and the caller may log in again with the stored
 * credentials and retry once. isErrorInfo sorts the returned strings into the SUBMIT_* codes,
 * where positive means success, and successful drafts are marked as submitted.
 */
package com.galvovex.mobile.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.Toast;

import com.galvovex.mobile.bean.Attach;
import com.galvovex.mobile.bean.Image;
import com.galvovex.mobile.bean.Screen;
import com.galvovex.mobile.bean.Text;
import com.galvovex.mobile.provider.AttachDBHelper;
import com.galvovex.mobile.provider.ImageDBHelper;
import com.galvovex.mobile.provider.NewsColumn;
import com.galvovex.mobile.provider.TextDBHelper;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless helper: all members are static, and every database or preference access goes through
 * the Context and SharedPreferences that callers pass in.
 */
public class DocHelper {
	
	//提交失败
	public static final int SUBMIT_ERROR = 0;
	//提交文本成功
	public static final int SUBMIT_TEXT_SUCCESS = 1;
	//提交图片成功
	public static final int SUBMIT_PHOTO_SUCCESS = 2;
	//提交组图成功
	public static final int SUBMIT_GROUP_SUCCESS = 3;
	//提交视音频成功
	public static final int SUBMIT_MULTI_SUCCESS = 4;
	//提交文本失败
	public static final int SUBMIT_TEXT_ERROR = -1;
	//提交图片失败
	public static final int SUBMIT_PHOTO_ERROR = -2;
	//提交组图失败
	public static final int SUBMIT_GROUP_ERROR = -3;
	//提交视音频失败
	public static final int SUBMIT_MULTI_ERROR = -4;
	
	
	
	/**
	 * 删除稿件
	 * @param context
	 * @param textID
	 */
	public static void delete(Context context, long textID) {
		// All three helpers are opened before any work, so images, the text row and attachments
		// are removed within one open/close span.
		ImageDBHelper imageDB = new ImageDBHelper(context);
		TextDBHelper textDB = new TextDBHelper(context);
		AttachDBHelper attDB = new AttachDBHelper(context);
		try {
			textDB.open();
			imageDB.open();
			attDB.open();
			// Non-positive IDs are never stored rows, so nothing is deleted for them. The finally
			// block still closes the opened helpers.
			if(textID > 0) {
				Text text = textDB.getText(textID);
				// Only photo drafts (media ID 1) own Image rows keyed by this textID. Text and
				// audio/video drafts skip the image lookup.
				if(text.getTextMediaID() == 1) {
					List<Image> images = getImages(context, textID);
					if(images!= null && images.size() > 0) {
						for(int i = 0; i < images.size(); i++) {
							imageDB.delete(images.get(i).getImageID());
						}
					}
				}
				// The text row is deleted after its images and before its attachments, so child
				// rows are cleared whether or not the text row is found by delete.
				textDB.delete(textID);
				//删除稿件同时删除草稿箱中附件
				attDB.deleteByTextID(textID);
			}
		} finally {
			textDB.close();
			imageDB.close();
			attDB.close();
		}
	}
	
	
	/**
	 * 发送成功提示语
	 * @param result
	 * @return
	 */
	public static String getSuccessInfo(int result) {
		// Codes not listed fall to default and yield an empty string. For example, 5 gives "", and
		// -2 gives the photo failure message.
		String info = "";
		switch (result) {
			case SUBMIT_TEXT_ERROR:
				info = "稿件提交失败！";
				break;
			case SUBMIT_PHOTO_ERROR:
				info = "图片提交失败！";
				break;
			case SUBMIT_GROUP_ERROR:
				info = "组图提交失败！";
				break;
			case SUBMIT_MULTI_ERROR:
				info = "视音频提交失败！";
				break;
			case SUBMIT_ERROR:
				info = "稿件提交失败！";
				break;
			case SUBMIT_TEXT_SUCCESS :
				info = "稿件提交成功。";
				break;
			case SUBMIT_PHOTO_SUCCESS :
				info = "图片提交成功。";
				break;
			case SUBMIT_GROUP_SUCCESS :
				info = "组图提交成功。";
				break;
			case SUBMIT_MULTI_SUCCESS :
				info = "视音频提交成功。";
				break;
	
			default :
				break;
		}
		return info;
	}
	
	
	
	/**
	 * 判断稿件是否成功提交
	 * @param result
	 * @return 
	 */
	public static boolean isSuccess(int result) {
		// Any code outside the nine constants leaves ret false, so unknown results count as
		// failures.
		boolean ret = false;
		switch (result) {
			case SUBMIT_TEXT_ERROR:
			case SUBMIT_PHOTO_ERROR:
			case SUBMIT_GROUP_ERROR:
			case SUBMIT_MULTI_ERROR:
			case SUBMIT_ERROR:
				ret = false;
				break;
			case SUBMIT_TEXT_SUCCESS :
			case SUBMIT_PHOTO_SUCCESS :
			case SUBMIT_GROUP_SUCCESS :
			case SUBMIT_MULTI_SUCCESS :
				ret = true;
				break;
		}
		return ret;
	}
	
	
	/**
	 * 稿件提交
	 * @param context
	 * @param textID
	 * @return
	 */
	public static int submit(Context context, SharedPreferences loginMsg, long textID, ProgressDialog dialog, boolean isCaiBian) {
		// Stays SUBMIT_ERROR (0) when the draft row is missing or the media ID is not 0, 1 or 2.
		// isSuccess then rejects it, so the row is not marked submitted.
		int result = SUBMIT_ERROR;
		HttpRequestInterface oHttpRequest = new HttpRequestInterface();
		TextDBHelper textDB = new TextDBHelper(context);
		try {
			textDB.open();
			Text text = textDB.getText(textID);
			if(text == null) {
				return result;
			}
			// The media ID chooses the branch: 0 text, 1 photo, 2 audio/video. For photos, the
			// text flag separates a group (1) from a single image (any other value).
			int mediaID = text.getTextMediaID();
			long imageID = text.getImageID();
			int textFlag = text.getTextFlag();
			String subRet = "";
			boolean isSuc = false;
			switch (mediaID) {
			case 0: //文本
				Map<Object, Object> fileMsg = new HashMap<Object, Object>();
				fileMsg.put("title", JSONHelper.String2Json(text.getTextTitle()));
				fileMsg.put("author", JSONHelper.String2Json(text.getTextAuthor()));
				fileMsg.put("content", JSONHelper.String2Json(text.getTextContent()));
				// textID travels in the map only so textSubmit can find attachments. textSubmit
				// removes it before anything is sent.
				fileMsg.put("textID", textID);
				subRet = textSubmit(context, oHttpRequest, loginMsg, fileMsg, dialog, true, isCaiBian);
				// isErrorInfo returns true for failure strings, so a true isSuc maps to the
				// negative error code and false to success.
				isSuc = oHttpRequest.isErrorInfo(subRet);
				if(isSuc) {
					result = SUBMIT_TEXT_ERROR;
				}else {
					result = SUBMIT_TEXT_SUCCESS;
				}
				break;
			case 1: //图片
				if(textFlag == 1 ) { //组图
					// Collects the file path of every Image row linked to this draft in row order.
					// A null list yields an empty path list rather than an early return.
					List<Image> images = getImages(context, textID);
					List<String> largePathList = new ArrayList<String>();
					if(images != null) {
						for(int i = 0; i < images.size(); i++) {
							largePathList.add(images.get(i).getFilePath());
						}
					}
					
					fileMsg = new HashMap<Object, Object>();
					fileMsg.put("title", JSONHelper.String2Json(text.getTextTitle()));
					fileMsg.put("author", JSONHelper.String2Json(text.getTextAuthor()));
					fileMsg.put("content", JSONHelper.String2Json(text.getTextContent()));
					fileMsg.put("caption", JSONHelper.String2Json(text.getTextSource()));
					String url;
					// isCaiBian switches between two server endpoints for the same group upload.
					if(isCaiBian) {
						url = UrlConstants.URL_UPLOAD_IMG_GROUPDOC4CB;
					}else {
						url = UrlConstants.URL_UPLOAD_IMG_GROUPDOC;
					}
					// The true argument lets groupSubmit log in again once and retry if the token
					// is missing or expired.
					subRet = groupSubmit(context, oHttpRequest, loginMsg, fileMsg,
									largePathList, url, true, dialog);
					isSuc = oHttpRequest.isErrorInfo(subRet);
					if(isSuc) {
						result = SUBMIT_GROUP_ERROR;
					}else {
						result = SUBMIT_GROUP_SUCCESS;
					}
					
					// The group branch marks the row submitted here as well as in the common check
					// after the switch.
					if(isSuccess(result)){
						textDB.textSubmit(textID);
					}
				}else { //单图
					fileMsg = new HashMap<Object, Object>();
					fileMsg.put("title", JSONHelper.String2Json(text.getTextTitle()));
					fileMsg.put("author", JSONHelper.String2Json(text.getTextAuthor()));
					fileMsg.put("content", JSONHelper.String2Json(text.getTextContent()));
					fileMsg.put("caption", JSONHelper.String2Json(text.getTextSource()));
					String url;
					if(isCaiBian) {
						url = UrlConstants.URL_UPLOAD_IMG_DOC4CB;
					}else {
						url = UrlConstants.URL_UPLOAD_IMG_DOC;
					}
					// A single photo is uploaded from the large-image path stored for the draft's
					// imageID, not from the Image list.
					subRet = allMediaSubmit(context, oHttpRequest,loginMsg, fileMsg,
							getLargePath(context, imageID), url, true, dialog);
					isSuc = oHttpRequest.isErrorInfo(subRet);
					if(isSuc) {
						result = SUBMIT_PHOTO_ERROR;
					}else {
						result = SUBMIT_PHOTO_SUCCESS;
					}
				}
				
				break;
			// Audio/video always uses URL_UPLOAD_VIDEODOC; isCaiBian has no effect on this branch.
			case 2: //视音频
				fileMsg = new HashMap<Object, Object>();
				fileMsg.put("title", JSONHelper.String2Json(text.getTextTitle()));
				fileMsg.put("author", JSONHelper.String2Json(text.getTextAuthor()));
				fileMsg.put("content", JSONHelper.String2Json(text.getTextContent()));
				subRet = allMediaSubmit(context, oHttpRequest, loginMsg, fileMsg,
						      text.getFilePath(), UrlConstants.URL_UPLOAD_VIDEODOC, true, dialog);
				isSuc = oHttpRequest.isErrorInfo(subRet);
				if(isSuc) {
					result = SUBMIT_MULTI_ERROR;
				}else {
					result = SUBMIT_MULTI_SUCCESS;
				}
				
				break;
				
			}
			// Only positive result codes mark the draft as submitted, so failed drafts stay
			// eligible for resubmission.
			if(isSuccess(result)){
				textDB.textSubmit(textID);
			}
		} finally {
			// Runs on the early return for a missing row too, so the helper is always closed.
			textDB.close();
		}
		return result;
	}
	
	
	/**
	 * 文本上传
	 * @param oHttpRequest
	 * @param params
	 * @return
	 */
	public static String textSubmitWithoutAttach(Context context, HttpRequestInterface oHttpRequest,
								SharedPreferences loginMsg,
								Map<Object, Object> params, boolean isAutoLogin, boolean isCaiBian) {
		// Returns "docInfo" when title, author or content is absent and "result" when no token is
		// stored. Otherwise it returns whatever doUploadDoc returns. isAutoLogin is not consulted
		// here; textSubmit handles the retry.
		String flag = "";
		if(params.containsKey("title") && params.containsKey("author") && params.containsKey("content")) {
			if(loginMsg.contains("token")) {
				params.put("token", loginMsg.getString("token", ""));
				// An empty files list is still sent, so the request has the same shape as one with
				// attachments.
				ArrayList<JSONObject> filesList = new ArrayList<JSONObject>(); ;
				params.put("files", filesList);
				// The endpoint is the stored serverIP with a path appended, and isCaiBian picks
				// which path.
				String upLoadDocUrl = loginMsg.getString("serverIP", "")  + (isCaiBian?UrlConstants.URL_TEXT_UPLOAD4CB:UrlConstants.URL_TEXT_UPLOAD);
				flag = oHttpRequest.doUploadDoc(upLoadDocUrl, params);
			}else {
				flag = "result";
			}
		} else {
			flag = "docInfo";
		}
		return flag;
	}
	
	
	
	
	/**
	 * 自动登录
	 * @param oHttpRequest
	 * @return true 为成功, false 为失败
	 */
	 public static boolean autoLoginSaveInfo(SharedPreferences loginMsg) {
			// Logs in using the userName, serverIP and password already stored in loginMsg. A
			// response counts as success only if it contains a token.
			HttpRequestInterface oHttpRequest = new HttpRequestInterface();
			//创建HashMap用来存储登录服务需要的数据
			Boolean flag = false;
			Map<Object, Object> loginInfo = new HashMap<Object, Object>();
			loginInfo.put("userName", loginMsg.getString("userName", ""));
			loginInfo.put("serverIP", loginMsg.getString("serverIP", ""));
			loginInfo.put("password", loginMsg.getString("password",""));
			Map<Object, Object> loginResult = oHttpRequest.doLoginAuto(loginInfo);
			if(loginResult.containsKey("token")) {
				// Overwrites the stored login data with the fresh response, so later token reads
				// see the new token.
				saveLoginMsg(loginMsg, loginResult);
				flag = true;
			}
			return flag;
		}
	 
	 
	
	 /**
	  * 保存登录信息
	  * @param loginMsg
	  * @param params
	  */
	 public static void saveLoginMsg(SharedPreferences loginMsg, Map<Object, Object> params) {
		 
		 // Every one of the six keys must be present in params, because toString on a missing
		 // value throws. commit writes synchronously before returning.
		 loginMsg.edit().putString("userName", params.get("userName").toString())
		 		.putString("password", params.get("password").toString())
		 		.putString("loginUrl", params.get("loginUrl").toString())
		 		.putString("serverIP", params.get("serverIP").toString())
		 		.putString("token", params.get("token").toString())
		 		.putString("userLocalName", params.get("userLocalName").toString())
		 		.commit();
	 }
	
	
	
	
	
	
	
	/**
	 * 创建图片稿件，草稿箱使用
	 * @param imageList
	 * @param photoInfo
	 * @param textID
	 * @return
	 */
	public static Text imageTextCreate(Context context, List<Image> imageList, 
					Map<String, String> photoInfo, long textID) {
		// Builds or updates the draft row for a photo draft, then links the given images to it.
		// Returns the Text object with its final ID.
		Image image = null;
		ImageDBHelper imageDB = null;
		TextDBHelper textDB = null;
		try {
			imageDB = new ImageDBHelper(context);
			textDB = new TextDBHelper(context);
			textDB.open();
			imageDB.open();
			Text text = new Text();
			text.setTextID(textID);
			text.setTextTitle(photoInfo.get("title"));
			text.setTextMediaID(1);
			text.setTextAuthor(photoInfo.get("author"));
			text.setTextStatus(0);
			text.setTextSource(photoInfo.get("source"));
			text.setTextContent(photoInfo.get("content"));
			text.setTextCategoryTitle(photoInfo.get("categoryTitle"));
			text.setTextCategoryID(photoInfo.get("categoryID"));
			text.setFilePath("");
			// More than one image makes a group (flag 1, groupID 1) with no imageID set. Exactly
			// one makes a single photo pointing at that image. Null or empty resets imageID to 0.
			if(imageList != null && imageList.size() > 1) {	//为组图
				text.setGroupID(1);
				text.setTextFlag(1);
			}else if(imageList != null && imageList.size() == 1) {		//为单图
				text.setImageID(imageList.get(0).getImageID());
				text.setGroupID(0);
				text.setTextFlag(0);
			}else {							//小于1张图
				text.setImageID(0);
				text.setGroupID(0);
				text.setTextFlag(0);
			}
			
			// A non-positive textID creates a new row, and the ID from create replaces it, so the
			// image links below use the new ID.
			if(textID <= 0) {		//创建新纪录
				textID = textDB.create(text);
				text.setTextID(textID);
			}else {					//更新已有纪录
				textDB.update(text);
			}
			// Each image gets the draft's ID and is written back, so later getImages(textID) calls
			// find them.
			if(imageList != null && imageList.size() > 1) {
				//更新image 数据
				for(int i = 0 ; i < imageList.size(); i++) {
					image = imageList.get(i);
					image.setTextID(textID);
					imageDB.update(image);
				}
			}else if(imageList != null && imageList.size() == 1) {
				image = imageList.get(0);
				image.setTextID(textID);
				imageDB.update(image);
			}
			return text;
		} finally {
			// Both helpers are closed whether creation, update or the image writes succeed.
			textDB.close();
			imageDB.close();
		}
		
		
	}
	
	
	/**
	 * 提交单图或者视音频
	 * @param oHttpRequest
	 * @param loginMsg
	 * @param textMap
	 * @param filePath
	 * @param targetUrl
	 * @return
	 */
	public static String allMediaSubmit(Context context, HttpRequestInterface oHttpRequest, 
			SharedPreferences loginMsg, Map<Object, Object> textMap, String filePath, String targetUrl, boolean isAutoLogin, ProgressDialog dialog) {
		//创建HashMap，用户存储请求服务需要额外的数据
		Map<Object, Object> upFileInfo = new HashMap<Object, Object>();
		// The upload map carries token, serverIP and the local file address. The text fields
		// travel separately in textMap.
		String flag ;
		// With no stored token, no request is made and "result" is treated below as an expired
		// login.
		if(loginMsg.contains("token")) {
			upFileInfo.put("token", loginMsg.getString("token", ""));
			upFileInfo.put("serverIP", loginMsg.getString("serverIP", ""));
			upFileInfo.put("fileAddress", filePath);
			
			flag	= oHttpRequest.upLoadFile(upFileInfo, textMap, targetUrl, dialog);
		}else {
			flag = "result";
		}
		
		
		//如果是token失效，自动重新登录后，提交
		if(oHttpRequest.isErrorInfo(flag)&& flag.equals("result") && isAutoLogin ) {
			if(autoLoginSaveInfo(loginMsg)) {
				return allMediaSubmit(context, oHttpRequest, loginMsg, textMap, filePath, targetUrl, false, dialog);
			}
		}
		
		return flag;
	}
	
	
	/**
	 * 提交组图
	 * @param context
	 * @param oHttpRequest
	 * @param loginMsg
	 * @param textMap
	 * @param filePathList
	 * @param targetUrl
	 * @param isAutoLogin
	 * @param dialog
	 * @return
	 */
	public static String groupSubmit(Context context, HttpRequestInterface oHttpRequest, 
			SharedPreferences loginMsg, Map<Object, Object> textMap, List<String> filePathList, String targetUrl, boolean isAutoLogin, ProgressDialog dialog) {
		//创建HashMap，用户存储请求服务需要额外的数据
		Map<Object, Object> upFileInfo = new HashMap<Object, Object>();
		// Same token and retry rules as allMediaSubmit, but the whole path list is handed to
		// upLoadGroupFile instead of one fileAddress.
		String flag ;
		if(loginMsg.contains("token")) {
			upFileInfo.put("token", loginMsg.getString("token", ""));
			upFileInfo.put("serverIP", loginMsg.getString("serverIP", ""));
			flag	= oHttpRequest.upLoadGroupFile(upFileInfo, textMap, filePathList,  targetUrl, dialog);
		}else {
			flag = "result";
		}
		
		
		//如果是token失效，自动重新登录后，提交
		if(oHttpRequest.isErrorInfo(flag)&& flag.equals("result") && isAutoLogin ) {
			// A successful login refreshes the stored token, and the recursive call reads it again
			// from loginMsg.
			if(autoLoginSaveInfo(loginMsg)) {
				return groupSubmit(context, oHttpRequest, loginMsg, textMap, filePathList, targetUrl,
										false, dialog);
			}
		}
		
		return flag;
	}
	
	
	
	/**
	 * 组图上传中图片提交, 回调要考虑token失效的情况
	 * @param oHttpRequest
	 * @param loginMsg
	 * @param textMsg
	 * @param filePath
	 * @return
	 */
	public static String groupImgSubmit(Context context, HttpRequestInterface oHttpRequest,
						SharedPreferences loginMsg, List<Map<Object,Object>> textMsg, List filePath, ProgressDialog dialog) {
		// Ends with "result" when token or serverIP is missing, "docInfo" when the lists differ in
		// size or are empty, the first upload error, or the collected doc IDs.
		String flag = "";
		
		//上传图片成功
		boolean isUpImg = false;
		//获取上传图片返回的多个docID
		String docIDs = "";
		if(loginMsg.contains("token") && loginMsg.contains("serverIP") ) {
			
			int iFilePath = filePath.size();
			int iTextMsg = textMsg.size();
			// filePath[i] is paired with textMsg[i], so both lists must have the same nonzero
			// length.
			if(iFilePath == iTextMsg && iTextMsg >0) {
				
				Map<Object, Object> imgInfoMap = new HashMap<Object, Object>();			//创建Map，存储token 和 serverIP 信息
				imgInfoMap.put("token", loginMsg.getString("token", ""));
				imgInfoMap.put("serverIP", loginMsg.getString("serverIP", ""));
				
				// One map is reused for every image and only fileAddress is overwritten, so token
				// and serverIP stay the same across uploads.
				for(int i = 0; i < iFilePath; i++) {
					imgInfoMap.put("fileAddress", filePath.get(i).toString());	//存图片在SD卡中的地址信息
					flag = oHttpRequest.upLoadFile(imgInfoMap, textMsg.get(i), UrlConstants.URL_UPLOAD_IMG_DOC, dialog);
					
					// The first failed image stops the loop and its error string is returned.
					// Images already uploaded are not undone.
					if(oHttpRequest.isErrorInfo(flag)){ //判断flag 是 docID（正确信息） 还是其他（错误信息）
						isUpImg = false;
						break;		//只要一幅图片未能上传，就中断其他图片上传
					}
					isUpImg = true;
					// Every ID gets a leading comma. Returned IDs 11 then 12 give ",11,12".
					docIDs = docIDs + ","+flag;
				}
			}else {
				flag = "docInfo";
			}
			
		}else {
			flag = "result";
		}
		
		// Replaces the last single ID with the full joined list only when every image succeeded.
		if(isUpImg) {
			flag = docIDs ;				//上传成功的情况下返回docID
		}
		return flag;
	}
	
	
	
	
	/**
	 * 上传组图编辑
	 * @param oHttpRequest
	 * @param loginMsg
	 * @param params
	 * @return
	 */
	public static String groupImageDocSubmit(Context context,HttpRequestInterface oHttpRequest,
			 		SharedPreferences loginMsg,Map<Object,Object> params) {
		// Returns "result" without credentials and "docInfo" when title, content or docIDs is
		// absent. Otherwise it returns what upLoadGroupDoc returns.
		String flag;
		if(loginMsg.contains("token") && loginMsg.contains("serverIP")) {
			String strToken = loginMsg.getString("token", "");
			String strServerIP = loginMsg.getString("serverIP", "");
			if(params.containsKey("title") && params.containsKey("content") && params.containsKey("docIDs")) {
				// Adds the token directly into the caller's params map.
				params.put("token", strToken);
				flag = oHttpRequest.upLoadGroupDoc(strServerIP, params);
			}else {
				flag = "docInfo";
			}
			
		}else {
			flag = "result";
		}
		
		return flag;
	}
	
	/**
	 * 提交组图和组图编辑，只有组图全部上传成功，才去上传组图编辑
	 * @param oHttpRequest
	 * @param loginMsg
	 * @param textMsg
	 * @param filePath
	 * @param params
	 * @return
	 */
	public static String groupImgDocSubmit(Context context, HttpRequestInterface oHttpRequest,
			SharedPreferences loginMsg, List<Map<Object,Object>> textMsg, List filePath, Map<Object,Object> params, ProgressDialog dialog) {
		// The group document is sent only after every image upload succeeds.
		String flag;
		if(loginMsg.contains("token") && loginMsg.contains("serverIP")) {
			String strUploadImg = groupImgSubmit(context, oHttpRequest, loginMsg, textMsg, filePath, dialog);
			if(oHttpRequest.isErrorInfo(strUploadImg)) { 	//如果没有上传成功，中断上传组图编辑
				flag = strUploadImg;						//strUploadImg 可能为token失效 和 错误信息返回
			}else {
				// The joined IDs from groupImgSubmit are not copied into params here, so params
				// must already hold docIDs or the result is "docInfo".
				flag = groupImageDocSubmit(context, oHttpRequest,loginMsg, params);
			}
		}else {
			flag = "result";
		}
		return flag;
	}
	
	
	/**
	 * 更新是否已发送状态
	 */
	public static void updateSubmitStatus(Context context, long textID) {
		TextDBHelper textDB = new TextDBHelper(context);
		try {
			textDB.open();
			// Marks the row as sent without any upload; callers use it after a submission made
			// elsewhere.
			textDB.textSubmit(textID);
		}finally {
			textDB.close();
		}
	}

	/**
	 * 根据textID 获取关联的所有图片对象
	 * @param textID
	 * @return
	 */
	public static List<Image> getImages(Context context, long textID) {
		ImageDBHelper imageDB = null;
		try {
			imageDB = new ImageDBHelper(context);
			imageDB.open();
			// Returns whatever the helper returns for this textID after closing the helper in
			// finally.
			return imageDB.getImages(textID);
		} finally {
			imageDB.close();
		}
		
	}
	
	
	/**
	 * 获取草稿箱text信息
	 * @param context
	 * @param textID
	 * @return
	 */
	public static Text getText(Context context, long textID) {
		// Opens, reads and closes in sequence, with no finally around the read.
		TextDBHelper textDB = new TextDBHelper(context);
		textDB.open();
		Text text = textDB.getText(textID);
		textDB.close();
		return text;
	}
	
	
	/**
	 * 获取草稿箱image 信息
	 * @param context
	 * @param imageID
	 * @return
	 */
	public static Image getImage(Context context, long imageID) {
		ImageDBHelper imageDB = new ImageDBHelper(context);
		imageDB.open();
		Cursor cursor = null;
		Image image =  null;
		try {
			// Builds an Image from the first row only and returns null when the cursor is empty.
			cursor = imageDB.getImageCursor(imageID);
			if(cursor.getCount() > 0) {
				if(cursor.moveToFirst()) {
					image = new Image();
					image.setImageID(imageID);
					// Blob columns are copied only when non-null, so small or middle arrays can
					// stay unset on the returned Image.
					if(!cursor.isNull(NewsColumn.IMAGE_SMALL_COLUMN)) {
						image.setSmallArr(cursor.getBlob(NewsColumn.IMAGE_SMALL_COLUMN));
					}
					if(!cursor.isNull(NewsColumn.IMAGE_MIDDLE_COLUMN)) {
						image.setMiddleArr(cursor.getBlob(NewsColumn.IMAGE_MIDDLE_COLUMN));
					}
					image.setTextID(cursor.getLong(NewsColumn.TEXTID_COLUMN));
					image.setFilePath(cursor.getString(NewsColumn.IMAGE_FILE_PATH_COLUMN));
				}
			}
			return image;
		}finally {
			cursor.close();
			imageDB.close();
		}
		 
	}
	
	
	
	/**
	 * 获取原图
	 * @param context
	 * @param imageID
	 * @return
	 */
	public static String getLargePath(Context context, long imageID) {
		ImageDBHelper imageDB = new ImageDBHelper(context);
		imageDB.open();
		try {
			// The path is read before the finally closes the helper, so the returned string is
			// already materialized.
			return imageDB.getLargePath(imageID);
		}finally {
			imageDB.close();
		}
		
	}
	
	/**
	 * 通过原图创建新纪录
	 * @param context
	 * @param largePath
	 * @param maxWidth
	 * @param photoUploadQuality
	 * @param screen
	 * @return
	 */
	public static Image imageCreate(Context context, String largePath, 
			int maxWidth, int photoUploadQuality, Screen screen) {
		// Three sizes come from one source file: middle is scaled to maxWidth, and small is
		// resized to a square icon whose side comes from the screen.
		Bitmap middle = InfoHelper.getScaleBitmap(context, largePath, 
				maxWidth);
		Bitmap small = InfoHelper.getBitmapSmall(context, largePath);
		small = InfoHelper.resizeBitmap(small,
				InfoHelper.getIconWidth(screen),
				InfoHelper.getIconWidth(screen));
		
		Image image = new Image();
		ImageDBHelper imageDB = new ImageDBHelper(context);
		try {
		
			imageDB.open();
			//存储中等尺寸的图片
			byte[] middleBuffer = InfoHelper.readStream(InfoHelper.getInputStream(middle));
			image.setMiddleArr(middleBuffer);
			byte[] smallBuffer = InfoHelper.readStream(InfoHelper.getInputStream(small));
			image.setSmallArr(smallBuffer);
			
			File file = new File(largePath);
			//存储原图
			small = null;
			byte[] largeBuffer = null;
			// Quality 2 keeps the original path untouched. Any other value writes a new copy under
			// external storage and points the record at it.
			if(photoUploadQuality == 2) {
				image.setFilePath(largePath);
			}else {
				// Size is in whole kilobytes, rounded down. 102399 bytes gives 99, so the file is
				// copied raw. 102400 bytes gives 100, so it is re-encoded at the requested
				// quality.
				if(file.length() / 1024 < 100) {
					largeBuffer = FileUtils.toBytes(new FileInputStream(file));
					
				}else {
					Bitmap largeBitmap = InfoHelper.getBitmapLarge(context, largePath, file, photoUploadQuality);
					largeBuffer = FileUtils.toBytes(InfoHelper.getInputStream(largeBitmap));
				}
				String folder = "FounderNews";
				String newLargePath =  "Founder" + InfoHelper.getFileName() + ".tmp";
				StringBuffer largeSB = new StringBuffer();
				// The path stored on the image is assembled from the external storage directory,
				// the folder name and the file name passed to writeFile.
				largeSB.append(Environment.getExternalStorageDirectory()).append(File.separator).append("FounderNews")
				.append(File.separator).append(newLargePath);
				FileUtils.writeFile(largeBuffer, folder, newLargePath);
				
				image.setFilePath(largeSB.toString());
			}
			
			// The image gets its row ID only after the file work succeeds.
			long imageID = imageDB.create(image);
			image.setImageID(imageID);
		} catch (Exception e) {
			// Any failure is printed and the partly filled Image is still returned, possibly
			// without an ID.
			e.printStackTrace();
		} finally {
			imageDB.close();
		}
		
		return image;
	}
	
	
	/**
	 * 创建新纪录
	 * @param context
	 * @return
	 */
	public static long imageCreate(Context context, Image image) {
		long imageID ;
		ImageDBHelper imageDB = new ImageDBHelper(context);
		try {
			imageDB.open();
			// The new ID is set on the caller's Image and also returned.
			imageID = imageDB.create(image);
			image.setImageID(imageID);;
		} finally {
			imageDB.close();
		}
		return imageID;
	}
	
	
	
	/**
	 * 更新纪录
	 * @param context
	 * @param image
	 */
	public static void imageUpdate(Context context, Image image) {
		ImageDBHelper imageDB = new ImageDBHelper(context);
		try {
			imageDB.open();
			// Writes the caller's Image as it stands.
			imageDB.update(image);
		} finally {
			imageDB.close();
		}
	}
	
	
	/**
	 * 删除纪录
	 * @param context 
	 * @param imageID
	 */
	public static void imageDelete(Context context, long imageID) {
		ImageDBHelper imageDB = new ImageDBHelper(context);
		try {
			imageDB.open();
			// Removes only the image row for this ID.
			imageDB.delete(imageID);
		} finally {
			imageDB.close();
		}
	}
	
	
	/**
	 * 根据类型 检查稿件内容是否合法
	 * @param textID
	 * @param mediaID
	 * @param isCaiJi 是否为采集系统模式
	 * @return
	 */
	public static boolean submitCheck(Context context, long textID, int mediaID, boolean isCaiJi) {
		boolean checkSuccess = false;
		TextDBHelper textDB = new TextDBHelper(context);
		Text text;
		try {
			textDB.open();
			// The text is read and the helper closed before validation, so the checks below run
			// with no database open.
			text = textDB.getText(textID);
		} finally {
			textDB.close();
		}
		// The branch follows the mediaID argument, not the stored record's media ID. Values other
		// than 0, 1 and 2 return false.
		switch (mediaID) {
			case 0 :
				checkSuccess = submitCheckText(context, text.getTextTitle(), 
						text.getTextAuthor(), text.getTextContent());
				break;
			case 1 :
				// Photo checks need the linked images to verify that at least one is selected.
				List<Image> images = getImages(context, textID);
				checkSuccess = submitCheckPhoto(context, text.getTextTitle(), 
						text.getTextAuthor(), text.getTextSource(), text.getTextContent(), 
						text.getTextCategoryTitle(), images, isCaiJi);
				break;
			case 2 :
				checkSuccess = submitCheckMulti(context, text.getTextTitle(), 
						text.getTextAuthor(), text.getTextContent(), 
						text.getTextCategoryTitle(), text.getFilePath(), isCaiJi);
				break;
		}
		return checkSuccess;
	}
	
	/**
	 * 稿件内容检查
	 * @return
	 */
	public static boolean submitCheckText(Context context, String title,
			String author, String content) {
		boolean checkSuccess = false;
		// Checks run in order title, author, content, and only the first missing field is shown as
		// a Toast.
		if (StringUtils.isBlank(title)) {
			checkSuccess = false;
			Toast.makeText(context, "稿件标题不能为空！", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isBlank(author)) {
			checkSuccess = false;
			Toast.makeText(context, "稿件作者不能为空！", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isBlank(content)) {
			checkSuccess = false;
			Toast.makeText(context, "稿件内容不能为空！", Toast.LENGTH_SHORT).show();
		} else {
			checkSuccess = true;
		}
		return checkSuccess;
	}
	
	/**
	 * 图片内容检查
	 * @param title
	 * @param author
	 * @param source
	 * @param content
	 * @return
	 */
	public static boolean submitCheckPhoto(Context context, String title, 
			String author, String source, String content, String categoryTitle, 
			List<Image> images, boolean isCaiJi) {
		boolean checkSuccess = false;
		// An empty or null image list fails before any text field is checked.
		if (images == null || images.size() == 0) {
			checkSuccess = false;
			Toast.makeText(context, "请选择图片文件！", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isBlank(title)) {
			checkSuccess = false;
			Toast.makeText(context, "图片标题不能为空！", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isBlank(author)) {
			checkSuccess = false;
			Toast.makeText(context, "图片作者不能为空！", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isBlank(categoryTitle) && isCaiJi) {
			checkSuccess = false;
			Toast.makeText(context, "图片分类不能为空!", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isBlank(source) && (isCaiJi == !isCaiJi)) {
			checkSuccess = false;
			Toast.makeText(context, "图片来源不能为空！", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isBlank(content) && (isCaiJi == !isCaiJi)) {
			checkSuccess = false;
			Toast.makeText(context, "图片描述不能为空！", Toast.LENGTH_SHORT).show();
		} else {
			checkSuccess = true;
		}
		return checkSuccess;
	}
	
	/**
	 * 视音频内容检查
	 * @param title
	 * @param author
	 * @param content
	 * @param categoryTitle
	 * @param filePath
	 * @return
	 */
	public static boolean submitCheckMulti(Context context, String title, 
			String author, String content, String categoryTitle, String filePath, 
			boolean isCaiJi) {
		boolean checkSuccess = false;
		// The media file path is checked first, before any text field.
		if (StringUtils.isBlank(filePath)) {
			checkSuccess = false;
			Toast.makeText(context, "请选择视音频文件！", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isBlank(title)) {
			checkSuccess = false;
			Toast.makeText(context, "视音频标题不能为空！", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isBlank(author)) {
			checkSuccess = false;
			Toast.makeText(context, "视音频作者不能为空！", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isBlank(content) && (isCaiJi == !isCaiJi)) {
			checkSuccess = false;
			Toast.makeText(context, "视音频描述不能为空！", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isBlank(categoryTitle) && (isCaiJi)) {
			checkSuccess = false;
			Toast.makeText(context, "视音频分类信息不能为空", Toast.LENGTH_SHORT).show();
		} else {
			checkSuccess = true;
		}
		return checkSuccess;
	}

	/**
	 * 根据修改时间和位置获取目标稿件
	 * @param context
	 * @param dateLastModified
	 * @param place
	 */
	public static Text getTargetText(Context context, Timestamp dateLastModified, int place) {
		TextDBHelper textDB = null;
		try {
			textDB = new TextDBHelper(context);
			textDB.open();
			// Returns the helper's result for this modification time and place after closing the
			// helper in finally.
			return textDB.getTargetText(dateLastModified, place);
		} finally {
			textDB.close();
		}
	}
	
	
	/**
	 *  创建附件对象
	 * @param context
	 * @param attach
	 */
	public static void createAttach(Context context, Attach attach) {
		AttachDBHelper attDB = null;
		try {
			attDB = new AttachDBHelper(context);
			attDB.open();
			// Stores the attachment row; linking to a draft depends on the textID already set on
			// attach.
			attDB.create(attach);
		}finally {
			attDB.close();
		}
	}
	
	/**
	 * 获取草稿箱相关附件对象
	 * @param context
	 * @param textID
	 */
	public static List<Attach> getAttachs(Context context, long textID) {
		AttachDBHelper attDB = null;
		try {
			attDB = new AttachDBHelper(context);
			attDB.open();
			// Returns attachments for one draft. textSubmit uses this list to decide whether to
			// upload files.
			return attDB.getAttachs(textID);
		}finally {
			attDB.close();
		}
	}
	
	
	/**
	 * 更新附件描述
	 * @param context
	 * @param attachID
	 * @param content
	 */
	public static void updateContent(Context context,long attachID,  String content) {
		AttachDBHelper attDB = null;
		try {
			attDB = new AttachDBHelper(context);
			attDB.open();
			// Replaces only the description text of one attachment.
			attDB.updateContent(attachID, content);
		}finally {
			attDB.close();
		}
	}
	
	/**
	 * 获取草稿箱相关附件对象Cursor
	 * @param context
	 * @param textID
	 */
	public static Cursor getAttachsCursor(Context context, long textID) {
		AttachDBHelper attDB = null;
		try {
			attDB = new AttachDBHelper(context);
			attDB.open();
			return attDB.getAttachsCursor(textID);
		}finally {
			attDB.close();
		}
	}
	
	
	/**
	 * 根据id 删除附件对象
	 * @param context
	 * @param attachID
	 */
	public static void attachDelete(Context context, long attachID) {
		AttachDBHelper attDB = null;
		try {
			attDB = new AttachDBHelper(context);
			attDB.open();
			// Removes the row only; nothing here deletes the file at the attachment's path.
			attDB.delete(attachID);
		}finally {
			attDB.close();
		}
	}
	
	
	/**
	 * 更新附件相关的textID 信息
	 * @param context
	 * @param textID
	 * @param attachID
	 */
	public static void updateAttTextID(Context context, long textID, long attachID) {
		AttachDBHelper attDB = null;
		try {
			attDB = new AttachDBHelper(context);
			attDB.open();
			// The helper takes attachID first and textID second, the reverse of this method's
			// parameters.
			attDB.updateTextID(attachID, textID);
		}finally {
			attDB.close();
		}
	}
	
	
	/**
	 * Uploads every attachment file first, collects fileID, name and remark JSON entries, and then
	 * posts the text with them. Returns the docID, an error string, "exception" or "result".
	 */
	private static  String textSubmitWithAttach(Context context, HttpRequestInterface oHttpRequest, 
			SharedPreferences loginMsg, Map<Object, Object> params, List<Attach> attList, ProgressDialog dialog, boolean isCaiBian) {
		String ret = "" ;
		boolean attUploadSuccess = false;
		ArrayList<JSONObject> otherList = new ArrayList<JSONObject>();
		if(loginMsg.contains("token") && loginMsg.contains("serverIP")) {
			String strToken = loginMsg.getString("token", "");
			String strServerIP = loginMsg.getString("serverIP", "");
			int sizeList = attList.size();	
			// With several attachments the bar gets one step per file plus one, and it advances
			// for all but the last file. For 3 files, max is 4 and it advances twice.
			if(1 != sizeList) {
				dialog.setMax(sizeList +1 );
			}
			for(int i = 0; i < sizeList; i++) {
				if(1 != sizeList && (i != (sizeList - 1))) {
					dialog.incrementProgressBy(1);
				}
				Attach oAttach = attList.get(i);
				HashMap<Object,Object> fileParams = new HashMap<Object,Object>();
				String attPath = oAttach.getAttPath();
				// Blank paths are skipped without changing attUploadSuccess. If every path is
				// blank, no text is posted and "" is returned.
				if(!StringUtils.isBlank(attPath) ) {
					fileParams.put("fileAddress", attPath);
					fileParams.put("token", strToken);
					fileParams.put("serverIP", strServerIP);
					Map<Object,Object> resultInfo ;
					// With one attachment, the dialog goes to upLoadImgInfo so it can track that
					// file's own progress.
					if(1 == sizeList)	{		//只有一个附件时，设置进度条控制
						resultInfo = oHttpRequest.upLoadImgInfo(fileParams, dialog);
					}else {
						resultInfo = oHttpRequest.upLoadImgInfo(fileParams, null);
					}
					if(resultInfo.containsKey("success")) {
						String fileID = resultInfo.get("fileID").toString();
						try {
							JSONObject otherJson = new JSONObject();
							otherJson.put("fileID",fileID );
							// The display name is the file name from getFileNameNoFormat, and the
							// remark is the attachment's description.
							otherJson.put("name", FileUtils.getFileNameNoFormat(attPath));
							otherJson.put("remark", oAttach.getAttContent());
							otherList.add(otherJson);
							attUploadSuccess = true;
						} catch (JSONException e) {
							e.printStackTrace();
							attUploadSuccess = false;
							// A JSON build failure stops the loop with "exception" and no text
							// post.
							ret = "exception";
							break;
						}
					}else {
						attUploadSuccess = false;
						// The first failed upload stops the loop and its error text becomes the
						// result.
						ret = oHttpRequest.getErrorInfo(resultInfo);
						break;
					}
				}
			}
			// The text is posted only when the last processed attachment succeeded, with the token
			// and the collected file entries.
			if(attUploadSuccess) {		//附件上传成功时，进行文稿提交
				params.put("token", strToken);
				params.put("files", otherList);
				String urlParam = strServerIP + (isCaiBian?UrlConstants.URL_TEXT_UPLOAD4CB:UrlConstants.URL_TEXT_UPLOAD);
				Map<Object,Object> resultTI = oHttpRequest.doRequestPost(urlParam, params);
				// A docID in the response is the result; otherwise getErrorInfo supplies the error
				// text.
				if(resultTI.containsKey("docID")) {
					ret = resultTI.get("docID").toString();
				}else {
					ret = oHttpRequest.getErrorInfo(resultTI);
				}
			}
		}else {
			ret = "result";
		}
		
		return ret;			
	}
	
	
	
	/**
	 * 文本提交，检测文稿附件信息，决定提交方式
	 * @param context
	 * @param oHttpRequest
	 * @param loginMsg
	 * @param params
	 * @return
	 */
	public static String textSubmit(Context context, HttpRequestInterface oHttpRequest, 
			SharedPreferences loginMsg, Map<Object, Object> params, ProgressDialog dialog, boolean isAutoLogin, boolean isCaiBian) {
		String ret = "";
		// params must carry textID; a missing or non-numeric value throws before any upload.
		long textID = Long.parseLong(params.get("textID").toString());
		List<Attach> attList = getAttachs(context, textID);
		if(attList != null && attList.size() > 0 ) {
			// textID is removed before either path so it is never sent to the server.
			params.remove("textID");
			ret = textSubmitWithAttach(context, oHttpRequest, loginMsg, params, attList, dialog, isCaiBian);
		}else {	
			// Without attachments the progress bar has a single step.
			dialog.setMax(1);
			params.remove("textID");
			ret = textSubmitWithoutAttach(context, oHttpRequest, loginMsg, params, isAutoLogin, isCaiBian);
		}
		//token过期， 自动登录成功后，自动再提交一次
		if(isAutoLogin && ret == "result"){
			if(autoLoginSaveInfo(loginMsg)){
				params.put("textID", textID);
				ret = textSubmit(context, oHttpRequest, loginMsg, params, dialog, false, isCaiBian);
			}
		}
		return ret;
	}
	
	
	
	
}
