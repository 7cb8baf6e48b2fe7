/*
 * Stores and reads attachment rows of the attachlib table, each tied to a text through its text
 * id. A caller builds the helper with a Context, calls open() to get a writable database from a
 * new DBHelper, runs its queries and then calls close(). Every query method uses the database
 * handle that open() sets, so none of them works before it. Rows are mapped to and from Attach
 * beans, and cursors are read by the fixed column indexes in NewsColumn, which follow the order of
 * PROJECTION_ATTACHMENT.
 */
package com.galvovex.mobile.provider;

import static com.galvovex.mobile.provider.NewsColumn.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvovex.mobile.bean.Attach;

import java.util.ArrayList;
import java.util.List;

public class AttachDBHelper {
	private DBHelper dbHelper;
	private SQLiteDatabase newsDB;
	private Context context;

	public AttachDBHelper(Context context) {
		this.context = context;
	}
	
	/**
	 * Each call builds a new DBHelper, and the handle it returns is the one every other method
	 * uses.
	 */
	public AttachDBHelper open() {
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
	 * Returns the cursor already moved to its one matching row. When the id has no row, the cursor
	 * comes back empty and unmoved. The caller must close it.
	 */
	public Cursor getAttachCursor(long attachID) {
		String selection = _ID + "=" + attachID;
		Cursor cursor = newsDB.query(DBHelper.ATTACHMENT_TABLE, PROJECTION_ATTACHMENT, selection, null, null, null, null);
		if (null != cursor && cursor.getCount() > 0){
			cursor.moveToFirst();
		}
		
		return cursor;
	}
	
	/**
	 * Works like getAttachCursor but returns all attachments of one text, positioned on the first
	 * of them.
	 */
	public Cursor getAttachsCursor(long textID) {
		String selection = ATT_TEXTID + "=" + textID;
		Cursor cursor = newsDB.query(DBHelper.ATTACHMENT_TABLE, PROJECTION_ATTACHMENT, selection, null, null, null, null);
		if (null != cursor && cursor.getCount() > 0){
			cursor.moveToFirst();
		}		
		
		return cursor;
	}
	
	/* 删除附件库中的记录 */
	public boolean delete(long attachID){
		// True only when a row with this id was removed, so an unknown id gives false.
		String where = _ID + "=" + attachID;
	    return newsDB.delete(DBHelper.ATTACHMENT_TABLE, where, null) > 0;
	}
	
	/* 删除同一个文章的附件记录 */
	public boolean deleteByTextID(long textID) { 
		// Removes every attachment of the text at once, and gives false when the text had none.
		String where = ATT_TEXTID + "=" + textID; 
		return newsDB.delete(DBHelper.ATTACHMENT_TABLE, where, null) > 0; 
	}
	
	 /* 创建附件库记录 */
	public long create(Attach attach){
		long attachID = 0;
		
		ContentValues values = new ContentValues();
		values.put(ATT_TEXTID, attach.getAttTextID()); 
		values.put(ATT_PATH, attach.getAttPath()); 
		values.put(ATT_FORMAT, attach.getAttFormat());
		values.put(ATT_SIZE, attach.getAttSize());
		values.put(ATT_CONTENT, attach.getAttContent());
		values.put(ATT_ICON, attach.getAttIconArr());
		
		// insert gives the new row id, or -1 when the row could not be written, so the 0 set above
		// is never returned.
		attachID = newsDB.insert(DBHelper.ATTACHMENT_TABLE, null, values);
		
		return attachID;
	}

	/**
	 * 返回路径
	 * @param attachID
	 * @return
	 */
	public String getAttachPath(long attachID) {
		String imagePath = null;
		Cursor cursor = getAttachCursor(attachID);
		// An id with no row leaves the path null.
		if (null != cursor && cursor.getCount() > 0){
			imagePath = cursor.getString(ATT_PATH_COLUMN);
		}
		
		if(null != cursor){
			cursor.close();
		}
		
		return imagePath;
	}
	
	/**
	 * 返回指定文章的所有附件
	 * @param textID
	 * @return
	 */
	public List<Attach> getAttachs(long textID) {
		List<Attach> attachs = new ArrayList<Attach>();
		String selection = ATT_TEXTID + "=" + textID;
		
		long attID = 0;
		String attPath = null;
		String attFormat = null;
		long attSize = 0;
		String attContent = null;
		byte[] attIconArr = null;
		
		Cursor cursor = newsDB.query(DBHelper.ATTACHMENT_TABLE, PROJECTION_ATTACHMENT, selection, null, null, null, null);
		// With no matching rows the list is returned empty, never null.
		if (null != cursor && cursor.getCount() > 0){
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				attID = cursor.getLong(_ID_ATTACHMENT);
				// This overwrites the parameter, but with the same value, because the selection
				// only matches rows with that text id.
				textID = cursor.getLong(ATT_TEXTID_COLUMN);
				attPath	= cursor.getString(ATT_PATH_COLUMN);
				attFormat = cursor.getString(ATT_FORMAT_COLUMN);
				attSize = cursor.getLong(ATT_SIZE_COLUMN);
				attContent = cursor.getString(ATT_CONTENT_COLUMN);
				attIconArr = cursor.getBlob(ATT_ICON_COLUMN);
				
				Attach attach = new Attach();
				attach.setAttID(attID); 
				attach.setAttTextID(textID);
				attach.setAttPath(attPath);
				attach.setAttFormat(attFormat);
				attach.setAttSize(attSize);
				attach.setAttContent(attContent);
				attach.setAttIconArr(attIconArr);
				attachs.add(attach);
				
				cursor.moveToNext();
			}
		}
		if (null != cursor){
			cursor.close();
		}
		
		return attachs;
	}
	
	/**
	 * 修改附件正文
	 * @param attachID
	 * @param content
	 */
	public void updateContent(long attachID, String content){
		ContentValues values = new ContentValues();
		values.put(ATT_CONTENT, content);
		
	    String where = _ID + "=" + attachID;
	    // Only the content column changes. An id with no row updates nothing, and nothing reports
	    // it.
	    newsDB.update(DBHelper.ATTACHMENT_TABLE, values, where, null);
	}
	
	/**
	 * 修改附件所属的TextID
	 * @param attachID
	 * @param textID
	 */
	public void updateTextID(long attachID, long textID){
		ContentValues values = new ContentValues();
		values.put(ATT_TEXTID, textID);
		
	    String where = _ID + "=" + attachID;
	    // Moves the attachment to another text, so getAttachs then lists it under the new id.
	    newsDB.update(DBHelper.ATTACHMENT_TABLE, values, where, null);
	}
}
