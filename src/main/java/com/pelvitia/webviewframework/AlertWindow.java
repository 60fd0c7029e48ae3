/*
 * Shows a centered popup built from the alertwindow layout, with a single OK button that dismisses
 * it. Each show() call inflates a fresh view and PopupWindow through init(), then sizes it to half
 * the screen width and a quarter of its height. That sizing overwrites any size set earlier
 * through setWindowSize. The color setters work on views that exist only after show() has run.
 */
package com.pelvitia.webviewframework;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class AlertWindow {

    private final WebviewActivity activity;
    private PopupWindow popupWindow;
    private View popupInputDialogView;
    private LinearLayout backgroundLayout;
    private LinearLayout mainLayout;
    private int width;
    private int height;

    public AlertWindow(WebviewActivity activity) {
        this.activity = activity;
    }

    /**
     * Example: on a 1080 by 1920 screen the popup is 540 by 480 pixels, offset 10 pixels each way
     * from the exact center.
     */
    public void show() {
        init();
        setWindowSize(0.5d, 0.25d);
        popupWindow.setWidth(width);
        popupWindow.setHeight(height);
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 10, 10);
    }

    public void setWindowSize(int x, int y) {
        width = x;
        height = y;
    }

    public void setWindowSize(double multipleX, double multipleY) {
        width = (int) (activity.getScreenX() * multipleX);
        height = (int) (activity.getScreenY() * multipleY);
    }

    /**
     * Both color setters cast the layout's background to GradientDrawable, so the layout must use
     * a shape drawable; before show() the layout fields are null.
     */
    public void setBackgroundColor(int color) {
        GradientDrawable dr = (GradientDrawable) backgroundLayout.getBackground();
        dr.setColor(color);
    }

    public void setBorderColor(int color) {
        GradientDrawable dr = (GradientDrawable) mainLayout.getBackground();
        dr.setColor(color);
    }

    private void btnOkClick(View view) {
        popupWindow.dismiss();
    }

    private void init() {
        createDialogView();
        createDialog();
        createOkButton();
    }

    private void createDialogView() {
        popupInputDialogView = LayoutInflater.from(activity).inflate(R.layout.alertwindow, null);
    }

    private void createDialog() {
        popupWindow = new PopupWindow(activity);
        popupWindow.setContentView(popupInputDialogView);
        popupWindow.setBackgroundDrawable(activity.getDrawable(R.drawable.round_all_black));
        backgroundLayout = popupInputDialogView.findViewById(R.id.backgroundLayout);
        mainLayout = popupInputDialogView.findViewById(R.id.alertMain);
    }

    private void createOkButton() {
        Button ok = popupInputDialogView.findViewById(R.id.btnOk);
        ok.setOnClickListener(this::btnOkClick);
    }
}
