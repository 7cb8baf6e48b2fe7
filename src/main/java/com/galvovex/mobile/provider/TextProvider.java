/*
 * Exposes the textlib table through a content URI that has a collection form and a single-row form
 * ending in a numeric id. Query, update and delete all narrow item URIs to that id through
 * where(), and every write notifies observers of the URI it was given. Insert first creates a
 * blank row through TextDBHelper, then applies any supplied values as an update on the new row's
 * URI.
 */
package com.galvovex.mobile.provider;

import static com.galvovex.mobile.provider.NewsColumn.*;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.galvovex.mobile.bean.Text;

/**
 * 稿件库（textlib表）的ContentProvider
 */
public class TextProvider extends ContentProvider {
	public static final String AUTHORITY = "com.galvovex.mobile.provider.textlib";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/textlib");

	private static final int TEXTS = 1;
	private static final int TEXT_ITEM = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "textlib", TEXTS);
		MATCHER.addURI(AUTHORITY, "textlib/#", TEXT_ITEM);
	}

	private DBHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new DBHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return MATCHER.match(uri) == TEXT_ITEM ? "vnd.android.cursor.item/vnd.founder.text" : "vnd.android.cursor.dir/vnd.founder.text";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Registering the notification URI lets cursors returned here see the notifyChange calls
		// that the write methods make.
		Cursor cursor = dbHelper.getReadableDatabase().query(DBHelper.TEXTLIB_TABLE, projection, where(uri, selection), selectionArgs,
				null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/** 新建一条空的草稿 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		TextDBHelper textDB = new TextDBHelper(getContext());
		long id;
		try {
			id = textDB.open().create(new Text());
		} finally {
			textDB.close();
		}
		if (values != null && values.size() > 0) {
			// Going through update also stamps DATE_LASTMODIFIED when the caller did not supply
			// it.
			update(ContentUris.withAppendedId(CONTENT_URI, id), values, null, null);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// values must not be null, and the caller's own ContentValues is changed by the added
		// timestamp.
		if (!values.containsKey(DATE_LASTMODIFIED)) {
			values.put(DATE_LASTMODIFIED, System.currentTimeMillis());
		}
		int count = dbHelper.getWritableDatabase().update(DBHelper.TEXTLIB_TABLE, values, where(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.delete(DBHelper.TEXTLIB_TABLE, where(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private static String where(Uri uri, String selection) {
		// URIs that match nothing are treated like the collection, so the caller's selection
		// passes through unchanged.
		if (MATCHER.match(uri) != TEXT_ITEM) {
			return selection;
		}
		String idWhere = _ID + "=" + ContentUris.parseId(uri);
		// The caller's selection is parenthesised so that an OR inside it cannot escape the id
		// test. Example: textlib/5 with "TEXT_STATUS=0" gives the _ID column, "=5 AND
		// (TEXT_STATUS=0)".
		return selection == null || selection.length() == 0 ? idWhere : idWhere + " AND (" + selection + ")";
	}
}
