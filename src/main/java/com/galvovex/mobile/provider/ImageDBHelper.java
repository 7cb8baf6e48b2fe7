/*
 * Stores and reads image rows of the imagelib table, each holding a file path, two byte arrays and
 * the id of the text it belongs to. Like the other helpers, it needs open() before any query and
 * close() afterwards. Rows are mapped to Image beans using the column indexes in NewsColumn, which
 * follow PROJECTION_IMAGE.
 */
package com.galvovex.mobile.provider;

import static com.galvovex.mobile.provider.NewsColumn.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvovex.mobile.bean.Image;

import java.util.ArrayList;
import java.util.List;

public class ImageDBHelper {
	
	private Context context;
	private DBHelper dbHelper;
	private SQLiteDatabase newsDB;
	
	/**
	 * Holds the same table name as DBHelper.IMAGELIB_TABLE. The two must stay equal, or queries
	 * miss the table that DBHelper creates.
	 */
	public static final String IMAGELIB_TABLE = "imagelib";
	
	public ImageDBHelper(Context context) {
		this.context = context;
	}
	
	public ImageDBHelper open() {
		dbHelper = new DBHelper(context);
		newsDB = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		if(dbHelper != null) {
			dbHelper.close();
		}
	}
	 
	/**
	 * The cursor is positioned on the matching row when there is one and is otherwise returned
	 * empty. The caller must close it.
	 */
	public Cursor getImageCursor(long imageID) {
		String selection = _ID + "=" + imageID;
		Cursor cursor = newsDB.query(IMAGELIB_TABLE, PROJECTION_IMAGE, selection, null, null, null, null);
		if (null != cursor && cursor.getCount() > 0){
			cursor.moveToFirst();
		}
		
		return cursor;
	}
	
	public boolean delete(long imageID){
		// True only when a row with this id was removed.
		String where = _ID + "=" + imageID;
	    return newsDB.delete(IMAGELIB_TABLE, where, null) > 0;
	}
	
	/* 删除同一个文章的图片记录 */
	public boolean deleteByTextID(long textID) { 
		// Deletes every image of one text, and gives false when it had none.
		String where = TEXTID + "=" + textID; 
		return newsDB.delete(IMAGELIB_TABLE, where, null) > 0; 
	}
	
	public long create(Image image){
		long imageID = 0;
		
		ContentValues values = new ContentValues();
		values.put(IMAGE_FILE_PATH, image.getFilePath());
		values.put(IMAGE_SMALL, image.getSmallArr());
		values.put(IMAGE_MIDDLE, image.getMiddleArr());
		values.put(TEXTID, image.getTextID());
		
		// The new row id, or -1 when the insert fails.
		imageID = newsDB.insert(IMAGELIB_TABLE, null, values);
		return imageID;
	}
	
	/**
	 * 修改图片
	 * @param image Image
	 */
	public boolean update(Image image) {
		ContentValues values = new ContentValues();
		values.put(IMAGE_FILE_PATH, image.getFilePath());
		values.put(IMAGE_SMALL, image.getSmallArr());
		values.put(IMAGE_MIDDLE, image.getMiddleArr());
		values.put(TEXTID, image.getTextID());
		
	    // Every stored column is overwritten from the bean, matched by its image id. The result is
	    // false when no row has that id.
	    String where = _ID + "=" + image.getImageID();
	    return newsDB.update(IMAGELIB_TABLE, values, where, null) > 0;
	}

	/**
	 * 返回指定路径
	 * @param imageID
	 * @return
	 */
	public String getLargePath(long imageID) {
		String imagePath = null;
		Cursor cursor = getImageCursor(imageID);
		// An id with no row leaves the path null.
		if (null != cursor && cursor.getCount() > 0){
			imagePath = cursor.getString(IMAGE_FILE_PATH_COLUMN);
		}
		
		if(null != cursor){
			cursor.close();
		}
		
		return imagePath;
	}

	/**
	 * 返回指定文章所有图片
	 * @param id
	 * @return
	 */
	public List<Image> getImages(long id) {
		List<Image> images = new ArrayList<Image>();
		// The id passed here is a text id, not an image id.
		String selection = TEXTID + "=" + id;
		
		long imageID = 0;
		String filePath = null;
		byte[] smallArr = null;
		byte[] middleArr = null;
		
		Cursor cursor = newsDB.query(IMAGELIB_TABLE, PROJECTION_IMAGE, selection, null, null, null, null);
		// With no rows, an empty list is returned.
		if (cursor.getCount() > 0){
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				
				imageID = cursor.getLong(_ID_IMAGE);
				filePath = cursor.getString(IMAGE_FILE_PATH_COLUMN);
				smallArr = cursor.getBlob(IMAGE_SMALL_COLUMN);
				middleArr = cursor.getBlob(IMAGE_MIDDLE_COLUMN);
				
				Image image = new Image();
				image.setImageID(imageID);
				image.setFilePath(filePath);
				image.setSmallArr(smallArr);
				image.setMiddleArr(middleArr);
				// Taken from the parameter instead of the cursor, since the selection makes the
				// two equal.
				image.setTextID(id);
				images.add(image);
				
				cursor.moveToNext();
			}
		}
		cursor.close();
		
		return images;
	}
}
