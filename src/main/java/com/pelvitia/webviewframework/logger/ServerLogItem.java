/*
 * Turns a stored log row into the JSON payload sent to the server. The constructor copies the
 * row's timestamp, level, event and description and sets api key, serial and app to empty strings.
 * The caller replaces those three through the setters before getJson builds the object.
 */
package com.pelvitia.webviewframework.logger;

import org.json.JSONException;
import org.json.JSONObject;

class ServerLogItem {

  private String apiKey;
  private long timeStamp;
  private String serial;
  private String app;
  private String level;
  private String event;
  private String description;

  ServerLogItem(DatabaseLogItem item) {
    apiKey = "";
    timeStamp = item.getTimeStamp();
    serial = "";
    app = "";
    level = item.getLevel();
    event = item.getEvent();
    description = item.getDescription();
  }

  /**
   * Keys follow the server's names, such as api-key; org.json drops a key whose value is null, so
   * any null field leaves that key out of the output.
   */
  String getJson() throws LoggerException {
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("api-key", apiKey);
      jsonObject.put("timestamp", timeStamp);
      jsonObject.put("serial", serial);
      jsonObject.put("app", app);
      jsonObject.put("level", level);
      jsonObject.put("event", event);
      jsonObject.put("description", description);
      return jsonObject.toString();
    } catch (JSONException e) {
      throw new LoggerException(e.getMessage());
    }
  }

  String getApiKey() {
    return apiKey;
  }

  void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  long getTimeStamp() {
    return timeStamp;
  }

  void setTimeStamp(long timeStamp) {
    this.timeStamp = timeStamp;
  }

  String getSerial() {
    return serial;
  }

  void setSerial(String serial) {
    this.serial = serial;
  }

  String getApp() {
    return app;
  }

  void setApp(String app) {
    this.app = app;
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
