/*
 * Drives the app's event logger under Robolectric. AppHarness starts the activity and its
 * JavaScript bridge, and each test writes rows through the bridge or straight into
 * DatabaseOperations. A LogServer on the loopback interface records what the logger uploads.
 * Uploads start on the connectivity broadcast that network(true) delivers, so those tests first
 * wait for the app's own start events to drain.
 */
package com.pelvitia.webviewframework.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnovia.fleethu_go.AppHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import stubserver.LogServer;

@RunWith(RobolectricTestRunner.class)
public class EventLogTest {

    private LogServer server;
    private AppHarness app;
    private DatabaseOperations database;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and getPort reports it. The logger URL is then
        // moved here from the closed port that the harness set.
        server = new LogServer(0);
        app = new AppHarness();
        app.activity.getLogger().setUrl("http://127.0.0.1:" + server.getPort() + "/mobilelog");
        database = new DatabaseOperations(app.activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<String> storedEvents() {
        return database.getAllData(0).stream().map(DatabaseLogItem::getEvent).collect(Collectors.toList());
    }

    private boolean received(String event) {
        // The server keeps only POSTs that carry all seven fields, so a match means the row was
        // accepted, not merely sent.
        return server.getRows().stream().anyMatch(row -> event.equals(row.optString("event")));
    }

    private void store(String event, long secondsAgo) throws LoggerException {
        DatabaseLogItem item = new DatabaseLogItem("info", event, "_");
        // Timestamps are seconds since the epoch, so secondsAgo moves the row into the past; for
        // example 6 * 24 * 3600 gives 518400 s.
        item.setTimeStamp(System.currentTimeMillis() / 1000 - secondsAgo);
        database.save(item);
    }

    @Test
    public void writelogUploadsTheRowAndDeletesIt() throws Exception {
        app.network(true);
        // Once the broadcast arrives, the app's own start events are uploaded too; waiting for an
        // empty store keeps them apart from the row under test.
        app.await(() -> storedEvents().isEmpty());
        app.bridge.writelog("info", "Tour", "{\"km\":3}");
        app.await(() -> received("Tour"));
        JSONObject row = server.getRows().stream().filter(r -> r.optString("event").equals("Tour")).findFirst().get();
        assertEquals("info", row.getString("level"));
        assertEquals("{\"km\":3}", row.getString("description"));
        // The key, serial and app URL are filled in by the app; the serial is the ANDROID_ID that
        // AppHarness sets.
        assertEquals("YOUR_API_KEY", row.getString("api-key"));
        assertEquals("device-1", row.getString("serial"));
        assertEquals("https://m.app.example/?app=hugo", row.getString("app"));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - row.getLong("timestamp")) < 60);
        // An accepted upload also deletes the row locally.
        app.await(() -> storedEvents().isEmpty());
    }

    @Test
    public void rowsWrittenTogetherAreEachSentOnce() {
        app.network(true);
        app.await(() -> storedEvents().isEmpty());
        for (int i = 0; i < 10; i++)
            app.bridge.writelog("info", "Stop" + i, "_");
        app.await(() -> storedEvents().isEmpty());
        List<String> sent = server.getRows().stream().map(row -> row.optString("event"))
                .filter(event -> event.startsWith("Stop")).sorted().collect(Collectors.toList());
        // An exact sorted list of ten fails on a lost or a duplicated upload, because the server
        // keeps every accepted POST.
        assertEquals(List.of("Stop0", "Stop1", "Stop2", "Stop3", "Stop4", "Stop5", "Stop6", "Stop7", "Stop8", "Stop9"), sent);
    }

    @Test
    public void rowsWaitForTheNetworkAndExpireAfterSevenDays() throws Exception {
        // The app's own events are logged from the first start on, resume included.
        assertTrue(storedEvents().containsAll(List.of("Create", "App start", "App resume")));
        // Seven days is 604800 s. The row 691200 s old is not among the stored events after the
        // save, while the one 518400 s old is. No connectivity broadcast is delivered in this
        // test, and the server receives nothing.
        store("old", 8 * 24 * 3600);
        store("recent", 6 * 24 * 3600);
        assertFalse(storedEvents().contains("old"));
        assertTrue(storedEvents().contains("recent"));
        assertTrue(server.getRows().isEmpty());
    }

    @Test
    public void sendlogSendsTheRowsOfTheLastHours() throws Exception {
        app.network(true);
        app.await(() -> storedEvents().isEmpty());
        store("three hours ago", 3 * 3600);
        store("half an hour ago", 1800);
        // With an argument of 1, only the row 1800 s old falls within the last 3600 s. The 10800 s
        // row is neither sent nor deleted.
        app.bridge.sendlog(1);
        app.await(() -> storedEvents().equals(List.of("three hours ago")));
        assertTrue(received("half an hour ago"));
        assertFalse(received("three hours ago"));
    }

    @Test
    public void rejectedRowIsKept() {
        // Without a description the row lacks a field and the server refuses it.
        app.bridge.writelog("info", "Bad", null);
        app.bridge.writelog("info", "Good", "_");
        app.network(true);
        // Bad and Good are written before the broadcast. Afterwards a store holding only Bad shows
        // that Good and the start events were removed while the refused row stayed.
        app.await(() -> storedEvents().equals(List.of("Bad")));
        assertTrue(received("Good"));
        assertFalse(received("Bad"));
    }

    @Test
    public void disablelogDropsTheRowsAndStopsLogging() {
        app.bridge.writelog("info", "Tour", "_");
        assertTrue(storedEvents().contains("Tour"));
        app.bridge.disablelog();
        assertTrue(storedEvents().isEmpty());
        app.activity.log("info", "Ignored", "_");
        assertTrue(storedEvents().isEmpty());
    }

    @Test
    public void disablelogWhileUploadingDropsTheRowsAndStaysOff() {
        app.network(true);
        for (int i = 0; i < 20; i++) {
            app.bridge.writelog("info", "Race" + i, "_");
            // Disabling after each write, with uploads running, checks two things: no Race row
            // survives, and loggerEnable, read with a default of true, ends up false.
            app.bridge.disablelog();
        }
        assertFalse(app.activity.getLocalStorage().getBoolean("loggerEnable", true));
        assertTrue(storedEvents().stream().noneMatch(event -> event.startsWith("Race")));
    }
}
