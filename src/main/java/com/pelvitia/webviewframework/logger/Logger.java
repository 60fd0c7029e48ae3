package com.pelvitia.webviewframework.logger;

import android.content.Context;

import com.pelvitia.webviewframework.NetworkStateListener;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Log to DB and will check while network is available the database and send data to server
 */
public class Logger implements NetworkStateListener {

  private DatabaseOperations databaseOperations;
  private boolean networkAvailable;
  private LoggerHttps loggerHttps = null;
  private String apiKey;
  private String serial;
  private String app;
  private final ExecutorService sender = Executors.newSingleThreadExecutor();

  /**
   * Stays silent until setUrl has been called and the network is reported as available.
   */
  public Logger(Context context) {
    databaseOperations = new DatabaseOperations(context);
  }

  public void setUrl(String url) {
    loggerHttps = new LoggerHttps(url);
  }

  /**
   * A failed save is ignored, but a send of the whole log is still attempted.
   */
  public void add(String level, String event, String description) {
    try {
      DatabaseLogItem data = new DatabaseLogItem(level, event, description);
      databaseOperations.save(data);
    } catch (LoggerException ignored) {
    }
    send(0);
  }

  /**
   * The sends take turns on the logger's one background thread, so no two read the same rows. A
   * row is removed only after the server accepts it, so rows that fail to send are tried again on
   * a later call.
   */
  public void send(int hours) {
    if(networkAvailable) {
      Runnable sendDataToServer = () -> {
        ArrayList<DatabaseLogItem> dbData = databaseOperations.getAllData(hours);
        for(DatabaseLogItem item : dbData) {
          // The loop stops early if the network drops while it is running.
          if(!networkAvailable) break;
          ServerLogItem serverLogItem = convert(item);
          try {
            // Throws NullPointerException if setUrl was never called.
            boolean deleteItem = loggerHttps.send(item.getId(), serverLogItem);
            if(deleteItem) {
              databaseOperations.delete(item.getId());
            }
          } catch (LoggerException ignored) {
          }
        }
      };
      sender.submit(sendDataToServer);
    }
  }

  public String getApiKey() {
    return apiKey;
  }

  public void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  public String getSerial() {
    return serial;
  }

  public void setSerial(String serial) {
    this.serial = serial;
  }

  public String getApp() {
    return app;
  }

  public void setApp(String app) {
    this.app = app;
  }

  public void clear() {
    databaseOperations.clear();
  }

  @Override
  public void onNetworkStateChanged(boolean value) {
    // Going online flushes the whole stored log.
    networkAvailable = value;
    send(0);
  }

  /**
   * Applies the current app, apiKey and serial at send time, not when the event was logged.
   */
  private ServerLogItem convert(DatabaseLogItem input) {
    ServerLogItem serverLogItem = new ServerLogItem(input);
    serverLogItem.setApp(app);
    serverLogItem.setApiKey(apiKey);
    serverLogItem.setSerial(serial);
    return serverLogItem;
  }
}
