/*
 * Configures the shared WebviewActivity for this app. On creation it copies bundled error and
 * offline pages with their images into local files and points the logger at its endpoint. It then
 * wraps the layout's web view in a WebViewHandler with host, path and query from string resources,
 * and starts the web view. The offline page's URL is handed back through getNonetHtml.
 */
package com.valnovia.fleethu_go;

import android.app.PictureInPictureParams;
import android.os.Bundle;
import android.util.Rational;
import android.view.View;

import com.pelvitia.webviewframework.WebViewHandler;
import com.pelvitia.webviewframework.WebviewActivity;

import java.net.URL;

public class MainActivity extends WebviewActivity {

    private final static String API_KEY = "YOUR_API_KEY";
    private final static String APP = "https://m.app.example/?app=hugo";

    private String logUrl = "https://log.app.example/mobilelog";
    private PictureInPictureParams.Builder mPictureInPictureParamsBuilder;
    private Bundle savedInstanceState;
    private URL nonetHtml;
    private URL startURL;
    private boolean miniMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Kept for init, which passes it to the WebViewHandler constructor.
        this.savedInstanceState = savedInstanceState;
        init();
        webViewStart();
    }

    @Override
    public int getAppVersion() {
        return BuildConfig.VERSION_CODE;
    }

    @Override
    public URL getNonetHtml() {
        return nonetHtml;
    }

    /**
     * The empty body does nothing when the user leaves the app, and skips any handling in
     * WebviewActivity's version.
     */
    @Override
    public void onUserLeaveHint() {
    }

    // Kezdeti adatok betöltése
    private void init() {
        mPictureInPictureParamsBuilder = new PictureInPictureParams.Builder();
        copyFromResource(R.raw.error, "error.html");
        copyFromResource(R.raw.error_bg, "error_bg.png");
        nonetHtml = copyFromResource(R.raw.nonet_ani, "nonet.html");
        copyFromResource(R.raw.nonet_bg, "nonet_bg.png");
        getLogger().setUrl(logUrl);
        getLogger().setApiKey(API_KEY);
        getLogger().setApp(APP);
        View view = findViewById(R.id.baseLayout);
        // The web view id comes from the framework library's R, while baseLayout comes from the
        // app's own.
        WebViewHandler handler = new WebViewHandler(view.findViewById(com.pelvitia.webviewframework.R.id.webView), this, savedInstanceState);
        handler.setHost(getString(R.string.default_host));
        handler.setPath(getString(R.string.default_path));
        handler.setQueryParam(getString(R.string.default_params));
        setWebViewHandler(handler);
    }

    // Miniablak készítése
    private void minimize() {
        Rational aspectRatio = new Rational(1, 1);
        // setAspectRatio stores the 1:1 ratio on the builder, so the next build() carries it even
        // though this build result is discarded.
        mPictureInPictureParamsBuilder.setAspectRatio(aspectRatio).build();
        enterPictureInPictureMode(mPictureInPictureParamsBuilder.build());
    }
}
