/*
 * Reads and writes news texts in the textlib table and maps each row to a Text bean. As with the
 * other helpers, open() must run before any query and close() afterwards. Dates are stored as
 * millisecond longs: create sets both dates to the current time, update and textSubmit refresh
 * only the last-modified one, and reads wrap the longs into Timestamp values. getTargetText uses
 * the last-modified time to step to the neighbouring text. getTextID and deleteByImageID reach
 * texts through the image id stored in each row.
 */
package com.galvovex.mobile.provider;

import static com.galvovex.mobile.provider.NewsColumn.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvovex.mobile.bean.Text;

import java.sql.Timestamp;

public class TextDBHelper {
	private DBHelper dbHelper;
	private SQLiteDatabase newsDB;
	private Context context;
	
	/**
	 * Same value as DBHelper.TEXTLIB_TABLE. Methods here use either one, so the two must stay
	 * equal.
	 */
	public static final String TEXTLIB_TABLE = "textlib";

	public TextDBHelper(Context context) {
		this.context = context;
	}
	
	public TextDBHelper open() {
		dbHelper = new DBHelper(context);
		newsDB = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		if(dbHelper != null){
			dbHelper.close();
		}
	}
	
	/** 
	 * 返回Cursor 
	 * */
	public Cursor getTextCursor(long id) {
		// Moves to the first row and returns the cursor still open, so the caller must read it and
		// then close it.
		String selection = _ID + "=" + id;
		Cursor cursor = newsDB.query(DBHelper.TEXTLIB_TABLE, PROJECTION_TEXT,
				selection, null, null, null, null);
		if(null != cursor) {
			cursor.moveToFirst();
		}
		
		return cursor;
	}
	
	/**
	 * 返回指定ID的记录
	 * @param id long
	 * @return 
	 */
	public Text getText(long id){
		
		String title = null;
		int mediaId = 0;
		String author = null;
		int status	= 0;
		String source = null;
		String content = null;
		String filePath = null;
		Timestamp created = null;
		Timestamp modified = null;
		long imageID = 0;
		long groupID = 0;
		int textFlag = 0;
		String categoryTitle = null;
		String categoryID = null;
		
		Text text = null;
		String selection = _ID + "=" + id;
		
		Cursor cursor = newsDB.query(DBHelper.TEXTLIB_TABLE, PROJECTION_TEXT,
				selection, null, null, null, null);
		
		// When no row has this id, text stays null, so callers must check for null.
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			text = new Text();
			text.setTextID(id);
			title = cursor.getString(TEXT_TITLE_COLUMN);
			mediaId = cursor.getInt(TEXT_MEDIAID_COLUMN);
			author = cursor.getString(TEXT_AUTHOR_COLUMN);
			status = cursor.getInt(TEXT_STATUS_COLUMN);
			source = cursor.getString(TEXT_SOURCE_COLUMN);
			content = cursor.getString(TEXT_CONTENT_COLUMN);  
			filePath = cursor.getString(FILE_PATH_COLUMN);
			// The stored long is milliseconds since the epoch, so it maps straight onto a
			// Timestamp.
			modified = new Timestamp(cursor.getLong(DATE_LASTMODIFIED_COLUMN)); 
			created = new Timestamp(cursor.getLong(DATE_CREATED_COLUMN));
			imageID = cursor.getLong(IMAGE_ID_COLUMN);
			groupID = cursor.getLong(GROUP_ID_COLUMN);
			textFlag = cursor.getInt(TEXT_FLAG_COLUMN);
			categoryTitle = cursor.getString(TEXT_CATEGORY_TITLE_COLUMN);
			categoryID = cursor.getString(TEXT_CATEGORY_ID_COLUMN);
			
			text.setTextTitle(title);
			text.setTextMediaID(mediaId);
			text.setTextAuthor(author);
			text.setTextStatus(status);
			text.setTextSource(source);
			text.setTextContent(content);
			text.setFilePath(filePath);
			text.setDateCreated(created); 
			text.setDateLastModified(modified);
			text.setImageID(imageID);
			text.setGroupID(groupID);
			text.setTextFlag(textFlag);
			text.setTextCategoryTitle(categoryTitle);
			text.setTextCategoryID(categoryID);
		}
		
		cursor.close();
		
