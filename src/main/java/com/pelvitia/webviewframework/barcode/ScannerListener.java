/*
 * Callback for scan text, where an empty string means no code was read.
 */
package com.pelvitia.webviewframework.barcode;

public interface ScannerListener {
    void onScanned(String response);
}
