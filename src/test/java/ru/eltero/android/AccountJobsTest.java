/*
 * Robolectric tests that drive the app's account screens against a local server, each through the
 * steps a user would take. Each test launches MainActivity with start(), opens a drawer item,
 * types into the static EditText fields the fragments expose, and taps send. It then polls with
 * AppHarness.runUntil until ServiceGPS's static options and save counters show the server's
 * answer. Those statics, and MainActivity's timer, outlive a test, so stopTimer runs after each
 * one. register leaves the registration screen on its login page, which is why loginWith is called
 * right after it. otherDevice plays a second phone by calling the server's API directly.
 */
package ru.eltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import localserver.LocalServer;

/** Jobs 8 to 13: registration, login, password restore, account edit, devices, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * MainActivity's timer is static and outlives the test's activity: stopped so it cannot act for the next test; and
     * FileProvider's static cache of roots (this test's files folder) is dropped.
     */
    @After
    public void stopTimer() {
        // The field is checked for null because it may never have been set, for example when a
        // test fails before any launch.
        if (MainActivity.mTimer != null) MainActivity.mTimer.cancel();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Registers a new account with an avatar taken by the fake camera, then checks that the server
     * now refuses the same login.
     */
    @Test
    public void registration() throws Exception {
        MainActivity main = start();
        drawer(main, R.id.nav_registration);
        assertEquals(0, EnterFragment.viewPager.getCurrentItem());
        fillRegistration("regdriver", "secret1", "Red Cat", "reg@example.org");
        EnterRegFragment.seekExpir.setProgress(5);
        takeAvatarPhoto(main, EnterRegFragment.imageAvatar);
        send(main);

        // 36 is the length of a UUID in its hyphenated text form. So this waits for the
        // server-issued id, the accepted avatar upload and the pager's move to the login page
        // together.
        assertTrue("account created", AppHarness.runUntil(() -> ServiceGPS.myOptions.settingsUUID.length() == 36
                && ServiceGPS.thumbCounter.saved == ServiceGPS.SAVE_ACCEPTED && EnterFragment.viewPager.getCurrentItem() == 1, 20000));
        // The send-avatar flag is expected to be cleared once the upload is accepted.
        assertFalse("avatar sent", ServiceGPS.myOptions.settingsSendThumb);
        // the form is cleared and the pager moves on to the login page
        assertEquals(1, EnterFragment.viewPager.getCurrentItem());
        // The saved login option is emptied along with the form.
        assertEquals("", ServiceGPS.myOptions.settingsLogin);

        // the login is now taken: typed again, lgn/chk marks it
        type(EnterRegFragment.editLogin, "RegDriver");
        // The name is typed as "RegDriver", not as the registered "regdriver", so the test expects
        // the availability check to ignore case.
        assertTrue("taken login marked", AppHarness.runUntil(() -> EnterRegFragment.textLogin.getCurrentTextColor()
                == main.getResources().getColor(R.color.red), 10000));
        assertEquals(main.getString(R.string.reg_busy_login), EnterRegFragment.textLogin.getText().toString());
    }

    @Test
    public void login() throws Exception {
        MainActivity main = start();
        String uuid = register(main, "logdriver", "secret2", "blue dog");

        tab(main, 1);
        type(EnterAuthFragment.editLogin, "logdriver");
        type(EnterAuthFragment.editPassword, "wrong");
        send(main);
        // A wrong password must leave settingsUUID2 empty. Both a toast and a stored alert report
        // it.
        assertTrue("wrong password told", AppHarness.runUntil(() -> main.getString(R.string.reg_error_1).equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertTrue(hasAlert(main.getString(R.string.alert_error_auth)));
        assertEquals("", ServiceGPS.myOptions.settingsUUID2);

        type(EnterAuthFragment.editPassword, "secret2");
        send(main);
        assertTrue("logged in", AppHarness.runUntil(() -> visible(main, R.id.nav_logout), 15000));
        // The uuid returned at registration is the one stored on login, so settingsUUID2
        // identifies the logged-in account.
        assertEquals(uuid, ServiceGPS.myOptions.settingsUUID2);
        assertFalse(visible(main, R.id.nav_registration));
        assertTrue(visible(main, R.id.nav_account));
        assertEquals("logdriver", ((TextView) main.navigationView.getHeaderView(0).findViewById(R.id.textView)).getText().toString());
        assertTrue("token registered with the account and devices fetched", AppHarness.runUntil(() -> ServiceGPS.myOptions.settingsTokenFCMsave
                && ServiceGPS.hardCounter.saved == ServiceGPS.SAVE_ACCEPTED, 15000));
        // The first device the server lists is expected to be this phone, matched by its hash.
        assertEquals(AccountFragment.myHard, ServiceGPS.myOperations.listHards.get(0).hash);
    }

    @Test
    public void passwordRestore() throws Exception {
        MainActivity main = start();
        // The secret is stored with a capital letter and a double inner space. The restore below
        // types " green  owl " with outer spaces and lower case, so a match is expected after
        // trimming and ignoring case.
        register(main, "rstdriver", "secret3", "Green  Owl");

        tab(main, 2);
        type(EnterRestFragment.editLogin, "rstdriver");
        type(EnterRestFragment.editSec, " green  owl ");
        send(main);
        assertTrue("new password given", AppHarness.runUntil(() -> EnterFragment.viewPager.getCurrentItem() == 1, 15000));
        // The newest alert carries the new password after the prefix and a space. For example,
        // with prefix "P " and alert "P abc123", the password taken is "abc123".
        String alert = lastAlert().oper;
        String prefix = main.getString(R.string.alert_rest_passw) + " ";
        assertTrue(alert, alert.startsWith(prefix));
        String password = alert.substring(prefix.length());

        // No tab call is needed here, since the pager already moved to the login page (item 1).
        type(EnterAuthFragment.editLogin, "rstdriver");
        type(EnterAuthFragment.editPassword, password);
        send(main);
        assertTrue("logged in with the new password", AppHarness.runUntil(() -> visible(main, R.id.nav_logout), 15000));
    }

    /**
     * Saves email, about and avatar, reads them back after a server push, then deletes the avatar.
     */
    @Test
    public void accountEdit() throws Exception {
        MainActivity main = start();
        String uuid = register(main, "editdriver", "secret4", "old sec");
        loginWith(main, "editdriver", "secret4");

        drawer(main, R.id.nav_account);
        assertEquals(0, AccountFragment.viewPager.getCurrentItem());
        type(AccountEditFragment.editEmail, "edit@example.org");
        type(AccountEditFragment.editAbout, "new about");
        takeAvatarPhoto(main, AccountEditFragment.imageAvatar);
        send(main);
        assertTrue("saved with the avatar", AppHarness.runUntil(() -> ServiceGPS.sendCounter.saved == ServiceGPS.SAVE_ACCEPTED
                && ServiceGPS.thumbCounter.saved == ServiceGPS.SAVE_ACCEPTED, 15000));

        // the server's notice of the change brings the account back with lgn/get
        ServiceGPS.myOptions.settingsAbout = ServiceGPS.myOptions.settingsEmail = "";
        // The old EditText is kept so the wait below can tell when the page has been rebuilt with
        // a new view.
        EditText shown = AccountEditFragment.editAbout;
        // Delivers to the app's messaging service whatever the server has queued for this account.
        push(uuid);
        assertTrue("read back and shown anew", AppHarness.runUntil(() -> ServiceGPS.accountCounter.saved == ServiceGPS.SAVE_ACCEPTED
                && AccountEditFragment.editAbout != shown, 15000));
        assertEquals("edit@example.org", AccountEditFragment.editEmail.getText().toString());
        assertEquals("new about", AccountEditFragment.editAbout.getText().toString());

        // the avatar deleted from its menu goes out with file/del
        popupItem(main, AccountEditFragment.imageAvatar, 5);
        send(main);
        assertTrue("avatar deleted", AppHarness.runUntil(() -> ServiceGPS.thumbDelCounter.saved == ServiceGPS.SAVE_ACCEPTED, 15000));
        assertFalse(ServiceGPS.myOptions.settingsSendDelThumb);
    }

    @Test
    public void devices() throws Exception {
        MainActivity main = start();
        register(main, "hrddriver", "secret5", "sec");
        loginWith(main, "hrddriver", "secret5");
        // the account's other phone logs in too
        assertTrue(otherDevice("lgn", "ent", "hrddriver;" + LocalServer.sha256hex("secret5")).length() > 36);

        // Set before the account screen opens, so that the screen starts on the page holding
        // listHards, which is looked up right after.
        ServiceGPS.myOptions.settingsAccountPage = 1;
        drawer(main, R.id.nav_account);
        ListView list = main.findViewById(R.id.listHards);
        // Three adapter rows stand for two devices: rows 1 and 2 are the phones, as row() reads
        // them below.
        assertTrue("two devices listed", AppHarness.runUntil(() -> list.getAdapter().getCount() == 3, 15000));
        Switch own = row(list, 1), other = row(list, 2);
        // This phone's own switch cannot be changed. The other phone starts switched on.
        assertFalse(own.isEnabled());
        assertTrue(other.isChecked());
        // the own phone's row, scrolled away and reused for the other phone, lets that one be switched
        View recycled = list.getAdapter().getView(1, null, list);
        assertTrue(((Switch) list.getAdapter().getView(2, recycled, list).findViewById(R.id.subtitle)).isEnabled());
        // The click switches the other phone off. send then reports the change, and hardSetCounter
        // records the server's acceptance.
        other.performClick();
        send(main);
        assertTrue("sent", AppHarness.runUntil(() -> ServiceGPS.hardSetCounter.saved == ServiceGPS.SAVE_ACCEPTED, 15000));

        // reopened, the list comes again from the server with the phone off
        drawer(main, R.id.nav_settings);
        drawer(main, R.id.nav_account);
        ListView list2 = main.findViewById(R.id.listHards);
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.hardCounter.saved == ServiceGPS.SAVE_ACCEPTED && list2.getAdapter().getCount() == 3, 15000));
        assertFalse(row(list2, 2).isChecked());
        // With its access switched off, the second phone's request is now answered with an error
        // beginning "ERROR 21".
        assertTrue(otherDevice("lgn", "get", "").startsWith("ERROR 21"));
    }

    @Test
    public void logout() throws Exception {
        MainActivity main = start();
        register(main, "outdriver", "secret6", "sec");
        loginWith(main, "outdriver", "secret6");
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.myOptions.settingsTokenFCMsave, 15000));

        // Logout takes effect at once: the account id, the drawer items and the header name are
        // all checked without waiting.
        drawer(main, R.id.nav_logout);
        assertEquals("", ServiceGPS.myOptions.settingsUUID2);
        assertTrue(visible(main, R.id.nav_registration));
        assertFalse(visible(main, R.id.nav_account));
        assertFalse(visible(main, R.id.nav_logout));
        assertEquals(main.getString(R.string.driver_anonim), ((TextView) main.navigationView.getHeaderView(0).findViewById(R.id.textView)).getText().toString());
        // The token flag is cleared on logout and set again once the token is re-registered, this
        // time without an account.
        assertFalse(ServiceGPS.myOptions.settingsTokenFCMsave);
        assertTrue("token registered again", AppHarness.runUntil(() -> ServiceGPS.myOptions.settingsTokenFCMsave, 15000));
    }

    // ---------------------------------------------------------------- helpers

    /** Launches the app as on a later start (its first-run help page already seen). */
    static MainActivity start() {
        // The options are written before launch so the app reads settingsFirst on start and skips
        // its help page.
        Options options = new Options(AppHarness.app());
        options.settingsFirst = true;
        options.saveSettings();
        return AppHarness.launch();
    }

    /** Selects a drawer item as a tap on it does. */
    static void drawer(MainActivity main, int id) {
        assertTrue("drawer item shown", visible(main, id));
        main.navigationView.getMenu().performIdentifierAction(id, 0);
        // The wait lets the fragment switch and its posted work finish before the caller reads any
        // views.
        AppHarness.idle(500);
    }

    static boolean visible(MainActivity main, int id) {
        return main.navigationView.getMenu().findItem(id).isVisible();
    }

    static void tab(MainActivity main, int i) {
        ((TabLayout) main.findViewById(R.id.tab)).getTabAt(i).select();
        AppHarness.idle(300);
    }

    static void type(EditText edit, String text) {
        // The short idle lets listeners reacting to the text change, such as the login check,
        // start their work.
        edit.setText(text);
        AppHarness.idle(50);
    }

    /** Taps the send item of the open EnterFragment or AccountFragment. */
    static void send(MainActivity main) {
        // Both screens use the same ids for the bottom bar and its send item, so one lookup serves
        // either one.
        main.findViewById(R.id.enter_bottom_navigation).findViewById(R.id.action_reg_send).performClick();
        AppHarness.idle(100);
    }

    static void fillRegistration(String login, String pw, String sec, String email) {
        type(EnterRegFragment.editLogin, login);
        type(EnterRegFragment.editPassword, pw);
        type(EnterRegFragment.editPassword2, pw);
        type(EnterRegFragment.editSec, sec);
        type(EnterRegFragment.editEmail, email);
        type(EnterRegFragment.editAbout, "about " + login);
    }

    /** Registers through the drawer's registration page; returns the new account's uuid. */
    static String register(MainActivity main, String login, String pw, String sec) {
        drawer(main, R.id.nav_registration);
        tab(main, 0);
        fillRegistration(login, pw, sec, login + "@example.org");
        send(main);
        // Waits for both a 36-character id and the move to the login page, the state loginWith
        // relies on.
        assertTrue("registered", AppHarness.runUntil(() -> ServiceGPS.myOptions.settingsUUID.length() == 36
                && EnterFragment.viewPager.getCurrentItem() == 1, 20000));
        return ServiceGPS.myOptions.settingsUUID;
    }

    /** Logs in on the open registration screen's login page. */
    static void loginWith(MainActivity main, String login, String pw) {
        tab(main, 1);
        type(EnterAuthFragment.editLogin, login);
        type(EnterAuthFragment.editPassword, pw);
        send(main);
        assertTrue("logged in", AppHarness.runUntil(() -> visible(main, R.id.nav_logout), 15000));
    }

    /** Taps an item of the avatar's popup menu. */
    static void popupItem(MainActivity main, View avatar, int item) {
        avatar.performClick();
        AppHarness.idle(100);
        // Robolectric records the popup the click just opened. Its list is found inside the
        // content view.
        PopupWindow popup = shadowOf(AppHarness.app()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        // The item is clicked with its index as both position and id. This needs the list's rows
        // to exist as child views.
        list.performItemClick(list.getChildAt(item), item, item);
        AppHarness.idle(100);
    }

    /**
     * Depth-first search of the view tree; returns the first ListView found, or null if there is
     * none.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /** Avatar menu "photo": the camera the app starts writes its picture, and the result comes back. */
    static void takeAvatarPhoto(MainActivity main, View avatar) throws Exception {
        popupItem(main, avatar, 0);
        // The intent the app started for a result is taken, so the same intent can be answered
        // below.
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        File dir = new File(ServiceGPS.myFunctions.externalCashDir("tmp"));
        File newest = null;
        // The newest file in the tmp cache folder is taken to be the one the app handed to the
        // camera. With equal times, the file listed later wins because of >=.
        for (File f : dir.listFiles()) if (newest == null || f.lastModified() >= newest.lastModified()) newest = f;
        // Writes a 64x48 black JPEG into that file, standing in for the camera's picture.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", newest);
        // The result carries no data, so the app must read the picture from the file it chose
        // itself.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        AppHarness.idle(100);
        assertTrue("new avatar", ServiceGPS.myOptions.settingsNewThumb);
    }

    static Switch row(ListView list, int position) {
        // A null convertView makes the adapter build a new row each time, rather than return one
        // shown in the list.
        View v = list.getAdapter().getView(position, null, list);
        return v.findViewById(R.id.subtitle);
    }

    static MyAlert lastAlert() {
        // Throws if there are no alerts, since size() - 1 is then -1.
        return ServiceGPS.myOptions.settingsAlerts.get(ServiceGPS.myOptions.settingsAlerts.size() - 1);
    }

    static boolean hasAlert(String name) {
        for (MyAlert a : ServiceGPS.myOptions.settingsAlerts) if (a.name.equals(name)) return true;
        return false;
    }

    /** Hands the pushes the server holds for the recipient to the app's messaging service. */
    static void push(String recipient) {
        // A real service instance is built so that deliverMessage goes through the app's own
        // message handling.
        MyFirebaseMessagingService fms = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        for (Map<String, String> m : LocalServer.takeMessages(recipient)) fms.deliverMessage(new RemoteMessage(m));
    }

    /** A request of another phone ("phone-two") to the server, as its app sends it. */
    static String otherDevice(String part, String oper, String data) throws Exception {
        // The data is URL-encoded as UTF-8. hard=phone-two marks the request as coming from a
        // device other than the app's.
        URL url = new URL(Operations.API_ADDRESS + "?part=" + part + "&oper=" + oper + "&data="
                + URLEncoder.encode(data, "UTF-8") + "&hard=phone-two");
        // The whole reply body is read as UTF-8 and the stream is closed by try-with-resources.
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
