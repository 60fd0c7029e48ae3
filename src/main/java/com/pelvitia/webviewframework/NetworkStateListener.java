/*
 * Callback for changes in whether any network gives internet access.
 */
package com.pelvitia.webviewframework;

public interface NetworkStateListener {
    void onNetworkStateChanged(boolean internetViaAnyNetwork);
}
