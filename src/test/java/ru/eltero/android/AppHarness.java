package ru.eltero.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/**
 * Test helper: plays the platform's part (starting the service and the activities the app asks for, the passing of
 * time on the main looper) while the app's own threads and the server replacement do their work.
 */
final class AppHarness {

    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    private static ServiceController<ServiceGPS> service;
    private static ShadowActivity.PermissionsRequest lastRequest;

    private AppHarness() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper run for the given time of its clock, and the app's other threads for a little real time. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(15);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the app until the condition holds; false when it does not within the given real time. */
    static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle(100);
        }
        return true;
    }

    /** Stops what an earlier test left running, so that each test starts the app anew. */
    static void reset() {
        LocalServer.start();
        if (service != null && ServiceGPS.myStarted) service.destroy();
        if (MainActivity.mTimer != null) MainActivity.mTimer.cancel();
        service = null;
        ServiceGPS.myStarted = false;
        ServiceGPS.mapReady = false;
    }

    /** Starts the service as the platform does for the intent the app started it with; null when none was started. */
    static ServiceGPS startRequestedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) return null;
        service = Robolectric.buildService(ServiceGPS.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /** Opens the activity of the given type that the given one started, as the platform does; null when it started none. */
    static <T extends Activity> T openStarted(Activity from, Class<T> type) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                ActivityController<T> controller = Robolectric.buildActivity(type, intent);
                return controller.setup().get();
            }
        }
        return null;
    }

    /** Answers the activity's newest system permission request, granted or denied; false when there is none new. */
    static boolean answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == lastRequest) return false;
        lastRequest = request;
        int[] results = new int[request.requestedPermissions.length];
        if (grant) shadowOf(app()).grantPermissions(request.requestedPermissions);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /**
     * Walks the first-run steps as a user does: Next on each step, each system permission request answered, until
     * the app starts its service (which is then started); returns the steps seen, in order.
     */
    static List<String> walkFirstRun(SplashActivity splash, boolean grant) {
        List<String> steps = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            idle(100);
            if (answerPermissions(splash, grant)) continue;
            if (startRequestedService() != null) return steps;
            DialogFragment step = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("fragment_rights");
            if (step == null || step.getDialog() == null) continue;
            steps.add(((TextView) step.getDialog().findViewById(R.id.textTitle)).getText().toString());
            step.getDialog().findViewById(R.id.buttonNext).performClick();
        }
        throw new AssertionError("the first-run walk did not start the service; steps: " + steps);
    }

    /**
     * Launches the app from its launcher with the first-run walk already answered and every permission granted, and
     * runs it until MainActivity's map is ready.
     */
    static MainActivity launch() {
        reset();
        shadowOf(app()).grantPermissions(PERMISSIONS);
        Options options = new Options(app());
        options.settingsStartWeb = options.settingsStartGps = options.settingsStartSd = true;
        options.settingsStartCloud = options.settingsStartAuto = options.settingsStartReview = true;
        options.saveSettings();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        startRequestedService();
        return waitForMain(splash);
    }

    /** Runs the splash screen until it opens MainActivity, then that until its map is ready. */
    static MainActivity waitForMain(SplashActivity splash) {
        if (!runUntil(splash::isFinishing, 20000)) throw new AssertionError("the splash screen did not open the map");
        MainActivity main = openStarted(splash, MainActivity.class);
        if (main == null || !runUntil(() -> ServiceGPS.mapReady, 20000)) throw new AssertionError("the map did not get ready");
        return main;
    }
}
