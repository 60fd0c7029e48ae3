/*
 * Wraps one SharedPreferences file as a small key-value store with two kinds of entries. Generic
 * values go through set and get as strings, with a companion key, the entry name plus "Time",
 * holding the write time, so they read back as null one day after they were written. The boolean,
 * int and byte-array helpers build on that pair. Fixed keys such as the token, current path and
 * last errors are read and written directly and do not expire. One editor made in the constructor
 * is reused, and every writer commits synchronously.
 */
package com.pelvitia.webviewframework;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class LocalStorage {

    private static final String VARIABLE_TOKEN = "regToken";
    private static final String VARIABLE_TOKEN_CHANGED = "regTokenChanged";
    private static final String VARIABLE_CURRENT_PATH = "current_path";
    private static final String VARIABLE_NOT_SAVED_PATHS = "not_saved_paths";
    private static final String VARIABLE_PUSH_ERROR = "push_error";
    private static final String VARIABLE_WEBVIEW_ERROR = "webview_error";

    public static final String VARIABLE_NFC_LISTEN = "nfc_listen";
    public static final String VARIABLE_WAS_PERMISSION_QUESTION = "wasPermissionQuestion";
    public static final String VARIABLE_LOGGER_ENABLE = "loggerEnable";

    /**
     * Lifetime of a timestamped entry, 86,400,000 ms.
     */
    private static final long VALID_TIME = TimeUnit.DAYS.toMillis(1);

    /**
     * Shared by all methods for the object's lifetime, so a change staged on it is written by
     * whichever commit comes next.
     */
    private final SharedPreferences.Editor editor;
    private final SharedPreferences sharedPreferences;

    public LocalStorage(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        this.editor =  this.sharedPreferences.edit();
    }

    public void setBoolean(String name, boolean bool) {
        set(name, bool ? "true" : "false");
    }

    /**
     * Accepts "true" or "1" and "false" or "0"; a missing or expired entry, or any other text such
     * as "yes", gives defaultValue.
     */
    public boolean getBoolean(String name, boolean defaultValue) {
        String result = get(name);
        if (result == null) {
            return defaultValue;
        }
        if (result.equals("true") || result.equals("1")) {
            return true;
        }
        if (result.equals("false") || result.equals("0")) {
            return false;
        }

        return defaultValue;
    }

    public void setInt(String name, int i) {
        set(name, "" + i);
    }

    /**
     * A missing or expired entry gives defaultValue, and so does non-numeric text such as "12a".
     */
    public int getInt(String name, int defaultValue) {
        String result = get(name);
        if (result == null) {
            return defaultValue;
        }
        int i = 0;
        try {
            i = Integer.parseInt(result);
        } catch (NumberFormatException nfe) {
            i = defaultValue;
        }
        return i;
    }


    public String getToken() {
        return this.sharedPreferences.getString(VARIABLE_TOKEN, "");
    }

    /**
     * Writes and raises the changed flag only when the token differs from the stored one, so
     * passing the same token again leaves the flag as it is. This key has no "Time" companion, so
     * get() treats it as expired; read it with getToken.
     */
    public void setToken(String token) {
        if (!this.sharedPreferences.getString(VARIABLE_TOKEN, "").equals(token)) {
            this.editor.putBoolean(VARIABLE_TOKEN_CHANGED, true);
            this.editor.putString(VARIABLE_TOKEN, token);
            this.editor.commit();
        }
    }

    public void setTokenChanged(boolean changed) {
        this.editor.putBoolean(VARIABLE_TOKEN_CHANGED, changed);
        this.editor.commit();
    }

    public String getCurrentPath() {
        return this.sharedPreferences.getString(VARIABLE_CURRENT_PATH, "");
    }

    public void setCurrentPath(String path) {
        this.editor.putString(VARIABLE_CURRENT_PATH, path);
        this.editor.commit();
    }

    /**
     * When nothing has been stored, this literal list is returned as the default.
     */
    public String getNotSavedPaths() {
        String json = "['/p/sbreg1', '/p/sbreg2']";
        return this.sharedPreferences.getString(VARIABLE_NOT_SAVED_PATHS, json);
    }

    public void setNotSavedPaths(String json) {
        this.editor.putString(VARIABLE_NOT_SAVED_PATHS, json);
        this.editor.commit();
    }

    public boolean isTokenChanged() {
        return this.sharedPreferences.getBoolean(VARIABLE_TOKEN_CHANGED, false);
    }

    public String getLastPushError() {
        return this.sharedPreferences.getString(VARIABLE_PUSH_ERROR, "");
    }

    public void setLastPushError(String error) {
        this.editor.putString(VARIABLE_PUSH_ERROR, error);
        this.editor.commit();
    }

    public String getLastWebViewError() {
        return this.sharedPreferences.getString(VARIABLE_WEBVIEW_ERROR, "");
    }

    public void setLastWebViewError(String error) {
        this.editor.putString(VARIABLE_WEBVIEW_ERROR, error);
        this.editor.commit();
    }

    /**
     * A null array stores nothing and keeps any earlier value; otherwise text such as "[1, -2, 3]"
     * is stored.
     */
    public void setByteArray(String name, byte[] bytes) {
        if (bytes != null) {
            set(name, Arrays.toString(bytes));
        }
    }

    /**
     * Missing or expired entries give null; the stored text is turned back into bytes by
     * Tools.parseByteArray.
     */
    public byte[] getByteArray(String name) {
        String value = isValid(name) ? get(name) : null;
        return value != null ? Tools.parseByteArray(value) : null;
    }

    public String get(String name) {
        return isValid(name) ? this.sharedPreferences.getString(name, null) : null;
    }

    public void set(String name, String value) {
        this.editor.putString(name, value);
        // The write time goes under the name plus "Time", so "foo" gets "fooTime", which isValid
        // reads back.
        this.editor.putLong(name + "Time", System.currentTimeMillis());
        this.editor.commit();
    }

    public void clear(String name) {
        this.editor.remove(name);
        // The timestamp is removed too, so no stray "Time" key is left behind.
        this.editor.remove(name + "Time");
        this.editor.commit();
    }

    /**
     * Wipes every key in the file, including the token, the flags and the other fixed keys, not
     * only timestamped entries.
     */
    public void clearAll() {
        this.editor.clear();
        this.editor.commit();
    }

    // A value stored via set() expires VALID_TIME after it was written.
    private boolean isValid(String name) {
        // A missing timestamp reads as 0, so the entry counts as expired. For example, a value
        // written at 10:00 is returned until just before 10:00 the next day and is null from then
        // on.
        long time = this.sharedPreferences.getLong(name + "Time", 0);
        return System.currentTimeMillis() - time < VALID_TIME;
    }
}
