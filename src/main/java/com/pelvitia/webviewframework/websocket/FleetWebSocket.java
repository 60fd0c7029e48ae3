package com.pelvitia.webviewframework.websocket;

import com.pelvitia.webviewframework.NetworkStateListener;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Websocket client of the app: connects at once, hands every text message to the listeners and
 * keeps the id that the server gives this connection. It closes when the network is lost and
 * connects again when it comes back.
 */
public class FleetWebSocket implements NetworkStateListener {

    private static final String SOCKET_ID = "socket_id";
    private final URI uri;
    private final List<FleetWebsocketLister> listeners = new CopyOnWriteArrayList<>();
    private WebSocketClient client;
    private String socketID = "";

    public FleetWebSocket(String url) {
        uri = URI.create(url);
        connect();
    }

    public void addListener(FleetWebsocketLister listener) {
        listeners.add(listener);
    }

    public String getSocketID() {
        return socketID;
    }

    public void send(String text) {
        client.send(text);
        for (FleetWebsocketLister listener : listeners)
            listener.onWebsocketSend(text);
    }

    public void setSocketToken(String id, String name, String token) {
        try {
            send(new JSONObject().put("id", id).put("name", name).put("token", token).toString());
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onNetworkStateChanged(boolean internetViaAnyNetwork) {
        if (internetViaAnyNetwork) {
            connect();
        } else {
            client.close();
        }
    }

    private synchronized void connect() {
        // A closed client can't be opened again, so each connection gets a new one.
        if (client != null && client.isOpen()) return;
        client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                WebsocketEvent event = new WebsocketEvent(message);
                if (event.getData().containsKey(SOCKET_ID))
                    socketID = String.valueOf(event.getData().get(SOCKET_ID));
                for (FleetWebsocketLister listener : listeners)
                    listener.onWebsocketMessage(event);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        client.connect();
    }
}
