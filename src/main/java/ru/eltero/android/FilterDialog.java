/*
 * Shows a no-title dialog with three switches that edit the map filter settings held in
 * ServiceGPS.myOptions. onCreateView binds the switches, and onViewCreated then records each
 * current setting in an old* field and mirrors it onto its switch. onDismiss must run after both,
 * because it reads those fields and switches. For each switch that now differs from its recorded
 * value, it writes the setting back, applies the change to the map or markers, and saves the
 * settings once at the end if anything changed.
 */
package ru.eltero.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;

public class FilterDialog extends DialogFragment {

    Switch switchTraffic, switchHelp, switchCircle;

    /**
     * Snapshots of the settings as the dialog opened; onDismiss compares against these, so only
     * switches the user actually flipped trigger updates.
     */
    boolean oldTraffic, oldHelp, oldCircle;

    /**
     * Create a new instance of DialogFragment, providing "id"
     * as an argument
     *
     * @param id
     * @return
     */
    public static FilterDialog newInstance(String id) {
        FilterDialog f = new FilterDialog();

        // Supply DialogFragment as an argument
        Bundle args = new Bundle();
        args.putString("id", id);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_filter, null);

        switchTraffic = view.findViewById(R.id.switchTraffic);
        switchHelp = view.findViewById(R.id.switchHelp);
        switchCircle = view.findViewById(R.id.switchCircle);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The old value is copied before the switch is set, so the snapshot reflects the stored
        // setting rather than the widget.
        oldTraffic = ServiceGPS.myOptions.settingsFilterTraffic;
        switchTraffic.setChecked(ServiceGPS.myOptions.settingsFilterTraffic);

        oldHelp = ServiceGPS.myOptions.settingsFilterHelp;
        switchHelp.setChecked(ServiceGPS.myOptions.settingsFilterHelp);

        oldCircle = ServiceGPS.myOptions.settingsFilterCircle;
        switchCircle.setChecked(ServiceGPS.myOptions.settingsFilterCircle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Title removal is requested here, before the dialog's content view is attached, which is
        // when requestFeature is allowed.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Collects whether any setting changed, so saveSettings runs at most once however many
        // switches were flipped.
        boolean changeSave = false;

        if (oldTraffic != switchTraffic.isChecked()) {
            ServiceGPS.myOptions.settingsFilterTraffic = switchTraffic.isChecked();
            // The traffic layer is switched directly on the shared map instance, not only stored.
            MainActivity.mMap.setTrafficEnabled(switchTraffic.isChecked());
            ServiceGPS.myOperations.markersShow(switchHelp.isChecked());
            changeSave = true;
        }

        // Traffic and help both call markersShow with the help switch's state.
        if (oldHelp != switchHelp.isChecked()) {
            ServiceGPS.myOptions.settingsFilterHelp = switchHelp.isChecked();
            ServiceGPS.myOperations.markersShow(switchHelp.isChecked());
            changeSave = true;
        }

        if (oldCircle != switchCircle.isChecked()) {
            ServiceGPS.myOptions.settingsFilterCircle = switchCircle.isChecked();
            // The circle is redrawn around the stored own position.
            ServiceGPS.myOperations.helpCircle(new LatLng(ServiceGPS.myOptions.settingsMyLat, ServiceGPS.myOptions.settingsMyLon));
            // A help radius of 0 means the circle cannot be shown, so a toast is shown instead of
            // the radius.
            if (ServiceGPS.myOptions.settingsHelpRadius == 0) {
                ServiceGPS.myFunctions.showToast(R.string.mess_help_off, -1);
            } else {
                ServiceGPS.myOperations.showHelpRadius();
            }
            changeSave = true;
        }

        // For example, flipping both traffic and circle sets changeSave twice, but the settings
        // are still saved only once.
        if (changeSave) {
            ServiceGPS.myOptions.saveSettings();
        }
    }


}
