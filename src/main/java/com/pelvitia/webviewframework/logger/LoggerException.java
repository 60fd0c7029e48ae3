/*
 * Checked exception raised by the logger code, carrying only a message.
 */
package com.pelvitia.webviewframework.logger;

public class LoggerException extends Exception {

  public LoggerException(String message) {
    super(message);
  }
}
