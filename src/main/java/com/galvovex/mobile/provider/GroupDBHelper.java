/*
 * Stores, reads, changes and removes rows of the "grouplib" table, mapping each row to a Group
 * with a title, content and count. open() must be called first, since it creates the DBHelper and
 * the writable database that every query and write uses. Each lookup and write picks its row by
 * building an "_id=" clause from a numeric group ID.
 */
package com.galvovex.mobile.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvovex.mobile.R;
import com.galvovex.mobile.bean.Group;

public class GroupDBHelper {

	private Context context;
	private DBHelper dbHelper;
	private SQLiteDatabase newsDB;

	public GroupDBHelper(Context context) {
		this.context = context;
	}

	public GroupDBHelper open() {
		// The version is read as a string resource and parsed, so a non-integer value throws
		// NumberFormatException here.
		dbHelper = new DBHelper(context, context.getString(R.string.db_name),
				Integer.parseInt(context.getString(R.string.db_version)));
		newsDB = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Guards against close() being called before open().
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	public Cursor getGroupCursor(long groupID) {
		String whereClause = "_id=" + groupID;
		Cursor cursor = newsDB.query("grouplib",
				NewsColumn.PROJECTION_GROUP, whereClause, null, null, null,
				null);
		// Leaves the cursor on its first row when one matched; the caller must close it.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public Group getGroup(long groupID) {
		Group group = null;
		Cursor cursor = getGroupCursor(groupID);
		if (cursor.moveToFirst() && cursor.getCount() > 0) {
			group = new Group();
			group.setGroupID(groupID);
			// Indexes 1, 2 and 3 follow the column order of NewsColumn.PROJECTION_GROUP; with no
			// match, group stays null.
			group.setGroupTitle(cursor.getString(1));
			group.setGroupCount(cursor.getInt(3));
			group.setGroupContent(cursor.getString(2));
		}
		cursor.close();
		return group;
	}

	public boolean delete(long groupID) {
		String whereClause = "_id=" + groupID;
		return newsDB.delete("grouplib", whereClause,
				null) > 0;
	}

	public long create(Group group) {
		ContentValues newValues = new ContentValues();
		newValues.put("GROUP_TITLE", group.getGroupTitle());
		newValues.put("GROUP_CONTENT", group.getGroupContent());
		newValues.put("GROUP_COUNT", group.getGroupCount());
		// Returns the new row ID, or -1 if the insert fails.
		return newsDB.insert("grouplib", null,
				newValues);
	}

	public boolean update(Group group) {
		ContentValues updateValues = new ContentValues();
		updateValues.put("GROUP_TITLE", group.getGroupTitle());
		updateValues.put("GROUP_CONTENT", group.getGroupContent());
		updateValues.put("GROUP_COUNT", group.getGroupCount());
		// The row is chosen by the Group's own ID, so the Group must already hold the ID of a
		// stored row.
		String whereClause = "_id=" + group.getGroupID();
		return newsDB.update("grouplib", updateValues,
				whereClause, null) > 0;
	}

	public boolean updateCount(long groupID, int groupCount) {
		ContentValues updateValues = new ContentValues();
		// Only the count column changes, leaving the title and content as stored.
		updateValues.put("GROUP_COUNT", groupCount);
		String whereClause = "_id=" + groupID;
		return newsDB.update("grouplib", updateValues,
				whereClause, null) > 0;
	}

}
