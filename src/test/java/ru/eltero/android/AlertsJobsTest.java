/*
 * Robolectric tests for the alerts screen and for sending a message or a reply. Each test launches
 * MainActivity through AppHarness and usually empties ServiceGPS.myOptions.settingsAlerts. It then
 * adds alerts with ServiceGPS.myOperations.setAlert, or hands over pushes that the LocalServer
 * replacement holds. Results are read back through helpers: tab titles, list rows, the toolbar
 * badge, and the alert dialog tagged "fragment_alert". The helpers that read a tab's list only
 * work after openAlerts, because they cast pages taken from AlertsFragment.fragments. Accounts for
 * messaging are made by otherDevice requests, and the app joins one through logIn.
 */
package ru.eltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowToast;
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
        // runUntil polls the condition for up to 20000 ms. If settingsFirst never turns true, the
        // test fails here instead of driving a screen that is not ready.
        if (!AppHarness.runUntil(() -> ServiceGPS.myOptions.settingsFirst, 20000)) throw new AssertionError("no map");
        AppHarness.idle(300);
        return main;
    }

    private static void openAlerts(MainActivity main) {
        // Calls onOptionsItemSelected directly with the toolbar item from MainActivity.menu, just
        // as a tap would; the menu must already be built.
        main.onOptionsItemSelected(MainActivity.menu.findItem(R.id.action_alerts));
        AppHarness.idle(300);
    }

    private static List<String> tabTitles(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.tab);
        List<String> titles = new ArrayList<>();
        // String.valueOf turns a missing tab text into "null" instead of throwing. Titles come out
        // like "Warnings (2)", or a bare name when the tab has no count.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    /** The texts of the rows the tab's list shows, each "title|text|author". */
    private static List<String> rows(int tab) {
        // The index picks the page: 0 notices, 1 warnings, 2 errors, 3 messages, matching the
        // titles the tests assert.
        AlertsShowFragment page = (AlertsShowFragment) AlertsFragment.fragments.get(tab);
        ListView list = page.getView().findViewById(R.id.listAlerts);
        // populateItems makes Robolectric lay out the adapter's rows; without it getChildCount
        // stays 0 and no row can be read or clicked.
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
        // The position is passed as both the position and the id of the clicked row.
        list.performItemClick(list.getChildAt(position), position, position);
        AppHarness.idle(300);
    }

    /** The count the toolbar's alerts badge shows (none before the first is set). */
    private static int badge() {
        // Until a count has been set, the icon is not a LayerDrawable, so 0 is returned instead of
        // failing on the cast.
        if (!(MainActivity.menu.findItem(R.id.action_alerts).getIcon() instanceof LayerDrawable)) return 0;
        LayerDrawable icon = (LayerDrawable) MainActivity.menu.findItem(R.id.action_alerts).getIcon();
        // The badge is the icon's last layer, and its private field "count" is read by reflection.
        // Renaming that field breaks every badge check.
        return ReflectionHelpers.getField(icon.getDrawable(icon.getNumberOfLayers() - 1), "count");
    }

    private static DialogFragment shownDialog(MainActivity main) {
        DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_alert");
        // Returns null unless the dialog exists and is showing, so assertNull(shownDialog(main))
        // means the dialog has closed.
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
        // The cursor goes one character past the start of the n-th URLSpan, in getSpans order.
        // That lands it inside the link even when the link begins the text.
        Selection.setSelection(text.getText(), s.getSpanStart(spans[n]) + 1);
        text.performClick();
        AppHarness.idle(300);
    }

    @Test
    public void alertsScreenListsByTypeOpensDetailFollowsLinksAndClearsATab() {
        MainActivity main = start();
        ServiceGPS.myOptions.settingsAlerts.clear();
        // t0 is the device clock, used to build the expected local HH:mm. The alerts themselves
        // are dated with mySQL.longGMT.
        long t0 = System.currentTimeMillis();
        long now = ServiceGPS.mySQL.longGMT();
        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_WARNING, "Old warning", "first text", MyAlert.ALERT_TIP_MESSAGE, "0", "", now - 120000, 0, "");
        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_WARNING, "Devices", "See <a href=\"devices\">your devices</a>", MyAlert.ALERT_TIP_DEVICES, "0", "", now - 60000, 0, "");
        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_NOTIFY, "Update", "A <a href=\"store\">new version</a>", MyAlert.ALERT_TIP_UPDATE, "0", "", now, 0, "");
        // All three alerts are unread, so the badge must reach 3.
        assertTrue(AppHarness.runUntil(() -> badge() == 3, 20000));

        // The tab titles carry the counts; the tab with unread alerts of the highest level opens.
        openAlerts(main);
        assertEquals(List.of("Notices (1)", "Warnings (2)", "Errors", "Messages"), tabTitles(main));
        assertEquals(1, AlertsFragment.viewPager.getCurrentItem());
        // Rows are newest first: Devices (now - 60000) comes before Old warning (now - 120000).
        // The link markup is shown as plain text, and an empty author reads "This app".
        assertEquals(List.of("Devices|See your devices|This app", "Old warning|first text|This app"), rows(1));

        // A row opens its alert; the devices link opens the account's devices page.
        clickRow(1, 0);
        DialogFragment d = shownDialog(main);
        assertEquals("Devices", dialogText(d, R.id.title));
        assertEquals("See your devices", dialogText(d, R.id.text));
        assertEquals("This app", dialogText(d, R.id.author));
        // The subtitle must end with the local time of the Devices alert, one minute before t0.
        assertTrue(dialogText(d, R.id.subtitle).endsWith(new SimpleDateFormat("HH:mm").format(new Date(t0 - 60000))));
        tapLink(d, 0);
        assertNull(shownDialog(main));
        // Following the devices link closes the dialog and puts AccountFragment into flContent. It
        // also sets settingsAccountPage to 1, which is checked next.
        assertTrue(AppHarness.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof AccountFragment, 20000));
        assertEquals(1, ServiceGPS.myOptions.settingsAccountPage);
        // The closed alert is read; so is each shown in a list: the badge counts those left.
        assertTrue(alert("Devices").read);
        // The badge is compared with nAlerts, the service's own count, rather than a fixed number.
        assertTrue(AppHarness.runUntil(() -> badge() == ServiceGPS.myOperations.nAlerts(), 20000));

        // The update alert's link opens the store page.
        openAlerts(main);
        AlertsFragment.viewPager.setCurrentItem(0);
        AppHarness.idle(300);
        clickRow(0, 0);
        tapLink(shownDialog(main), 0);
        // getNextStartedActivity returns the intent the store link started. Its data must equal
        // the app_play string.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(main.getString(R.string.app_play), String.valueOf(store.getData()));

        // The bottom button deletes every alert of the shown tab's type, and only those.
        AlertsFragment.viewPager.setCurrentItem(1);
        AppHarness.idle(300);
        // action_alerts_send is the bottom button. On the warnings page it removes both warnings
        // and leaves the Update notice, hence size 1.
        AlertsFragment.alertsFragment.getView().findViewById(R.id.action_alerts_send).performClick();
        AppHarness.idle(300);
        assertEquals(List.of("Notices (1)", "Warnings", "Errors", "Messages"), tabTitles(main));
        assertEquals(List.of(), rows(1));
        assertEquals(1, ServiceGPS.myOptions.settingsAlerts.size());
        assertTrue(AppHarness.runUntil(() -> badge() == 0, 20000));
    }

    /** As another install does: one API request to the server replacement; its reply. */
    static String otherDevice(String hard, String user, String part, String oper, String data) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://app.example/api/1/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Only data is URL-encoded. part, oper, hard and user go in raw, so they must not hold '&'
        // or '='.
        String form = "part=" + part + "&oper=" + oper + "&hard=" + hard + "&user=" + user + "&data=" + URLEncoder.encode(data, "UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            // The reply is trimmed, so a trailing newline does not break comparisons such as the
            // "OK" check.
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
        // The password is stored hashed by getHashJNI with 0, and saveSettings runs before the
        // auth counter is activated.
        ServiceGPS.myOptions.settingsPassw2 = ServiceGPS.getHashJNI(password, 0);
        ServiceGPS.myOptions.saveSettings();
        assertTrue(ServiceGPS.authCounter.activate());
        // activate must accept the request. The wait ends once settingsUUID2 has 36 characters,
        // the length of a UUID string.
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.myOptions.settingsUUID2.length() == 36, 20000));
    }

    /** Hands the pushes the server replacement holds for the recipient to the app's push service, as the push service would. */
    static int deliverPushes(String recipient) {
        MyFirebaseMessagingService push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // takeMessages hands over the pushes held for that recipient; each is passed to
        // deliverMessage as a RemoteMessage.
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
        // The message data is the recipient login, the sender's uuid, the subject and the text,
        // separated by semicolons; the server replacement answers "OK".
        assertEquals("OK", otherDevice(bobHard, bob, "msg", "setmess", "alice;" + bob + ";Hello;Need a hand?"));
        assertEquals(1, deliverPushes(alice));

        openAlerts(main);
        assertEquals("Messages (1)", tabTitles(main).get(3));
        // Only the messages tab has an unread alert, so the screen opens on page 3.
        assertEquals(3, AlertsFragment.viewPager.getCurrentItem());
        assertEquals(List.of("Hello|Need a hand?|bob"), rows(3));
        clickRow(3, 0);
        DialogFragment d = shownDialog(main);
        assertEquals("bob", dialogText(d, R.id.author));
        // imageRe is the reply button. It opens an AlertDialog whose title names the author and
        // whose subject is "Re: " plus the original subject.
        d.getDialog().findViewById(R.id.imageRe).performClick();
        AppHarness.idle(200);

        AlertDialog message = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message to bob", String.valueOf(shadowOf(message).getTitle()));
        assertEquals("Re: Hello", ((EditText) message.findViewById(R.id.editSubject)).getText().toString());
        ((EditText) message.findViewById(R.id.editContent)).setText("On my way");
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(message.isShowing());
        // A reply that reaches the server leaves the message counter's saved value at 20. The
        // unknown-recipient test below ends at 10 instead.
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.messCounter.saved == 20, 20000));

        List<Map<String, String>> held = LocalServer.takeMessages(bob);
        assertEquals(1, held.size());
        assertEquals("Re: Hello", held.get(0).get("title"));
        assertEquals("On my way", held.get(0).get("message"));
        assertEquals("alice", held.get(0).get("author"));
        // The push held for bob carries the reply's subject, text, the sender's login as author,
        // and this add value.
        assertEquals("[mfu]", held.get(0).get("add"));
        // The sent message is kept among the messages too.
        openAlerts(main);
        // Two messages now: the one received and the copy kept of the reply.
        assertEquals("Messages (2)", tabTitles(main).get(3));
    }

    private static MyAlert alert(String name) {
        // Returns the first alert with that name, or null when none matches.
        for (MyAlert a : ServiceGPS.myOptions.settingsAlerts) if (a.name.equals(name)) return a;
        return null;
    }

    private static void addAlert(int level, String name, String text, int tip, String recipient, String author, long date) {
        // The last two setAlert arguments are always 0 and "" here.
        ServiceGPS.myOperations.setAlert(level, name, text, tip, recipient, author, date, 0, "");
    }

    @Test
    public void alertsAreReadWhenClosedOrShownAndTheOpenScreenFollowsNewOnes() {
        MainActivity main = start();
        ServiceGPS.myOptions.settingsAlerts.clear();
        long now = ServiceGPS.mySQL.longGMT();
        addAlert(MyAlert.ALERT_NOTIFY, "Notice", "a notice", MyAlert.ALERT_TIP_MESSAGE, "0", "", now - 60000);
        addAlert(MyAlert.ALERT_MESSAGE, "Note", "a note", MyAlert.ALERT_TIP_MESSAGE, "0", "", now - 30000);
        assertTrue(AppHarness.runUntil(() -> badge() == 2, 20000));

        // An alert queued for showing (a tapped notification) opens over the map; closing it marks it read.
        ServiceGPS.myOptions.showAlerts.add(alert("Notice").notify);
        assertTrue(AppHarness.runUntil(() -> shownDialog(main) != null, 20000));
        assertEquals("Notice", dialogText(shownDialog(main), R.id.title));
        // cancel closes the dialog as the back key would. The alert is marked read, the badge
        // drops to 1, and the queue is emptied.
        shownDialog(main).getDialog().cancel();
        assertTrue(AppHarness.runUntil(() -> badge() == 1, 20000));
        assertTrue(alert("Notice").read);
        assertEquals(0, ServiceGPS.myOptions.showAlerts.size());

        // A row shown in a tab's list is marked read: here the message, the second alert kept.
        openAlerts(main);
        // The notice is read by now, so the only unread alert is the message and its tab opens.
        assertEquals(3, AlertsFragment.viewPager.getCurrentItem());
        assertTrue(AppHarness.runUntil(() -> alert("Note").read && badge() == 0, 20000));

        // Every page of the open screen follows a new alert, the messages page too.
        AlertsFragment.viewPager.setCurrentItem(0);
        AppHarness.idle(300);
        // The messages page is shown again after visiting the first page, before the new alert is
        // added.
        AlertsFragment.viewPager.setCurrentItem(3);
        AppHarness.idle(300);
        addAlert(MyAlert.ALERT_MESSAGE, "Later", "another note", MyAlert.ALERT_TIP_MESSAGE, "0", "", now);
        // The title must update while the screen stays open, with no reopening.
        assertTrue(AppHarness.runUntil(() -> tabTitles(main).get(3).equals("Messages (2)"), 20000));
        assertEquals(List.of("Later|another note|This app", "Note|a note|This app"), rows(3));
    }

    @Test
    public void repeatsMergeOthersAlertsStayHiddenAndTheOldestGoPastTheLimit() {
        MainActivity main = start();
        ServiceGPS.myOptions.settingsAlerts.clear();
        long now = ServiceGPS.mySQL.longGMT();
        String someoneElse = UUID.randomUUID().toString();
        addAlert(MyAlert.ALERT_ERROR, "Twice", "same text", MyAlert.ALERT_TIP_MESSAGE, "0", "", now - 5000);
        addAlert(MyAlert.ALERT_ERROR, "Twice", "same text", MyAlert.ALERT_TIP_MESSAGE, "0", "", now - 4000);
        addAlert(MyAlert.ALERT_ERROR, "Not yours", "for another account", MyAlert.ALERT_TIP_MESSAGE, someoneElse, "x", now);
        addAlert(MyAlert.ALERT_ERROR, "Marker", "<a href=\"" + UUID.randomUUID() + "\">your help request</a>", MyAlert.ALERT_TIP_MYMARKER, "0", "", now - 3000);
        // The repeated "Twice" merges into one entry and the other account's alert is kept, giving
        // 3 entries.
        assertEquals(3, ServiceGPS.myOptions.settingsAlerts.size());
        // The badge counts only Twice and Marker, because the alert for someoneElse is not shown.
        assertTrue(AppHarness.runUntil(() -> badge() == 2, 20000));

        openAlerts(main);
        assertEquals("Errors (2)", tabTitles(main).get(2));
        // Marker (now - 3000) is newer than Twice, so it comes first. The merged row shows the
        // repeat count in its title.
        assertEquals(List.of("Marker|your help request|This app", "Twice (2)|same text|This app"), rows(2));
        clickRow(2, 1);
        assertEquals("Twice (" + main.getString(R.string.value_repeat) + ": 2)", dialogText(shownDialog(main), R.id.title));
        // The reply button is hidden for this alert.
        assertEquals(View.GONE, shownDialog(main).getDialog().findViewById(R.id.imageRe).getVisibility());
        shownDialog(main).getDialog().cancel();
        AppHarness.idle(200);
        // An own-marker link to a marker this device does not hold: the dialog closes with a notice.
        clickRow(2, 0);
        // The marker uuid is random and no such marker is held, so following the link shows
        // error_nomarker instead.
        tapLink(shownDialog(main), 0);
        assertNull(shownDialog(main));
        assertEquals(main.getString(R.string.error_nomarker), ShadowToast.getTextOfLatestToast());

        // Deleting the tab's alerts leaves the hidden one of another account.
        AlertsFragment.alertsFragment.getView().findViewById(R.id.action_alerts_send).performClick();
        assertEquals(1, ServiceGPS.myOptions.settingsAlerts.size());
        assertEquals("Not yours", ServiceGPS.myOptions.settingsAlerts.get(0).name);

        // At most 50 alerts are kept: the oldest go.
        for (int i = 0; i < 55; i++) addAlert(MyAlert.ALERT_NOTIFY, "N" + i, "text", MyAlert.ALERT_TIP_MESSAGE, "0", "", now + i);
        assertEquals(50, ServiceGPS.myOptions.settingsAlerts.size());
        assertEquals("N5", ServiceGPS.myOptions.settingsAlerts.get(0).name);
        assertEquals("N54", ServiceGPS.myOptions.settingsAlerts.get(49).name);
    }

    @Test
    public void aMessageNeedsSubjectAndTextAndAnUnknownRecipientGivesAnError() throws Exception {
        MainActivity main = start();
        ServiceGPS.myOptions.settingsAlerts.clear();
        // The author "nobody" is not a registered account, so the reply has no one to reach.
        addAlert(MyAlert.ALERT_MESSAGE, "Re: Lost", "Is it yours?", MyAlert.ALERT_TIP_MESSAGE, "0", "nobody", ServiceGPS.mySQL.longGMT());
        openAlerts(main);
        clickRow(3, 0);
        shownDialog(main).getDialog().findViewById(R.id.imageRe).performClick();
        AppHarness.idle(200);
        AlertDialog message = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Re: Lost", ((EditText) message.findViewById(R.id.editSubject)).getText().toString());
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With an empty text the dialog stays open, error_all_oblig is toasted, and the message
        // counter is never switched on.
        assertTrue(message.isShowing());
        assertEquals(main.getString(R.string.error_all_oblig), ShadowToast.getTextOfLatestToast());
        assertFalse(ServiceGPS.messCounter.on());

        ((EditText) message.findViewById(R.id.editContent)).setText("Yes");
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(message.isShowing());
        // Once both fields are filled the dialog closes and the request is sent; the counter's
        // saved value settles at 10.
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.messCounter.saved == 10, 20000));
        MyAlert error = alert(main.getString(R.string.alert_error_message));
        assertEquals(MyAlert.ALERT_ERROR, error.type);
        // The failure is kept as an error alert named alert_error_message. Its oper begins with
        // error_not_message followed by the recipient's login.
        assertTrue(error.oper.startsWith(main.getString(R.string.error_not_message) + " nobody."));
    }
}
