/*
 * Wraps the app's single SQLite file holding news, quote, trivia, feed and author tables. open
 * must run before any query: it keeps an existing database file, or else lays down an empty one
 * through DatabaseHelper and overwrites it with the two bundled asset parts. It then keeps a
 * writable handle in mDb that every other method uses. Row lookups build their WHERE clause from
 * the numeric id, and fetchSelectedTht chains two queries to pick a random quote by a randomly
 * chosen ticked author. close releases the helper, and mDb must not be used again until open runs.
 */
package com.dorsalia.datarbt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public class NewsDataAdapter {

	public static final String KEY_TITLE = "title";
	public static final String KEY_BODY = "time";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_AUTHOR = "author";
	public static final String KEY_CHECKBOX = "checkbox";
	
	private final Context mCtx;

	private static final String TAG = "NewsDataAdapter";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "data";
	private static final String DATABASE_TABLE_NEWS = "newsdata";
	private static final String DATABASE_TABLE_TRIVIA = "trivia";
	private static final String DATABASE_TABLE_THTOFDAY = "thtofday";
	private static final String DATABASE_TABLE_FACEBOOKFEED = "facebookfeed";
	private static final String DATABASE_TABLE_AUTHORS = "authors";

	private static final int DATABASE_VERSION = 2;

	public NewsDataAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	public NewsDataAdapter open() throws SQLException {

		// DB_PATH is recomputed from the platform's database directory, replacing the fixed
		// default declared below.
		DB_PATH = mCtx.getDatabasePath(DATABASE_NAME).getParent() + "/";
		String myPath = DB_PATH + DATABASE_NAME;
		SQLiteDatabase checkDB = null;

		try {
			// A read-only open succeeds only when the database file already exists; this probe
			// decides between reusing the file and copying it from the assets.
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);

		} catch (SQLiteException e) {
			// database does't exist yet.

		}

		if (checkDB != null) {

			checkDB.close();
			mDbHelper = new DatabaseHelper(mCtx);
			mDb = mDbHelper.getWritableDatabase();

		} else {

			mDbHelper = new DatabaseHelper(mCtx);
			try {
				// Path to the just created empty db
				String outFileName = DB_PATH + DATABASE_NAME;

				// Creating the empty database first makes the databases directory exist before
				// FileOutputStream writes into it. onCreate's empty tables are then overwritten, once
				// the helper is closed, so that its open connection and journal do not outlive the copy.
				mDbHelper.getReadableDatabase();
				mDbHelper.close();
				
				// Open the empty db as the output stream
				OutputStream myOutput = new FileOutputStream(outFileName);

				// transfer bytes from the asset parts to the output file
				byte[] buffer = new byte[1024];
				int length;
				// i takes the values 1 and 2, so the parts data.001 and data.002 are appended in
				// that order to form one file.
				for (int i = 1; i < 3; i++) {
					InputStream myInput = mCtx.getAssets().open(
							"data.00" + i);
					// read returns -1 at the end of each part, which ends the inner loop.
					while ((length = myInput.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
						myOutput.flush();
					}

					myInput.close();
				}

				myOutput.flush();
				myOutput.close();

			} catch (IOException e) {

			}
			// The writable handle is taken after the copy so that it opens the copied file rather
			// than the empty one.
			mDb = mDbHelper.getWritableDatabase();

		}
		return this;
	}

	/**
	 * Closes the helper's connection; mDb belongs to it and must not be used afterwards.
	 */
	public void close() {
		mDbHelper.close();
	}


//news data 

	private static final String DATABASE_CREATE_NEWS = "create table newsdata (_id integer primary key,"
			+ "title text not null);";

	private static String DB_PATH = "/data/data/com.dorsalia.datarbt/databases/";

	public long createNews(String title) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TITLE, title);
		return mDb.insert(DATABASE_TABLE_NEWS, null, initialValues);
	}

	public boolean deleteNews(long rowId) {
		// rowId is a long, so joining it into the WHERE clause gives a plain number; true means at
		// least one row was removed.
		return mDb.delete(DATABASE_TABLE_NEWS, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public boolean clearAllNews() {
		return mDb.delete(DATABASE_TABLE_NEWS, null, null) > 0;
	}

	public Cursor fetchAllNews() {
		return mDb.query(DATABASE_TABLE_NEWS, new String[] { KEY_ROWID,
				KEY_TITLE }, null, null, null, null, null);
	}

	public Cursor fetchNews(long rowId) throws SQLException {

		Cursor mCursor = 

				mDb.query(true, DATABASE_TABLE_NEWS, new String[] { 
						KEY_ROWID,
						KEY_TITLE
				}, KEY_ROWID + "=" + rowId, null,
				null, null, null, null);
		// moveToFirst leaves the cursor on the match; with no match the cursor is empty, so
		// callers must check before reading columns.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	public long getNewsRows(){
		long count = DatabaseUtils.queryNumEntries(mDb, DATABASE_TABLE_NEWS);
		return count;
	}

	
	
//quotes data	
	
	private static final String DATABASE_CREATE_THTOFDAY = "create table "+DATABASE_TABLE_THTOFDAY+" (_id integer primary key,"
			+ "title text not null, author text not null);";

	public Cursor fetchTht(long rowId) throws SQLException {

		Cursor mCursor = 

				mDb.query(true, DATABASE_TABLE_THTOFDAY, new String[] { 
						KEY_ROWID,
						KEY_TITLE,
						KEY_AUTHOR
				}, KEY_ROWID + "=" + rowId, null,
				null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * Returns a cursor placed on one random quote by one random ticked author, which the caller
	 * must close. It returns null when no author is ticked, when that author has no quotes or when
	 * a query fails. Example: with three ticked authors, nextInt(3) picks position 0, 1 or 2, and
	 * that author's name then filters thtofday.
	 */
	public Cursor fetchSelectedTht() throws SQLException {
		Cursor cursor1 = null, cursor2 = null;

		try{
			cursor1 = mDb.query(true, "authors", new String[] { "_id",
					"author", "checkbox" }, "checkbox = ?", new String[] { "1" },
					null, null, null, null);
			Random random = new Random();
			cursor1.moveToPosition(random.nextInt(cursor1.getCount()));

			if(cursor1.getCount()<1){
				if(cursor1!=null)
					cursor1.close();
				cursor1=null;
			}
			else {

				// The name is read before cursor1 closes so that the second query can take it as a
				// bound argument.
				String auth = cursor1.getString(cursor1
						.getColumnIndexOrThrow("author"));
				cursor1.close();
				cursor1 = null;

				cursor2 = mDb.query(true, "thtofday", new String[] { "_id",
						"title", "author" }, "author = ?", new String[] { auth },
						null, null, null, null);

				if(cursor2.getCount()<1){

					if(cursor2!=null)
						cursor2.close();
					cursor2=null;
				}else
					cursor2.moveToPosition(random.nextInt(cursor2.getCount()));
			}
		}catch(Exception ex)
		{
			if(cursor1!=null)
				cursor1.close();
			if(cursor2!=null)
				cursor2.close();
			cursor2=null;
		}
		return cursor2;
	}
	

	public long getThtRows(){
		long count = DatabaseUtils.queryNumEntries(mDb, DATABASE_TABLE_THTOFDAY);
		return count;
	}

	
	
//trivia data	
	
	private static final String DATABASE_CREATE_TRIVIA = "create table "+DATABASE_TABLE_TRIVIA+" (_id integer primary key,"
			+ "title text not null);";


	public Cursor fetchTrivia(long rowId) throws SQLException {

		Cursor mCursor = 

				mDb.query(true, DATABASE_TABLE_TRIVIA, new String[] { 
						KEY_ROWID,
						KEY_TITLE
				}, KEY_ROWID + "=" + rowId, null,
				null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	public long getTriviaRows(){
		long count = DatabaseUtils.queryNumEntries(mDb, DATABASE_TABLE_TRIVIA);
		return count;
	}

	
//face book feed data	
	
	private static final String DATABASE_CREATE_FACEBOOKFEED = "create table "+DATABASE_TABLE_FACEBOOKFEED+" (_id integer primary key,"
			+ "title text not null);";


	public long createFacebookFeed(String title) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TITLE, title);
		return mDb.insert(DATABASE_TABLE_FACEBOOKFEED, null, initialValues);
	}

	public boolean deleteFacebookFeed(long rowId) {
		return mDb.delete(DATABASE_TABLE_FACEBOOKFEED, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public boolean clearFacebookFeed() {
		return mDb.delete(DATABASE_TABLE_FACEBOOKFEED, null, null) > 0;
	}

	public Cursor fetchAllFacebookFeed() {
		return mDb.query(DATABASE_TABLE_FACEBOOKFEED, new String[] { KEY_ROWID,
				KEY_TITLE }, null, null, null, null, null);
	}

	public Cursor fetchFacebookFeed(long rowId) throws SQLException {

		Cursor mCursor = 

				mDb.query(true, DATABASE_TABLE_FACEBOOKFEED, new String[] { 
						KEY_ROWID,
						KEY_TITLE
				}, KEY_ROWID + "=" + rowId, null,
				null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	public long getFacebookFeedRows(){
		long count = DatabaseUtils.queryNumEntries(mDb, DATABASE_TABLE_FACEBOOKFEED);
		return count;
	}

	

	
	//author data


	private static final String DATABASE_CREATE_AUTHORS = "create table "+DATABASE_TABLE_AUTHORS+" (_id integer primary key,"
			+ "author text not null, checkbox text not null);";

	/**
	 * No ORDER BY is given, so rows come back in whatever order SQLite returns them.
	 */
	public Cursor fetchAllAuthors() {		
		return mDb.query(DATABASE_TABLE_AUTHORS, new String[] { KEY_ROWID,
				KEY_AUTHOR, KEY_CHECKBOX }, null, null, null, null, null);
	}

	/**
	 * Stores the text "1" or "0", matching the checkbox = "1" filter in fetchSelectedTht. It
	 * returns how many rows changed, which is 0 when no row has that _id.
	 */
	public long setCheckBox(int which, boolean isChecked) {
		ContentValues initialValues = new ContentValues();
		if(isChecked) {
			initialValues.put("checkbox", "1");
		} else {
			initialValues.put("checkbox", "0");
		}
		return mDb.update(DATABASE_TABLE_AUTHORS, initialValues, KEY_ROWID + "=" + which, null);
	}
	
	/**
	 * SetSelectTask uses this count as the highest _id in its loop.
	 */
	public long getAuthorRows(){
		long count = DatabaseUtils.queryNumEntries(mDb, DATABASE_TABLE_AUTHORS);
		return count;
	}


	/**
	 * onUpgrade does nothing, so a file already at an older version keeps its schema unchanged
	 * when it is opened at version 2.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null,
					DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(DATABASE_CREATE_NEWS);
			db.execSQL(DATABASE_CREATE_THTOFDAY);
			db.execSQL(DATABASE_CREATE_TRIVIA);
			db.execSQL(DATABASE_CREATE_AUTHORS);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {

		}

	}

}
