/*
 * Downloads one image to storage under a name derived from its URL, then returns the decoded
 * Bitmap or the local path. Callers call setImgUrlAndDir, then getOtherMsgByUrl to fill imgName
 * and imgFileSD, then getAsyncLoadImgBit or getAsyncLoadImgPath. Both use the return code of
 * HttpDownloader.downFile and build the full path as FileUtil.getSDPATH() plus imgFileSD.
 */
package com.galvovex.mobile.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.galvovex.mobile.common.FileUtil;
import com.galvovex.mobile.common.HttpDownloader;
import com.galvovex.mobile.common.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageLoadByAsync {
	private ImageView gViews;
	private String imgUrl = "";     // 图片地址
	private String imgType = "";    // 图片类型
	private String imgName = "";    // 图片名称
	private String imgSDCardDir = "";   // 图片存储目录 
	/**
	 * Relative to the path FileUtil.getSDPATH() returns; it is filled by getOtherMsgByUrl.
	 */
	private String imgFileSD = "";  // IMG存放到SD卡时的相对路径
	private Bitmap imgBitMap = null;
	private HttpDownloader httpDownLoader = null;
	private FileUtil oFileUtil = null;
	private String tempType = "tmp";
	
	public ImageLoadByAsync(){
		httpDownLoader = new HttpDownloader();
		oFileUtil = new FileUtil();		
	}
	
	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrlAndDir(String imgUrl,String sdCardDir) {
		this.imgUrl = imgUrl;	
		this.imgSDCardDir = sdCardDir;
	}
	
	public Bitmap getImgBitMap() {
		return imgBitMap;
	}

	public void setImgBitMap(Bitmap imgBitMap) {
		this.imgBitMap = imgBitMap;
	}
	
	public void getOtherMsgByUrl() {	
		// The URL must contain '?' with at least four characters before it. For
		// pics/page1.jpg?id=42 the type is "jpg", the name is "42" + "page1" = "42page1", and
		// imgFileSD is dir/42page1.tmp.
		int i = imgUrl.indexOf("?");
		int j = imgUrl.lastIndexOf("=");
		int k = imgUrl.lastIndexOf("/");
		
		String tType = imgUrl.substring(i-3,i);	
		String tName = imgUrl.substring(j+1);
		String nName = imgUrl.substring(k+1, i-4);
		this.imgType = tType;
		this.imgName = tName + nName;
		this.imgFileSD =  this.imgSDCardDir + File.separator + this.imgName + "." + this.tempType;
	}
	
	// 判断是否存在该图片
	public boolean getImgInfo(String addr) {
		boolean bFlag = false;
		File file = new File(addr);
		
		// Existence alone decides the result. An unreadable file is only marked read-only.
		if(!file.exists()){
			bFlag = false;
		}else{
			if(!file.canRead()){
				file.setReadOnly();
			}
			bFlag = true;
		}
		
		return bFlag;
	}
	
	// 从SD卡中读取图片
	public Bitmap getImgFromSD(String path) {
		Bitmap bImg = null;
		
		// Returns null for an empty path, a missing file or FileNotFoundException. Data that
		// cannot be decoded also gives null from decodeStream.
		if(path != ""&&path.length()>0){
			File file = new File(path);
			
			if(file.exists()){
				if(!file.canRead()){
					file.setReadOnly();
				}
				try{
					FileInputStream fileInput = new FileInputStream(path);
					if(file.length() != -1){
						bImg = BitmapFactory.decodeStream(fileInput);
					}
					fileInput.close();
				}catch (FileNotFoundException e) {
					Log.i("getImgFromSD:FileNotFoundException", "数据流异常" + e.getMessage());	
					bImg = null;
				} catch (IOException e) {
					Log.i("getImgFromSD:IOException", "数据流异常" + e.getMessage());
				}
				
			}else {
				Log.i("getImgFromSD:error", "图片地址不存在");
				bImg = null;
			}
			
		}else {
			Log.i("getImgFromSD:error", "图片地址为空");
			bImg = null;
		}
		
		return bImg;
	}
	
	// 从SD卡中根据文件路径删除指定文件
	public boolean delFileName(String strFileName)	{
		File file;
		boolean deleteFlag = false;
		
		// Returns false for an empty name, a missing file or a failed delete.
		if(strFileName.length() > 0){
			file = new File(strFileName);
			
			if(file.exists()){
				deleteFlag = file.delete();
			}
		}
		
		return deleteFlag;
		
	}
	
	// 下载图片并从SD卡读取为Bitmap
	public Bitmap getAsyncLoadImgBit() {
		Bitmap bItem = null;
		
		if(imgUrl == "") {
			bItem = null;
		}else{
			int loadFlag = httpDownLoader.downFile(imgUrl, imgSDCardDir,this.imgName + "."+ this.tempType);
			
			// Codes 0 and 1 both read the stored file, while -1 removes the file. Any other code
			// leaves imgBitMap as it was, and that value is what gets returned.
			switch(loadFlag){
			case 0:
				imgBitMap = this.getImgFromSD(oFileUtil.getSDPATH() + imgFileSD);
				break;
			case 1:
				imgBitMap = this.getImgFromSD(oFileUtil.getSDPATH() + imgFileSD);
				break;
			case -1:
				imgBitMap = null;
				this.delFileName(oFileUtil.getSDPATH() + imgFileSD);
				break;
			}
			bItem = this.imgBitMap;		
		}
		
		return bItem;
	}
	
	// 下载图片，获取文件路径
	public String getAsyncLoadImgPath(){
		String imgPath = "";
		
		// Returns "" for a blank URL, for -1, or for any code other than 0 and 1. For -1 the
		// stored file is also deleted.
		if(!StringUtils.isBlank(imgUrl)){
			int loadFlag = httpDownLoader.downFile(imgUrl, imgSDCardDir,this.imgName + "."+ this.tempType);
			switch(loadFlag){
			case 0:
				imgPath = oFileUtil.getSDPATH() + imgFileSD;
				break;
			case 1:
				imgPath = oFileUtil.getSDPATH() + imgFileSD;
				break;
			case -1:
				this.delFileName(oFileUtil.getSDPATH() + imgFileSD);
				break;
			}
		}
		
		return imgPath;
	}
	
}
