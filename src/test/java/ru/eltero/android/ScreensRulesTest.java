/*
 * Exercises the branches behind the drawer screens: refused and zero-radius saves, the speech test
 * with and without sound, the system item's relaunch, cleaning that is empty, already running or
 * started by the service alone, fresh, short and stale statistics, and the help page's language
 * fallback. Each test starts through ScreensJobsTest.start and uses its drawer, text and loaded
 * helpers. ReadyTextToSpeech is installed only for the speech test, giving it an engine that
 * initialises and has a voice.
 */
package ru.eltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The rules, branches and error paths the settings, cleaning, statistics and help screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreensRulesTest {

    /** The platform's speech engine: it connects, reports ready on the main thread and has a default voice. */
    @Implements(TextToSpeech.class)
    public static class ReadyTextToSpeech extends ShadowTextToSpeech {
        @Implementation
        protected int initTts() {
            // onInit is posted to the main looper rather than called inline, so the constructor
            // returns first and the app's listener runs only when the test lets the looper run.
            new Handler(Looper.getMainLooper()).post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
            return TextToSpeech.SUCCESS;
        }

        @Implementation
        protected Voice getDefaultVoice() {
            // A non-null en-US default voice; the final argument leaves the voice's feature set
            // null.
            return new Voice("en-us", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null);
        }
    }

    @Test
    public void settingsRefuseEmptyPrefixAndRadiusZeroSendsUpd() {
        MainActivity main = ScreensJobsTest.start();
        ServiceGPS.myOptions.settingsFilterCircle = true; // the map shows the help circle
        // Draws the circle now, so the refused save can be shown to leave exactly one circle.
        ServiceGPS.myOperations.helpCircle(new LatLng(ServiceGPS.myOptions.settingsMyLat, ServiceGPS.myOptions.settingsMyLon));
        ScreensJobsTest.drawer(main, R.id.nav_settings);
        OptionsFragment2.seekRadius.setProgress(0);
        // Progress 0 is labelled "no", meaning no help radius.
        assertEquals("no", OptionsFragment2.textRadius.getText().toString());

        // an empty phone prefix: the app's message, nothing stored, the screen stays
        OptionsFragment2.prefixPhone.setText("");
        main.findViewById(R.id.action_reg_send).performClick();
        assertEquals("Phone country code is required.", ShadowToast.getTextOfLatestToast());
        // Storage still holds radius 4, the value from before the form was edited, because the
        // save was refused.
        assertEquals(4, new Options(AppHarness.app()).settingsHelpRadius);
        assertEquals(1, MainActivity.mMap.getCircles().size());
        // The ard/upd counter is not armed either, so nothing went to the server.
        assertFalse(ServiceGPS.aroundSetCounter.on());

        // radius 0: the circle goes and the service tells the server with ard/upd "0", which it reads back as OK
        OptionsFragment2.prefixPhone.setText("7");
        main.findViewById(R.id.action_reg_send).performClick();
        assertEquals(0, new Options(AppHarness.app()).settingsHelpRadius);
        assertEquals(0, MainActivity.mMap.getCircles().size());
        // The counter's data is the new radius as text; SAVE_ACCEPTED arrives only after the
        // asynchronous answer, hence the wait.
        assertEquals("0", ServiceGPS.aroundSetCounter.getData());
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.aroundSetCounter.saved == ServiceGPS.SAVE_ACCEPTED, 20000));
        assertEquals(0, ServiceGPS.shockLastInterval);
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.workAPI == 0, 20000));
    }

    @Test
    @Config(shadows = ReadyTextToSpeech.class)
    public void speechTestSpeaksOrSaysNoSound() {
        MainActivity main = ScreensJobsTest.start();
        ScreensJobsTest.drawer(main, R.id.nav_settings);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Volume 0 on the music stream takes the no-sound branch: a toast, and no TextToSpeech is
        // created at all.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        OptionsFragment2.imageSpeech.performClick();
        assertEquals("Speech is not available on this device.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        OptionsFragment2.imageSpeech.performClick();
        // With sound, a progress dialog stays up while the engine starts and speaks; its closing
        // marks the end of the two phrases checked below.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(AppHarness.runUntil(() -> !progress.isShowing(), 20000));
        assertEquals(Arrays.asList("Attention, road help notice.", "This is a speech test."), tts.getSpokenTextList());

        // spoken alerts: the second, coming after the first was spoken and the speaking stopped, is spoken too
        for (String text : Arrays.asList("Road closed at km 12", "Detour through the village")) {
            ServiceGPS.myOperations.setAlert(MyAlert.ALERT_WARNING, "Road", text, 0, "", "", "", ServiceGPS.mySQL.longGMT(), true);
            // Passes only when the speech queue listSpeech is empty and this alert's text was the
            // last one spoken.
            assertTrue(text, AppHarness.runUntil(() -> Operations.listSpeech.isEmpty()
                    && text.equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()), 20000));
            // The pause lets speaking stop before the next alert, the case the loop's second pass
            // checks.
            AppHarness.idle(3000);
        }
    }

    @Test
    public void systemStopsServiceAndRelaunchesWithSetup() {
        MainActivity main = ScreensJobsTest.start();
        ScreensJobsTest.drawer(main, R.id.nav_settings);
        main.findViewById(R.id.action_reg_system).performClick();
        assertTrue(main.isFinishing());
        // The stopped-service record names the service the system item stopped.
        assertEquals(ServiceGPS.class.getName(), shadowOf(AppHarness.app()).getNextStoppedService().getComponent().getClassName());

        // openStarted builds the activity from the intent MainActivity started; the setup extra
        // must bring the rights step up within 5000 ms.
        SplashActivity splash = AppHarness.openStarted(main, SplashActivity.class);
        assertNotNull(splash);
        assertTrue(splash.getIntent().getBooleanExtra("setup", false));
        assertTrue(AppHarness.runUntil(() -> {
            DialogFragment step = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("fragment_rights");
            return step != null && step.getDialog() != null && step.getDialog().isShowing();
        }, 5000));
    }

    @Test
    public void cleaningNothingTickedRunningAndAutomatic() {
        MainActivity main = ScreensJobsTest.start();
        View form = ScreensJobsTest.drawer(main, R.id.nav_clear).getView();
        // With all three boxes cleared, sending skips the confirmation and returns to the map
        // without starting a cleaning.
        for (int id : new int[] {R.id.checkAvatars, R.id.checkMarkers, R.id.checkTasks}) ((CheckBox) form.findViewById(id)).setChecked(false);
        main.findViewById(R.id.action_reg_send).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ScreensJobsTest.backToMap(main));
        assertFalse(ServiceGPS.startCleaning);

        ScreensJobsTest.drawer(main, R.id.nav_clear);
        ServiceGPS.runCleaning = true; // a cleaning under way
        // runCleaning is set only around this click, so the already-running branch is taken; it is
        // then cleared.
        main.findViewById(R.id.action_reg_send).performClick();
        ServiceGPS.runCleaning = false;
        assertEquals("Cleaning is already running.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The server address changed since the last run of a logged-in app: the service cleans other users'
        // markers by itself, in a process that never opened the cleaning screen.
        ContentValues row = new ContentValues();
        row.put("uuid", "f0000000-0000-4000-8000-000000000002");
        row.put("hards", "another-device");
        row.put("dateend", ServiceGPS.mySQL.longGMT() + 24 * 3600 * 1000L);
        ServiceGPS.mySQL.getWritableDatabase().insert("markers", null, row);
        ServiceGPS.myOptions.settingsAPIaddress = "https://old.example.org/";
        ServiceGPS.myOptions.settingsUUID2 = "a0000000-0000-4000-8000-000000000003";
        // saveSettings writes these values to storage, where the next launch reads them.
        ServiceGPS.myOptions.saveSettings();
        // Clearing the fragment's static boxes gives the state of a process where the cleaning
        // screen was never built; the automatic cleaning must not depend on them.
        CleaningFragment2.checkAvatars = CleaningFragment2.checkMarkers = CleaningFragment2.checkTasks = null;
        AppHarness.launch();
        assertTrue(AppHarness.runUntil(() -> DatabaseUtils.queryNumEntries(ServiceGPS.mySQL.getReadableDatabase(), "markers",
                "hards=?", new String[] {"another-device"}) == 0, 15000));
        assertEquals("", ServiceGPS.myOptions.settingsUUID2);
    }

    @Test
    public void statisticsFreshStaleAndShort() {
        MainActivity main = ScreensJobsTest.start();
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The stored time is UTC in this pattern, the form the screen uses to judge how old the
        // figures are.
        gmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = gmt.format(new Date());

        // fresh figures are shown without asking the server (once the start's own fetch is over)
        assertTrue(AppHarness.runUntil(() -> !ServiceGPS.statCounter.on(), 20000));
        ServiceGPS.myOptions.settingsStat = now + "\t5\t4\t3\t2\t1\t6\t7\t8";
        View view = ScreensJobsTest.drawer(main, R.id.nav_stat).getView();
        assertFalse(ServiceGPS.statCounter.on());
        assertEquals("7", ScreensJobsTest.text(view, R.id.textMoto));
        assertEquals("8", ScreensJobsTest.text(view, R.id.textCars));
        assertTrue(ScreensJobsTest.text(view, R.id.textTitle).startsWith("Statistics on "));

        // eight fields: cars and motorcycles unknown, the title says so
        ServiceGPS.myOptions.settingsStat = now + "\t5\t4\t3\t2\t1\t6\t7";
        // Eight fields are too few for motorcycles and cars. textVelo still shows field 6, but
        // textMoto and textCars both show "?" although field 7 exists, and the title reverts to no
        // data.
        StatFragment.showData();
        assertEquals("6", ScreensJobsTest.text(view, R.id.textVelo));
        assertEquals("?", ScreensJobsTest.text(view, R.id.textMoto));
        assertEquals("?", ScreensJobsTest.text(view, R.id.textCars));
        assertEquals("Statistics on (no data)", ScreensJobsTest.text(view, R.id.textTitle));

        // figures older than 15 minutes are fetched again
        ScreensJobsTest.drawer(main, R.id.nav_about);
        // Sixteen minutes back is just past the limit. The wait ends once a new fetch has replaced
        // the stored time and textAccounts shows the new field 3.
        String old = gmt.format(new Date(System.currentTimeMillis() - 16 * 60 * 1000));
        ServiceGPS.myOptions.settingsStat = old + "\t5\t4\t3\t2\t1\t6\t7\t8";
        View stale = ScreensJobsTest.drawer(main, R.id.nav_stat).getView();
        assertTrue(AppHarness.runUntil(() -> !ServiceGPS.myOptions.settingsStat.startsWith(old)
                && ScreensJobsTest.text(stale, R.id.textAccounts).equals(ServiceGPS.myOptions.settingsStat.split("\t")[3]), 20000));
    }

    @Test
    @Config(qualifiers = "ru")
    public void helpPageFallsBackToEnglish() {
        MainActivity main = ScreensJobsTest.start();
        assertEquals("ru", ServiceGPS.myFunctions.getLanguage(true));
        // Under the ru qualifier the reported language is Russian, yet the expected help page is
        // the English file.
        assertEquals("file:///android_asset/help_en.htm", ScreensJobsTest.loaded(ScreensJobsTest.drawer(main, R.id.nav_help)));
    }
}
