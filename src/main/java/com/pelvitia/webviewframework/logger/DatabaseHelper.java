/*
 * Creates the SQLite file holding the logger's single event table and publishes the table and
 * column names that the other logger classes use to read and write rows, so a name change here
 * carries into every query.
 */
package com.pelvitia.webviewframework.logger;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Handle DB creation
 */
class DatabaseHelper extends SQLiteOpenHelper {

  private static final int DATABASE_VERSION = 1;
  static final String DATABASE_NAME = "loggerdatabase.db";
  static final String TABLE_LOG = "eventlog";

  static final String COLUMN_ID = "id";
  static final String COLUMN_TIMESTAMP = "created";
  static final String COLUMN_LEVEL = "level";
  static final String COLUMN_EVENT = "event";
  static final String COLUMN_DESCRIPTION = "description";

  /**
   * Column order for queries; DatabaseLogItem reads each column by name, so this order does not
   * affect how rows are parsed.
   */
  static final String[] LOG_COLUMNS = new String[]{
      COLUMN_ID,
      COLUMN_TIMESTAMP,
      COLUMN_LEVEL,
      COLUMN_EVENT,
      COLUMN_DESCRIPTION
  };

  DatabaseHelper(Context context){
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    try {
      // Runs only when the database file is first created; the created column holds seconds since
      // the epoch.
      db.execSQL("CREATE TABLE "+ TABLE_LOG +" ("+
          COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
          COLUMN_TIMESTAMP + " INTEGER, " +
          COLUMN_LEVEL +" TEXT, "+
          COLUMN_EVENT +" TEXT, "+
          COLUMN_DESCRIPTION +" TEXT "+
          ")"
      );
    } catch (SQLException ignored) {
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
