package ru.eltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.eltero.android.TransJobsTest.list;
import static ru.eltero.android.TransJobsTest.openList;
import static ru.eltero.android.TransJobsTest.position;
import static ru.eltero.android.TransJobsTest.row;
import static ru.eltero.android.TransJobsTest.started;
import static ru.eltero.android.TransJobsTest.uuid;

import android.view.MenuItem;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** The rules the transport jobs rest on: the forms' required fields, the record's field order, ThreadAPI's reading of trn replies. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class TransRulesTest {

    /** Save names the first missing required field in the host's order, and writes and sends nothing until all are there. */
    @Test
    public void saveChecksTheRequiredFieldsInOrder() {
        MainActivity main = started();
        openList(main);
        int rows = ServiceGPS.mySQL.getIntNA("SELECT count(_id) FROM trans");

        openForm(main, R.id.radioCar, TransCar.class);
        assertNames(TransCar2.textMark, saveToast(main));
        TransCar2.spinnerMark.setSelection(1);
        assertNames(TransCar2.textModel, saveToast(main));
        TransCar2.editModel.setText("  ");
        assertNames(TransCar2.textModel, saveToast(main));
        TransCar2.editModel.setText("Golf");
        assertNames(TransCar2.textGearbox, saveToast(main));
        TransCar2.spinnerGearbox.setSelection(1);
        assertNames(TransCar2.textMotor, saveToast(main));
        TransCar2.spinnerMotor.setSelection(1);
        assertNames(TransCar2.textColor, saveToast(main));

        // a motorcycle needs its mark and engine only; a bicycle its mark only
        openForm(main, R.id.radioMoto, TransMoto.class);
        assertNames(TransMoto2.textMark, saveToast(main));
        TransMoto2.spinnerMark.setSelection(1);
        assertNames(TransMoto2.textMotor, saveToast(main));
        openForm(main, R.id.radioBike, TransVelo.class);
        assertNames(TransVelo2.textMark, saveToast(main));

        assertEquals(rows, ServiceGPS.mySQL.getIntNA("SELECT count(_id) FROM trans"));
        assertFalse(ServiceGPS.transSetCounter.on());
    }

    /**
     * The record is uuid;type;mark;model;gearbox;engine;capacity;year;colour;extras;other;photos, and each field lands
     * in its column: a motorcycle's capacity goes in litres, a bicycle's gearbox is stored as its position + 10 and
     * comes back to that position when the bicycle is opened again.
     */
    @Test
    public void recordKeepsItsFieldOrder() {
        MainActivity main = started();
        openList(main);

        openForm(main, R.id.radioMoto, TransMoto.class);
        TransMoto2.spinnerMark.setSelection(ServiceGPS.myOperations.hm2nKey(ServiceGPS.myOperations.hMarkMoto, 5));
        TransMoto2.editModel.setText("Scrambler");
        TransMoto2.spinnerGearbox.setSelection(1);
        TransMoto2.spinnerMotor.setSelection(2);
        select(TransMoto2.spinnerV, "125");
        TransMoto2.spinnerYear.setSelection(3);
        TransMoto2.myMultispinner.startIds("1");
        TransMoto2.editAlso.setText("bags");
        String year = TransMoto2.spinnerYear.getSelectedItem().toString();
        main.findViewById(R.id.action_reg_send).performClick();
        assertEquals(";2;5;Scrambler;1;2;0.125;" + year + ";0;1;bags;", ServiceGPS.transSetCounter.getData());
        int moto = ServiceGPS.transSetCounter.getDbId();
        assertEquals("4|2|5|Scrambler|1|2|0.125|" + year + "|0|1|bags|", row(moto));
        assertTrue(AppHarness.runUntil(() -> uuid(moto).length() == 36 && MainActivity.fragment instanceof TransFragment, 30000));

        openForm(main, R.id.radioBike, TransVelo.class);
        TransVelo2.spinnerMark.setSelection(1);
        TransVelo2.spinnerGearbox.setSelection(2);
        main.findViewById(R.id.action_reg_send).performClick();
        int mark = ServiceGPS.myOperations.linked2Id(TransVelo2.spinnerMark.getAdapter().getItem(1));
        assertEquals(";1;" + mark + ";;12;0;0;0;0;;;", ServiceGPS.transSetCounter.getData());
        int bike = ServiceGPS.transSetCounter.getDbId();
        assertTrue(AppHarness.runUntil(() -> uuid(bike).length() == 36 && MainActivity.fragment instanceof TransFragment
                && list(main) != null, 30000));
        assertEquals(12, ServiceGPS.mySQL.getIntNA("SELECT id_trans_kipp FROM trans WHERE _id=" + bike));
        String name = ServiceGPS.myOperations.hMarkVelo.get(mark);
        list(main).getAdapter().getView(position(main, "Bicycle " + name), null, list(main)).findViewById(R.id.id).performClick();
        assertTrue(AppHarness.runUntil(() -> MainActivity.fragment instanceof TransVelo && MainActivity.fragment.getView() != null, 20000));
        assertEquals(2, TransVelo2.spinnerGearbox.getSelectedItemPosition());
    }

    /**
     * ThreadAPI's reading of trn replies: the full list (";") stores the server's lines (state 20) and removes this
     * device's rows the server no longer has, keeping other devices' rows; a one-vehicle request stores the line under
     * the given device and removes nothing; an ERROR reply to trn/set leaves the counter and the row in its error state
     * with no uuid, with no drawer item selected too (the app in the background); a refused list request ends the
     * list counter and its window.
     */
    @Test
    public void threadApiReadsTrnReplies() {
        MainActivity main = started();
        new ThreadAPI(main, Operations.TO_API_SETTRANS, ";2;3;Street;1;2;0.600;2015;0;;;").run();
        String gone = UUID.randomUUID().toString();
        int mineGone = ServiceGPS.myOperations.trans2db(gone + ";3;1;Gone;1;1;0;0;1;;;;", "", 20);
        int other = ServiceGPS.myOperations.trans2db(UUID.randomUUID() + ";3;1;Other;1;1;0;0;1;;;;", "another-device", 20);

        assertTrue(AppHarness.runUntil(() -> ServiceGPS.transCounter.activate(";"), 20000));
        assertTrue(AppHarness.runUntil(() -> !ServiceGPS.transCounter.on(), 20000));
        assertEquals(20, ServiceGPS.transCounter.saved);
        int street = ServiceGPS.mySQL.getIntNA("SELECT _id FROM trans WHERE model='Street'");
        assertEquals("20|2|3|Street|1|2|0.6|2015|0|||", row(street));
        assertEquals(0, ServiceGPS.mySQL.getIntNA("SELECT count(_id) FROM trans WHERE _id=" + mineGone));
        assertEquals(1, ServiceGPS.mySQL.getIntNA("SELECT count(_id) FROM trans WHERE _id=" + other));

        String streetUuid = uuid(street);
        ServiceGPS.mySQL.queryTransactionNA("DELETE FROM trans WHERE _id=" + street);
        int mine = ServiceGPS.myOperations.trans2db(UUID.randomUUID() + ";1;1;Mine;11;0;0;0;0;;;;", "", 20);
        assertTrue(ServiceGPS.transCounter.activate(streetUuid + ";third-device"));
        assertTrue(AppHarness.runUntil(() -> !ServiceGPS.transCounter.on(), 20000));
        assertEquals("third-device", ServiceGPS.mySQL.getString("SELECT hards FROM trans WHERE uuid='" + streetUuid + "'"));
        assertEquals(1, ServiceGPS.mySQL.getIntNA("SELECT count(_id) FROM trans WHERE _id=" + mine));

        // an account the server does not know: trn/set is answered ERROR 10
        ServiceGPS.myOptions.settingsUUID2 = UUID.randomUUID().toString();
        String record = ";3;2;Polo;1;1;0;0;2;;;";
        int polo = ServiceGPS.myOperations.trans2db(record + ";", "", 4);
        assertTrue(ServiceGPS.transSetCounter.activate(polo, record));
        assertTrue(AppHarness.runUntil(() -> !ServiceGPS.transSetCounter.on(), 20000));
        assertEquals(13, ServiceGPS.transSetCounter.saved);
        assertEquals("", uuid(polo));
        assertEquals(13, ServiceGPS.mySQL.getIntNA("SELECT state FROM trans WHERE _id=" + polo));
        MenuItem item = MainActivity.driverItem;
        try {
            MainActivity.driverItem = null;
            int golf = ServiceGPS.myOperations.trans2db(record + ";", "", 4);
            assertTrue(ServiceGPS.transSetCounter.activate(golf, record));
            assertTrue(AppHarness.runUntil(() -> !ServiceGPS.transSetCounter.on(), 20000));
            assertEquals(13, ServiceGPS.transSetCounter.saved);
        } finally {
            MainActivity.driverItem = item;
        }

        String address = Operations.API_ADDRESS;
        try {
            Operations.API_ADDRESS = address.replace("/api/", "/none/"); // no API there: 404
            assertTrue(ServiceGPS.transCounter.activate(";"));
            assertTrue(AppHarness.runUntil(() -> !ServiceGPS.transCounter.on() && ServiceGPS.transCounter.nPeriod == -1, 20000));
            assertEquals(ServiceGPS.SAVE_SERVER, ServiceGPS.transCounter.saved);
        } finally {
            Operations.API_ADDRESS = address;
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The list's add button, then the type in TransTypeDialog; runs until the host and its form are shown. */
    private static void openForm(MainActivity main, int radio, Class<? extends Fragment> host) {
        if (!(MainActivity.fragment instanceof TransFragment)) openList(main);
        main.findViewById(R.id.fabAddTrans).performClick();
        AppHarness.idle(300);
        TransTypeDialog type = (TransTypeDialog) main.getSupportFragmentManager().findFragmentByTag("fragment_trans_add");
        type.getDialog().findViewById(radio).performClick();
        assertTrue(AppHarness.runUntil(() -> host.isInstance(MainActivity.fragment) && MainActivity.fragment.getView() != null, 20000));
    }

    /** The host's save button; returns the text of the toast it showed. */
    private static String saveToast(MainActivity main) {
        ShadowToast.reset();
        main.findViewById(R.id.action_reg_send).performClick();
        AppHarness.idle(50);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The toast of a missing required field begins with that field's label (its text before "(required)"). */
    private static void assertNames(TextView label, String toast) {
        String text = label.getText().toString();
        String name = text.substring(0, text.indexOf('(')).trim();
        assertTrue("toast \"" + toast + "\" should name " + name, toast != null && toast.startsWith(name + " "));
    }

    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().equals(item)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }
}
