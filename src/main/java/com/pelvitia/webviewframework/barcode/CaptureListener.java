/*
 * Callback that receives each image the camera captures for scanning.
 */
package com.pelvitia.webviewframework.barcode;

import com.google.mlkit.vision.common.InputImage;

public interface CaptureListener {
    void onCaptured(InputImage image);
}
