/*
 * Shows and edits a help marker together with its chain of child points, all held in the static
 * listPoints list that is shared with MarkerHelpFragment2. onCreateView either loads an existing
 * chain through getData, using the fragment tag as the marker _id, or starts a fresh first point
 * at the map camera centre. It then shows the bottom navigation actions that fit the owner: this
 * device, the signed-in user, or someone else. The navigation listener handles complaint, execute,
 * delete and send. Send checks the input, copies the edits from MarkerHelpFragment2.saveData into
 * listPoints and passes text lines to markerSetCounter. route2steps and addBounds turn a stored
 * serialized route back into directions steps and map bounds.
 */
package ru.eltero.android;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.github.florent37.viewtooltip.ViewTooltip;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.maps.model.DirectionsStep;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

import org.apache.pig.ObjectSerializer;

public class MarkerHelpFragment extends Fragment {
    /**
     * Holds the _id of the marker being shown, as text, and is empty for a new marker. getData can
     * replace it with the _id of the chain's root marker. Because it is static, onCreateView
     * clears it before reading the fragment tag again.
     */
    public static String tag = "";
    /**
     * Set to the latest instance at the end of onCreateView and used as the host fragment for the
     * execute tooltip.
     */
    public static MarkerHelpFragment markerHelpFragment;
    public static int MAX_WAYPOINTS = 6;
    /**
     * Entry 0 is the main marker and any later entries are its child points, in tree level order.
     * Every entry gets an extra boolean "delete" field, and send skips the entries where it is
     * set. The list is static, so a draft survives from one fragment instance to the next.
     */
    public static ArrayList<MyData> listPoints = new ArrayList<>();
    /**
     * Label views of whichever navigation items onCreateView makes visible; both are restyled the
     * same way afterwards.
     */
    TextView textView, textView2;
    private int execMode = 0;
    private int nGPS = 0, execDuration = 0;
    private LatLng execStart = null;
    public static boolean start = false;

    /**
     * Picks the localized help type name. Outside editing, it indexes R.array.help_type with the
     * stored one-based id_markers_type minus one, so a stored 3 reads entry 2; this needs
     * listPoints to be non-empty. While editing, it uses the spinner position in
     * MarkerHelpFragment2 instead. A null or empty entry falls back to the generic
     * action_marker_help string.
     */
    public static String markerType() {
        String s;
        if (!MarkerHelpFragment2.editing) s = ServiceGPS.myFunctions.a2string(listPoints.get(0).getInt("id_markers_type") - 1, R.array.help_type);
        else s = ServiceGPS.myFunctions.a2string(MarkerHelpFragment2.myType.getSelectedItemPosition(), R.array.help_type);
        if (s == null || s.length() == 0) s = ServiceGPS.myFunctions.id2String(R.string.action_marker_help);
        return s;
    }

