package ru.eltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.eltero.android.AccountJobsTest.drawer;
import static ru.eltero.android.AccountJobsTest.fillRegistration;
import static ru.eltero.android.AccountJobsTest.hasAlert;
import static ru.eltero.android.AccountJobsTest.send;
import static ru.eltero.android.AccountJobsTest.tab;
import static ru.eltero.android.AccountJobsTest.type;

import android.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import localserver.LocalServer;

/** The rules the account jobs rest on: the forms' checks, ThreadAPI's reading of the replies, the counters after a failure. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @After
    public void stopTimer() {
        if (MainActivity.mTimer != null) MainActivity.mTimer.cancel();
    }

    /** Registration stops at the first failing check, in EnterFragment's order, with its message; nothing is sent. */
    @Test
    public void registrationFormChecks() {
        MainActivity main = AccountJobsTest.start();
        drawer(main, R.id.nav_registration);

        fillRegistration("abc", "pw", "", "bad@");
        send(main);
        assertEquals(main.getString(R.string.reg_login_short), EnterRegFragment.loginStates.getText().toString());
        assertEquals(main.getString(R.string.reg_login_short), String.valueOf(EnterRegFragment.editLogin.getError()));

        type(EnterRegFragment.editLogin, "  checker  ");
        send(main);
        assertEquals("checker", EnterRegFragment.editLogin.getText().toString());
        assertEquals(main.getString(R.string.reg_short_passw), EnterRegFragment.passwStates.getText().toString());

        type(EnterRegFragment.editPassword, "password");
        type(EnterRegFragment.editPassword2, "passw0rd");
        send(main);
        assertEquals(main.getString(R.string.reg_noeq_passw2), EnterRegFragment.passwStates.getText().toString());

        type(EnterRegFragment.editPassword2, "password");
        type(EnterRegFragment.editSec, "   ");
        send(main);
        assertEquals(main.getResources().getColor(R.color.red), EnterRegFragment.textSec.getCurrentTextColor());
        assertEquals("", EnterRegFragment.passwStates.getText().toString());

        type(EnterRegFragment.editSec, "my secret");
        send(main);
        assertEquals(main.getString(R.string.reg_bad_email), EnterRegFragment.emailStates.getText().toString());
        assertFalse(ServiceGPS.sendCounter.on());
        assertFalse(ServiceGPS.myOptions.settingsNewAccount);

        // an empty e-mail is allowed: the form goes out
        type(EnterRegFragment.editEmail, "");
        send(main);
        assertTrue(ServiceGPS.myOptions.settingsNewAccount);
        assertEquals(LocalServer.sha256hex("my,secret"), ServiceGPS.myOptions.settingsSec);
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.myOptions.settingsUUID.length() == 36, 15000));
    }

    /**
     * The account page: another account's e-mail turns its label red and nothing is sent, the own one is not asked
     * about; an avatar delete saved offline survives a rebuilt form and reaches the server once online.
     */
    @Test
    public void accountEditEmailCheckAndWaitingAvatarDelete() throws Exception {
        MainActivity main = AccountJobsTest.start();
        MarkerJobsTest.otherPhone("lgn", "set", ";5;mailowner;" + LocalServer.sha256hex("secret7") + ";mailowner@example.org;3;Driver;"
                + LocalServer.sha256hex("sec"), "");
        String uuid = AccountJobsTest.register(main, "maileditor", "secret8", "sec");
        AccountJobsTest.loginWith(main, "maileditor", "secret8");
        drawer(main, R.id.nav_account);
        int red = main.getResources().getColor(R.color.red);
        assertTrue(AppHarness.runUntil(() -> !ServiceGPS.sendCounter.on(), 15000));
        type(AccountEditFragment.editEmail, "mailowner@example.org");
        assertTrue(AppHarness.runUntil(() -> AccountEditFragment.textEmail.getCurrentTextColor() == red, 10000));
        send(main);
        assertFalse(ServiceGPS.sendCounter.on());
        type(AccountEditFragment.editEmail, "MailEditor@example.org");
        assertFalse(AppHarness.runUntil(() -> AccountEditFragment.textEmail.getCurrentTextColor() == red, 3000));

        AccountJobsTest.takeAvatarPhoto(main, AccountEditFragment.imageAvatar);
        send(main);
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.thumbCounter.saved == ServiceGPS.SAVE_ACCEPTED, 30000));
        assertTrue(MarkerJobsTest.serverHasPhoto(uuid));
        ServiceGPS.internet = false;
        AccountJobsTest.popupItem(main, AccountEditFragment.imageAvatar, 5);
        send(main);
        drawer(main, R.id.nav_settings);
        drawer(main, R.id.nav_account);
        ServiceGPS.internet = true;
        // the account goes first, then the delete; counters step once per round of the service's timer
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.thumbDelCounter.saved == ServiceGPS.SAVE_ACCEPTED, 60000));
        assertFalse(MarkerJobsTest.serverHasPhoto(uuid));
    }

    /** Login and restore: the pages' own checks, and an unknown account read from the server's ERROR 10. */
    @Test
    public void loginAndRestoreErrors() {
        MainActivity main = AccountJobsTest.start();
        drawer(main, R.id.nav_registration);

        tab(main, 1);
        type(EnterAuthFragment.editLogin, "nobody");
        send(main);
        assertEquals(main.getString(R.string.reg_error_passw), ShadowToast.getTextOfLatestToast());
        assertFalse(ServiceGPS.authCounter.on());

        type(EnterAuthFragment.editPassword, "whatever");
        send(main);
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.authCounter.saved == ServiceGPS.SAVE_INVALID, 15000));
        assertFalse(ServiceGPS.authCounter.on());
        assertTrue(hasAlert(main.getString(R.string.alert_error_auth)));
        assertEquals("", ServiceGPS.myOptions.settingsPassw2);
        assertEquals("", ServiceGPS.myOptions.settingsUUID2);
        assertTrue(AccountJobsTest.visible(main, R.id.nav_registration));

        tab(main, 2);
        type(EnterRestFragment.editSec, "some secret");
        send(main);
        assertEquals(main.getString(R.string.reg_error_loginemail), ShadowToast.getTextOfLatestToast());
        assertFalse(ServiceGPS.restCounter.on());

        type(EnterRestFragment.editLogin, "nobody");
        send(main);
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.restCounter.saved == ServiceGPS.SAVE_INVALID, 15000));
        assertFalse(ServiceGPS.restCounter.on());
        assertTrue(hasAlert(main.getString(R.string.alert_error_rest)));
        assertEquals("", ServiceGPS.myOptions.settingsLogin2);
        assertEquals(2, EnterFragment.viewPager.getCurrentItem());
    }

    /**
     * A refused restore or account read (no API at the address), or a restore that gets no connection in its window,
     * is recorded on its own counter, which ends with its window, so that the next request of the kind, even after
     * that window would have run out, is taken and sent. A device-settings save
     * answered ERROR 10 (an account the server does not know) ends its counter with no drawer item selected too (the
     * app in the background).
     */
    @Test
    public void refusedRequestsEndTheirCounter() {
        MainActivity main = AccountJobsTest.start();
        drawer(main, R.id.nav_registration);
        // the token goes first of all requests: registered before the API goes away
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.myOptions.settingsTokenFCMsave, 15000));
        String address = Operations.API_ADDRESS;
        try {
            Operations.API_ADDRESS = address.replace("/api/", "/none/");
            ServiceGPS.MyCounter.sendPeriod = 2; // a window of two timer ticks instead of fifteen
            tab(main, 2);
            type(EnterRestFragment.editLogin, "nobody");
            type(EnterRestFragment.editSec, "secret");
            send(main);
            assertTrue(AppHarness.runUntil(() -> ServiceGPS.restCounter.saved == ServiceGPS.SAVE_SERVER, 15000));
            assertFalse(ServiceGPS.restCounter.on());
            assertTrue(hasAlert(main.getString(R.string.alert_error_rest)));

            ServiceGPS.myOperations.listLoadUsers.add("00000000-0000-0000-0000-000000000000");
            assertTrue(AppHarness.runUntil(() -> ServiceGPS.accountCounter.saved == ServiceGPS.SAVE_SERVER, 15000));
            assertFalse(ServiceGPS.accountCounter.on());
            assertTrue(hasAlert(main.getString(R.string.alert_account)));
        } finally {
            Operations.API_ADDRESS = address;
            ServiceGPS.MyCounter.sendPeriod = 15;
        }
        assertFalse(AppHarness.runUntil(ServiceGPS.restCounter::on, 9000)); // two rounds of the service's timer
        send(main);
        assertTrue("the next restore is taken", ServiceGPS.restCounter.on());
        assertTrue(AppHarness.runUntil(() -> !ServiceGPS.restCounter.on(), 15000));
        assertEquals("and answered", ServiceGPS.SAVE_INVALID, ServiceGPS.restCounter.saved);

        // a restore that gets no connection within its window (the API's port closed) stops too
        try {
            Operations.API_ADDRESS = address.replaceFirst("//([^/:]+)[^/]*/", "//$1:1/");
            ServiceGPS.MyCounter.sendPeriod = 2; // a window of two timer ticks instead of fifteen
            send(main);
            assertTrue(ServiceGPS.restCounter.on());
            assertTrue(AppHarness.runUntil(() -> !ServiceGPS.restCounter.on(), 40000));
            assertEquals(ServiceGPS.SAVE_STOPPED, ServiceGPS.restCounter.saved);
        } finally {
            Operations.API_ADDRESS = address;
            ServiceGPS.MyCounter.sendPeriod = 15;
        }

        MenuItem item = MainActivity.driverItem;
        try {
            MainActivity.driverItem = null;
            ServiceGPS.myOptions.settingsUUID2 = UUID.randomUUID().toString();
            assertTrue(ServiceGPS.hardSetCounter.activate(ServiceGPS.myOptions.settingsUUID2 + ";;"));
            assertTrue(AppHarness.runUntil(() -> !ServiceGPS.hardSetCounter.on(), 20000));
            assertEquals(ServiceGPS.SAVE_INVALID, ServiceGPS.hardSetCounter.saved);
        } finally {
            MainActivity.driverItem = item;
            ServiceGPS.myOptions.settingsUUID2 = "";
        }
    }
}
