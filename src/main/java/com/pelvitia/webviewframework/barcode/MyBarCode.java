/*
 * Wraps an ML Kit barcode scanner limited to a format mask and turns each scan of an image into
 * one string for a ScannerListener. That string is the first code's raw value, or an empty string
 * when nothing was found, the task was cancelled or it failed.
 */
package com.pelvitia.webviewframework.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

class MyBarCode {

    private final ScannerListener listener;
    private BarcodeScanner scanner;
    private int format;

    //region package private
    MyBarCode(ScannerListener listener) {
        this.listener = listener;
        // All formats by default; setFormat narrows this and rebuilds the scanner, because the
        // options are fixed when the client is created.
        format = Barcode.FORMAT_ALL_FORMATS;
        createScanner();
    }

    void setFormat(int format) {
        this.format = format;
        createScanner();
    }

    void scan(InputImage image) {
        Task<List<Barcode>> result = scanner.process(image);
        result.addOnSuccessListener(this::onScanned);
        result.addOnCanceledListener(this::onScanCancel);
        // A cancel or failure is reported as no code, so the capture loop in the popup goes on.
        result.addOnFailureListener(this::onScanFailure);
    }

    void close() {
        scanner.close();
    }
    //endregion

    //region private
    private void createScanner() {
        // The scanner that a new one replaces is closed.
        if (scanner != null) scanner.close();
        BarcodeScannerOptions.Builder builder = new BarcodeScannerOptions.Builder();
        builder.setBarcodeFormats(format);
        scanner = BarcodeScanning.getClient(builder.build());
    }

    private void onScanned(List<Barcode> list) {
        if (!list.isEmpty()) {
            // Only the first detected code is reported. Its raw value can be null, which the popup
            // treats like no result.
            Barcode barcode = list.get(0);
            String barCodeText = barcode.getRawValue();
            listener.onScanned(barCodeText);
        } else {
            listener.onScanned("");
        }
    }

    private void onScanCancel() {
        listener.onScanned("");
    }

    private void onScanFailure(Exception e) {
        listener.onScanned("");
    }
    //endregion
}
