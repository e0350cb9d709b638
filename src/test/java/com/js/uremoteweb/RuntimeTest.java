package com.js.uremoteweb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RuntimeTest {
    @BeforeAll
    static void home() throws IOException {
        TestServer.tempHome();
    }

    @Test
    void startServesAndStopCloses() throws Exception {
        TestServer server = TestServer.start();
        assertTrue(server.get("/api/status").getBoolean("discovering"));
        server.close();
        assertThrows(ConnectException.class, () -> server.send("GET", "/api/session", null));
    }

    @Test
    void sessionTokenOpensTheStatusSocket() throws Exception {
        try (TestServer server = TestServer.start()) {
            JSONObject session = server.get("/api/session");
            assertEquals(server.websocketPort, session.getInt("websocketPort"));
            BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
            WebSocketClient client = statusSocket(server, session.getString("token"), messages);
            assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
            boolean status = false;
            boolean meters = false;
            while (!(status && meters)) {
                JSONObject message = messages.poll(5, TimeUnit.SECONDS);
                if (message == null) throw new AssertionError("status socket went quiet");
                if ("meters".equals(message.optString("type"))) meters = true;
                else status |= message.has("devices") && message.has("transport");
            }
            client.closeBlocking();

            WebSocketClient refused = statusSocket(server, "wrong", new LinkedBlockingQueue<>());
            assertTrue(!refused.connectBlocking(5, TimeUnit.SECONDS) || !refused.isOpen());
        }
    }

    /** A status WebSocket client with the given token that queues the messages it receives. */
    private static WebSocketClient statusSocket(TestServer server, String token, BlockingQueue<JSONObject> messages) {
        return new WebSocketClient(URI.create("ws://127.0.0.1:" + server.websocketPort + "/status?token=" + token)) {
            @Override public void onOpen(ServerHandshake handshake) { }
            @Override public void onMessage(String message) { messages.add(new JSONObject(message)); }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception e) { }
        };
    }

    @Test
    void aboutReportsTheBuildVersion() throws Exception {
        try (TestServer server = TestServer.start()) {
            JSONObject about = server.get("/api/about");
            assertTrue(about.getString("version").matches("\\d+\\.\\d+\\.\\d+.*"), about.toString());
        }
    }
}
