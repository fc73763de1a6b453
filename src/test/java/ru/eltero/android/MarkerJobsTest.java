package ru.eltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.widget.AutocompleteActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import localserver.LocalServer;

/** Jobs 17 to 20: create and edit a help marker, another user's marker, delete or stop showing, complain. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class MarkerJobsTest {

    static final String OTHER_PHONE = "0f1e2d3c-other-phone";

    // ---- helpers: the app after its first own-marker refresh, a place search, a second phone on the server ----

    static MainActivity launchReady() {
        // a new process: no draft kept from an earlier test (AppHarness.launch stops the earlier map screen's timer)
        MarkerHelpFragment.listPoints.clear();
        MainActivity main = AppHarness.launch();
        ServiceGPS.myOptions.settingsPrefixPhone = "7"; // the country code of the settings screen
        assertTrue("first mrk/get", AppHarness.runUntil(() -> ServiceGPS.markerCounter.saved == 20
                && ServiceGPS.myOptions.settingsTokenFCM.length() > 0, 30000));
        return main;
    }

    /** fabSearch, the place screen filled and confirmed (or left with back), its result handed back to the map. */
    static void searchPlace(MainActivity main, String position) {
        main.findViewById(R.id.fabSearch).performClick();
        AutocompleteActivity search = AppHarness.openStarted(main, AutocompleteActivity.class);
        assertNotNull(search);
        if (position == null) {
            search.onBackPressed();
        } else {
            ((EditText) search.getWindow().getDecorView().findViewWithTag("name")).setText("Place");
            ((EditText) search.getWindow().getDecorView().findViewWithTag("position")).setText(position);
            search.getWindow().getDecorView().findViewWithTag("ok").performClick();
        }
        main.onActivityResult(9876, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        AppHarness.idle(300);
    }

    /** Fills the open panel and presses Send; returns the root row id once the server's uuids are stored. */
    static int send(MainActivity main) {
        main.findViewById(R.id.action_reg_send).performClick();
        assertTrue("sending: " + ShadowToast.getTextOfLatestToast(), ServiceGPS.markerSetCounter.on());
        boolean stored = AppHarness.runUntil(() -> !ServiceGPS.markerSetCounter.on() && ServiceGPS.markerSetCounter.saved == 20, 30000);
        assertTrue("uuids stored: " + ServiceGPS.markerSetCounter.saved + " " + ShadowToast.getTextOfLatestToast() + " " + ServiceGPS.markerSetCounter.getData(), stored);
        return ServiceGPS.mySQL.getInt("SELECT max(_id) FROM markers WHERE id_markers_type!=10 AND hards='" + ServiceGPS.getDeviceIdJNI() + "'");
    }

    static String date(long offsetMillis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    /** A request of another phone to the server replacement, in the app's protocol; returns the reply text. */
    static String otherPhone(String part, String oper, String data, String user) throws Exception {
        return phone(OTHER_PHONE, part, oper, data, user);
    }

    static String phone(String hard, String part, String oper, String data, String user) throws Exception {
        String q = "part=" + part + "&oper=" + oper + "&item=&data=" + URLEncoder.encode(data, "UTF-8") + "&hard=" + hard
                + (user.isEmpty() ? "" : "&user=" + user) + "&sign=0";
        HttpsURLConnection c = (HttpsURLConnection) new URL(Operations.API_ADDRESS + "?" + q).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /** Another user (account "helper7" on another phone) posts a help marker near the given point; returns its uuid. */
    static String[] otherUsersMarker(double lat, double lon) throws Exception {
        String user = otherPhone("lgn", "ent", "helper7;" + LocalServer.sha256hex("secret1"), "").split(";")[0];
        if (user.length() != 36) user = otherPhone("lgn", "set", ";5;helper7;" + LocalServer.sha256hex("secret1") + ";h7@example.org;3;Driver;" + LocalServer.sha256hex("word"), "");
        String line = ";" + user + ";" + OTHER_PHONE + ";1;0;1;" + lat + ";" + lon + ";" + date(0) + ";" + date(7200000) + ";" + date(0)
                + ";en;8;0;;1;On foot;helper7;+7(921)123-45-67;$;150;;Nevsky 1;;0;0;0;;;Need a tow";
        return new String[]{user, otherPhone("mrk", "set", line, user)};
    }

    /** Whether the server holds a photo (item 1) of the owner: image/get answers with it. */
    static boolean serverHasPhoto(String owner) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(Operations.API_ADDRESS2 + "?part=image&oper=get&item=1&data="
                + URLEncoder.encode(owner + ";;", "UTF-8") + "&hard=" + OTHER_PHONE).openConnection();
        return c.getResponseCode() == 200;
    }

    static Marker mapMarker(String tag) {
        for (Marker m : MainActivity.mMap.getMarkers()) if (m.isVisible() && tag.equals(m.getTag())) return m;
        return null;
    }

    /**
     * The map fetches its viewport again (a user's pan), so that the server's markers come in. The map skips a viewport in
     * the same whole-degree cells as its last request, so the user looks elsewhere first.
     */
    static void panTo(LatLng latLng) {
        for (LatLng at : new LatLng[]{new LatLng(latLng.latitude + 3, latLng.longitude), latLng}) {
            MainActivity.mMap.performCameraGesture(CameraUpdateFactory.newLatLng(at));
            AppHarness.idle(600);
            MainActivity.mMap.performCameraGesture(CameraUpdateFactory.zoomTo(11));
            AppHarness.idle(600);
            MainActivity.mMap.performCameraGesture(CameraUpdateFactory.zoomTo(10));
            AppHarness.idle(600);
        }
    }

    /** Waits until the marker panel is fully closed (its expand button gone), as a tap on a marker needs. */
    static void closedPanel(MainActivity main) {
        assertTrue("panel closed", AppHarness.runUntil(() -> MainActivity.frameMarker.getVisibility() == View.GONE
                && main.findViewById(R.id.fabExpand).getVisibility() == View.GONE, 15000));
    }

    /** Once the panel is closed, a tap on the marker and its Delete item. */
    static void pressDelete(MainActivity main, String id) {
        closedPanel(main);
        MainActivity.mMap.performMarkerClick(mapMarker(id));
        AppHarness.idle(500);
        main.findViewById(R.id.action_reg_delete).performClick();
        AppHarness.idle(300);
    }

        static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** This phone's markers are removed from the server after each test, so that the next test starts without any. */
    @After
    public void dropOwnMarkers() throws Exception {
        String dev = ServiceGPS.getDeviceIdJNI();
        StringBuilder uuids = new StringBuilder();
        for (String line : phone(dev, "mrk", "get", "", "").split("\n\n")) {
            if (line.trim().length() >= 36) uuids.append(uuids.length() > 0 ? "," : "").append(line.trim().substring(0, 36));
        }
        if (uuids.length() > 0) phone(dev, "mrk", "del", uuids.toString(), "");
    }

    // ---- job 17 ----

    @Test
    public void createMarkerWithWaypointThenEditIt() throws Exception {
        MainActivity main = launchReady();
        main.findViewById(R.id.fabHelp).performClick();
        AppHarness.idle(500);
        assertEquals(View.VISIBLE, MainActivity.frameMarker.getVisibility());
        assertTrue(MarkerHelpFragment2.editing);
        LatLng start = MainActivity.mMap.getCameraPosition().target;
        MarkerHelpFragment2.myType.setSelection(1);
        MarkerHelpFragment2.myContent.setText("Battery is flat");
        MarkerHelpFragment2.myPhone.setText("9215556677");
        MarkerHelpFragment2.myPrice.setText("200");
        // the place search adds a waypoint while the marker is being edited
        searchPlace(main, (start.latitude + 0.05) + "," + (start.longitude + 0.05));
        assertEquals(2, MarkerHelpFragment2.nWayPoints());
        // a photo from the camera
        TransJobsTest.strip().getChildAt(TransJobsTest.strip().getChildCount() - 1).performClick();
        TransJobsTest.clickPopupItem(main.getResources().getStringArray(R.array.avatar_values)[0]);
        TransJobsTest.takePhoto(main);

        int root = send(main);
        assertTrue(root > 0);
        // the photo goes to the server under the marker's uuid (the first of mrk/set's reply)
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.saveImages.isEmpty() && !ServiceGPS.fileCounter.on(), 20000));
        assertTrue(serverHasPhoto(ServiceGPS.mySQL.getString("SELECT uuid FROM markers WHERE _id=" + root)));
        // the marker rows: root with the type, waypoint with the flag type, route and duration from the directions endpoint
        assertEquals(2, ServiceGPS.mySQL.getInt("SELECT count(*) FROM markers WHERE length(uuid)=36 AND _id>=" + root));
        assertEquals(2, ServiceGPS.mySQL.getInt("SELECT id_markers_type FROM markers WHERE _id=" + root));
        assertEquals("+7(921)555-66-77", ServiceGPS.mySQL.getString("SELECT phone FROM markers WHERE _id=" + root));
        assertEquals(10, ServiceGPS.mySQL.getInt("SELECT id_markers_type FROM markers WHERE _id>" + root));
        assertTrue(ServiceGPS.mySQL.getString("SELECT route FROM markers WHERE _id>" + root).length() > 0);
        assertTrue(ServiceGPS.mySQL.getInt("SELECT duration FROM markers WHERE _id>" + root) > 0);
        // the panel closes and the marker is on the map
        assertTrue(AppHarness.runUntil(() -> MainActivity.frameMarker.getVisibility() == View.GONE, 10000));
        Marker marker = mapMarker(String.valueOf(root));
        assertNotNull(marker);

        // the server holds both lines, the waypoint chained to the root (asked through the app: own markers again)
        ServiceGPS.markerCounter.activate();
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.markerCounter.saved == 20, 20000));
        String rootUuid = ServiceGPS.mySQL.getString("SELECT uuid FROM markers WHERE _id=" + root);
        assertEquals(1, ServiceGPS.mySQL.getInt("SELECT count(*) FROM markers WHERE id_markers_type=10 AND markers_uuid='" + rootUuid + "'"));

        // opening the own marker again edits it, with its waypoint
        closedPanel(main);
        MainActivity.mMap.performMarkerClick(mapMarker(String.valueOf(root)));
        AppHarness.idle(500);
        assertTrue(MarkerHelpFragment2.editing);
        assertEquals(2, MarkerHelpFragment.listPoints.size());
        assertEquals("Battery is flat", MarkerHelpFragment2.myContent.getText().toString());
        MarkerHelpFragment2.myContent.setText("Battery is flat, cables here");
        MarkerHelpFragment2.myPrice.setText(""); // no price any more
        send(main);
        assertEquals(0, ServiceGPS.mySQL.getInt("SELECT count(*) FROM markers WHERE price IS NOT NULL AND _id=" + root));
        assertEquals(2, ServiceGPS.mySQL.getInt("SELECT count(*) FROM markers WHERE _id>=" + root));
    }

    // ---- job 18 ----

    @Test
    public void anotherUsersMarker() throws Exception {
        MainActivity main = launchReady();
        // on the map, past the first run's help page: the panel is laid out, and its point spinner reports its selection
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.myOptions.settingsFirst, 20000));
        main.onOptionsItemSelected(MainActivity.menu.findItem(R.id.action_map));
        AppHarness.idle(300);
        LatLng here = MainActivity.startMarker.getPosition();
        String[] other = otherUsersMarker(here.latitude + 0.01, here.longitude + 0.01);
        panTo(here);
        assertTrue("map/get brought the marker", AppHarness.runUntil(() ->
                ServiceGPS.mySQL.getInt("SELECT _id FROM markers WHERE uuid='" + other[1] + "'") > 0, 20000));
        String id = String.valueOf(ServiceGPS.mySQL.getInt("SELECT _id FROM markers WHERE uuid='" + other[1] + "'"));
        assertTrue(AppHarness.runUntil(() -> mapMarker(id) != null, 10000));
        MainActivity.mMap.performMarkerClick(mapMarker(id));
        AppHarness.idle(500);
        assertFalse(MarkerHelpFragment2.editing);
        assertEquals("helper7", MarkerHelpFragment2.myLogin.getText().toString());
        assertEquals("$", MarkerHelpFragment2.myCurrency.getText().toString());

        // the owner's card: lgn/get fills the users row, then the card shows the login
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.mySQL.getInt("SELECT _id FROM users WHERE uuid='" + other[0] + "'") > 0, 20000));
        MarkerHelpFragment2.myLogin.performClick();
        AppHarness.idle(500);
        DialogFragment card = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_user_detail");
        assertNotNull(card);
        card.dismiss();

        // copy coordinates: four formats, the chosen one goes to the clipboard
        MarkerHelpFragment2.myCopy.performClick();
        AppHarness.idle(300);
        DialogFragment copy = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_copy");
        RadioButton format2 = copy.getDialog().findViewById(R.id.radio2);
        format2.performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(format2.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(format2.getText().toString(), MarkerHelpFragment2.myCoords.getText().toString());

        // call and share intents
        MarkerHelpFragment2.myCall1.performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getData().toString().startsWith("tel:"));
        MarkerHelpFragment2.myShare.performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
    }

    // ---- jobs 19 and 20 ----

    @Test
    public void stopShowingThenDeleteOwnMarker() throws Exception {
        MainActivity main = launchReady();
        main.findViewById(R.id.fabHelp).performClick();
        AppHarness.idle(500);
        MarkerHelpFragment2.myContent.setText("Out of fuel");
        LatLng start = MainActivity.mMap.getCameraPosition().target;
        searchPlace(main, (start.latitude + 0.05) + "," + start.longitude);
        int root = send(main);
        String uuid = ServiceGPS.mySQL.getString("SELECT uuid FROM markers WHERE _id=" + root);
        assertTrue(AppHarness.runUntil(() -> MainActivity.frameMarker.getVisibility() == View.GONE, 10000));

        // stop showing: VariantsDialog item 0 sends the row again with fshow 0
        pressDelete(main, String.valueOf(root));
        RadioGroup variants = VariantsDialog.dialog.findViewById(R.id.groupRadio);
        variants.getChildAt(0).performClick();
        AppHarness.idle(200);
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.markerSetCounter.saved == 20 && !ServiceGPS.markerSetCounter.on(), 20000));
        assertEquals(0, ServiceGPS.mySQL.getInt("SELECT fshow FROM markers WHERE _id=" + root));
        assertTrue("the hidden marker is redrawn in place, no other one added", mapMarker("0") == null);

        // delete: a hidden marker asks for confirmation, then mrk/del; the row and the map marker go
        assertTrue(AppHarness.runUntil(() -> MainActivity.frameMarker.getVisibility() == View.GONE, 10000));
        pressDelete(main, String.valueOf(root));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.mySQL.getInt("SELECT count(*) FROM markers WHERE _id=" + root) == 0, 20000));
        assertEquals(20, ServiceGPS.markerDelCounter.saved);
        // the server no longer has it: own markers asked again come back empty
        ServiceGPS.markerCounter.activate(uuid + ";" + ServiceGPS.getDeviceIdJNI());
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.markerCounter.saved == 20 && !ServiceGPS.markerCounter.on(), 20000));
        assertEquals(0, ServiceGPS.mySQL.getInt("SELECT count(*) FROM markers WHERE uuid='" + uuid + "'"));
        assertTrue(mapMarker(String.valueOf(root)) == null);
        // its waypoint went with it: the server holds no marker of this phone
        assertEquals("", phone(ServiceGPS.getDeviceIdJNI(), "mrk", "get", "", ""));
    }

    @Test
    public void complainAboutAMarker() throws Exception {
        MainActivity main = launchReady();
        LatLng here = MainActivity.startMarker.getPosition();
        String[] other = otherUsersMarker(here.latitude - 0.01, here.longitude - 0.01);
        panTo(here);
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.mySQL.getInt("SELECT _id FROM markers WHERE uuid='" + other[1] + "'") > 0, 20000));
        String id = String.valueOf(ServiceGPS.mySQL.getInt("SELECT _id FROM markers WHERE uuid='" + other[1] + "'"));
        assertTrue(AppHarness.runUntil(() -> mapMarker(id) != null, 10000));
        MainActivity.mMap.performMarkerClick(mapMarker(id));
        AppHarness.idle(500);
        main.findViewById(R.id.action_reg_complain).performClick();
        AppHarness.idle(300);
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.textSubject)).setText("Fake request");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.markerClnCounter.saved == 20, 20000));
        // the server passes the complaint on to the marker's author
        assertTrue(LocalServer.takeMessages(other[0]).toString().contains("Fake request"));
    }
}
