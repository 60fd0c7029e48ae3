package com.pelvitia.webviewframework.websocket;

/**
 * Hears the messages that the websocket receives and the ones that it sends.
 */
public interface FleetWebsocketLister {
    void onWebsocketMessage(WebsocketEvent event);

    void onWebsocketSend(String event);
}