    /**
     * A stored route (from this device or another user's marker on the server) read back as its
     * directions steps. Only the route's own classes are read; anything else is refused.
     */
    static DirectionsStep[] route2steps(String route) throws IOException {
        // Decodes the route text to bytes and reads one object from them. The resolveClass
        // override checks every class descriptor in the stream before its class is loaded.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(ObjectSerializer.decodeBytes(route))) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Strips a leading object-array prefix, so a descriptor for an array of steps is
                // checked by its element class name; a trailing ';' left behind does not affect
                // the startsWith test.
                String name = desc.getName().replaceFirst("^\\[+L", "");
                // Only classes from the maps model package are allowed, plus java.lang.Enum for
                // enum constants inside the steps and java.time.Ser, the serial form that
                // java.time values use. Any other class ends the read with InvalidClassException.
                if (!name.startsWith("com.google.maps.model.") && !name.equals("java.lang.Enum") && !name.equals("java.time.Ser"))
                    throw new InvalidClassException(desc.getName(), "not a route");
                return super.resolveClass(desc);
            }
        }) {
            // A top-level object that is not a DirectionsStep array fails this cast. The catch
            // below wraps that failure and ClassNotFoundException into IOException, so callers
            // handle a single exception type.
            return (DirectionsStep[]) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }

    /**
     * Widens the given builder with every vertex of every stored route in the list. Each route is
     * decoded with route2steps, each step's encoded polyline is decoded, and each point is
     * converted to the Android LatLng type. Points with no route, and routes that fail to decode
     * (the IOException is swallowed), add nothing.
     */
    public LatLngBounds addBounds(LatLngBounds.Builder b, ArrayList<MyData> listPoints) {
        boolean fGeo = false;
        for (int i = 0; i < listPoints.size(); i++) {
            String route = listPoints.get(i).getString("route");
            if (route != null && route.length() > 0) try {
                DirectionsStep[] steps = route2steps(route);
                for (int j = 0; j < steps.length; j++) {
                    List<com.google.maps.model.LatLng> path = steps[j].polyline.decodePath();
                    for (int k = 0; k < path.size(); k++) {
                        b.include(new LatLng(path.get(k).lat, path.get(k).lng));
                        fGeo = true;
                    }
                }
            } catch (IOException ignored) {
            }
        }
        // Returns null when no vertex was included, because LatLngBounds.Builder.build() throws on
        // an empty builder. Callers must therefore check for null.
        return fGeo ? b.build() : null;
    }

    /**
     * Loads the whole marker chain that contains markerId into listPoints and returns whether at
     * least one row was read. Any previous contents are cleared first.
     */
    public boolean getData(String markerId) {
        listPoints.clear();
        // The markers_uuid of the requested customer marker. It is empty for a root marker, so the
        // climb below runs only when the marker is a child.
        String proot = ServiceGPS.mySQL.getStringNA("SELECT markers_uuid FROM markers WHERE id_users_roles=" + ServiceGPS.myOperations.USERS_ROLES_CUSTOMER + " AND _id=" + markerId);
        if (proot.length() > 0) {
            int pid = Integer.parseInt(markerId);
            // Walks up one parent per pass by looking up the marker whose uuid equals the current
            // parent uuid. Each pass records that marker's _id and its own markers_uuid. For
            // example, child 42 whose parent is marker 40 with an empty markers_uuid ends after
            // one pass with pid 40.
            do {
                Cursor cursor2 = ServiceGPS.mySQL.getQueryNA("SELECT _id, uuid, markers_uuid FROM markers WHERE id_users_roles=" + ServiceGPS.myOperations.USERS_ROLES_CUSTOMER + " AND uuid='" + proot + "'");
                proot = ""; // a parent not stored here ends the climb at the last one found
                while (cursor2.moveToNext()) {
                    pid = cursor2.getInt(0);
                    cursor2.getString(1);
                    proot = cursor2.getString(2);
                }
                cursor2.close();
            } while (proot.length() > 0);
            // Both the local id and the static tag switch to the root _id, so the query below and
            // every later action work on the complete chain.
            markerId = tag = String.valueOf(pid);
        }

        // A recursive query that starts at the root (level 1) and repeatedly adds customer markers
        // whose markers_uuid matches a uuid already collected, each one level deeper. Ordering by
        // level puts the root first, so listPoints.get(0) is always the main marker. The order of
        // points within one level is left to SQLite.
        String query = "WITH RECURSIVE r AS ( SELECT markers.*, 1 AS level FROM markers WHERE id_users_roles=" + ServiceGPS.myOperations.USERS_ROLES_CUSTOMER + " AND _id=" + markerId +
                " UNION ALL SELECT markers.*, r.level + 1 AS level FROM markers JOIN r ON markers.markers_uuid = r.uuid WHERE markers.id_users_roles=" + ServiceGPS.myOperations.USERS_ROLES_CUSTOMER + ") SELECT * FROM r order by level asc";
        Cursor cursor = ServiceGPS.mySQL.getQuery(query);
        int k = 0;
        try {
            while (cursor.moveToNext()) {
                // Each row becomes a record keyed by _id. After the cursor values are copied in,
                // state, role and area are overwritten with fixed values, and the delete flag
                // starts as false.
                listPoints.add(new MyData("sqlight_markers_add.sql", "_id", "state"));
                listPoints.get(k).fromCursor(cursor);
                listPoints.get(k).addField("delete", false);
                listPoints.get(k).setValue("state", 1);
                listPoints.get(k).setValue("id_users_roles", ServiceGPS.myOperations.USERS_ROLES_CUSTOMER);
                listPoints.get(k).setValue("id_markers_area", 1);
                k++;
            }
        } catch (Exception ignored) {
        }
        cursor.close();
        return k > 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These statics keep values from earlier instances, so they are reset before this view
        // decides whether it is showing a new or an existing marker.
        tag = "";
        start = false;
        ServiceGPS.myOperations.uuid_user_process = "";
        ServiceGPS.myOperations.uuid_trans_process = "";

        tag = getTag().toString();
        // The title shows the count of nearby users only when both around and aroundAge are
        // non-negative.
        if (ServiceGPS.around >= 0 && ServiceGPS.aroundAge >= 0)
            MainActivity.toolbar.setTitle(String.valueOf(ServiceGPS.around) + " " + getResources().getString(R.string.app_around));
        else MainActivity.toolbar.setTitle(R.string.action_marker_help);
        if (tag.length() > 0) {
            // When the marker cannot be loaded, a yes/no dialog offers to delete its local record.
            // The activity backs out right away and no view is returned, so the deletion runs
            // later from the dialog callback.
            if (!getData(tag)) {
                ServiceGPS.myFunctions.dialogYesNo(getContext(), R.string.dialog_confirm, ServiceGPS.myFunctions.id2String(R.string.alert_error_markers0) + "?", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            // For the user's own marker, a non-empty uuid goes through
                            // markerDelCounter, and the local record is removed only if activate
                            // succeeded. A marker with no uuid is removed locally at once. Markers
                            // that are not the user's own are removed locally through
                            // delMarkersNo. Any exception ends in a "not deleted" toast.
                            if (ServiceGPS.myOperations.isMmarkersMy(tag)) {
                                boolean fDel = false;
                                String uuid = ServiceGPS.mySQL.getString("SELECT uuid FROM markers WHERE _id=" + tag);
                                if (uuid.length() > 0 && ServiceGPS.markerDelCounter.activate(Integer.valueOf(tag), uuid)) {
                                    ServiceGPS.myFunctions.showToast(R.string.mess_deleting, -1);
                                    ServiceGPS.markerDelCounter.setProgress();
                                    fDel = true;
                                } else if (uuid.length() > 0 && ServiceGPS.markerDelCounter.on()) {
                                    ServiceGPS.myFunctions.showToast(R.string.tip_sending, -1);
                                }
                                if (uuid.length() == 0 || fDel) {
                                    ServiceGPS.myOperations.deleteId("markers", Integer.valueOf(tag));
                                    ServiceGPS.myOperations.delMarkersMy(tag);
                                }
                            } else {
                                ServiceGPS.myOperations.deleteId("markers", Integer.valueOf(tag));
                                ServiceGPS.myOperations.delMarkersNo(tag);
                            }
                        } catch (Exception e) {
                            ServiceGPS.myFunctions.showToast(R.string.tip_nodelmarker, 0);
                        }
                    }
                });
                getActivity().onBackPressed();
                return null;
            }
            // A loaded marker gets state 20, while getData set every row to 1; new drafts keep 1.
            listPoints.get(0).setValue("state", 20);
        } else {
            // A kept draft is reused only when its first point was made on this device (hards
            // equals the device id). Otherwise the list is cleared, so a marker viewed earlier is
            // not edited as a new one.
            if (listPoints.size() > 0 && !listPoints.get(0).getString("hards").equals(ServiceGPS.getDeviceIdJNI())) {
                listPoints.clear();
            }
            if (listPoints.size() == 0) {
                listPoints.add(new MyData("sqlight_markers_add.sql", "_id", "state"));
                listPoints.get(0).addField("delete", false);
                listPoints.get(0).setValue("id_trans_vehicle", ServiceGPS.myOptions.settingsIdVehicleItself);
                listPoints.get(0).setValue("state", 1);
                listPoints.get(0).setValue("id_markers_area", 1);
                try {
                    // A new marker starts at the map camera centre. If reading the camera throws,
                    // for example because the map is not ready yet, the point falls back to 0,0
                    // and an error toast is shown.
                    LatLng mCenter = MainActivity.mMap.getCameraPosition().target;
                    listPoints.get(0).setValue("lat", mCenter.latitude);
                    listPoints.get(0).setValue("lon", mCenter.longitude);
                } catch (Exception e) {
                    listPoints.get(0).setValue("lat", 0);
                    listPoints.get(0).setValue("lon", 0);
                    ServiceGPS.myFunctions.showToast(R.string.error_unknown, 0);
                }
            }
        }

        View view = inflater.inflate(R.layout.marker_help_fragment, null);
        // px is the 50-unit dp2px value scaled to 17 units; if dp2px returns 100, px is round(100
        // / 50 * 17) = 34. It is used as the bottom padding of the labels.
        float mDpi = ServiceGPS.myFunctions.dp2px(50f);
        int px = Math.round(mDpi / 50 * 17);

        BottomNavigationView bottomNavigationView = view.findViewById(R.id.enter_bottom_navigation);

        bottomNavigationView.setPadding(0, 0, 0, 0);

        // Selects the actions: a new marker shows only send. A marker from this device shows send
        // and delete. A marker owned by the signed-in user on another device shows delete. Any
        // other marker shows complain and execute. Every branch assigns textView, which the lines
        // after the if block depend on.
        if (tag.length() == 0) {
            View actionReg = bottomNavigationView.findViewById(R.id.action_reg_send);
            actionReg.setVisibility(View.VISIBLE);
            textView = actionReg.findViewById(R.id.navigation_bar_item_large_label_view);
        } else {
            if (listPoints.get(0).getString("hards").equals(ServiceGPS.getDeviceIdJNI())) {
                View actionReg = bottomNavigationView.findViewById(R.id.action_reg_send);
                actionReg.setVisibility(View.VISIBLE);
                textView2 = actionReg.findViewById(R.id.navigation_bar_item_large_label_view);
                textView2.setTextSize(16);
                textView2.setAllCaps(true);
                textView2.setPadding(0, 0, 0, px);

                View actionRegDel = bottomNavigationView.findViewById(R.id.action_reg_delete);
                actionRegDel.setVisibility(View.VISIBLE);
                textView = actionRegDel.findViewById(R.id.navigation_bar_item_small_label_view);
            } else {
                if (ServiceGPS.myOptions.settingsUUID2.length() > 0 && ServiceGPS.myOptions.settingsUUID2.equals(listPoints.get(0).getString("user_uuid"))) {
                    View actionRegDel = bottomNavigationView.findViewById(R.id.action_reg_delete);
                    actionRegDel.setVisibility(View.VISIBLE);
                    textView = actionRegDel.findViewById(R.id.navigation_bar_item_small_label_view);
                } else {
                    View actionRegDel = bottomNavigationView.findViewById(R.id.action_reg_complain);
                    actionRegDel.setVisibility(View.VISIBLE);
                    textView = actionRegDel.findViewById(R.id.navigation_bar_item_small_label_view);

                    View actionRegDel2 = bottomNavigationView.findViewById(R.id.action_reg_execute);
                    actionRegDel2.setVisibility(View.VISIBLE);
                    textView2 = actionRegDel2.findViewById(R.id.navigation_bar_item_small_label_view);
                    textView2.setTextSize(16);
                    textView2.setAllCaps(true);
                    textView2.setPadding(0, 0, 0, px);
                    // For another user's marker, a message posted to the main looper puts that
                    // marker's map item back into the cluster manager (the first item whose tag
                    // matches) and reclusters after a 500 ms sleep. Any exception is ignored.
                    @SuppressLint("HandlerLeak") Handler handler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            try {
                                for (MyItem item : ServiceGPS.myOperations.mapItems) {
                                    if (item.getTag().equals(tag)) {
                                        MainActivity.mClusterManager.addItem(item);
                                        break;
                                    }
                                }
                                Thread.sleep(500);
                                MainActivity.mClusterManager.cluster();
                            } catch (Exception ignored) {
                            }
                        }
                    };
                    handler.sendEmptyMessage(1);
                }
            }
        }
        // Gives the main label the same 16sp, all-caps, px-padded style already applied to
        // textView2 in the branches above.
        textView.setTextSize(16);
        textView.setAllCaps(true);
        textView.setPadding(0, 0, 0, px);

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Current time from the database helper, used as milliseconds: durations below are
                // added to it as minutes times 60 * 1000.
                long now = ServiceGPS.mySQL.now2long();
                switch (item.getItemId()) {
                    case R.id.action_reg_complain:
                        final View mView = getLayoutInflater().inflate(R.layout.dialog_complain, null);
                        ServiceGPS.myFunctions.dialogOper(getContext(), R.string.dialog_title_complain, R.string.dialog_send, mView, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String msg = ((EditText) mView.findViewById(R.id.textSubject)).getText().toString();
                                // The complaint payload joins the marker uuid, its hards, its
                                // owner uuid, the current user uuid and the typed message with
                                // ';'. If activate fails, the toast says a send is pending when
                                // the counter is on, and "not saved" otherwise.
                                if (ServiceGPS.markerClnCounter.activate(listPoints.get(0).getString("uuid") + ";" + listPoints.get(0).getString("hards") + ";" + listPoints.get(0).getString("user_uuid") +
                                        ";" + ServiceGPS.myOptions.settingsUUID2 + ";" + msg)) {
                                    ServiceGPS.markerClnCounter.setProgress();
                                    MainActivity.topMenu = R.id.action_map;
                                    if (ServiceGPS.internet)
                                        ServiceGPS.myFunctions.showToast(R.string.mess_sending, -1);
                                    else
                                        ServiceGPS.myFunctions.showToast(R.string.tip_account, -1);
                                } else if (ServiceGPS.markerClnCounter.on())
                                    ServiceGPS.myFunctions.showToast(R.string.tip_sending, -1);
                                else
                                    ServiceGPS.myFunctions.showToast(R.string.tip_nosaved, -1);
                            }
                        });
                        break;
                    case R.id.action_reg_execute:
                        // A user who already has an executor marker is refused. Otherwise
                        // MarkerHelpFragment2 scrolls to the top, and a 3-second tooltip points at
                        // the call button, or at the SMS button when the call button is hidden.
                        if (ServiceGPS.mySQL.getInt(
                                "SELECT _id FROM markers WHERE user_uuid='" + ServiceGPS.myOptions.settingsUUID2 + "' AND id_users_roles = " + ServiceGPS.myOperations.USERS_ROLES_EXECUTOR + " LIMIT 1")
                                > 0) {
                            ServiceGPS.myFunctions.dialogOk(getContext(), R.string.dialog_title_execute, ServiceGPS.myFunctions.id2String(R.string.mess_existactive));
                            break;
                        }
                        MarkerHelpFragment2.myScroll.scrollTo(0, 0);
                        View v;
                        int text;
                        if (MarkerHelpFragment2.myCall1.getVisibility() == View.VISIBLE) {
                            v = MarkerHelpFragment2.myCall1;
                            text = R.string.tip_execute_phone;
                        } else {
                            v = MarkerHelpFragment2.mySms1;
                            text = R.string.tip_execute_mess;
                        }
                        ViewTooltip.on(markerHelpFragment, v)
                                .autoHide(true, 3000)
                                .corner(30)
                                .position(ViewTooltip.Position.LEFT)
                                .color(getResources().getColor(R.color.blue))
                                .text(text)
                                .show();
                        break;
                    case R.id.action_reg_delete:
                        // The planned end is datestart plus the period slider mapped through
                        // progress2qb, in minutes; a result of 30 gives datestart + 1,800,000 ms.
                        long end = listPoints.get(0).getLong("datestart") + ServiceGPS.myOperations.progress2qb(MarkerHelpFragment2.myPeriod.getProgress(), true, 15, 2, -1) * 60 * 1000;
                        // A hidden or already expired marker only asks for confirmation before
                        // deleting. A visible, running marker offers a choice between hiding it
                        // (option 0) and deleting it (option 1).
                        if (!listPoints.get(0).getBoolean("fshow") || end <= now) {
                            ServiceGPS.myFunctions.dialogYesNo(getContext(), R.string.dialog_confirm, ServiceGPS.myFunctions.id2String(R.string.mess_helpdel) + "?", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // An empty uuid means the marker was never stored on the
                                    // server, so it is deleted locally only. Otherwise the
                                    // deletion is queued through markerDelCounter, which is also
                                    // given the uuid.
                                    if (listPoints.get(0).getString("uuid").length() == 0) {
                                        MainActivity.topMenu = R.id.action_map;
                                        ServiceGPS.myFunctions.showToast(R.string.mess_deleting, -1);
                                        ServiceGPS.myOperations.deleteId("markers", Integer.valueOf(tag));
                                        ServiceGPS.myOperations.delMarkersMy(tag);
                                    } else {
                                        if (ServiceGPS.markerDelCounter.activate(Integer.valueOf(tag), listPoints.get(0).getString("uuid"))) {
                                            ServiceGPS.markerDelCounter.setProgress();
                                            MainActivity.topMenu = R.id.action_map;
                                            if (ServiceGPS.internet)
                                                ServiceGPS.myFunctions.showToast(R.string.mess_sending, -1);
                                            else
                                                ServiceGPS.myFunctions.showToast(R.string.tip_account, -1);
                                        } else if (ServiceGPS.markerDelCounter.getDbId() > 0)
                                            ServiceGPS.myFunctions.showToast(R.string.tip_sending, -1);
                                        else
                                            ServiceGPS.myFunctions.showToast(R.string.tip_nosaved, -1);
                                    }
                                }
                            });
                        } else VariantsDialog.start(getActivity(), R.string.dialog_delete, getResources().getStringArray(R.array.marker_delete), -1, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The chosen option index is read from the tag of the tapped
                                // RadioButton.
                                int n = Integer.valueOf(((RadioButton) v).getTag().toString());
                                VariantsDialog.dialog.dismiss();
                                if (n == 0) {
                                    // fshow is set to 0 in the database before the line is built
                                    // from the database record, so the hidden state is what gets
                                    // shown on the map or sent. A marker without a uuid is only
                                    // redrawn locally.
                                    ServiceGPS.myOperations.updateIntId("markers", "fshow", 0, Integer.valueOf(tag));
                                    String line = ServiceGPS.myOperations.markerDb2line(Integer.valueOf(tag));
                                    if (listPoints.get(0).getString("uuid").length() == 0) {
                                        MainActivity.topMenu = R.id.action_map;
                                        ServiceGPS.myFunctions.showToast(R.string.mess_update, -1);
                                        ServiceGPS.myOperations.markers2map("_id=" + tag, true);
                                    } else if (ServiceGPS.markerSetCounter.activate(ServiceGPS.myOperations.markers2db(tag, line, 4), line, end)) {
                                        ServiceGPS.markerSetCounter.setProgress();
                                        ServiceGPS.myOperations.marker2map(ServiceGPS.markerSetCounter.getDbIds(), line, true);
                                        ServiceGPS.myOperations.expireMarkers(true);
                                        MainActivity.topMenu = R.id.action_map;
                                        if (ServiceGPS.internet)
                                            ServiceGPS.myFunctions.showToast(R.string.mess_sending, -1);
                                        else
                                            ServiceGPS.myFunctions.showToast(R.string.tip_account, -1);
                                    } else if (ServiceGPS.markerSetCounter.getDbId() > 0)
                                        ServiceGPS.myFunctions.showToast(R.string.tip_sending, -1);
                                    else
                                        ServiceGPS.myFunctions.showToast(R.string.tip_nosaved, -1);
                                } else if (n == 1) { // delete
                                    if (listPoints.get(0).getString("uuid").length() == 0) {
                                        MainActivity.topMenu = R.id.action_map;
                                        ServiceGPS.myFunctions.showToast(R.string.mess_deleting, -1);
                                        ServiceGPS.myOperations.deleteId("markers", Integer.valueOf(tag));
                                        ServiceGPS.myOperations.delMarkersMy(tag);
                                    } else if (ServiceGPS.markerDelCounter.activate(Integer.valueOf(tag), listPoints.get(0).getString("uuid"))) {
                                        ServiceGPS.markerDelCounter.setProgress();
                                        MainActivity.topMenu = R.id.action_map;
                                        if (ServiceGPS.internet)
                                            ServiceGPS.myFunctions.showToast(R.string.mess_sending, -1);
                                        else
                                            ServiceGPS.myFunctions.showToast(R.string.tip_account, -1);
                                    } else if (ServiceGPS.markerDelCounter.getDbId() > 0)
                                        ServiceGPS.myFunctions.showToast(R.string.tip_sending, -1);
                                    else
                                        ServiceGPS.myFunctions.showToast(R.string.tip_nosaved, -1);
                                }
                            }
                        });
                        break;
                    case R.id.action_reg_send:
                        boolean res = true;
                        // saveComment runs first so that the saveData entries read below are
                        // current.
                        MarkerHelpFragment2.saveComment();
                        // The start time is reset to now for a new marker, for one with no start,
                        // or for one that has already ended. An active marker being edited keeps
                        // its start, so the new end is measured from that start.
                        if (listPoints.get(0).getLong("datestart") == 0 || listPoints.get(0).getLong("dateend") < now || tag.length() == 0)
                            listPoints.get(0).setValue("datestart", now);
                        long dateEnd = listPoints.get(0).getLong("datestart") + ServiceGPS.myOperations.progress2qb(MarkerHelpFragment2.myPeriod.getProgress(), true, 15, 2, -1) * 60 * 1000;
                        int k = 0;
                        // k counts only the points that are not deleted, which matches the
                        // indexing of saveData and of the myPoints selection. The first phone that
                        // fails the length check is selected in myPoints, an error is shown and
                        // the send stops.
                        for (MyData listPoint : listPoints) {
                            if (listPoint.getBoolean("delete")) continue;
                            String phone = MarkerHelpFragment2.saveData.get(k).phn;
                            if (phone.length() > 2 + ServiceGPS.myOptions.settingsPrefixPhone.length() && phone.length() < 16) {
                                MarkerHelpFragment2.myPoints.setSelection(k);
                                ServiceGPS.myFunctions.showToast(ServiceGPS.myFunctions.id2String(R.string.error_phone), 1);
                                res = false;
                                break;
                            }
                            k++;
                        }
                        boolean checkCount = true;
                        if (res) {
                            // Single quotes are doubled so the transport name can be placed inside
                            // a quoted SQL literal.
                            String transport = MarkerHelpFragment2.myTransport.getText().toString().replace("'", "''");
                            // Refuses when another visible, unexpired root marker of this device
                            // or signed-in user, with a different _id, already uses the same
                            // transport name.
                            if (ServiceGPS.mySQL.getIntNA("SELECT _id FROM markers WHERE (hards='" + ServiceGPS.getDeviceIdJNI() + "' OR (" + ServiceGPS.myOptions.settingsUUID2.length() + ">0 AND '" + ServiceGPS.myOptions.settingsUUID2 + "'=user_uuid)) AND _id!=" + ServiceGPS.myFunctions.str2int(tag) + " AND transport='" + transport + "' AND id_markers_area=1 AND markers_uuid='' AND fshow=1 AND dateend>" + now + " LIMIT 1") > 0) {
                                ServiceGPS.myFunctions.showToast(ServiceGPS.myFunctions.id2String(R.string.error_transport2), 2);
                                res = false;
                                checkCount = false;
                            }
                        }
                        // the marker limit is checked unless the transport is already in use
                        if (checkCount) {
                            // Counts the root markers owned by this device or user, plus one for
                            // the marker being created. The limit is 6 when signed in and 3
                            // otherwise. For example, a signed-out user with 3 roots who creates a
                            // new one reaches 4 and is refused.
                            k = ServiceGPS.mySQL.getIntNA("SELECT count(_id) FROM markers WHERE (hards='" + ServiceGPS.getDeviceIdJNI() + "' OR (" + ServiceGPS.myOptions.settingsUUID2.length() + ">0 AND '" + ServiceGPS.myOptions.settingsUUID2 + "'=user_uuid)) AND markers_uuid=''");
                            if (tag.length() == 0) k++;
                            if (ServiceGPS.myOptions.settingsUUID2.length() > 0 && k > 6) {
                                ServiceGPS.myFunctions.showToast(ServiceGPS.myFunctions.id2String(R.string.error_nmarkers) + " 6", 2);
                                res = false;
                            }
                            if (ServiceGPS.myOptions.settingsUUID2.length() == 0 && k > 3) {
                                ServiceGPS.myFunctions.showToast(ServiceGPS.myFunctions.id2String(R.string.error_nmarkers) + " 3", 2);
                                res = false;
                            }
                            if (res) {
                                String images = MarkerHelpFragment2.addImages.listImages(0);
                                // Image count is the number of commas plus one for a non-empty
                                // list, with one more added for a new marker. Two images "a,b" on
                                // a new marker give 1 + 1 + 1 = 3, which still passes the
                                // signed-out limit of 3.
                                k = ServiceGPS.myFunctions.countChars(images, ',');
                                if (images.length() > 0) k++;
                                if (tag.length() == 0) k++;
                                if (ServiceGPS.myOptions.settingsUUID2.length() == 0 && k > 3) {
                                    ServiceGPS.myFunctions.showToast(getResources().getString(R.string.error_nimages) + " 3", 1);
                                    res = false;
                                } else if (ServiceGPS.myOptions.settingsUUID2.length() > 0 && k > 6) {
                                    ServiceGPS.myFunctions.showToast(getResources().getString(R.string.error_nimages) + " 6", 1);
                                    res = false;
                                }
                            }
                        }
                        if (res) {
                            // From here on every check has passed, and the main marker receives
                            // its owner device, visibility, end time, language, one-based type,
                            // transport and images.
                            if (listPoints.get(0).getString("hards").length() == 0)
                                listPoints.get(0).setValue("hards", ServiceGPS.getDeviceIdJNI());
                            listPoints.get(0).setValue("fshow", true);
                            listPoints.get(0).setValue("tied", false);
                            listPoints.get(0).setValue("dateend", dateEnd);
                            listPoints.get(0).setValue("lang", ServiceGPS.myFunctions.getLanguage(true));
                            listPoints.get(0).setValue("id_markers_type", MarkerHelpFragment2.myType.getSelectedItemPosition() + 1);
                            String puuid = "";
                            // trans_uuid comes from the trans row of the vehicle setting. It is
                            // cleared when the point holds no vehicle id.
                            if (ServiceGPS.myOptions.settingsVehicleItself > 0)
                                puuid = ServiceGPS.mySQL.getString("SELECT uuid FROM trans WHERE _id=" + ServiceGPS.myOptions.settingsVehicleItself);
                            listPoints.get(0).setValue("trans_uuid", puuid);
                            if (listPoints.get(0).getString("trans_uuid").length() > 0 && listPoints.get(0).getInt("id_trans_vehicle") == 0)
                                listPoints.get(0).setValue("trans_uuid", "");
                            listPoints.get(0).setValue("id_trans_vehicle", ServiceGPS.myOptions.settingsIdVehicleItself);
                            listPoints.get(0).setValue("transport", ServiceGPS.myOperations.transportName(ServiceGPS.myOptions.settingsVehicleItself, true));
                            listPoints.get(0).setValue("images", MarkerHelpFragment2.addImages.listImages(0));
                            listPoints.get(0).setValue("content", MarkerHelpFragment2.saveData.get(0).rem);

                            // freeIP marks that the main point moved more than 5 units, which
                            // forces a new reverse geocode. fedit marks that the route must be
                            // rebuilt. That happens when a later point moved more than 50 units,
                            // when a later point has no stored route, or when a deleted point
                            // already had a uuid.
                            boolean freeIP = false;
                            boolean fedit = false;
                            String line = "";
                            String uuid = "";
                            String id = "";
                            String lines = "";
                            ArrayList<MyData> mlistPointsDel = new ArrayList<>();

                            k = 0;
                            int k2 = 0;
                            // k indexes the full listPoints, while k2 counts the kept points and
                            // indexes saveData. This is why saveData.get(k2) and listPoints.get(k)
                            // are used together.
                            for (MyData listPoint : listPoints) {
                                if (!listPoint.getBoolean("delete")) {
                                    // The distance is measured for the first kept point, once
                                    // fedit is already set, or when the point has a route; any
                                    // other later point sets fedit without measuring.
                                    if (k2 <= 0 || fedit || listPoints.get(k).getString("route").length() != 0) {
                                        double dist = ServiceGPS.myFunctions.geoDist(listPoint.getFloat("lon"), listPoint.getFloat("lat"), MarkerHelpFragment2.saveData.get(k2).lon, MarkerHelpFragment2.saveData.get(k2).lat);
                                        if (k2 > 0 && dist > 50) fedit = true;
                                        if (k2 == 0 && dist > 5) freeIP = true;
                                    } else fedit = true;
                                    listPoints.get(k).setValue("user_uuid", ServiceGPS.myOptions.settingsUUID2);
                                    if (ServiceGPS.myOptions.settingsUUID2.length() > 0)
                                        listPoints.get(k).setValue("name", ServiceGPS.myOptions.settingsLogin2);
                                    else
                                        listPoints.get(k).setValue("name", ServiceGPS.getDeviceJNI());
                                    listPoints.get(k).setValue("lat", MarkerHelpFragment2.saveData.get(k2).lat);
                                    listPoints.get(k).setValue("lon", MarkerHelpFragment2.saveData.get(k2).lon);
                                    listPoints.get(k).setValue("content", MarkerHelpFragment2.saveData.get(k2).rem);
                                    listPoints.get(k).setValue("phone", MarkerHelpFragment2.saveData.get(k2).phn);
                                    listPoints.get(k).setValue("currency", MarkerHelpFragment2.saveData.get(k2).cur);
                                    if (MarkerHelpFragment2.saveData.get(k2).prc.length() == 0)
                                        listPoints.get(k).setValue("price", null);
                                    else
                                        listPoints.get(k).setValue("price", ServiceGPS.myFunctions.str2float(MarkerHelpFragment2.saveData.get(k2).prc));
                                    listPoints.get(k).setValue("id_users_roles", ServiceGPS.myOperations.USERS_ROLES_CUSTOMER);
                                    // Child points, meaning any index above 0, become plain flag
                                    // points with no transport data; only the main marker carries
                                    // the type and vehicle.
                                    if (k > 0) {
                                        listPoints.get(k).setValue("id_markers_type", ServiceGPS.myOperations.MARKERS_TYPE_FLAG_POINT);
                                        listPoints.get(k).setValue("trans_uuid", "");
                                        listPoints.get(k).setValue("id_trans_vehicle", 0);
                                        listPoints.get(k).setValue("transport", "");
                                    }
                                    // line collects the _id of every kept point, separated by
                                    // commas, in list order.
                                    line = (line.length() > 0 ? line + "," : "") + listPoints.get(k).getInt("_id");
                                    k2++;
                                } else {
                                    // Deleted points are collected as an id list, a uuid list for
                                    // those already on the server, and the record list that is
                                    // excluded from routing.
                                    id = (id.length() > 0 ? id + "," : "") + listPoint.getInt("_id");
                                    if (listPoint.getString("uuid").length() > 0) {
                                        uuid = (uuid.length() > 0 ? uuid + "," : "") + listPoint.getString("uuid");
                                        fedit = true;
                                    }
                                    mlistPointsDel.add(listPoint);
                                }
                                k++;
                            }
                            line = line.replace("null", "0");

                            // A route is requested only for two or more kept points after a
                            // change; a result of zero or less shows a "no route" toast, and the
                            // save goes on.
                            if (fedit && k2 >= 2) {
                                ArrayList<MyData> routePoints = new ArrayList<>(listPoints);
                                routePoints.removeAll(mlistPointsDel);
                                k = MainActivity.activity.pointsRoute(2, routePoints);
                                if (k <= 0) {
                                    ServiceGPS.myFunctions.showToast(R.string.tip_no_route, 1);
                                }
                            }

                            // The address of the main point is looked up again when it is empty or
                            // when that point moved.
                            if (listPoints.get(0).getString("address").length() == 0 || freeIP) {
                                String address = MainActivity.activity.reverseGeoCode(getContext(), listPoints.get(0).getFloat("lat"), listPoints.get(0).getFloat("lon"), 3);
                                listPoints.get(0).setValue("address", address);
                            }
                            k2 = 0;
                            // Each kept point becomes one text line, with a blank CRLF line
                            // between points. k2 here counts every entry, so listPoints.get(k2) is
                            // the same record as listPoint.
                            for (MyData listPoint : listPoints) {
                                if (!listPoint.getBoolean("delete")) {
                                    lines += (lines.length() > 0 ? "\r\n\r\n" : "") + listPoints.get(k2).toLine("uuid", "content");
                                }
                                k2++;
                            }
                            // On a successful save, the map and expiry are refreshed, the images
                            // on the list returned by listImages(-1) are removed and those on
                            // listImages(1) are saved. Points that were deleted but already had a
                            // uuid are then removed locally and queued for server deletion. If
                            // that queueing fails while the set counter has ids, a "[mrd]" event
                            // with those uuids is queued instead.
                            if (ServiceGPS.markerSetCounter.activate(ServiceGPS.myOperations.markers2db(line, lines, 4), lines)) {
                                ServiceGPS.markerSetCounter.setProgress();
                                ServiceGPS.myOperations.marker2map(ServiceGPS.markerSetCounter.getDbIds(), lines, true);
                                ServiceGPS.myOperations.expireMarkers(true);
                                MainActivity.topMenu = R.id.action_map;
                                if (ServiceGPS.internet)
                                    ServiceGPS.myFunctions.showToast(R.string.mess_sending, -1);
                                else
                                    ServiceGPS.myFunctions.showToast(R.string.tip_account, -1);
                                MarkerHelpFragment2.addImages.delImages(ServiceGPS.markerSetCounter, MarkerHelpFragment2.addImages.listImages(-1));
                                MarkerHelpFragment2.addImages.saveImages(ServiceGPS.markerSetCounter, MarkerHelpFragment2.addImages.listImages(1));
                                if (uuid.length() > 0) {
                                    ServiceGPS.myOperations.deleteId("markers", id);
                                    ServiceGPS.myOperations.delMarkersMy(id);
                                    if (ServiceGPS.markerDelCounter.activate(line, uuid)) {
                                        ServiceGPS.markerSetCounter.setProgress();
                                    } else {
                                        String ids = ServiceGPS.markerSetCounter.getDbIds();
                                        if (ids.length() > 0)
                                            ServiceGPS.myOperations.listServerEvents.add(new MyServerEvent("[mrd]", uuid));
                                    }
                                }
                                // Returning true selects the tapped navigation item; every other
                                // path falls through to false and leaves the selection unchanged.
                                return true;
                            } else if (ServiceGPS.markerSetCounter.getDbId() > 0)
                                ServiceGPS.myFunctions.showToast(R.string.tip_sending, -1);
                            else
                                ServiceGPS.myFunctions.showToast(R.string.tip_nosaved, -1);
                        }
                        break;
                }
                return false;
            }
        });
        // The instance is stored only after the view is built, so the execute tooltip attaches to
        // the newest fragment.
        markerHelpFragment = this;
        return view;
    }
}
