/*
 * Drives the launched app through its map features against the server replacement. These are the
 * own marker following GPS fixes or a map tap, another user's marker fetched onto the map and
 * opened, place search by typed coordinates, the filter and vehicle dialogs, and the around count
 * in the toolbar title. Each test starts through MarkerJobsTest.launchReady and waits on the app's
 * threads with AppHarness.runUntil.
 */
package ru.eltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 7: the map, place search, the filter and vehicle dialogs, around. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class MapJobsTest {

    @After
    public void dropOwnMarkers() throws Exception {
        // A fresh MarkerJobsTest is made only to reuse its cleanup, which lists this phone's
        // markers through mrk/get and deletes them with mrk/del.
        new MarkerJobsTest().dropOwnMarkers();
    }

    /** The platform delivers a GPS fix to whatever listens (the service, once it has started its updates); true. */
    static boolean gpsFix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(ServiceGPS.locationManager).simulateLocation(fix);
        // Returning true lets a call sit inside a runUntil condition joined by &&, so a new fix is
        // sent on every poll, about each 100 ms of main-looper time.
        return true;
    }

    /** Another user's help marker near the given point, brought by map/get onto the map; its row id. */
    static String otherMarkerShown(LatLng near) throws Exception {
        // The marker sits 0.01 degrees north and east of the point; other[1] is the server's reply
        // to mrk/set, matched below against the uuid column.
        String[] other = MarkerJobsTest.otherUsersMarker(near.latitude + 0.01, near.longitude + 0.01);
        MarkerJobsTest.panTo(near);
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.mySQL.getInt("SELECT _id FROM markers WHERE uuid='" + other[1] + "'") > 0, 20000));
        String id = String.valueOf(ServiceGPS.mySQL.getInt("SELECT _id FROM markers WHERE uuid='" + other[1] + "'"));
        assertTrue(AppHarness.runUntil(() -> MarkerJobsTest.mapMarker(id) != null, 10000));
        return id;
    }

    @Test
    public void mapFollowsLocationOrTapAndShowsServerMarkers() throws Exception {
        MainActivity main = MarkerJobsTest.launchReady();
        // the own marker follows the service's location
        assertTrue(AppHarness.runUntil(() -> gpsFix(59.90, 30.40) && Math.abs(MainActivity.startMarker.getPosition().latitude - 59.90) < 1e-4, 30000));
        // a tap on the map switches to a manual position, saved in the settings
        MainActivity.mMap.performMapClick(new LatLng(59.95, 30.30));
        // The tap sets settingsItSelf on the service's live options and stores the position, which
        // a fresh Options read from storage shows as 59.95.
        assertTrue(ServiceGPS.myOptions.settingsItSelf);
        assertEquals(59.95, MainActivity.startMarker.getPosition().latitude, 1e-6);
        assertEquals(59.95f, new Options(AppHarness.app()).settingsMyLat, 1e-4);
        // This condition is never true, so the call only keeps sending fixes at 59.80 for about 7
        // s; the marker must stay at the tapped 59.95.
        AppHarness.runUntil(() -> !gpsFix(59.80, 30.50), 7000);
        assertEquals(59.95, MainActivity.startMarker.getPosition().latitude, 1e-6);

        // another user's marker comes from map/get through the clustering stand-in (the last request long ago); a tap opens its panel
        main.requestApiTime -= 501000;
        String id = otherMarkerShown(new LatLng(59.95, 30.30));
        MainActivity.mMap.performMarkerClick(MarkerJobsTest.mapMarker(id));
        AppHarness.idle(500);
        assertEquals(View.VISIBLE, MainActivity.frameMarker.getVisibility());
        // MarkerHelpFragment.tag holds the row id of the opened marker, and its first point
        // carries the content that helper7 posted.
        assertEquals(id, MarkerHelpFragment.tag);
        assertEquals("Need a tow", MarkerHelpFragment.listPoints.get(0).getString("content"));
    }

    @Test
    public void placeSearchMovesCameraAndReportsCancelAndError() {
        MainActivity main = MarkerJobsTest.launchReady();
        LatLng here = MainActivity.mMap.getCameraPosition().target;
        // The position is typed as "lat,lon": a camera at 59.95,30.30 gives roughly "60.15,30.1".
        // Only the latitude is checked.
        MarkerJobsTest.searchPlace(main, (here.latitude + 0.2) + "," + (here.longitude - 0.2));
        assertEquals(here.latitude + 0.2, MainActivity.mMap.getCameraPosition().target.latitude, 1e-6);
        MarkerJobsTest.searchPlace(main, "not a place");
        assertEquals(main.getString(R.string.error_place), ShadowToast.getTextOfLatestToast());
        // while a marker is edited a cancel says no waypoint was added
        main.findViewById(R.id.fabHelp).performClick();
        AppHarness.idle(500);
        // A null position presses back on the place screen, so a cancel result reaches
        // onActivityResult while the new marker is open.
        MarkerJobsTest.searchPlace(main, null);
        assertEquals(main.getString(R.string.error_nowaypoint), ShadowToast.getTextOfLatestToast());
        assertEquals(1, MarkerHelpFragment2.nWayPoints());
    }

    @Test
    public void filterAndVehicleDialogs() throws Exception {
        MainActivity main = MarkerJobsTest.launchReady();
        String id = otherMarkerShown(MainActivity.startMarker.getPosition());
        DialogFragment filter = filter(main);
        ((Switch) filter.getDialog().findViewById(R.id.switchTraffic)).setChecked(true);
        ((Switch) filter.getDialog().findViewById(R.id.switchCircle)).setChecked(true);
        filter.dismiss();
        AppHarness.idle(300);
        assertTrue(MainActivity.mMap.isTrafficEnabled());
        assertEquals(1, MainActivity.mMap.getCircles().size());
        Options saved = new Options(AppHarness.app());
        assertTrue(saved.settingsFilterTraffic && saved.settingsFilterCircle);
        // traffic switched off again: the help markers follow the help switch, still on
        filter = filter(main);
        ((Switch) filter.getDialog().findViewById(R.id.switchTraffic)).setChecked(false);
        filter.dismiss();
        AppHarness.idle(300);
        assertFalse(MainActivity.mMap.isTrafficEnabled());
        assertNotNull(MarkerJobsTest.mapMarker(id));

        // The action_filter menu item opens the vehicle dialog, not the filter; the filter comes
        // from fabState.
        main.onOptionsItemSelected(MainActivity.menu.findItem(R.id.action_filter));
        AppHarness.idle(300);
        DialogFragment vehicle = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_vehicle");
        RadioGroup group = vehicle.getDialog().findViewById(R.id.groupRadio);
        group.getChildAt(2).performClick(); // scooter
        AppHarness.idle(300);
        assertEquals(-3, ServiceGPS.myOptions.settingsVehicleItself);
        assertEquals(-3, new Options(AppHarness.app()).settingsVehicleItself);
        // The radio choice alone closes the vehicle dialog; no confirm button is pressed.
        assertFalse(vehicle.isAdded());
    }

    /**
     * Opens the filter dialog from fabState and returns it by its tag. The switches set on it show
     * on the map once the caller dismisses it.
     */
    static DialogFragment filter(MainActivity main) {
        main.findViewById(R.id.fabState).performClick();
        AppHarness.idle(300);
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_filter");
    }

    @Test
    public void aroundCountInTitle() {
        MainActivity main = MarkerJobsTest.launchReady();
        // gpsFix inside the condition keeps feeding a position until the ard/set counter has saved
        // 20, the value these tests wait for after an exchange.
        assertTrue("ard/set", AppHarness.runUntil(() -> gpsFix(59.93, 30.31) && ServiceGPS.aroundSetCounter.saved == 20, 30000));
        assertTrue("ard/get answered", AppHarness.runUntil(() -> ServiceGPS.aroundCounter.saved == 20 && ServiceGPS.around >= 0, 30000));
        // the first-run help page is up; back on the map the title shows the count
        main.onOptionsItemSelected(MainActivity.menu.findItem(R.id.action_map));
        // The title must read the count, a space and app_around; with around at 3 it starts "3 ".
        boolean shown = AppHarness.runUntil(() -> MainActivity.toolbar.getTitle().toString()
                .equals(ServiceGPS.around + " " + main.getString(R.string.app_around)), 15000);
        assertTrue(MainActivity.toolbar.getTitle() + " / " + ServiceGPS.around + " " + ServiceGPS.aroundAge, shown);
    }
}
