/*
 * Drives the running app through its drawer screens and checks what each one leaves behind: stored
 * settings, map circles, deleted files and rows, fetched statistics, status icons and started
 * intents. Every test begins with start, which waits for the first-run help page so that a later
 * drawer tap is not replaced by it. drawer then taps a menu item and returns whatever fragment
 * fills flContent. Several tests end with backToMap, which relies on MainActivity's own timer to
 * return to the map. ScreensRulesTest reuses these static helpers, so their waits are shared by
 * both classes.
 */
package ru.eltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

/** Jobs 24 to 29: the drawer's other screens (settings, cleaning, statistics, about, help pages, share). */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest {

    /** Launches the app and lets it show its first-run help page, so that later screens are not replaced by it. */
    static MainActivity start() {
        // Both conditions must hold before returning: settingsFirst set and a fragment already in
        // flContent. A drawer tap made earlier could be replaced by the first-run page; a timeout
        // after 20000 ms fails the test here.
        MainActivity main = AppHarness.launch();
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.myOptions.settingsFirst
                && main.getSupportFragmentManager().findFragmentById(R.id.flContent) != null, 20000));
        return main;
    }

    /** Taps a drawer item. */
    static Fragment drawer(MainActivity main, int id) {
        // performIdentifierAction runs the item's handler without opening the drawer; the idle
        // lets the fragment transaction commit before flContent is read.
        main.navigationView.getMenu().performIdentifierAction(id, 0);
        AppHarness.idle(100);
        return main.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /**
     * id must name a TextView or a subclass under root; CheckBox qualifies, which is how the
     * cleaning test reads a box's label.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for a MainActivity timer tick that goes back to the map. */
    static boolean backToMap(MainActivity main) {
        // Returns false when the map frame is not visible within 20000 ms, so callers assert on
        // the result.
        return AppHarness.runUntil(() -> main.findViewById(R.id.flMap).getVisibility() == View.VISIBLE, 20000);
    }

    @Test
    public void settingsSaveRadiusSpeechAndPhonePrefix() {
        MainActivity main = start();
        // With this flag set, the saved radius is drawn as a circle on the map, which the
        // getCircles checks below rely on.
        ServiceGPS.myOptions.settingsFilterCircle = true; // the map shows the help circle
        assertTrue(drawer(main, R.id.nav_settings) instanceof OptionsFragment);
        // Progress and label are tied together: progress 2 gives "8 km". After saving, storage
        // holds the index 2 while the circle is 8000 m, so the stored value is an index, not
        // metres.
        assertEquals("30 km", OptionsFragment2.textRadius.getText().toString());

        OptionsFragment2.seekRadius.setProgress(2);
        assertEquals("8 km", OptionsFragment2.textRadius.getText().toString());
        OptionsFragment2.prefixPhone.setText("49");
        OptionsFragment2.swithPhone.setChecked(true);
        // The switch is flipped from whatever state it holds, so slow is the expected new value;
        // the check right after shows the click updates Operations.voiceSlow before any save.
        boolean slow = !OptionsFragment2.swithSlowSpeech.isChecked();
        OptionsFragment2.swithSlowSpeech.performClick();
        assertEquals(slow ? 1 : 0, Operations.voiceSlow);
        OptionsFragment2.spinnerSpeech.setSelection(2);
        // The toolbar's send item saves the form. The checks read the settings back through a new
        // Options, so they come from storage rather than the in-memory settings.
        main.findViewById(R.id.action_reg_send).performClick();

        assertTrue(ShadowToast.showedToast("Saved."));
        Options saved = new Options(AppHarness.app());
        assertEquals(2, saved.settingsHelpRadius);
        assertEquals("49", saved.settingsPrefixPhone);
        assertTrue(saved.settingsSavePhone);
        assertEquals(slow, saved.settingsSlowSpeech);
        assertEquals(2, saved.settingsSpeechAlerts);
        assertEquals(1, MainActivity.mMap.getCircles().size());
        assertEquals(8000, MainActivity.mMap.getCircles().get(0).getRadius(), 1);
        // Besides drawing the circle, saving also moves the camera, expected at zoom 11 for this
        // radius.
        assertEquals(11, MainActivity.mMap.getCameraPosition().zoom, 0);
        assertTrue(backToMap(main));
    }

    @Test
    public void cleaningDeletesCacheForeignMarkersAndTasks() throws Exception {
        MainActivity main = start();
        File thumbs = new File(ServiceGPS.myFunctions.externalCashDir("thumbs"));
        // Two empty files make the expected count 2, both in the box label and in the finishing
        // alert.
        assertTrue(new File(thumbs, "a.jpg").createNewFile() && new File(thumbs, "b.jpg").createNewFile());
        ContentValues row = new ContentValues();
        row.put("uuid", "f0000000-0000-4000-8000-000000000001");
        row.put("hards", "another-device");
        row.put("lat", 55.75);
        row.put("lon", 37.61);
        // dateend is now plus 86400000 ms on the database's GMT clock, so the foreign marker is
        // still live when the cleaning runs.
        row.put("dateend", ServiceGPS.mySQL.longGMT() + 24 * 3600 * 1000L);
        ServiceGPS.mySQL.getWritableDatabase().insert("markers", null, row);
        ContentValues car = new ContentValues();
        car.put("uuid", "f0000000-0000-4000-8000-000000000002");
        car.put("hards", "another-device");
        // A transport row with the same foreign hards value; at the end both tables must hold no
        // rows for that device.
        ServiceGPS.mySQL.getWritableDatabase().insert("trans", null, car);

        View form = drawer(main, R.id.nav_clear).getView();
        assertEquals("Cached avatars and photos (2)", text(form, R.id.checkAvatars));
        for (int id : new int[] {R.id.checkAvatars, R.id.checkMarkers, R.id.checkTasks}) ((CheckBox) form.findViewById(id)).setChecked(true);
        main.findViewById(R.id.action_reg_send).performClick();
        // Sending only asks for confirmation; nothing starts until the positive button is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle(100);
        assertTrue(ShadowToast.showedToast("Cleaning started."));

        // Cleaning runs in the background and reports through an alert appended to settingsAlerts;
        // the wait polls the newest alert until its name matches.
        assertTrue(AppHarness.runUntil(() -> lastAlert() != null && lastAlert().name.equals("Cleaning finished"), 15000));
        // The count of stopped tasks depends on the running state, so only the prefix is fixed: 2
        // photos from the files made above and 1 help request from the inserted marker.
        assertTrue(lastAlert().oper, lastAlert().oper.startsWith("Cached photos deleted: 2.\nHelp requests deleted: 1.\nTasks stopped: "));
        assertEquals(0, thumbs.list().length);
        for (String table : new String[] {"markers", "trans"})
            assertEquals(table, 0, android.database.DatabaseUtils.queryNumEntries(ServiceGPS.mySQL.getReadableDatabase(), table,
                    "hards=?", new String[] {"another-device"}));
        assertTrue(backToMap(main));
    }

    static MyAlert lastAlert() {
        int n = ServiceGPS.myOptions.settingsAlerts.size();
        // Reads the shared list on every call, so it sees alerts added during a wait; it returns
        // null while the list is empty.
        return n == 0 ? null : ServiceGPS.myOptions.settingsAlerts.get(n - 1);
    }

    @Test
    public void statisticsFetchedAndShownInNineFields() {
        MainActivity main = start();
        // Emptied figures make the screen show its no-data title and fetch again.
        ServiceGPS.myOptions.settingsStat = "";
        View view = drawer(main, R.id.nav_stat).getView();
        assertEquals("Statistics on (no data)", text(view, R.id.textTitle));

        // textDevices shows "?" until figures arrive, so its change marks the end of the fetch.
        assertTrue(AppHarness.runUntil(() -> !text(view, R.id.textDevices).equals("?"), 20000));
        // Tab-separated: field 0 is the fetch time shown in the title, and fields 1 to 8 go in
        // order to the eight views below, hence stat[i + 1].
        String[] stat = new Options(AppHarness.app()).settingsStat.split("\t");
        assertEquals(9, stat.length);
        int[] fields = {R.id.textDevices, R.id.textDevices2, R.id.textAccounts, R.id.textHelps, R.id.textHelps2,
                R.id.textVelo, R.id.textMoto, R.id.textCars};
        for (int i = 0; i < fields.length; i++) assertEquals(stat[i + 1], text(view, fields[i]));
        assertTrue(Integer.parseInt(stat[1]) >= 1); // this device at least
        assertTrue(text(view, R.id.textTitle).startsWith("Statistics on ") && !text(view, R.id.textTitle).contains("no data"));
        assertTrue(ShadowToast.showedToast("Statistics updated."));
    }

    @Test
    public void aboutShowsVersionDeviceStatusAndSendsRateAndFeedback() {
        MainActivity main = start();
        View view = drawer(main, R.id.nav_about).getView();
        assertEquals("Road Help ver. 0.37", text(view, R.id.app_version));
        assertEquals("-" + Calendar.getInstance().get(Calendar.YEAR), text(view, R.id.app_copyright2));
        String device = ServiceGPS.getDeviceIdJNI();
        assertEquals(device, text(view, R.id.dialog_id));
        // as they stand: no ban, internet, push token saved, API on; GPS/network providers per the host
        assertEquals(R.mipmap.ic_action_tick, icon(view, R.id.imageNoBan));
        assertEquals(R.mipmap.ic_action_tick, icon(view, R.id.imageInternet));
        assertEquals(R.mipmap.ic_action_tick, icon(view, R.id.imageApi));
        int[] icons = {R.id.imageNoBan, R.id.imageNoRepose, R.id.imageGeo, R.id.imageInternet, R.id.imagePush, R.id.imageApi, R.id.imageTasks};
        for (int i = 0; i < icons.length; i++) {
            // crcDevice keeps one bit per icon, with bit i for icons[i]. For example, bit 0 set
            // puts a tick on imageNoBan, and bit 2 clear puts a minus on imageGeo.
            boolean on = (AboutFragment.crcDevice & (1L << i)) != 0;
            assertEquals("icon " + i, on ? R.mipmap.ic_action_tick : R.mipmap.ic_action_minus,
                    icon(view, icons[i]));
        }

        view.findViewById(R.id.dialog_rate).performClick();
        // getNextStartedActivity consumes the intent, so the later call returns the feedback
        // intent instead.
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=ru.eltero.android", rate.getDataString());

        view.findViewById(R.id.dialog_send).performClick();
        // The mail intent is wrapped in a chooser and is read from its EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String uri = mail.getDataString();
        // The subject is URL-encoded with %20 and carries the package and version, then ends with
        // the device id.
        assertTrue(uri, uri.startsWith("mailto:support@example.com?subject=Feedback%20ru.eltero.android%200.37%20"));
        assertTrue(uri, uri.endsWith("%20" + device));
    }

    static int icon(View view, int id) {
        // Tick and minus are told apart by the resource the drawable was created from.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void helpPagesAndFirstRunPageOnce() {
        MainActivity main = start();
        Fragment first = main.getSupportFragmentManager().findFragmentById(R.id.flContent);
        assertEquals("start_base", first.getTag());
        assertEquals("file:///android_asset/start_base_en.htm", loaded(first));

        Fragment help = drawer(main, R.id.nav_help);
        assertEquals("help", help.getTag());
        assertEquals("file:///android_asset/help_en.htm", loaded(help));
        // The hello item reopens the first-run page on demand.
        assertEquals("file:///android_asset/start_base_en.htm", loaded(drawer(main, R.id.nav_hello)));

        // the next start does not show the first-run page again
        MainActivity again = AppHarness.launch();
        // The condition never holds, so this just runs the second launch for the full 20000 ms,
        // giving it time to show any first-run page; the result is ignored.
        AppHarness.runUntil(() -> false, 20000);
        assertNull(again.getSupportFragmentManager().findFragmentById(R.id.flContent));
        assertEquals(View.VISIBLE, again.findViewById(R.id.flMap).getVisibility());
    }

    static String loaded(Fragment help) {
        // Only a HelpFragment carries the WebView with id help; the returned value is the URL last
        // loaded into it.
        assertTrue(help instanceof HelpFragment);
        return shadowOf((WebView) help.getView().findViewById(R.id.help)).getLastLoadedUrl();
    }

    @Test
    public void shareSendsTheStoreLink() {
        MainActivity main = start();
        // The share item shows no screen of its own; it only starts a chooser, which is read next.
        drawer(main, R.id.nav_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share the app via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://play.google.com/store/apps/details?id=ru.eltero.android", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
