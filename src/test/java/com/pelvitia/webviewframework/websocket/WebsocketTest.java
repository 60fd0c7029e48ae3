/*
 * Tests the websocket bridge against a local WebsocketServer. setUp connects and waits until the
 * page is told its socket id. The tests then check messages in both directions, the token message,
 * and a reconnect after the network drops and returns.
 */
package com.pelvitia.webviewframework.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnovia.fleethu_go.AppHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.WebsocketServer;

@RunWith(RobolectricTestRunner.class)
public class WebsocketTest {

    private WebsocketServer server;
    private AppHarness app;

    @Before
    public void setUp() {
        server = new WebsocketServer(0);
        server.start();
        app = new AppHarness();
        // The server binds asynchronously, so its port is read only once it is above 0.
        app.await(() -> server.getPort() > 0);
        app.bridge.enableWebsocket("ws://127.0.0.1:" + server.getPort());
        // Waiting for this script means the connection is open before any test runs.
        app.awaitScript("setSocketID('ws1')");
    }

    @After
    public void tearDown() throws InterruptedException {
        server.stop(1000);
    }

    @Test
    public void messagesGoBothWays() {
        assertEquals("ws1", app.bridge.getSocketID());
        app.bridge.wsSend("{\"a\":1}");
        // The server's reply reaches the page as a wsReceived call with the same text.
        app.awaitScript("wsReceived('{\"a\":1}')");
        assertEquals("{\"a\":1}", server.getReceived().get(0));
        assertTrue(app.scripts.contains("writeDebug('Native send: {\"a\":1}')"));
        // Disabling clears the socket id to an empty string.
        app.bridge.dissableWebsocket();
        assertEquals("", app.bridge.getSocketID());
    }

    @Test
    public void setSocketTokenSendsOneMessage() throws Exception {
        app.bridge.setSocketToken("7", "driver", "t0k3n");
        app.await(() -> !server.getReceived().isEmpty());
        JSONObject message = new JSONObject(server.getReceived().get(0));
        assertEquals("7", message.getString("id"));
        assertEquals("driver", message.getString("name"));
        assertEquals("t0k3n", message.getString("token"));
    }

    @Test
    public void closesWithoutNetworkAndConnectsAgain() {
        app.network(true);
        app.network(false);
        // Losing the network closes the connection on the server side. When the network returns, a
        // new connection is made and the page gets the next id, ws2.
        app.await(() -> server.getConnections().isEmpty());
        app.network(true);
        app.awaitScript("setSocketID('ws2')");
        assertEquals("ws2", app.bridge.getSocketID());
    }
}
