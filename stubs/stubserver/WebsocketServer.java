// Replacement for the websocket server (outside code that can't be had): gives each connection an
// id of its own, sent as {"socket_id":"<id>"}, and relays every text message to every client.
// Start: see README.md; it listens on this machine only.
package stubserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class WebsocketServer extends WebSocketServer {

    private final AtomicInteger nextId = new AtomicInteger(1);
    private final List<String> received = new CopyOnWriteArrayList<>();

    public WebsocketServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    public List<String> getReceived() {
        return received;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String id = "ws" + nextId.getAndIncrement();
        conn.setAttachment(id);
        conn.send("{\"socket_id\":\"" + id + "\"}");
        System.out.println(id + " connected");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println(conn.getAttachment() + " closed");
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        received.add(message);
        System.out.println(conn.getAttachment() + ": " + message);
        broadcast(message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error: " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("Websocket server on ws://127.0.0.1:" + getPort());
    }

    public static void main(String[] args) {
        new WebsocketServer(Integer.parseInt(args[0])).start();
    }
}
