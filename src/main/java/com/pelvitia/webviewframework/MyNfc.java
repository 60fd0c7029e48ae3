/*
 * Turns NFC tag reading on and off for the web page. on() puts the adapter into reader mode for
 * the listed tag technologies, and each tag found is reported to JavaScript as its ID in hex. The
 * adapter is null on devices without NFC, and then both calls do nothing.
 */
package com.pelvitia.webviewframework;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.provider.Settings;

class MyNfc {

    private final WebViewHandler webViewHandler;
    private NfcAdapter adapter;
    private WebviewActivity webviewActivity;

    MyNfc(WebviewActivity webviewActivity, WebViewHandler webViewHandler) {
        this.webviewActivity = webviewActivity;
        this.webViewHandler = webViewHandler;
        adapter = NfcAdapter.getDefaultAdapter(webviewActivity);
    }

    void on() {
        try {
            if (adapter != null) {
                // The settings screen is opened, but reader mode is still enabled at once without
                // waiting for the user.
                if (!adapter.isEnabled()) {
                    Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                    webviewActivity.startActivity(intent);
                }
                adapter.enableReaderMode(this.webviewActivity, this::onTag, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_BARCODE |NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
            }
        } catch (UnsupportedOperationException ex) {
        }
    }

    void off() {
        if (adapter != null) {
            adapter.disableReaderMode(this.webviewActivity);
        }
    }

    private void onTag(Tag tag) {
        // A tag ID of bytes 04 A1 is sent as "0x04A1".
        webViewHandler.callJavaScriptMethod("nfc_event", Tools.getHexValue(tag.getId()));
    }
}
