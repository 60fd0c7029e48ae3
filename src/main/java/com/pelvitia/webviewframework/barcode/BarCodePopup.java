/*
 * Shows a scanning dialog with a camera preview and runs a capture-and-scan loop until a code is
 * read or the dialog is closed. Each show builds a fresh view, dialog, MyCamera and MyBarCode. The
 * camera hands every captured image to the scanner. The scanner's result either goes to the
 * listener, after which the dialog is cancelled, or triggers the next capture. Dismissing the
 * dialog stops the camera and closes the scanner.
 */
package com.pelvitia.webviewframework.barcode;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.google.mlkit.vision.common.InputImage;
import com.pelvitia.webviewframework.R;

public class BarCodePopup {

    private final Activity activity;
    private MyCamera camera;
    private MyBarCode barCode;
    private View popupInputDialogView;
    private AlertDialog dialog;
    private ImageButton btnTorch;
    private ScannerListener listener;

    //region public
    public BarCodePopup(Activity activity) {
        this.activity = activity;
    }

    public void setListener(ScannerListener sl) {
        listener = sl;
    }

    public void show() {
        init();
        camera.startCamera(popupInputDialogView.findViewById(R.id.viewFinder));
        dialog.show();
    }

    /**
     * The format is set before the camera starts, so the very first capture is already scanned
     * with the chosen formats.
     */
    public void show(int format) {
        init();
        barCode.setFormat(format);
        camera.startCamera(popupInputDialogView.findViewById(R.id.viewFinder));
        dialog.show();
    }
    //endregion

    //region private
    private void init() {
        createDialogView();
        createDialog();
        createCancelButton();
        createTorchButton();
        // Captured images flow into onCaptured and scan results into onScanned, which together
        // form the loop.
        camera = new MyCamera(activity, this::onCaptured);
        barCode = new MyBarCode(this::onScanned);
    }

    private void onCaptured(InputImage image) {
        barCode.scan(image);
    }

    private void onScanned(String response) {
        // An empty result (or a code without a raw value), or having no listener, triggers another
        // capture, so scanning continues until the dialog is cancelled.
        if (response == null || response.isEmpty() || listener == null) {
            camera.takePhoto();
        } else {
            listener.onScanned(response);
            // Cancelling also dismisses the dialog, so onDismiss then stops the camera and closes
            // the scanner.
            dialog.cancel();
        }
    }

    private void btnCancelClick(View v) {
        dialog.cancel();
    }

    private void btnTorchClick(View v) {
        camera.toggleTorch();
        // The icon is set from the state after the toggle, so it matches the torch flag even
        // before the camera is bound.
        if (camera.getTorch())
            btnTorch.setBackgroundResource(R.drawable.icon_flash_on);
        else
            btnTorch.setBackgroundResource(R.drawable.icon_flash_off);
    }

    private void onDismiss(DialogInterface dialogInterface) {
        // Cancelling or closing the dialog in any way unbinds the camera and closes the scanner.
        camera.cancel();
        barCode.close();
    }

    private void createDialogView() {
        // Inflated with no parent, since the dialog supplies its own container.
        popupInputDialogView = LayoutInflater.from(activity).inflate(R.layout.barcodepopup, null);
    }

    private void createDialog() {
        dialog = new AlertDialog.Builder(activity).create();
        dialog.setView(popupInputDialogView);
        dialog.setOnDismissListener(this::onDismiss);
        dialog.setTitle("Beolvasás");
        dialog.getWindow().setBackgroundDrawable(activity.getDrawable(R.drawable.round_all_gray));
    }

    private void createCancelButton() {
        Button btnCancel = popupInputDialogView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this::btnCancelClick);
    }

    private void createTorchButton() {
        btnTorch = popupInputDialogView.findViewById(R.id.btnTorch);
        btnTorch.setOnClickListener(this::btnTorchClick);
    }
    //endregion
}
