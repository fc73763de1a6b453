/*
 * Feeds MyFirebaseMessagingService with RemoteMessages built from data maps, then checks the
 * effects: flags in Options.settingsAdd, entries in settingsAlerts, login and token fields, the
 * ServiceGPS counters, and rows in the markers table. start() launches the activity, waits for the
 * map settings, builds the push service and empties the alert list, so every count and index in a
 * test starts from zero. command() pairs a command with an alert and reports that alert's level.
 * Marker events are first posted as another device through AlertsJobsTest.otherDevice, then
 * announced by push so that the app fetches them.
 */
package ru.eltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/** Job 23: push messages handed to MyFirebaseMessagingService, each `add` command and alert, a new token; and the push formats. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Built in start(), so start() must run before any send.
     */
    private MyFirebaseMessagingService push;

    private MainActivity start() {
        MainActivity main = AppHarness.launch();
        // Waits up to 20 seconds for settingsFirst to become true, and fails the test otherwise.
        if (!AppHarness.runUntil(() -> ServiceGPS.myOptions.settingsFirst, 20000)) throw new AssertionError("no map");
        push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Cleared so that pushDataFormats can read alerts by index 0 to 3.
        ServiceGPS.myOptions.settingsAlerts.clear();
        return main;
    }

    /**
     * A null argument leaves its key out, which lets tests send messages with no type or no
     * command. The author "server" set here is the value pushDataFormats checks on a plain
     * message.
     */
    private static Map<String, String> data(String add, String type, String title, String message) {
        Map<String, String> m = new HashMap<>();
        if (add != null) m.put("add", add);
        if (type != null) m.put("type", type);
        if (title != null) m.put("title", title);
        if (message != null) m.put("message", message);
        m.put("recipient", "0");
        m.put("author", "server");
        m.put("hard", "");
        return m;
    }

    private void send(Map<String, String> data) {
        push.deliverMessage(new RemoteMessage(data));
    }

    /** Sends the command with an alert titled after it; the level of the alert it made, or 0 for none. */
    private int command(String add) {
        // An unchanged list size means the message made no alert, and the method then returns 0.
        // The [mrn] step relies on this, because its message text is not a valid event.
        int before = ServiceGPS.myOptions.settingsAlerts.size();
        send(data(add, "ALERT_TIP_MESSAGE", "title " + add, "text " + add));
        if (ServiceGPS.myOptions.settingsAlerts.size() == before) return 0;
        // The newest alert is the last one; its name is checked to prove it came from this
        // command.
        MyAlert a = ServiceGPS.myOptions.settingsAlerts.get(ServiceGPS.myOptions.settingsAlerts.size() - 1);
        assertEquals("title " + add, a.name);
        return a.type;
    }

    /**
     * Waiting for idle first means a later on() can only be true because the push started the
     * counter.
     */
    private static void waitIdle(ServiceGPS.MyCounter counter) {
        assertTrue(AppHarness.runUntil(() -> !counter.on(), 20000));
    }

    /**
     * Formats as UTC yyyy-MM-dd HH:mm:ss, the same shape that long2GMT produces in
     * OwnCodeRulesTest.
     */
    private static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** A help request another install posts; its uuid. Fields as the markers table, uuid first. */
    private static String postMarker(String hard, String uuid, double lat, double lon, String note) throws Exception {
        long now = System.currentTimeMillis();
        // All 30 fields default to empty, so the joined line always has 29 semicolons. An empty
        // uuid posts a new marker; passing the returned uuid, as the update step does, posts over
        // that marker.
        String[] f = new String[30];
        java.util.Arrays.fill(f, "");
        f[0] = uuid;
        f[3] = "1"; f[4] = "0"; f[5] = "0";
        f[6] = String.valueOf(lat); f[7] = String.valueOf(lon);
        // Starts now and ends one hour later.
        f[8] = utc(now); f[9] = utc(now + 3600000); f[10] = utc(now);
        f[11] = "en"; f[12] = "1"; f[13] = "3"; f[15] = "0"; f[17] = "Driver"; f[24] = "0"; f[25] = "0"; f[26] = "0";
        // The note is what the test later reads back from the note column to tell the first post
        // from the second.
        f[27] = note; f[29] = "";
        return AlertsJobsTest.otherDevice(hard, "", "mrk", "set", String.join(";", f));
    }

    @Test
    public void eachCommandIsCarriedOutAndMakesItsAlert() throws Exception {
        start();
        AlertsJobsTest.register("carol", "carolpass");
        AlertsJobsTest.logIn("carol", "carolpass");
        Options o = ServiceGPS.myOptions;

        // Each disable command adds its bracketed flag and the matching enable command removes it:
        // [dsb] with [enb], [yet] with [yon], [hof] with [hon].
        assertEquals(MyAlert.ALERT_WARNING, command("[dsb]"));
        assertTrue(o.settingsAdd.contains("[dsb]"));
        assertEquals(MyAlert.ALERT_NOTIFY, command("[enb]"));
        assertFalse(o.settingsAdd.contains("[dsb]"));
        assertEquals(MyAlert.ALERT_WARNING, command("[yet]"));
        assertTrue(o.settingsAdd.contains("[yet]"));
        command("[yon]");
        assertFalse(o.settingsAdd.contains("[yet]"));
        assertEquals(MyAlert.ALERT_WARNING, command("[mmc]"));
        assertEquals(MyAlert.ALERT_MESSAGE, command("[mfu]"));

        // Commands that fetch again what changed elsewhere start their counters.
        waitIdle(ServiceGPS.transCounter);
        command("[trl]");
        assertTrue(ServiceGPS.transCounter.on());
        // The [trl] command restarts the transport counter with the data ";".
        assertEquals(";", ServiceGPS.transCounter.getData());
        waitIdle(ServiceGPS.markerCounter);
        command("[mml]");
        assertTrue(ServiceGPS.markerCounter.on());
        waitIdle(ServiceGPS.accountCounter);
        command("[acc]");
        assertTrue(ServiceGPS.accountCounter.on());
        // Cleared first, so a true value afterwards shows that [avd] set it.
        Options.changeAvatar = false;
        command("[avd]");
        assertTrue(Options.changeAvatar);
        waitIdle(ServiceGPS.hardCounter);
        // A device tip with no command still starts hardCounter.
        send(data(null, "ALERT_TIP_DEVICES", "New device", "A device joined"));
        assertTrue(ServiceGPS.hardCounter.on());
        assertEquals(MyAlert.ALERT_TIP_DEVICES, o.settingsAlerts.get(o.settingsAlerts.size() - 1).idOper);

        // A new help request nearby is fetched and announced with a link to it; an update is fetched again; a removal deletes it.
        waitIdle(ServiceGPS.markerCounter);
        // A random device id, because events carrying this device's own id are ignored.
        String otherHard = UUID.randomUUID().toString();
        android.location.Location here = ServiceGPS.getMyLocation(true);
        String uuid = postMarker(otherHard, "", here.getLatitude() + 0.01, here.getLongitude(), "first");
        // Seven values plus a trailing semicolon make the 8 fields an event needs; the last field
        // is empty.
        String event = "1;" + uuid + ";" + otherHard + ";" + (here.getLatitude() + 0.01) + ";" + here.getLongitude() + ";"
                + utc(System.currentTimeMillis() + 3600000) + ";0;";
        // The message text is not an event, so no alert is made and the result is 0.
        assertEquals(0, command("[mrn]"));
        send(data("[mrn]", null, null, event));
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.mySQL.getStringNA("SELECT note FROM markers WHERE uuid='" + uuid + "'").equals("first"), 20000));
        // The announcement arrives after the fetch and links to the marker by its uuid.
        assertTrue(AppHarness.runUntil(() -> o.settingsAlerts.get(o.settingsAlerts.size() - 1).idOper == MyAlert.ALERT_TIP_MYMARKER, 20000));
        MyAlert announced = o.settingsAlerts.get(o.settingsAlerts.size() - 1);
        assertTrue(announced.oper.contains("href=\"" + uuid + "\""));
        postMarker(otherHard, uuid, here.getLatitude() + 0.01, here.getLongitude(), "second");
        waitIdle(ServiceGPS.markerCounter);
        send(data("[mru]", null, null, event));
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.mySQL.getStringNA("SELECT note FROM markers WHERE uuid='" + uuid + "'").equals("second"), 20000));
        // A removal carries the bare uuid as its message.
        send(data("[mrd]", null, null, uuid));
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.mySQL.getIntNA("SELECT COUNT(*) FROM markers WHERE uuid='" + uuid + "'") == 0, 20000));

        // Switched off elsewhere: the app logs out and keeps the login for the next log-in.
        assertEquals(MyAlert.ALERT_WARNING, command("[aof]"));
        // Logging out empties settingsUUID2, but settingsLastLogin keeps "carol".
        assertTrue(AppHarness.runUntil(() -> o.settingsUUID2.isEmpty(), 20000));
        assertEquals("carol", o.settingsLastLogin);
        assertEquals(MyAlert.ALERT_WARNING, command("[hof]"));
        assertTrue(o.settingsAdd.contains("[hof]"));
        command("[hon]");
        assertFalse(o.settingsAdd.contains("[hof]"));
        // With "[yet]" as the only flag, [yof] leaves settingsAdd empty.
        o.settingsAdd = "[yet]";
        assertEquals(MyAlert.ALERT_NOTIFY, command("[yof]"));
        assertEquals("", o.settingsAdd);

        // A new token is registered with the server (hrd/tkn) and the app joins the topic for all.
        waitIdle(ServiceGPS.tokenFCMSetCounter);
        push.onNewToken("token-" + UUID.randomUUID());
        // onNewToken clears the saved flag at once; tokenFCMSetCounter sets it back after the send
        // succeeds.
        assertFalse(o.settingsTokenFCMsave);
        assertTrue(AppHarness.runUntil(() -> o.settingsTokenFCMsave && ServiceGPS.tokenFCMSetCounter.saved == 20, 20000));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains(ServiceGPS.myOperations.TOPIC_ALL));
    }

    @Test
    public void pushDataFormats() {
        start();
        Options o = ServiceGPS.myOptions;
        java.util.List<MyAlert> alerts = o.settingsAlerts;

        // The alert's kind comes from the type key; an unknown one is a plain message.
        send(data(null, "ALERT_TIP_MYMARKER", "a", "m"));
        send(data(null, "ALERT_TIP_MYCOMPLAIN", "b", "m"));
        send(data(null, "SOMETHING_ELSE", "c", "m"));
        send(data(null, "ALERT_TIP_UPDATE", "u", "m"));
        assertEquals(4, alerts.size());
        assertEquals(MyAlert.ALERT_TIP_MYMARKER, alerts.get(0).idOper);
        assertEquals(MyAlert.ALERT_TIP_MYCOMPLAIN, alerts.get(1).idOper);
        assertEquals(MyAlert.ALERT_TIP_MESSAGE, alerts.get(2).idOper);
        assertEquals("server", alerts.get(2).author);
        assertEquals(MyAlert.ALERT_TIP_UPDATE, alerts.get(3).idOper);
        // The update alert is removed so the next checks start from 3 alerts.
        alerts.remove(3);

        // No data or no type makes no alert.
        send(new HashMap<>());
        // This message has a command but no type; like the empty map before it, it adds no alert,
        // so the count stays 3.
        send(data("[mfu]", null, "d", "m"));
        assertEquals(3, alerts.size());

        // Marker events: exactly 8 fields with numbers where numbers go, and not from this device; a removal names a 36-char uuid.
        String uuid = UUID.randomUUID().toString(), hard = UUID.randomUUID().toString(), end = utc(System.currentTimeMillis() + 3600000);
        // Each of these marker events is rejected, and the whole message is dropped, type
        // included. The first has only 7 fields because it lacks the trailing semicolon. The
        // second has "north" where the latitude goes. The third comes from this device. The fourth
        // is too short.
        send(data("[mrn]", "ALERT_TIP_MESSAGE", "f", "1;" + uuid + ";" + hard + ";59.9;30.3;" + end + ";0"));
        send(data("[mrn]", "ALERT_TIP_MESSAGE", "g", "1;" + uuid + ";" + hard + ";north;30.3;" + end + ";0;"));
        send(data("[mrn]", "ALERT_TIP_MESSAGE", "h", "1;" + uuid + ";" + ServiceGPS.getDeviceIdJNI() + ";59.9;30.3;" + end + ";0;"));
        send(data("[mru]", "ALERT_TIP_MESSAGE", "i", "1;" + uuid + ";" + hard + ";59.9;30.3"));
        assertEquals(0, ServiceGPS.myOperations.listServerEvents.size());
        assertEquals(3, alerts.size());
        // A removal that does not name a valid uuid still makes its alert, which appears at index
        // 3 named "k".
        send(data("[mrd]", "ALERT_TIP_MESSAGE", "k", "not a uuid"));
        assertEquals(4, alerts.size());
        assertEquals("k", alerts.get(3).name);
    }
}
