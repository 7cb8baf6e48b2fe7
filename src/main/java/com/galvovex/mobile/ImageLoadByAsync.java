/*
 * Downloads an image into a storage directory through HttpDownloader and hands it back either as a
 * decoded Bitmap or as a file path. Callers set the URL and directory first, then call
 * getOtherMsgByUrl to derive the file name, then one of the load methods. Every file is saved with
 * the "tmp" extension. The full path read back is FileUtil.getSDPATH() followed by imgFileSD.
 */
package com.galvovex.mobile;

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
    private String imgUrl, imgType, imgName, imgSDCardDir,imgFileSD;

    private Bitmap imgBitMap;

    private HttpDownloader httpDownLoader;

    private FileUtil oFileUtil;

    private ImageView gViews;

    private String tempType;

    //获取图片地址
    public String getImgUrl() {
        return imgUrl;
    }

    //设置图片地址以及SD卡存放路径
    public void setImgUrlAndDir(String imgUrl, String sdCardDir) {
        this.imgUrl = imgUrl;
        this.imgSDCardDir = sdCardDir;
    }

    //获取异步下载图片
    public Bitmap getImgBitMap() {
        return imgBitMap;
    }

    //设置异步下载图片
    public void setImgBitMap(Bitmap ImgBitMap) {
        this.imgBitMap = ImgBitMap;
    }

    //初始化httpDownload and FileUtil Object
    public ImageLoadByAsync() {
        imgUrl = "";
        imgType = "";
        imgName = "";
        imgSDCardDir = "";
        imgFileSD = "";
        imgBitMap = null;
        // Every saved file uses this extension whatever the image type parsed from the URL.
        tempType = "tmp";
        httpDownLoader = new HttpDownloader();
        oFileUtil = new FileUtil();
    }

    //根据url获取画面类型和画面名称
    public void getOtherMsgByUrl() {
        int i = imgUrl.indexOf("?");
        int j = imgUrl.lastIndexOf("=");
        int k = imgUrl.lastIndexOf("/");
        String tType = imgUrl.substring(i - 3, i);
        String tName = imgUrl.substring(j + 1);
        String nName = imgUrl.substring(k + 1, i - 4);
        imgType = tType;
        imgName = tName + nName;
        imgFileSD = imgSDCardDir+File.separator+imgName+"."+ tempType;
    }
    //判断文件是否存在
    public boolean getImgInfo(String addr)
    {
    	boolean isImg;
    	//得到文件
		File file = new File(addr);
		// 判断文件是否存在
		if (!file.exists()) {
			isImg = false;
		}else{
	        if(!file.canRead()){ 
	        	file.setReadOnly(); // 设置为只读
	        }
	        isImg = true;
		}

    	return isImg;
    }   
    //根据文件的路径获取图片信息
    public Bitmap getImgFromSD(String path) {
        Bitmap bImg = null;
        if ((path != "") && (path.length() > 0)) {
            //得到文件
            File file = new File(path);
            // 判断文件是否存在
            if (file.exists()) {
                if(!file.canRead()){ 
                	file.setReadOnly(); // 设置为只读
                }
                try {
                    FileInputStream fileInput = new FileInputStream(path);
                    if (file.length() != -1) {
                        bImg = BitmapFactory.decodeStream(fileInput);
                    }
                    fileInput.close();
                } catch (FileNotFoundException e) {
                    Log.i("getImgFromSD:FileNotFoundException", "数据流异常" + e.getMessage());
                    bImg = null;
                } catch (IOException ie) {
                    Log.i("getImgFromSD:IOException", "数据流异常" + ie.getMessage());
                }
            } else {
                Log.i("getImgFromSD:error", "图片地址不存在");
                bImg = null;
            }
        } else {
            Log.i("getImgFromSD:error", "图片地址为空");
            bImg = null;
        }
        return bImg;
    }

    //根据文件路径删除文件
    public boolean delFileName(String strFileName) {
        boolean falg = false;
        if (strFileName.length() <= 0) {
            falg = false;
        } else {
            //得到文件
            File file = new File(strFileName);
            if (file.exists()) {
                falg = file.delete();
            } else {
                falg = false;
            }
        }
        return falg;
    }
    //下载图片并返回位图
    public Bitmap getAsyncLoadImgBit() {
        if (imgUrl == "") {
            return null;
        } else {
            int result = httpDownLoader.downFile(imgUrl, imgSDCardDir, imgName +"."+ tempType);
            switch (result) {
                case 0:
                    // downFile wrote imgName.tmp into imgSDCardDir, and the same name is read back
                    // here under the getSDPATH() prefix.
                    imgBitMap = getImgFromSD(oFileUtil.getSDPATH() + imgFileSD);
                    break;
                case 1:
                    imgBitMap = getImgFromSD(oFileUtil.getSDPATH() +imgFileSD);
                    break;
                case -1:
                    //下载失败删除文件
                    imgBitMap = null;
                    delFileName(oFileUtil.getSDPATH()+imgFileSD);
                    break;
            }
        }
        return imgBitMap;
    }
    //获取文件路径
    public String getAsyncLoadImgPath() {
        String imgPath="";
        if (!StringUtils.isBlank(imgUrl)) {
            int result = httpDownLoader.downFile(imgUrl, imgSDCardDir, imgName +"."+ tempType);
            switch (result) {
                case 0:
                	imgPath = oFileUtil.getSDPATH() +imgFileSD;
                    break;
                case 1:
                	imgPath = oFileUtil.getSDPATH() +imgFileSD;
                    break;
                case -1:
                    //下载失败删除文件
                    delFileName(oFileUtil.getSDPATH()+imgFileSD);
                    break;
            }
        }
        return imgPath;
    }
}
