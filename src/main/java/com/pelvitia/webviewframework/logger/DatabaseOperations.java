/*
 * Wraps every read and write of the event log table, opening a database from the helper for each
 * step and closing it again afterwards. Each public method is synchronized on the instance. Each
 * one except clear also prunes rows older than seven days, so the table trims itself as entries
 * are saved, sent and read.
 */
package com.pelvitia.webviewframework.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

class DatabaseOperations {

  private static final int OBSOLETE_SEC = 60 * 60 * 24 * 7; // 7 days
  private DatabaseHelper dbHelper;

  DatabaseOperations(Context context) {
    dbHelper = new DatabaseHelper(context);
  }

  synchronized void save(DatabaseLogItem data) throws LoggerException {
    ContentValues values = createContentValues(data);
    // try-with-resources closes the database after each call; the operations are synchronized, so
    // one never closes it while another (the logger's send thread) is using it.
    try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
      db.insertOrThrow(DatabaseHelper.TABLE_LOG, null, values);
    } catch (SQLException|IllegalStateException e) {
      throw new LoggerException(e.getMessage());
    }
    // Pruning is reached only after a successful insert; a failed insert throws before it gets
    // here.
    deleteObsolete();
  }

  synchronized void delete(long id) throws LoggerException {
    String table = DatabaseHelper.TABLE_LOG;
    String whereClause = DatabaseHelper.COLUMN_ID+"=?";
    String[] whereArgs = new String[] { Long.toString(id) };
    try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
      db.delete(table, whereClause, whereArgs);
    } catch (SQLException|IllegalStateException e) {
      throw new LoggerException(e.getMessage());
    }
    deleteObsolete();
  }

  synchronized ArrayList<DatabaseLogItem> getAllData(int hours) {
    // Pruning first keeps week-old rows out of the result even when nothing has been saved lately.
    deleteObsolete();
    ArrayList<DatabaseLogItem> dbData = new ArrayList<>();
    // The cursor and the database both close when the block ends; on an SQL error the rows read so
    // far are returned, which may be none.
    try (SQLiteDatabase db = dbHelper.getReadableDatabase(); Cursor cursor = getCursor(db, hours)) {
      if (cursor.moveToFirst()) {
        do {
          DatabaseLogItem logItem = new DatabaseLogItem(cursor);
          dbData.add(logItem);
        } while(cursor.moveToNext());
      }
    } catch (SQLException ignored) { }
    return dbData;
  }

  synchronized void clear() {
    try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
      db.delete(DatabaseHelper.TABLE_LOG, null, null);
    } catch (SQLException ignored) {
    }
  }

  // Removes entries older than OBSOLETE_SEC
  private void deleteObsolete() {
    String time = getTimeBack(OBSOLETE_SEC);
    String whereClause = DatabaseHelper.COLUMN_TIMESTAMP + " < ?;";
    String[] whereArgs = { time };
    try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
      db.delete(DatabaseHelper.TABLE_LOG, whereClause, whereArgs);
    } catch (SQLException|IllegalStateException e) {
    }
  }

  private Cursor getCursor(SQLiteDatabase db, int hours) {
    String table = DatabaseHelper.TABLE_LOG;
    String[] columns = DatabaseHelper.LOG_COLUMNS;
    // An hours value of 0 means no filter, so every row is returned; otherwise only newer rows
    // match, e.g. hours 2 at 1,000,000 seconds keeps rows created after 992800.
    String whereClause = (hours == 0) ? null : DatabaseHelper.COLUMN_TIMESTAMP + " > ?;";
    String[] whereArgs = (hours == 0) ? null : new String[] { getTimeBack(hours*60*60) };
    return db.query(table, columns, whereClause, whereArgs, null, null, null);
  }

  private String getTimeBack(int timeToBack) {
    // Seconds since the epoch, the same unit DatabaseLogItem stores.
    long currentTime = System.currentTimeMillis() / 1000;
    return String.format("%d", currentTime - timeToBack);
  }

  /**
   * No id is put, so the AUTOINCREMENT column picks it on insert.
   */
  private ContentValues createContentValues(DatabaseLogItem data) {
    ContentValues values = new ContentValues();
    values.put(DatabaseHelper.COLUMN_TIMESTAMP, data.getTimeStamp());
    values.put(DatabaseHelper.COLUMN_LEVEL, data.getLevel());
    values.put(DatabaseHelper.COLUMN_EVENT, data.getEvent());
    values.put(DatabaseHelper.COLUMN_DESCRIPTION, data.getDescription());
    return values;
  }
}
