/*
 * Sends one log row per call as a UTF-8 JSON body in its own HTTP POST, opening a fresh connection
 * and disconnecting it in the finally block. An IOException or RuntimeException from connecting,
 * writing or reading the status becomes a LoggerException that names the row id.
 */
package com.pelvitia.webviewframework.logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts one log row as JSON to the log server; the row counts as accepted on a 2xx answer.
 */
class LoggerHttps {

  private final String url;

  LoggerHttps(String url) {
    this.url = url;
  }

  boolean send(long id, ServerLogItem item) throws LoggerException {
    byte[] body = item.getJson().getBytes(StandardCharsets.UTF_8);
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body);
      }
      int code = connection.getResponseCode();
      // A reply such as 404 or 500 returns false rather than throwing.
      return code >= 200 && code < 300;
    } catch (IOException | RuntimeException e) {
      throw new LoggerException("Log " + id + " not sent: " + e.getMessage());
    } finally {
      if (connection != null) connection.disconnect();
    }
  }
}
