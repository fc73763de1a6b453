package ru.eltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs 14 to 16 of the plan: the vehicle list, adding or editing a vehicle with photos, deleting a vehicle. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class TransJobsTest {

    /** Job 14: a vehicle this device stored on the server shows in the list after the refresh, and under action_chat too. */
    @Test
    public void listShowsTheDevicesVehiclesFromTheServer() {
        MainActivity main = started();
        // the server gets a motorcycle of this device (as from an earlier install), asked through the app's own request
        new ThreadAPI(main, Operations.TO_API_SETTRANS, ";2;3;Street;1;2;0.600;2015;0;;;").run();
        assertEquals(0, ServiceGPS.mySQL.getIntNA("SELECT count(_id) FROM trans WHERE model='Street'"));

        openList(main);
        String shown = "Motorcycle " + ServiceGPS.myOperations.hMarkMoto.get(3) + " Street";
        assertTrue(position(main, shown) >= 0);

        main.onOptionsItemSelected(MainActivity.menu.findItem(R.id.action_chat));
        assertTrue(AppHarness.runUntil(() -> MainActivity.fragment instanceof ChatsFragment && MainActivity.fragment.getView() != null, 20000));
        assertTrue(position(main, shown) >= 0);
    }

    /** Job 15: add a car with a photo from the camera, sent with trn/set and file/add; tapping the row edits the same record. */
    @Test
    public void addCarWithPhotoThenEditIt() throws Exception {
        MainActivity main = started();
        openList(main);
        main.findViewById(R.id.fabAddTrans).performClick();
        AppHarness.idle(300);
        TransTypeDialog type = (TransTypeDialog) main.getSupportFragmentManager().findFragmentByTag("fragment_trans_add");
        type.getDialog().findViewById(R.id.radioCar).performClick();
        assertTrue(AppHarness.runUntil(() -> MainActivity.fragment instanceof TransCar && MainActivity.fragment.getView() != null, 20000));

        TransCar2.spinnerMark.setSelection(ServiceGPS.myOperations.hm2nKey(ServiceGPS.myOperations.hMarkAuto, 4));
        TransCar2.editModel.setText("Focus");
        TransCar2.spinnerGearbox.setSelection(1);
        TransCar2.spinnerMotor.setSelection(2);
        TransCar2.spinnerV.setSelection(8);       // 1.6
        TransCar2.spinnerYear.setSelection(11);   // ten years ago
        TransCar2.spinnerColor.setSelection(3);
        TransCar2.myMultispinner.startIds("0,2");
        TransCar2.editAlso.setText("towbar");
        String year = TransCar2.spinnerYear.getSelectedItem().toString();

        // a photo from the camera, then viewed full size
        strip().getChildAt(strip().getChildCount() - 1).performClick();
        clickPopupItem(main.getResources().getStringArray(R.array.avatar_values)[0]);
        takePhoto(main);
        assertEquals(2, strip().getChildCount());
        strip().getChildAt(0).performClick();
        clickPopupItem(main.getResources().getStringArray(R.array.avatar_values)[4]);
        AppHarness.idle(300);
        ImageDetailDialog detail = (ImageDetailDialog) main.getSupportFragmentManager().findFragmentByTag("fragment_image");
        assertEquals(MyAddImages.hashImages.get(1), ((BitmapDrawable) ((ImageView) detail.getDialog().findViewById(R.id.image)).getDrawable()).getBitmap());
        assertNotNull(MyAddImages.hashImages.get(1));
        detail.dismiss();

        main.findViewById(R.id.action_reg_send).performClick();
        int id = ServiceGPS.mySQL.getIntNA("SELECT _id FROM trans WHERE model='Focus'");
        assertTrue(AppHarness.runUntil(() -> uuid(id).length() == 36 && ServiceGPS.saveImages.isEmpty()
                && MainActivity.fragment instanceof TransFragment && list(main) != null, 30000));
        assertEquals("20|3|4|Focus|1|2|1.6|" + year + "|3|0,2|towbar|1", row(id));
        int position = position(main, "Car " + ServiceGPS.myOperations.hMarkAuto.get(4) + " Focus");
        assertTrue(position >= 0);
        String uuid = uuid(id);

        // edit: the form shows the stored fields and the photo (fetched back from the server), a save updates the same record
        new File(ServiceGPS.myFunctions.externalCashDir("thumbs"), uuid + "_1.jpg").delete();
        list(main).getAdapter().getView(position, null, list(main)).findViewById(R.id.id).performClick();
        assertTrue(AppHarness.runUntil(() -> MainActivity.fragment instanceof TransCar && MainActivity.fragment.getView() != null, 20000));
        assertEquals("Focus", TransCar2.editModel.getText().toString());
        assertEquals(year, TransCar2.spinnerYear.getSelectedItem().toString());
        assertEquals("0,2", TransCar2.myMultispinner.getSelectedIdsAsString1());
        assertEquals("1", MyAddImages.listImages(0));
        assertTrue(AppHarness.runUntil(() -> new File(ServiceGPS.myFunctions.externalCashDir("thumbs"), uuid + "_1.jpg").length() > 0, 20000));
        TransCar2.editModel.setText("Mondeo");
        main.findViewById(R.id.action_reg_send).performClick();
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.transSetCounter.saved == 20 && MainActivity.fragment instanceof TransFragment, 30000));
        // the server's copy (read back by the list's refresh) has the new model under the same uuid
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_transport));
        assertTrue(AppHarness.runUntil(() -> !ServiceGPS.transCounter.on() && ServiceGPS.mySQL.getIntNA("SELECT state FROM trans WHERE _id=" + id) == 20, 20000));
        assertEquals(uuid, uuid(id));
        assertEquals(0, ServiceGPS.mySQL.getIntNA("SELECT count(_id) FROM trans WHERE model='Focus'"));
        assertEquals(position, position(main, "Car " + ServiceGPS.myOperations.hMarkAuto.get(4) + " Mondeo"));
    }

    /** Job 16: a synced vehicle is hidden, sent with trn/del and gone after the OK; one never synced goes at once. */
    @Test
    public void deleteSyncedAndUnsyncedVehicles() {
        MainActivity main = started();
        new ThreadAPI(main, Operations.TO_API_SETTRANS, ";1;2;Trail;11;0;0;0;0;;;").run();
        openList(main);
        String trail = "Bicycle " + ServiceGPS.myOperations.hMarkVelo.get(2) + " Trail";
        int synced = ServiceGPS.mySQL.getIntNA("SELECT _id FROM trans WHERE model='Trail'");
        assertEquals(36, uuid(synced).length());

        deleteRow(main, position(main, trail));
        assertEquals(0, ServiceGPS.mySQL.getIntNA("SELECT fshow FROM trans WHERE _id=" + synced));
        assertEquals(-1, position(main, trail));
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.mySQL.getIntNA("SELECT count(_id) FROM trans WHERE _id=" + synced) == 0, 20000));
        // the server no longer has it: a refresh brings nothing back
        openList(main);
        assertEquals(0, ServiceGPS.mySQL.getIntNA("SELECT count(_id) FROM trans WHERE model='Trail'"));

        int local = ServiceGPS.myOperations.trans2db(";3;4;Local;1;1;0;0;1;;;;", "", 4);
        TransFragment.readData();
        TransFragment.adapter.notifyDataSetChanged();
        deleteRow(main, position(main, "Local"));
        assertEquals(0, ServiceGPS.mySQL.getIntNA("SELECT count(_id) FROM trans WHERE _id=" + local));
        assertEquals(-1, position(main, "Local"));
        assertEquals(false, ServiceGPS.transDelCounter.on());
    }

    // ------------------------------------------------------------------ helpers

    static MainActivity started() {
        MainActivity main = AppHarness.launch();
        // the first start shows its welcome page; the trn requests wait for the push token
        assertTrue(AppHarness.runUntil(() -> ServiceGPS.myOptions.settingsFirst && ServiceGPS.myOptions.settingsTokenFCM.length() > 0, 20000));
        AppHarness.idle(300);
        return main;
    }

    /** The drawer's nav_transport, run until its trn/get refresh is done. */
    static void openList(MainActivity main) {
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_transport));
        assertTrue(AppHarness.runUntil(() -> !ServiceGPS.transCounter.on() && ServiceGPS.transCounter.saved == 20
                && MainActivity.fragment instanceof TransFragment && MainActivity.fragment.getView() != null, 20000));
        AppHarness.idle(300);
    }

    static ListView list(MainActivity main) {
        return main.findViewById(R.id.listTrans);
    }

    /** The title and text of a list row as the user reads them. */
    static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.title)).getText() + " " + ((TextView) row.findViewById(R.id.text)).getText();
    }

    /** The position of the first list row whose text contains the given text; -1 when none. */
    static int position(MainActivity main, String text) {
        for (int i = 0; i < list(main).getCount(); i++) if (rowText(list(main), i).contains(text)) return i;
        return -1;
    }

    /** The row's delete button, then Yes in the confirmation. */
    static void deleteRow(MainActivity main, int position) {
        list(main).getAdapter().getView(position, null, list(main)).findViewById(R.id.id2).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle(100);
    }

    static String uuid(int id) {
        return ServiceGPS.mySQL.getString("SELECT uuid FROM trans WHERE _id=" + id);
    }

    /** The stored row in the record's order: state, type, mark, model, gearbox, engine, capacity, year, colour, extras, other, images. */
    static String row(int id) {
        return ServiceGPS.mySQL.getString("SELECT state||'|'||id_trans_vehicle||'|'||id_trans_mark||'|'||model||'|'||id_trans_kipp||'|'||id_trans_motor||'|'"
                + "||capacity||'|'||year||'|'||id_trans_color||'|'||im_trans_have||'|'||have_other||'|'||images FROM trans WHERE _id=" + id);
    }

    /** The photo strip of the open vehicle form (MyAddImages keeps it in a static). */
    static LinearLayout strip() {
        return org.robolectric.util.ReflectionHelpers.getStaticField(MyAddImages.class, "linearImages");
    }

    /** Picks the item of the popup menu the app just showed, as a tap on it does. */
    static void clickPopupItem(String title) {
        AppHarness.idle(100);
        PopupWindow popup = shadowOf(AppHarness.app()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(title)) {
                items.performItemClick(null, i, adapter.getItemId(i));
                AppHarness.idle(100);
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Plays the camera app: writes a picture into the file the app passed as EXTRA_OUTPUT and returns RESULT_OK. The
     * platform would have installed the manifest's FileProvider; Robolectric does not, so it is installed here.
     */
    static void takePhoto(Activity activity) throws Exception {
        Robolectric.buildContentProvider(FileProvider.class).create();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(ServiceGPS.myFunctions.externalCashDir("tmp"), out.getLastPathSegment());
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        AppHarness.idle(100);
    }
}
