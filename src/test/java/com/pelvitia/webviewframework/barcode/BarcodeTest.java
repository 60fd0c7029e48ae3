/*
 * Runs the bridge's barcode scans end to end. Each test renders a code with ZXing into a PNG,
 * points ImageCapture.PICTURE_PROPERTY at it, calls a scan method and waits for the page to
 * receive readedCode with the text. The property is JVM-wide, so tearDown clears it after every
 * test. Other tests check that a scanner ignores the wrong format, that cancelling stops the
 * capture loop, that failed captures and unreadable frames do not end scanning, and that the torch
 * button swaps its icon.
 */
package com.pelvitia.webviewframework.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ImageButton;

import androidx.camera.core.ImageCapture;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.pelvitia.webviewframework.R;
import com.valnovia.fleethu_go.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeTest {

    private AppHarness app;

    @Before
    public void setUp() {
        app = new AppHarness();
    }

    @After
    public void tearDown() {
        System.clearProperty(ImageCapture.PICTURE_PROPERTY);
    }

    /** Puts a picture of the code before the stand-in camera. */
    private void showCamera(String text, BarcodeFormat format, int width, int height) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Set modules become black (0) and the rest white, one pixel per matrix cell at the
        // requested size.
        for (int x = 0; x < matrix.getWidth(); x++)
            for (int y = 0; y < matrix.getHeight(); y++)
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        File file = File.createTempFile("code", ".png");
        ImageIO.write(image, "png", file);
        System.setProperty(ImageCapture.PICTURE_PROPERTY, file.getPath());
    }

    private void runTasks(int count) {
        // Runs at most count main-looper tasks and stops early once the looper is idle, so a scan
        // loop that keeps posting captures cannot hang the test.
        for (int i = 0; i < count && !shadowOf(Looper.getMainLooper()).isIdle(); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
    }

    @Test
    public void scanCodeQRReadsTheCode() throws Exception {
        showCamera("FLEET-42", BarcodeFormat.QR_CODE, 240, 240);
        app.bridge.scanCodeQR();
        app.awaitScript("readedCode('FLEET-42')");
        // After a successful read the scan dialog is closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void scanCodeBar39TakesCode39Only() throws Exception {
        showCamera("BUS 12", BarcodeFormat.CODE_39, 400, 120);
        app.bridge.scanCodeBar39();
        app.awaitScript("readedCode('BUS 12')");

        showCamera("FLEET-42", BarcodeFormat.QR_CODE, 240, 240);
        app.bridge.scanCodeBar39();
        // The QR picture is shown to a Code 39 scan, so after 30 tasks the dialog must still be
        // open and no readedCode call made.
        runTasks(30);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(app.scripts.contains("readedCode('FLEET-42')"));
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
        // The camera is unbound, so the capture loop ends.
        runTasks(20);
        // An idle looper after 20 more tasks shows that nothing posts further captures.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void scanCodeTakesEither() throws Exception {
        showCamera("BUS 12", BarcodeFormat.CODE_39, 400, 120);
        app.bridge.scanCode();
        app.awaitScript("readedCode('BUS 12')");
        showCamera("FLEET-42", BarcodeFormat.QR_CODE, 240, 240);
        app.bridge.scanCode();
        app.awaitScript("readedCode('FLEET-42')");
    }

    @Test
    public void scanningGoesOnAfterAFailedCaptureOrFrame() throws Exception {
        // First the picture can't be read (the capture fails), then it is no image (decoding fails).
        File picture = File.createTempFile("frame", ".png");
        // The .missing suffix names a file that does not exist.
        System.setProperty(ImageCapture.PICTURE_PROPERTY, picture.getPath() + ".missing");
        app.bridge.scanCodeQR();
        runTasks(10);
        // Three bytes written over the file make a frame that cannot be read as an image.
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        System.setProperty(ImageCapture.PICTURE_PROPERTY, picture.getPath());
        runTasks(10);
        showCamera("FLEET-42", BarcodeFormat.QR_CODE, 240, 240);
        // Reaching readedCode afterwards shows the scan kept going through both failures.
        app.awaitScript("readedCode('FLEET-42')");
    }

    @Test
    public void torchButtonTogglesFlashAndIcon() throws Exception {
        app.bridge.scanCodeQR();
        app.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageButton torch = dialog.findViewById(R.id.btnTorch);
        torch.performClick();
        // Each click swaps the button's background between the flash-on and flash-off drawables;
        // the first click gives flash-on.
        assertEquals(R.drawable.icon_flash_on, shadowOf(torch.getBackground()).getCreatedFromResId());
        torch.performClick();
        assertEquals(R.drawable.icon_flash_off, shadowOf(torch.getBackground()).getCreatedFromResId());
    }
}
