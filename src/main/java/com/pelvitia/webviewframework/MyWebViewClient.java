/*
 * Turns WebView navigation and error callbacks into calls on WebViewHandler, passing parsed URI or
 * URL objects. Each callback first converts the string address. If parsing fails, the event is
 * dropped, and for navigation WebView then loads the address itself.
 */
package com.pelvitia.webviewframework;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

class MyWebViewClient extends WebViewClient {

    private final WebViewHandler webViewHandler;

    MyWebViewClient(WebViewHandler webViewHandler) {
        this.webViewHandler = webViewHandler;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A null response makes WebView fetch the resource as usual.
        return webViewHandler.shouldInterceptRequest(request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        try {
            String uriStr = request.getUrl().toString();
            // java.net.URI accepts schemes such as tel: or mailto:, so such links still reach the
            // handler.
            URI uri = new URI(uriStr);
            // True means the handler has taken the link and WebView does not load it.
            return webViewHandler.shouldOverrideUrlLoading(uri);
        } catch (URISyntaxException use) {

        }
        return false;
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        try {
            String urlStr = request.getUrl().toString();
            // java.net.URL rejects schemes it has no handler for, so errors on such addresses are
            // not passed on.
            URL url = new URL(urlStr);
            // The code is one of WebViewClient's ERROR_ constants, for example ERROR_HOST_LOOKUP
            // when the host name cannot be resolved.
            webViewHandler.receivedError(url, error.getErrorCode());
        } catch (MalformedURLException mue) {

        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        try {
            String urlStr = request.getUrl().toString();
            URL url = new URL(urlStr);
            webViewHandler.httpError(url, errorResponse.getStatusCode());
        } catch (MalformedURLException mue) {

        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        try {
            String urlStr = error.getUrl();
            URL url = new URL(urlStr);
            // getPrimaryError gives the most severe SslError constant found for the certificate.
            webViewHandler.sslError(url, error.getPrimaryError());
        } catch (MalformedURLException mue) {

        }
    }

    @Override
    public void onPageFinished(WebView view, String urlStr) {
        try {
            URL url = new URL(urlStr);
            // Called when a page finishes loading, with its final address.
            webViewHandler.loadFinished(url);
        } catch (MalformedURLException mue) {

        }
    }
}
