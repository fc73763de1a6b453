/*
 * Checks the app's own helper code against itself and against fixed values: distances and bounds,
 * the date text sent to the server, the hash and signature helpers, and the device id and name.
 * Each test runs against a ServiceGPS created in the @Before method and destroyed in the @After
 * method, because the static myFunctions, mySQL and JNI helpers the tests call are reached through
 * that service.
 */
package ru.eltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The rules the jobs rest on in the code written for the gaps: geometry, the server's date texts, the hash, the device. */
@RunWith(RobolectricTestRunner.class)
public class OwnCodeRulesTest {

    /**
     * Kept between the two lifecycle methods so that destroy is called on the same instance that
     * create built.
     */
    private ServiceController<ServiceGPS> service;

    @Before
    public void startService() {
        // Runs before the service is built, so the service's create sees the state that the reset
        // leaves.
        AppHarness.reset();
        service = Robolectric.buildService(ServiceGPS.class).create();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    @Test
    public void geometryAgreesWithItself() {
        Functions f = ServiceGPS.myFunctions;
        // Moscow to Saint Petersburg, about 634 km; the arguments are (lon, lat, lon, lat).
        assertEquals(634000, f.geoDist(37.6173, 55.7558, 30.3351, 59.9343), 5000);
        LatLng centre = new LatLng(55.75, 37.62);
        // The round trip from radius to bounds and back must return 120000 within 1 metre. The
        // north edge, on the centre's meridian, must lie 120 km away within 100 m, so the box edge
        // sits at the radius and not at the diagonal.
        LatLngBounds bounds = f.radius2bounds(centre, 120000);
        assertTrue(bounds.contains(centre));
        assertEquals(120000, f.bounds2radius(bounds, centre), 1);
        assertEquals(120000, f.geoDist(centre.longitude, centre.latitude, centre.longitude, bounds.northeast.latitude), 100);
    }

    @Test
    public void dateTextsForTheServerReadBack() {
        // Truncated to whole seconds because the text has no milliseconds; for example 1234 ms
        // becomes 1000 ms, so the read-back can be compared exactly.
        long now = System.currentTimeMillis() / 1000 * 1000;
        String text = ServiceGPS.myFunctions.long2GMT(now);
        assertTrue(text, text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Reading the text back must give the same instant, so writing and reading agree on the
        // time zone.
        assertEquals(now, ServiceGPS.mySQL.string2long2(text));
    }

    @Test
    public void hashAndDeviceAsTheServerExpects() {
        // A fixed digest for the input "abc" with mode 0.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", ServiceGPS.getHashJNI("abc", 0));
        String id = ServiceGPS.getDeviceIdJNI();
        // The id holds only letters, digits and hyphens, and two calls return the same value.
        assertTrue(id, id.matches("[0-9A-Za-z-]+"));
        assertEquals(id, ServiceGPS.getDeviceIdJNI());
        // The semicolon separates the fields of lines sent to the server, so the device name must
        // not contain one.
        assertFalse(ServiceGPS.getDeviceJNI().contains(";"));
        assertTrue(ServiceGPS.getSignJNI("part,oper", 2).matches("[0-9a-f]{64}"));
    }
}
