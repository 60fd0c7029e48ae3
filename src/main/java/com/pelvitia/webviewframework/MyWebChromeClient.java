/*
 * Connects WebView browser prompts to the app. Geolocation prompts are answered from the app's
 * location permission, which is requested first when needed and answered once permissionResult is
 * called. Media permission requests and file choosers are passed to WebViewHandler.
 */
package com.pelvitia.webviewframework;

import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class MyWebChromeClient extends WebChromeClient {

    private final WebViewHandler webViewHandler;
    /**
     * Origin and callback of a geolocation prompt that is waiting on the permission dialog.
     */
    private String mGeoLocationRequestOrigin;
    private GeolocationPermissions.Callback mGeoLocationCallback;
    private MyLocation location;

    MyWebChromeClient(WebViewHandler webViewHandler){
        this.webViewHandler = webViewHandler;
    }

    public void setLocation(MyLocation location) {
        this.location = location;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (location.isPermissionGranted()) {
            this.mGeoLocationRequestOrigin = null;
            this.mGeoLocationCallback = null;
            callback.invoke(origin, true, false);
        } else {
            this.mGeoLocationRequestOrigin = origin;
            this.mGeoLocationCallback = callback;
            location.requestPermission();
        }

        // Runs on both branches, so the settings screen can open while the permission dialog is
        // showing.
        if (!location.isEnabled()) {
            location.enableWithUser();
        }
    }

    /**
     * Called after the permission dialog; it does nothing if the last prompt was answered
     * directly, because that path clears the callback.
     */
    void permissionResult(boolean granted) {
        if (this.mGeoLocationCallback != null) {
            mGeoLocationCallback.invoke(mGeoLocationRequestOrigin, granted, false);
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Only the app's own site gets the camera or microphone; any other origin is refused.
        if (webViewHandler.isOwnOrigin(request.getOrigin()))
            request.grant(request.getResources());
        else
            request.deny();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        return webViewHandler.showFileChooser(filePathCallback, fileChooserParams);
    }


}
