/*
 * Keeps log entries in a local SQLite table of three text columns, reached through a single shared
 * helper that wraps SQLiteOpenHelper. LogData is the row model. It converts to ContentValues for
 * inserts and is built back from a Cursor or ContentValues, with the timestamp stored as decimal
 * text. Each public operation opens the database, does one insert, delete or full-table query, and
 * closes it again. Raising DB_VERSION makes onUpgrade drop the table and recreate it empty.
 */
package com.zennerex.supportlib.debug;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class BwLogDbHelper {
	
	private static final String LOG_TAG = "LogDbHelper";
	
	public static class LogData{
		public enum DbColName{
			LOG_TIME,
			LOG_HEADING,
			LOG_STRING;
		}
		
		/**
		 * The column names follow the enum order and are used as the query projection, so the
		 * Cursor constructor finds every column it reads.
		 */
		public static String TABLE_COLUMNS [] = {DbColName.LOG_TIME.toString(), DbColName.LOG_HEADING.toString(), DbColName.LOG_STRING.toString()};
		long logTs;
		String LogHeading;
		String Log;
		public long getLogTs() {
			return logTs;
		}
		public void setLogTs(long logTs) {
			this.logTs = logTs;
		}
		public String getLogHeading() {
			return LogHeading;
		}
		public void setLogHeading(String logHeading) {
			LogHeading = logHeading;
		}
		public String getLog() {
			return Log;
		}
		public void setLog(String log) {
			Log = log;
		}
		@Override
		public String toString() {
			return "LogData [logTs=" + logTs + ", LogHeading=" + LogHeading + ", Log=" + Log + "]";
		}
		
		public LogData(long logTs, String logHeading, String log) {
			this.logTs = logTs;
			LogHeading = logHeading;
			Log = log;
		}
		
		public LogData(ContentValues cv){
			// A missing or non-numeric time value makes parseLong throw NumberFormatException.
			this.logTs = Long.parseLong(cv.getAsString(LogData.DbColName.LOG_TIME.toString()));
			this.LogHeading = cv.getAsString(LogData.DbColName.LOG_HEADING.toString());
			this.Log = cv.getAsString(LogData.DbColName.LOG_STRING.toString());
		}
		
		public ContentValues ToContentValues(){
			ContentValues cv = new ContentValues();
			// The time is stored as text to match the TEXT column and the string argument that
			// removeLogRecord compares against.
			cv.put(LogData.DbColName.LOG_TIME.toString(), String.valueOf(this.logTs));
			cv.put(LogData.DbColName.LOG_HEADING.toString(), this.LogHeading);
			cv.put(LogData.DbColName.LOG_STRING.toString(), this.Log);
			return cv;
		}
		
		public LogData(Cursor cursor){
			// getColumnIndex returns -1 for an absent column, so the Cursor must come from a query
			// whose projection includes all three columns.
			this.logTs = Long.parseLong(cursor.getString(cursor.getColumnIndex(LogData.DbColName.LOG_TIME.toString())));
			this.LogHeading = cursor.getString(cursor.getColumnIndex(LogData.DbColName.LOG_HEADING.toString()));
			this.Log = cursor.getString(cursor.getColumnIndex(LogData.DbColName.LOG_STRING.toString()));			
		}
	}
	
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "ihc_log_db";
	private static final String TABLE_NAME = "IhcLogTable";
	
	/**
	 * The table has no primary key or uniqueness constraint, so rows with the same timestamp can
	 * coexist.
	 */
	public static final String CREATE_TABLE = 
			"create table " +
			TABLE_NAME + " ("
			+ LogData.DbColName.LOG_TIME.toString() + " TEXT, "
			+ LogData.DbColName.LOG_HEADING.toString() + " TEXT, "
			+ LogData.DbColName.LOG_STRING.toString() + " TEXT"
			+ ") ";			
	
	
	private BwLogDbHelper(Context context){
		databaseHelper = new DatabaseHelper(context);
	}
	
	static BwLogDbHelper INSTANCE = null;
	
	/**
	 * Only the first context is used. Later calls return the existing instance and ignore their
	 * argument.
	 */
	private static BwLogDbHelper DbHelperBuilder(Context context){
		if(INSTANCE == null)
			INSTANCE = new BwLogDbHelper(context);		
				
		return INSTANCE;
	}
	
	public static BwLogDbHelper getInstance(Context context){
		return DbHelperBuilder(context);
	}
	
	public void removeLogRecord(long log_ts){		
		SQLiteDatabase db = this.getWritableDatabase();
		// Matches by exact timestamp text, so every row with that time is deleted. For example,
		// two entries logged at the same millisecond are both removed.
		db.delete(TABLE_NAME, LogData.DbColName.LOG_TIME.toString() + "=?", new String[]{String.valueOf(log_ts)});
		db.close();
	}
	
	public void addDatabaseRecord(ContentValues cv){
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(TABLE_NAME, null, cv);
		db.close();
	}
	
	/**
	 * The query has no selection, so every row in the table is returned. The result is null, not
	 * an empty list, when the table has no rows.
	 */
	public ArrayList<LogData> getUnuploadedLogRecords(){
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<LogData> logList = null;
		Cursor cursor = db.query(TABLE_NAME, LogData.TABLE_COLUMNS, null, null, null, null, null);
		if(cursor != null && cursor.getCount() > 0){
			logList = new ArrayList<LogData>();
			// A new Cursor sits before the first row, so it must be moved there before the
			// do-while reads a row.
			cursor.moveToFirst();
			do{
				logList.add(new LogData(cursor));
			}while(cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		db.close();
		return logList;
	}
	
	private SQLiteDatabase getReadableDatabase() {
		return databaseHelper.getReadableDatabase();
	}

	private SQLiteDatabase getWritableDatabase() {
		return databaseHelper.getWritableDatabase();
	}
	
	private DatabaseHelper databaseHelper;
	
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			BwLogger.i(LOG_TAG,"onCreate");
			db.execSQL(CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			BwLogger.i(LOG_TAG,"onUpgrade");
			// Existing log rows are discarded on any version change, and onCreate then rebuilds an
			// empty table.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	        onCreate(db);
		}
	}

}
