/*
 * Creates and upgrades the SQLite database mobile.db that the other helpers open. SQLiteOpenHelper
 * calls onCreate the first time the file is opened, and it builds four tables: texts, images,
 * attachments and groups. It calls onUpgrade when DATABASE_VERSION is higher than the version
 * stored in the file.
 */
package com.galvovex.mobile.provider;

import static com.galvovex.mobile.provider.NewsColumn.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper{

	/** Database name */
	public static final String DATABASE_NAME = "mobile.db";

	/** Version of current database */
	public static final int DATABASE_VERSION = 5;

	/** Database table names */
	public static final String TEXTLIB_TABLE = "textlib";
	public static final String IMAGELIB_TABLE = "imagelib";
	public static final String ATTACHMENT_TABLE = "attachlib";
	
	/**
	 * Dates are declared as timestamp but are written as millisecond longs. SQLite gives this
	 * declared type numeric affinity, so the values stay integers and sort numerically.
	 */
	private static final String CREATE_TEXT_LIB = 
		"CREATE TABLE " + TEXTLIB_TABLE 
        		+ " ("
        		+ _ID + " integer primary key autoincrement,"
        		+ TEXT_TITLE + " text,"
				+ TEXT_MEDIAID + " integer,"
				+ TEXT_AUTHOR + " text,"
				+ TEXT_STATUS + " integer," 
				+ TEXT_SOURCE + " text,"
				+ TEXT_CONTENT + " text,"
				+ FILE_PATH + " text,"
				+ DATE_CREATED + " timestamp," 
				+ DATE_LASTMODIFIED + " timestamp," 
				+ IMAGE_ID + " integer," 
				+ GROUP_ID + " integer," 
				+ TEXT_FLAG + " integer,"
				+ TEXT_CATEGORY_TITLE + " text,"
				+ TEXT_CATEGORY_ID + " text" + ");";
	
	/**
	 * The two blob columns hold byte arrays kept with each row, and TEXTID links the image to a
	 * textlib row.
	 */
	private static final String CREATE_IMAGE_LIB = 
		"CREATE TABLE " + IMAGELIB_TABLE 
				+ "(" 
				+ _ID + " integer primary key autoincrement, "
				+ IMAGE_FILE_PATH + " text, " 
				+ IMAGE_SMALL + " blob, " 
				+ IMAGE_MIDDLE + " blob, " 
				+ TEXTID + " integer" + ");";
	
	
	/**
	 * ATT_TEXTID links each attachment to a textlib row, and ATT_ICON holds a byte array as a
	 * blob.
	 */
	private static final String CREATE_ATTACHMENT_LIB = 
		"CREATE TABLE " + ATTACHMENT_TABLE 
				+ "(" 
				+ _ID + " integer primary key autoincrement, "
				+ ATT_TEXTID + " integer, " 
				+ ATT_PATH + " text, " 
				+ ATT_FORMAT + " text, " 
				+ ATT_SIZE + " integer, " 
				+ ATT_CONTENT + " text, " 
				+ ATT_ICON + " blob" +");";

	/** The group table that GroupDBHelper reads and writes. */
	private static final String CREATE_GROUP_LIB = 
		"CREATE TABLE grouplib(" 
				+ _ID + " integer primary key autoincrement, "
				+ "GROUP_TITLE text, GROUP_CONTENT text, GROUP_COUNT integer);";

	/**
	 * Uses the fixed name and version, so every helper built this way shares the same file.
	 */
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Lets a caller pick another file name and version, and the same four tables are created in
	 * that file.
	 */
	public DBHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	/**
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate()
	 */
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// Runs only when the database file is new, and onUpgrade also calls it after dropping the
		// tables.
		sqLiteDatabase.execSQL(CREATE_TEXT_LIB);
		sqLiteDatabase.execSQL(CREATE_IMAGE_LIB);
		sqLiteDatabase.execSQL(CREATE_ATTACHMENT_LIB);
		sqLiteDatabase.execSQL(CREATE_GROUP_LIB);
	}

	@Override
	/**
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade()
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int version) {
		// Any version change drops all four tables and recreates them empty. Every stored text,
		// image, attachment and group is lost on upgrade.
		db.execSQL("DROP TABLE IF EXISTS "+ TEXTLIB_TABLE);
		db.execSQL("DROP TABLE IF EXISTS "+ IMAGELIB_TABLE);
		db.execSQL("DROP TABLE IF EXISTS "+ ATTACHMENT_TABLE);
		db.execSQL("DROP TABLE IF EXISTS grouplib");
		onCreate(db);
	}
}
