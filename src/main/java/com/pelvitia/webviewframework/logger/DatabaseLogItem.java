/*
 * Holds one event-log row in memory, either loaded from a query cursor or built for a new entry
 * before it is saved.
 */
package com.pelvitia.webviewframework.logger;

import android.database.Cursor;

class DatabaseLogItem {

  private long id;
  private long timeStamp;
  private String level;
  private String event;
  private String description;

  /**
   * Reads every column by name, so the cursor must sit on a row from a query that includes all of
   * DatabaseHelper's log columns.
   */
  DatabaseLogItem(Cursor cursor) {
    id = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.COLUMN_ID));
    timeStamp = cursor.getLong(
        cursor.getColumnIndex(DatabaseHelper.COLUMN_TIMESTAMP)
    );
    level = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_LEVEL));
    event = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_EVENT));
    description = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_DESCRIPTION));
  }

  DatabaseLogItem(String level, String event, String description) {
    // Stored in seconds, not milliseconds, to match the timestamp column; id stays 0 here because
    // the insert lets the database assign it.
    timeStamp = System.currentTimeMillis()/1000;
    this.level = level;
    this.event = event;
    this.description = description;
  }

  long getId() {
    return id;
  }

  void setId(long id) {
    this.id = id;
  }

  long getTimeStamp() {
    return timeStamp;
  }

  void setTimeStamp(long timeStamp) {
    this.timeStamp = timeStamp;
  }

  String getLevel() {
    return level;
  }

  void setLevel(String level) {
    this.level = level;
  }

  String getEvent() {
    return event;
  }

  void setEvent(String event) {
    this.event = event;
  }

  String getDescription() {
    return description;
  }

  void setDescription(String description) {
    this.description = description;
  }
}
