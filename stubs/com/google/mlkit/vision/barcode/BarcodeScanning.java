// Stand-in for ML Kit (its decoder is a native Android library that can't load here).
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options.getFormats());
    }
}
