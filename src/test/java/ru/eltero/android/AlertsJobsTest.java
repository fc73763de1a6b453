package ru.eltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.text.Selection;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import localserver.LocalServer;

/** Jobs 21 (alerts screen) and 22 (send a message or reply), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AlertsJobsTest {

    /** Launches the app and runs it past the first-run help page, to the map. */
    private static MainActivity start() {
        MainActivity main = AppHarness.launch();
        if (!AppHarness.runUntil(() -> ServiceGPS.myOptions.settingsFirst, 20000)) throw new AssertionError("no map");
        AppHarness.idle(300);
        return main;
    }

    private static void openAlerts(MainActivity main) {
        main.onOptionsItemSelected(MainActivity.menu.findItem(R.id.action_alerts));
        AppHarness.idle(300);
    }

    private static List<String> tabTitles(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.tab);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    /** The texts of the rows the tab's list shows, each "title|text|author". */
    private static List<String> rows(int tab) {
        AlertsShowFragment page = (AlertsShowFragment) AlertsFragment.fragments.get(tab);
        ListView list = page.getView().findViewById(R.id.listAlerts);
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + "|" + ((TextView) row.findViewById(R.id.text)).getText()
                    + "|" + ((TextView) row.findViewById(R.id.author)).getText());
        }
        return rows;
    }

    private static void clickRow(int tab, int position) {
        AlertsShowFragment page = (AlertsShowFragment) AlertsFragment.fragments.get(tab);
        ListView list = page.getView().findViewById(R.id.listAlerts);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
        AppHarness.idle(300);
    }

    /** The count the toolbar's alerts badge shows (none before the first is set). */
    private static int badge() {
        if (!(MainActivity.menu.findItem(R.id.action_alerts).getIcon() instanceof LayerDrawable)) return 0;
        LayerDrawable icon = (LayerDrawable) MainActivity.menu.findItem(R.id.action_alerts).getIcon();
        return ReflectionHelpers.getField(icon.getDrawable(icon.getNumberOfLayers() - 1), "count");
    }

    private static DialogFragment shownDialog(MainActivity main) {
        DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_alert");
        return d != null && d.getDialog() != null && d.getDialog().isShowing() ? d : null;
    }

    private static String dialogText(DialogFragment d, int id) {
        return ((TextView) d.getDialog().findViewById(id)).getText().toString();
    }

    /** Taps inside the n-th link of the alert dialog's text, as a finger puts the cursor there. */
    private static void tapLink(DialogFragment d, int n) {
        EditText text = d.getDialog().findViewById(R.id.text);
        Spanned s = text.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        Selection.setSelection(text.getText(), s.getSpanStart(spans[n]) + 1);
        text.performClick();
        AppHarness.idle(300);
    }

    @Test
    public void alertsScreenListsByTypeOpensDetailFollowsLinksAndClearsATab() {
        MainActivity main = start();
        ServiceGPS.myOptions.settingsAlerts.clear();
        long t0 = System.currentTimeMillis();
        long now = ServiceGPS.mySQL.longGMT();
        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_WARNING, "Old warning", "first text", MyAlert.ALERT_TIP_MESSAGE, "0", "", now - 120000, 0, "");
        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_WARNING, "Devices", "See <a href=\"devices\">your devices</a>", MyAlert.ALERT_TIP_DEVICES, "0", "", now - 60000, 0, "");
        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_NOTIFY, "Update", "A <a href=\"store\">new version</a>", MyAlert.ALERT_TIP_UPDATE, "0", "", now, 0, "");
        assertTrue(AppHarness.runUntil(() -> badge() == 3, 10000));

        // The tab titles carry the counts; the tab with unread alerts of the highest level opens.
        openAlerts(main);
        assertEquals(List.of("Notices (1)", "Warnings (2)", "Errors", "Messages"), tabTitles(main));
        assertEquals(1, AlertsFragment.viewPager.getCurrentItem());
        assertEquals(List.of("Devices|See your devices|This app", "Old warning|first text|This app"), rows(1));

        // A row opens its alert; the devices link opens the account's devices page.
        clickRow(1, 0);
        DialogFragment d = shownDialog(main);
        assertEquals("Devices", dialogText(d, R.id.title));
        assertEquals("See your devices", dialogText(d, R.id.text));
        assertEquals("This app", dialogText(d, R.id.author));
        assertTrue(dialogText(d, R.id.subtitle).endsWith(new SimpleDateFormat("HH:mm").format(new Date(t0 - 60000))));
        tapLink(d, 0);
        assertNull(shownDialog(main));
        assertTrue(AppHarness.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof AccountFragment, 5000));
        assertEquals(1, ServiceGPS.myOptions.settingsAccountPage);
        assertTrue(AppHarness.runUntil(() -> badge() == 2, 5000));

        // The update alert's link opens the store page.
        openAlerts(main);
        AlertsFragment.viewPager.setCurrentItem(0);
        AppHarness.idle(300);
        clickRow(0, 0);
        tapLink(shownDialog(main), 0);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(main.getString(R.string.app_play), String.valueOf(store.getData()));

        // The bottom button deletes every alert of the shown tab's type, and only those.
        AlertsFragment.viewPager.setCurrentItem(1);
        AppHarness.idle(300);
        AlertsFragment.alertsFragment.getView().findViewById(R.id.action_alerts_send).performClick();
        AppHarness.idle(300);
        assertEquals(List.of("Notices (1)", "Warnings", "Errors", "Messages"), tabTitles(main));
        assertEquals(List.of(), rows(1));
        assertEquals(1, ServiceGPS.myOptions.settingsAlerts.size());
        assertTrue(AppHarness.runUntil(() -> badge() == 0, 5000));
    }

    /** As another install does: one API request to the server replacement; its reply. */
    static String otherDevice(String hard, String user, String part, String oper, String data) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://app.example/api/1/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        String form = "part=" + part + "&oper=" + oper + "&hard=" + hard + "&user=" + user + "&data=" + URLEncoder.encode(data, "UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /** Registers an account from another install; its uuid. */
    static String register(String login, String password) throws Exception {
        return otherDevice(UUID.randomUUID().toString(), "", "lgn", "set",
                ";5;" + login + ";" + LocalServer.sha256hex(password) + ";" + login + "@example.com;0;;" + LocalServer.sha256hex("secret"));
    }

    /** Logs the app in as the log-in page's send button does, and runs it until the account is in. */
    static void logIn(String login, String password) {
        ServiceGPS.myOptions.settingsLogin2 = login;
        ServiceGPS.myOptions.settingsPassw2 = ServiceGPS.getHashJNI(password, 0);
        ServiceGPS.myOptions.saveSettings();
        assertTrue(ServiceGPS.authCounter.activate());
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.myOptions.settingsUUID2.length() == 36, 20000));
    }

    /** Hands the pushes the server replacement holds for the recipient to the app's push service, as the push service would. */
    static int deliverPushes(String recipient) {
        MyFirebaseMessagingService push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        List<Map<String, String>> held = LocalServer.takeMessages(recipient);
        for (Map<String, String> data : held) push.deliverMessage(new RemoteMessage(data));
        return held.size();
    }

    @Test
    public void replyToAMessageReachesItsAuthor() throws Exception {
        MainActivity main = start();
        String bob = register("bob", "bobpass"), bobHard = UUID.randomUUID().toString();
        String alice = register("alice", "alicepass");
        logIn("alice", "alicepass");
        assertEquals("OK", otherDevice(bobHard, bob, "msg", "setmess", "alice;" + bob + ";Hello;Need a hand?"));
        assertEquals(1, deliverPushes(alice));

        openAlerts(main);
        assertEquals("Messages (1)", tabTitles(main).get(3));
        assertEquals(3, AlertsFragment.viewPager.getCurrentItem());
        assertEquals(List.of("Hello|Need a hand?|bob"), rows(3));
        clickRow(3, 0);
        DialogFragment d = shownDialog(main);
        assertEquals("bob", dialogText(d, R.id.author));
        d.getDialog().findViewById(R.id.imageRe).performClick();
        AppHarness.idle(200);

        AlertDialog message = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message to bob", String.valueOf(shadowOf(message).getTitle()));
        assertEquals("Re: Hello", ((EditText) message.findViewById(R.id.editSubject)).getText().toString());
        ((EditText) message.findViewById(R.id.editContent)).setText("On my way");
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(message.isShowing());
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.messCounter.saved == 20, 20000));

        List<Map<String, String>> held = LocalServer.takeMessages(bob);
        assertEquals(1, held.size());
        assertEquals("Re: Hello", held.get(0).get("title"));
        assertEquals("On my way", held.get(0).get("message"));
        assertEquals("alice", held.get(0).get("author"));
        assertEquals("[mfu]", held.get(0).get("add"));
        // The sent message is kept among the messages too.
        openAlerts(main);
        assertEquals("Messages (2)", tabTitles(main).get(3));
    }
}