		return text;
	}

	/**
	 * Counts texts with the given status by stepping through every matching row. For example,
	 * three rows with status 1 give 3, and no rows give 0.
	 */
	public int getTextCount(int textStatus){ 
		int textCount = 0; 
		String selection = TEXT_STATUS + "=" + textStatus;
		
		Cursor cursor = newsDB.query(TEXTLIB_TABLE, PROJECTION_TEXT,
				selection, null, null, null, null);
		if (null != cursor){
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				textCount++;
				cursor.moveToNext();
			}
			cursor.close();
		}

		return textCount;
	}
	
	/**
	 * 文章上交
	 * @param id long
	 * @return boolean
	 */
	public boolean textSubmit(long id){
		ContentValues values = new ContentValues();

		Long now = Long.valueOf(System.currentTimeMillis());
		// values is new and empty here, so the last-modified time is always set.
		if (values.containsKey(DATE_LASTMODIFIED) == false) {
			values.put(DATE_LASTMODIFIED, now);
		}
		// Sets the status to 1. Apart from the last-modified time, every other column keeps its
		// stored value.
		values.put(TEXT_STATUS, 1);
		
	    String where = _ID + "=" + id;
	    // True only when a text with this id exists.
	    return newsDB.update(DBHelper.TEXTLIB_TABLE, values, where, null) > 0;
	}
	
	/**
	 * 获取文章的MediaID
	 * @param id long
	 * @return 
	 */
	public int getMediaID(long id){
		int mediaId = 0; 
		String selection = _ID + "=" + id;
	
		Cursor cursor = newsDB.query(TEXTLIB_TABLE, PROJECTION_TEXT,
				selection, null, null, null, null);
		// An unknown id returns 0, which can't be told apart from a stored media id of 0.
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				mediaId = cursor.getInt(TEXT_MEDIAID_COLUMN);
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		return mediaId;
	}
	
	/**
	 * 删除指定id的文章
	 * @param id long 
	 * @return boolean
	 */
	public boolean delete(long id){
		String where = _ID + "=" + id;
	    return newsDB.delete(DBHelper.TEXTLIB_TABLE, where, null) > 0;
	}
	
	/**
	 * Removes every text whose image id matches, not just one.
	 */
	public boolean deleteByImageID(long imageID){
		String where = IMAGE_ID + "=" + imageID;
	    return newsDB.delete(TEXTLIB_TABLE, where, null) > 0;
	}
	/**
	 * 根据图片ID 获取文章ID
	 * @param imageID  long
	 * @return if length!=0  ID  else 0
	 */
	public long getTextID(long imageID){
		long textID = 0;
		String selection = IMAGE_ID + "=" + imageID;
		Cursor cursor = newsDB.query(TEXTLIB_TABLE, PROJECTION_TEXT, selection, null, null, null, null);
		// With no match the text id stays 0. With several matches, the first row the query returns
		// is used.
		if (cursor.moveToFirst() && cursor.getCount() > 0){
			textID =  cursor.getInt(_ID_TEXT);
		}
		cursor.close();
		return textID;
	}
	
	/**
	 * 添加文章，并且返回文章ID
	 * @param text Text
	 * @return
	 */
	public long create(Text text){
		long textID = 0;
		
		// 将日期转换为Long存入数据库中
		ContentValues values = new ContentValues();
		// One clock reading is used for both dates, so a new text has equal created and
		// last-modified times.
		Long now = Long.valueOf(System.currentTimeMillis());
		values.put(DATE_CREATED, now); 
		values.put(DATE_LASTMODIFIED, now); 
		values.put(TEXT_TITLE, text.getTextTitle());
		values.put(TEXT_MEDIAID, text.getTextMediaID());
		values.put(TEXT_AUTHOR, text.getTextAuthor());
		values.put(TEXT_STATUS, text.getTextStatus()); 
		values.put(TEXT_SOURCE, text.getTextSource()); 
		values.put(TEXT_CONTENT, text.getTextContent());
		values.put(FILE_PATH, text.getFilePath());
		values.put(IMAGE_ID, text.getImageID());
		values.put(GROUP_ID, text.getGroupID());
 		values.put(TEXT_FLAG, text.getTextFlag());
		values.put(TEXT_CATEGORY_TITLE, text.getTextCategoryTitle());
		values.put(TEXT_CATEGORY_ID, text.getTextCategoryID());
	
		// The new row id, or -1 when the insert fails.
		textID = newsDB.insert(TEXTLIB_TABLE, null, values);
 		
		return textID;
	}
	
	/**
	 * 修改文章
	 * @param text Text
	 * @return boolean
	 */
	public boolean update(Text text) { 
		// The created date is not among the values, so it keeps its original time. Every other
		// column is overwritten from the bean.
		ContentValues values = new ContentValues();
		Long now = Long.valueOf(System.currentTimeMillis());
		values.put(DATE_LASTMODIFIED, now); 
		values.put(TEXT_TITLE, text.getTextTitle());
		values.put(TEXT_MEDIAID, text.getTextMediaID());
		values.put(TEXT_AUTHOR, text.getTextAuthor());
		values.put(TEXT_STATUS, text.getTextStatus()); 
		values.put(TEXT_SOURCE, text.getTextSource()); 
		values.put(TEXT_CONTENT, text.getTextContent());
		values.put(FILE_PATH, text.getFilePath());
		values.put(IMAGE_ID, text.getImageID());
		values.put(GROUP_ID, text.getGroupID());
 		values.put(TEXT_FLAG, text.getTextFlag());
 		values.put(TEXT_CATEGORY_TITLE, text.getTextCategoryTitle());
 		values.put(TEXT_CATEGORY_ID, text.getTextCategoryID());
	 
	    String where = _ID + "=" + text.getTextID();
	    
	    // Rows are matched by the bean's text id, and the result is false when no row has it.
	    return newsDB.update(TEXTLIB_TABLE, values, where, null) > 0;
	}
	 
	 /**
	 * 根据指定条件 获取间接上一条  或者 间接下一条
	 * @param dateLastModified 当前文章的修改时间
	 * @param place 当place 大于0时 是取得上一条记录
	 * @return
	 */
	public Text getTargetText(Timestamp dateLastModified, int place){
		String selection = "";
		String title = null;
		int mediaId = 0;
		String author = null;
		int status	= 0;
		String source = null;
		String content = null;
		String filePath = null;
		Timestamp created = null;
		Timestamp modified = null;
		String categoryTitle = null;
		String categoryID = null;
		long imageID = 0;
		long groupID = 0;
		int textFlag = 0;
		
		// 数据库中的时间以毫秒数存储
		Long modifiedMillis = dateLastModified != null ? Long.valueOf(dateLastModified.getTime()) : null;
		// A place above 0 looks at texts modified earlier, and 0 or below looks at later ones.
		// With texts at 100, 200 and 300 ms and a given time of 200, place 1 returns the 100 text
		// and place 0 returns the 300 text. Texts with exactly the given time are skipped in both
		// directions.
		if (place > 0){
			selection = DATE_LASTMODIFIED + "<" + modifiedMillis;
		}else {
			selection = DATE_LASTMODIFIED + ">" + modifiedMillis;
		}
		// Sorted towards the given time, so the first row is the adjacent text on that side.
		Cursor cursor = newsDB.query(TEXTLIB_TABLE, PROJECTION_TEXT, selection, null, null, null,
				DATE_LASTMODIFIED + (place > 0 ? " desc" : " asc"));
		Text text = null;
		// Past either end no row matches, and null is returned.
		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				text = new Text();
				text.setTextID(cursor.getLong(_ID_TEXT));
				title = cursor.getString(TEXT_TITLE_COLUMN);
				mediaId = cursor.getInt(TEXT_MEDIAID_COLUMN);
				author = cursor.getString(TEXT_AUTHOR_COLUMN);
				status = cursor.getInt(TEXT_STATUS_COLUMN);
				source = cursor.getString(TEXT_SOURCE_COLUMN);
				content = cursor.getString(TEXT_CONTENT_COLUMN);
				filePath = cursor.getString(FILE_PATH_COLUMN);
				created = new Timestamp(cursor.getLong(DATE_CREATED_COLUMN));
				modified = new Timestamp(cursor.getLong(DATE_LASTMODIFIED_COLUMN));
				categoryTitle = cursor.getString(TEXT_CATEGORY_TITLE_COLUMN);
				categoryID = cursor.getString(TEXT_CATEGORY_ID_COLUMN);
				imageID = cursor.getLong(IMAGE_ID_COLUMN);
				groupID = cursor.getLong(GROUP_ID_COLUMN);
				textFlag = cursor.getInt(TEXT_FLAG_COLUMN);
				
				text.setTextTitle(title);
				text.setTextMediaID(mediaId);
				text.setTextAuthor(author);
				text.setTextStatus(status);
				text.setTextSource(source);
				text.setTextContent(content);
				text.setFilePath(filePath);
				text.setDateCreated(created); 
				text.setDateLastModified(modified);
				text.setTextCategoryTitle(categoryTitle);
				text.setTextCategoryID(categoryID);
				text.setImageID(imageID);
				text.setGroupID(groupID);
				text.setTextFlag(textFlag);
			}
		}
		cursor.close();
		
		return text;
	}
}
