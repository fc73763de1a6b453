package ru.eltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** The rules the marker jobs rest on: the send checks, marker lines in their columns, deletes, routes and stored addresses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp", shadows = MarkerRulesTest.ShadowAddressBook.class)
public class MarkerRulesTest {

    /** The platform geocoder, answering with the address a test gives it. */
    @Implements(Geocoder.class)
    public static class ShadowAddressBook {
        static List<Address> answer = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answer;
        }
    }

    static Address address(String line) {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, line + ", Springfield, Country, 12345");
        a.setLocality("Springfield");
        a.setCountryName("Country");
        a.setPostalCode("12345");
        return a;
    }

    static String own(String column, int id) {
        return ServiceGPS.mySQL.getString("SELECT " + column + " FROM markers WHERE _id=" + id);
    }

    /** A marker line of this phone, posted to the server as another install of the app would; returns its uuid. */
    static String postOwnMarker(LatLng at) throws Exception {
        String dev = ServiceGPS.getDeviceIdJNI();
        return MarkerJobsTest.phone(dev, "mrk", "set", ";;" + dev + ";1;0;1;" + at.latitude + ";" + at.longitude + ";"
                + MarkerJobsTest.date(0) + ";" + MarkerJobsTest.date(3600000) + ";" + MarkerJobsTest.date(0)
                + ";en;1;0;;1;On foot;me;;$;;;;;0;0;0;;;Lost my keys", "");
    }

    /** The own-marker list fetched again, as the map does. */
    static void refreshOwnMarkers() {
        assertTrue(AppHarness.runUntil(() -> !ServiceGPS.markerCounter.on(), 20000));
        ServiceGPS.markerCounter.activate();
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.markerCounter.saved == 20 && !ServiceGPS.markerCounter.on(), 20000));
    }

    @After
    public void dropOwnMarkers() throws Exception {
        ServiceGPS.internet = true;
        new MarkerJobsTest().dropOwnMarkers();
    }

    /** Phone first; a transport already in use by an active own marker, which skips the marker limit; then the limit. */
    @Test
    public void sendChecksInTheHostsOrder() {
        MainActivity main = MarkerJobsTest.launchReady();
        main.findViewById(R.id.fabHelp).performClick();
        AppHarness.idle(500);
        MarkerHelpFragment2.myContent.setText("Flat tyre");
        int first = MarkerJobsTest.send(main);
        assertEquals(main.getString(R.string.dialog_foot), own("transport", first));
        assertTrue(AppHarness.runUntil(() -> MainActivity.frameMarker.getVisibility() == View.GONE, 10000));

        // a new process: a fresh draft with the same transport, and more own markers than allowed without an account
        MarkerHelpFragment.listPoints.clear();
        main.findViewById(R.id.fabHelp).performClick();
        AppHarness.idle(500);
        assertEquals(main.getString(R.string.dialog_foot), MarkerHelpFragment2.myTransport.getText().toString());
        assertEquals(ServiceGPS.getDeviceJNI(), MarkerHelpFragment2.myLogin.getText().toString());
        MarkerHelpFragment2.myContent.setText("Flat tyre again");
        for (int i = 0; i < 3; i++) {
            ServiceGPS.mySQL.queryTransactionNA("INSERT INTO markers (hards, fshow) VALUES ('" + ServiceGPS.getDeviceIdJNI() + "', 0)");
        }
        MarkerHelpFragment2.myPhone.setText("921");
        main.findViewById(R.id.action_reg_send).performClick();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.error_phone)));
        assertFalse(ServiceGPS.markerSetCounter.on());
        ShadowToast.reset();
        MarkerHelpFragment2.myPhone.setText("");
        main.findViewById(R.id.action_reg_send).performClick();
        assertEquals(main.getString(R.string.error_transport2), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        // another transport: now the limit counts
        main.onOptionsItemSelected(MainActivity.menu.findItem(R.id.action_filter));
        AppHarness.idle(300);
        DialogFragment vehicle = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_vehicle");
        ((RadioGroup) vehicle.getDialog().findViewById(R.id.groupRadio)).getChildAt(2).performClick(); // scooter
        AppHarness.idle(300);
        assertEquals(main.getString(R.string.dialog_scooter), MarkerHelpFragment2.myTransport.getText().toString());
        main.findViewById(R.id.action_reg_send).performClick();
        assertEquals(main.getString(R.string.error_nmarkers) + " 3", ShadowToast.getTextOfLatestToast());
        assertFalse(ServiceGPS.markerSetCounter.on());
        assertEquals(4, ServiceGPS.mySQL.getInt("SELECT count(*) FROM markers WHERE hards='" + ServiceGPS.getDeviceIdJNI() + "'"));
    }

    /** A waypoint removed in the panel is left out of the route: the kept one's leg starts at the marker. */
    @Test
    public void deletedWaypointIsNotRouted() {
        MainActivity main = MarkerJobsTest.launchReady();
        main.findViewById(R.id.fabHelp).performClick();
        AppHarness.idle(500);
        LatLng start = MainActivity.mMap.getCameraPosition().target;
        MarkerHelpFragment2.myContent.setText("Need a lift");
        MarkerJobsTest.searchPlace(main, (start.latitude + 0.2) + "," + (start.longitude + 0.2));
        LatLng kept = new LatLng(start.latitude + 0.01, start.longitude + 0.01);
        MarkerJobsTest.searchPlace(main, kept.latitude + "," + kept.longitude);
        assertEquals(3, MarkerHelpFragment2.nWayPoints());
        MarkerHelpFragment2.myPoints.setSelection(1);
        AppHarness.idle(300);
        MarkerHelpFragment2.myDel.performClick();
        AppHarness.idle(300);
        assertEquals(2, MarkerHelpFragment2.nWayPoints());

        int root = MarkerJobsTest.send(main);
        assertEquals(1, ServiceGPS.mySQL.getInt("SELECT count(*) FROM markers WHERE _id>" + root));
        double direct = ServiceGPS.myFunctions.geoDist(start.longitude, start.latitude, kept.longitude, kept.latitude);
        long dist = ServiceGPS.mySQL.getLongNA("SELECT dist FROM markers WHERE _id>" + root);
        assertEquals(direct, dist, direct * 0.05);
        // the stored route is the leg's steps, which draw again from the row
        assertTrue(ServiceGPS.mySQL.getString("SELECT route FROM markers WHERE _id>" + root).length() > 0);
    }

    /** A waypoint of an opened route moved on the map: each point's distance from the first sums the legs point to point. */
    @Test
    public void movedWaypointSumsTheLegs() {
        MainActivity main = MarkerJobsTest.launchReady();
        main.findViewById(R.id.fabHelp).performClick();
        AppHarness.idle(500);
        LatLng a = MainActivity.mMap.getCameraPosition().target;
        LatLng b = new LatLng(a.latitude + 0.1, a.longitude);
        MarkerHelpFragment2.myType.setSelection(1);
        MarkerHelpFragment2.myContent.setText("Need a lift");
        MarkerJobsTest.searchPlace(main, b.latitude + "," + b.longitude);
        MarkerJobsTest.searchPlace(main, (b.latitude + 0.1) + "," + b.longitude);
        int root = MarkerJobsTest.send(main);
        ServiceGPS.markerCounter.activate(); // the own markers again, the waypoints chained as the server holds them
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.markerCounter.saved == 20, 20000));
        MarkerJobsTest.closedPanel(main);
        MainActivity.mMap.performMarkerClick(MarkerJobsTest.mapMarker(String.valueOf(root)));
        AppHarness.idle(500);
        MarkerHelpFragment2.myPoints.setSelection(2);
        AppHarness.idle(300);
        LatLng c = new LatLng(b.latitude + 0.2, b.longitude);
        MainActivity.mMap.performCameraGesture(CameraUpdateFactory.newLatLng(c));
        AppHarness.idle(300);
        double legs = ServiceGPS.myFunctions.geoDist(a.longitude, a.latitude, b.longitude, b.latitude)
                + ServiceGPS.myFunctions.geoDist(b.longitude, b.latitude, c.longitude, c.latitude);
        assertEquals("~ " + ServiceGPS.myFunctions.float2str((float) legs / 1000, 1) + " " + main.getString(R.string.unit_km) + " "
                + main.getString(R.string.mess_frompoint1), MainActivity.activity.routeMarkers.get(2).getSnippet());
    }

    /** map/get and mrk/get replies: each field of a marker line in its column; the own list drops own rows the server lacks. */
    @Test
    public void serverLinesLandInTheirColumns() throws Exception {
        MainActivity main = MarkerJobsTest.launchReady();
        LatLng here = MainActivity.startMarker.getPosition();
        String[] other = MarkerJobsTest.otherUsersMarker(here.latitude + 0.01, here.longitude + 0.02);
        MarkerJobsTest.panTo(here);
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.mySQL.getInt("SELECT _id FROM markers WHERE uuid='" + other[1] + "'") > 0, 20000));
        int id = ServiceGPS.mySQL.getInt("SELECT _id FROM markers WHERE uuid='" + other[1] + "'");
        assertEquals(other[0], own("user_uuid", id));
        assertEquals(MarkerJobsTest.OTHER_PHONE, own("hards", id));
        assertEquals(here.latitude + 0.01, Double.parseDouble(own("lat", id)), 1e-4);
        assertEquals(here.longitude + 0.02, Double.parseDouble(own("lon", id)), 1e-4);
        long period = ServiceGPS.mySQL.getLongNA("SELECT dateend-datestart FROM markers WHERE _id=" + id);
        assertEquals(7200000, period, 2000);
        assertEquals("8", own("id_markers_type", id));
        assertEquals("On foot", own("transport", id));
        assertEquals("helper7", own("name", id));
        assertEquals("+7(921)123-45-67", own("phone", id));
        assertEquals("$", own("currency", id));
        assertEquals(150.0, Double.parseDouble(own("price", id)), 0.001);
        assertEquals("Nevsky 1", own("address", id));
        assertEquals("Need a tow", own("content", id));

        // own list: a marker this phone sent elsewhere comes in; an own row the server no longer has goes
        String sent = postOwnMarker(new LatLng(here.latitude - 0.01, here.longitude));
        String gone = UUID.randomUUID().toString();
        ServiceGPS.mySQL.queryTransactionNA("INSERT INTO markers (uuid, hards) VALUES ('" + gone + "', '" + ServiceGPS.getDeviceIdJNI() + "')");
        refreshOwnMarkers();
        assertEquals("Lost my keys", ServiceGPS.mySQL.getString("SELECT content FROM markers WHERE uuid='" + sent + "'"));
        assertEquals(0, ServiceGPS.mySQL.getInt("SELECT count(*) FROM markers WHERE uuid='" + gone + "'"));
        assertEquals(id, ServiceGPS.mySQL.getInt("SELECT _id FROM markers WHERE uuid='" + other[1] + "'"));
    }

    /** A second delete while one waits offline in its counter says it is still sending; nothing is lost. */
    @Test
    public void deleteWhileAnotherWaitsSaysSending() throws Exception {
        MainActivity main = MarkerJobsTest.launchReady();
        LatLng here = MainActivity.startMarker.getPosition();
        String uuid = postOwnMarker(new LatLng(here.latitude + 0.005, here.longitude));
        refreshOwnMarkers();
        String id = String.valueOf(ServiceGPS.mySQL.getInt("SELECT _id FROM markers WHERE uuid='" + uuid + "'"));
        assertTrue(AppHarness.runUntil(() -> MarkerJobsTest.mapMarker(id) != null, 10000));
        // stop showing it first: a hidden marker is deleted after a confirmation
        MarkerJobsTest.pressDelete(main, id);
        ((RadioGroup) VariantsDialog.dialog.findViewById(R.id.groupRadio)).getChildAt(0).performClick();
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.markerSetCounter.saved == 20 && !ServiceGPS.markerSetCounter.on(), 20000));
        ServiceGPS.internet = false;
        for (int i = 0; i < 2; i++) {
            MarkerJobsTest.pressDelete(main, id);
            MarkerJobsTest.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHarness.idle(100);
            assertTrue(ServiceGPS.markerDelCounter.on());
            assertEquals(main.getString(i == 0 ? R.string.tip_account : R.string.tip_sending), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(1, ServiceGPS.mySQL.getInt("SELECT count(*) FROM markers WHERE uuid='" + uuid + "'"));
    }

    /** A found address is kept in the route table and answers for the same place (within metres) without the geocoder. */
    @Test
    public void addressesAreStoredAndReused() {
        MainActivity main = MarkerJobsTest.launchReady();
        ShadowAddressBook.answer = Collections.singletonList(address("Main St 5"));
        String first = main.reverseGeoCode(main, 59.9, 30.3, 3);
        assertTrue(first, first.startsWith("Main St 5, Springfield"));
        AppHarness.idle(200);
        assertEquals(first, ServiceGPS.mySQL.getString("SELECT start_address FROM route WHERE lat1=59.9 AND lon1=30.3"));

        ShadowAddressBook.answer = Collections.singletonList(address("Other St 1"));
        assertEquals(first, main.reverseGeoCode(main, 59.90002, 30.3, 3));
        assertTrue(main.reverseGeoCode(main, 59.901, 30.3, 3).startsWith("Other St 1"));
    }
}
