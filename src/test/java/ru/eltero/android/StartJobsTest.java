package ru.eltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

/** Jobs 1-3: the launch and first-run walk, the background service, an alert's notification; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private final List<Timer> mainTimers = new ArrayList<>();

    /**
     * Notes the timer of a MainActivity just opened. Its thread, like the service's, outlives the test; both are
     * stopped at the test's end, while the service's receiver is still registered with this test's application.
     */
    private MainActivity opened(MainActivity main) {
        mainTimers.add(MainActivity.mTimer);
        return main;
    }

    @After
    public void stopApp() {
        for (Timer timer : mainTimers) timer.cancel();
        AppHarness.reset();
    }

    /** Settings as stored (read without an Options, whose loading would reset the app's static settings). */
    private static List<Boolean> stored(String... keys) {
        SharedPreferences stored = AppHarness.app().getSharedPreferences(Options.APP_PREFERENCES, Context.MODE_PRIVATE);
        List<Boolean> l = new ArrayList<>();
        for (String key : keys) l.add(stored.getBoolean(key, false));
        return l;
    }

    private static LocationManager locations() {
        return (LocationManager) AppHarness.app().getSystemService(Context.LOCATION_SERVICE);
    }

    private static List<String> titles(int... ids) {
        List<String> l = new ArrayList<>();
        for (int id : ids) l.add(AppHarness.app().getString(id));
        return l;
    }

    /** Job 1: the launcher's first run walks all six steps, starts the service and opens the map with its drawer and menu. */
    @Test
    public void firstRunWalkOpensMapWithDrawerAndMenu() {
        AppHarness.reset();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(titles(R.string.start_title_web, R.string.start_title_gps, R.string.start_title_sd, R.string.start_title_cloud,
                R.string.start_title_start, R.string.start_title_review), AppHarness.walkFirstRun(splash, true));
        assertEquals(Arrays.asList(true, true, true, true, true, true), stored(Options.APP_PREFERENCES_START_WEB,
                Options.APP_PREFERENCES_START_GPS, Options.APP_PREFERENCES_START_SD, Options.APP_PREFERENCES_START_CLOUD,
                Options.APP_PREFERENCES_START_AUTO, Options.APP_PREFERENCES_START_REVIEW));

        MainActivity main = opened(AppHarness.waitForMain(splash));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.nav_registration).isVisible());
        assertFalse(drawer.findItem(R.id.nav_logout).isVisible());
        assertTrue(MainActivity.menu.findItem(R.id.action_alerts).isVisible());

        // The first run shows its help page; the toolbar's map item leads to the map with its buttons.
        assertTrue(AppHarness.runUntil(() -> main.flContent.getVisibility() == View.VISIBLE, 20000));
        assertEquals(drawer.findItem(R.id.nav_hello).getTitle().toString(), main.getSupportActionBar().getTitle().toString());
        main.findViewById(R.id.action_map).performClick();
        AppHarness.idle(500);
        assertTrue(main.flMap.isShown());
        assertTrue(main.findViewById(R.id.map).getHeight() > 0);
        assertTrue(main.findViewById(R.id.fabHelp).isShown());
        assertTrue(MainActivity.menu.findItem(R.id.action_filter).isVisible());
    }

    /**
     * Job 2: foreground notification, database from the schema, sensors, location, and the token and state from the
     * server; destroyed, the service polls no more.
     */
    @Test
    public void serviceRunsDatabaseSensorsLocationTokenAndState() throws Exception {
        SensorManager sensors = (SensorManager) AppHarness.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        opened(AppHarness.launch());
        ServiceGPS service = (ServiceGPS) ServiceGPS.myContext;

        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(AppHarness.app().getString(R.string.app_service), foreground.extras.getString(Notification.EXTRA_TITLE));

        File db = new File(ServiceGPS.myFunctions.externalCashDir("db"), "mydata.db");
        assertTrue(db.exists());
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name", null)) {
            List<String> tables = new ArrayList<>();
            while (c.moveToNext()) tables.add(c.getString(0));
            assertTrue(tables.toString(), tables.containsAll(Arrays.asList("chats", "markers", "mess", "route", "trans", "users")));
        }

        // A reading (the second one: every other one is skipped) counts as movement.
        assertTrue(shadowOf(sensors).hasListener(service, accelerometer));
        ServiceGPS.enableWork = false;
        for (int i = 0; i < 2; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{0f, 0f, SensorManager.GRAVITY_EARTH}).build());
        }
        assertTrue(ServiceGPS.enableWork);

        // hrd/tkn answered OK: the token is saved and the topic subscribed; lgn/stt answered (empty for an anonymous device).
        assertTrue(AppHarness.runUntil(() -> Options.settingsTokenFCMsave && ServiceGPS.tokenFCMSetCounter.saved == ServiceGPS.SAVE_ACCEPTED
                && FirebaseMessaging.getInstance().getTopics().contains(Operations.TOPIC_ALL), 20000));
        assertTrue(stored(Options.APP_PREFERENCES_TOKEN_FCM_SAVE).get(0));
        assertTrue(AppHarness.runUntil(() -> !ServiceGPS.stateCounter.on() && ServiceGPS.stateCounter.saved == ServiceGPS.SAVE_ACCEPTED, 20000));
        assertEquals("", ServiceGPS.myOptions.settingsAdd);

        // Location updates start on the service's fifth tick; a fix becomes the service's last location.
        LocationManager locations = locations();
        assertTrue(AppHarness.runUntil(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty(), 25000));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7512);
        fix.setLongitude(37.6184);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        AppHarness.idle(100);
        assertEquals(55.7512, ServiceGPS.lastLocation.getLatitude(), 1e-6);
        assertEquals(37.6184, ServiceGPS.lastLocation.getLongitude(), 1e-6);

        // Destroyed, the service stops polling on the main looper.
        AppHarness.reset();
        int polls = ServiceGPS.timer1;
        AppHarness.idle(60000);
        assertEquals(polls, ServiceGPS.timer1);
    }

    /** Job 3: an alert's notification, tapped, opens the splash with notivy_id and then the alert's dialog on the map screen. */
    @Test
    public void alertNotificationTapShowsTheAlert() {
        opened(AppHarness.launch());
        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_WARNING, "Road closed at km 12", "Detour through the village", 0);
        MyAlert alert = ServiceGPS.myOptions.settingsAlerts.get(ServiceGPS.myOptions.settingsAlerts.size() - 1);

        NotificationManager manager = (NotificationManager) AppHarness.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(alert.notify);
        assertNotNull(notification);
        assertEquals("Road closed at km 12", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(alert.notify, tap.getIntExtra("notivy_id", 0));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        MainActivity main = opened(AppHarness.waitForMain(splash));
        assertTrue(AppHarness.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("fragment_alert") != null, 20000));
        AppHarness.idle(100);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_alert");
        assertEquals("Road closed at km 12", ((TextView) dialog.getDialog().findViewById(R.id.title)).getText().toString());
    }

    /** Back on the first step closes the splash (the step's own cancel listener); no service starts. */
    @Test
    public void backOnFirstStepFinishesSplash() {
        AppHarness.reset();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        AppHarness.idle(100);
        DialogFragment step = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("fragment_rights");
        step.getDialog().onBackPressed();
        AppHarness.idle(100);
        assertTrue(splash.isFinishing());
        assertNull(AppHarness.startRequestedService());
        // destroyed, the splash no longer waits for a service to open the map
        controller.pause().stop().destroy();
        assertFalse(splash.handler.hasMessages(0));
    }

    /** On this API (35) the legacy storage permission is never granted and not needed: its step counts it granted and goes on. */
    @Test
    public void storageStepGoesOnWithoutTheLegacyPermission() {
        AppHarness.reset();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String sd = AppHarness.app().getString(R.string.start_title_sd);
        for (int i = 0; i < 10 && !stepTitle(splash).equals(sd); i++) {
            if (!AppHarness.answerPermissions(splash, false)) step(splash).getDialog().findViewById(R.id.buttonNext).performClick();
            AppHarness.idle(100);
        }
        assertEquals(View.VISIBLE, step(splash).getDialog().findViewById(R.id.textPermission).getVisibility());
        step(splash).getDialog().findViewById(R.id.buttonNext).performClick();
        AppHarness.idle(100);
        assertEquals(AppHarness.app().getString(R.string.start_title_cloud), stepTitle(splash));
        assertFalse(AppHarness.answerPermissions(splash, false));
    }

    private static DialogFragment step(SplashActivity splash) {
        return (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("fragment_rights");
    }

    private static String stepTitle(SplashActivity splash) {
        return ((TextView) step(splash).getDialog().findViewById(R.id.textTitle)).getText().toString();
    }

    /** The walk with every permission denied still starts the service and opens the map. */
    @Test
    public void deniedWalkStillOpensTheMap() {
        AppHarness.reset();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(titles(R.string.start_title_web, R.string.start_title_gps, R.string.start_title_sd, R.string.start_title_cloud,
                R.string.start_title_start, R.string.start_title_review), AppHarness.walkFirstRun(splash, false));
        assertEquals(Arrays.asList(true, true, true), stored(Options.APP_PREFERENCES_START_GPS, Options.APP_PREFERENCES_START_SD,
                Options.APP_PREFERENCES_START_REVIEW));
        MainActivity main = opened(AppHarness.waitForMain(splash));
        assertTrue(ServiceGPS.myStarted);
        assertNotNull(main.findViewById(R.id.map));
    }

    /**
     * Settings' "system" item stops the service and opens the launcher with setup=true: the walk starts at gps, and the
     * new service asks for location updates again.
     */
    @Test
    public void setupRelaunchWalksFromGpsAndRestartsLocation() {
        opened(AppHarness.launch());
        assertTrue(AppHarness.runUntil(() -> !shadowOf(locations()).getLocationUpdateListeners().isEmpty(), 25000));

        AppHarness.reset(); // the service stopped, as OptionsFragment does
        assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
        Intent setup = new Intent(AppHarness.app(), SplashActivity.class).putExtra("setup", true);
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class, setup).setup().get();
        assertEquals(titles(R.string.start_title_gps, R.string.start_title_sd, R.string.start_title_cloud, R.string.start_title_start),
                AppHarness.walkFirstRun(again, true));
        opened(AppHarness.waitForMain(again));
        assertEquals(Arrays.asList(true, true, true, true), stored(Options.APP_PREFERENCES_START_GPS, Options.APP_PREFERENCES_START_SD,
                Options.APP_PREFERENCES_START_CLOUD, Options.APP_PREFERENCES_START_AUTO));
        assertTrue(AppHarness.runUntil(() -> !shadowOf(locations()).getLocationUpdateListeners().isEmpty(), 25000));
    }

    /** A server error on the state fetch closes the state counter (SAVE_SERVER) and leaves the account counter alone. */
    @Test
    public void stateFetchServerErrorClosesStateCounter() {
        opened(AppHarness.launch());
        assertTrue(AppHarness.runUntil(() -> !ServiceGPS.stateCounter.on(), 20000));
        int sendState = ServiceGPS.sendCounter.saved;
        String address = Operations.API_ADDRESS;
        Operations.API_ADDRESS = Operations.API_ADDRESS1; // a path the server does not serve: 404
        try {
            assertTrue(ServiceGPS.stateCounter.activate());
            assertTrue(AppHarness.runUntil(() -> !ServiceGPS.stateCounter.on(), 20000));
        } finally {
            Operations.API_ADDRESS = address;
        }
        assertEquals(ServiceGPS.SAVE_SERVER, ServiceGPS.stateCounter.saved);
        assertEquals(sendState, ServiceGPS.sendCounter.saved);
    }
}
