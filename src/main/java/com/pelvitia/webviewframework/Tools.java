/*
 * Static helpers used by the other classes. They format bytes and arrays as text and parse them
 * back, join strings or floats with a separator, and check touch events and network transports.
 */
package com.pelvitia.webviewframework;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.MotionEvent;

public class Tools {

    /**
     * String.split drops trailing empty items, so "a,,b," gives ["a", "", "b"].
     */
    public static String[] toArray(String str) {
        return str.split(",");
    }

    public static String getHexValue(byte[] bytes) {
        // Formatting a Byte with %02X adds 256 to negative values, so -1 prints as FF and {10, -1}
        // gives "0x0AFF". The loop stops one byte short so the last byte gets no separator, which
        // is empty here anyway.
        if(bytes == null || bytes.length == 0) return "0x[none]";
        String separator = "";
        StringBuffer hexBuffer = new StringBuffer("0x");
        for (int i = 0; i < bytes.length - 1; i++) {
            hexBuffer.append(String.format("%02X%s", bytes[i], separator));
        }
        hexBuffer.append(String.format("%02X", bytes[bytes.length - 1]));
        return hexBuffer.toString();
    }

    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        Network network = cm.getActiveNetwork();
        if (network != null) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            // Only Wi-Fi, cellular or Ethernet transport counts; an active network with only other
            // transports gives false.
            if (capabilities != null &&
                    (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                return true;
            }
        }

        return false;
    }

    public static String concatWithSeparator(String[] array, String separator) {
        String result = "";
        for (int i = 0; i < array.length; i++) {
            // Empty items are skipped and one trailing separator is then cut, so {"a", "", "b"}
            // with "," builds "a,b," and returns "a,b".
            if (!array[i].isEmpty())
                result += array[i] + separator;
        }
        return result.endsWith(separator) ? result.substring(0, result.length()-separator.length()) : result;
    }

    public static String concatWithSeparator(float[] array, String separator) {
        String result = "";
        for (int i = 0; i < array.length; i++) {
            // Floats print through Float.toString, so {1.5f, 2f} with ", " gives "1.5, 2.0".
            result += array[i] + separator;
        }
        return result.endsWith(separator) ? result.substring(0, result.length()-separator.length()) : result;
    }

    // Parses the output of Arrays.toString(byte[]), e.g. "[1, -2, 3]".
    public static byte[] parseByteArray(String str) {
        // The first and last characters are dropped without a check, so the input must keep its
        // brackets; "[]" gives an empty array.
        str = str.substring(1, str.length() - 1);
        if (str.isEmpty()) {
            return new byte[0];
        }
        String[] items = str.split(", ");
        byte[] results = new byte[items.length];
        for (int i = 0; i < items.length; i++) {
            // An item that is not a whole number from -128 to 127 throws NumberFormatException to
            // the caller.
            results[i] = Byte.parseByte(items[i]);
        }
        return results;
    }

    public static boolean isDownEvent(MotionEvent event) {
        return event.getAction() == MotionEvent.ACTION_DOWN;
    }

    public static String[] convert(float[] floatArray) {
        String[] array = new String[floatArray.length];
        for (int i = 0; i < floatArray.length; i++) {
            array[i] = "" + floatArray[i];
        }
        return array;
    }
}
