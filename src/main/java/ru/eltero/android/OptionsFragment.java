/*
 * Settings screen shell: it builds a two-item bottom bar and acts on the values the user edited in
 * the views that OptionsFragment2 publishes through static fields. Those views must already exist
 * before either item is tapped. The save item checks that the phone prefix is not empty, then
 * copies the slider, switches, prefix and spinner into ServiceGPS.myOptions, persists them and
 * redraws the help area on the map. The system item closes the app, stops ServiceGPS and
 * relaunches the app with a "setup" extra, which RightsFragment reads to run its steps in setup
 * mode.
 */
package ru.eltero.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class OptionsFragment extends Fragment  {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.options_fragment, null);

        MainActivity.toolbar.setTitle(R.string.nav_settings);

        // dp2px(50) divided by 50 gives pixels per unit, which is then multiplied by 17; e.g. if
        // dp2px(50) returns 100, padding is round(2.0 * 17) = 34.
        int padding = Math.round(  ServiceGPS.myFunctions.dp2px(50.0F) / 50.0F * 17.0F );

        BottomNavigationView bottomNavigation = view.findViewById(R.id.enter_bottom_navigation);
        // Clears the bar's own padding so that only the label padding set below shapes the
        // spacing.
        bottomNavigation.setPadding(0,0,0,0);

        // Each label is found inside its item's view by the Material component's internal ids: the
        // send item uses its small label view, the system item its large one.
        TextView labelLine1 = bottomNavigation.findViewById(R.id.action_reg_send).findViewById(R.id.navigation_bar_item_small_label_view);
        labelLine1.setTextColor(getResources().getColor(R.color.blue));
        labelLine1.setTextSize(16);
        labelLine1.setAllCaps(true);
        labelLine1.setPadding(0,0,0,padding);

        TextView labelLine2 = bottomNavigation.findViewById(R.id.action_reg_system).findViewById(R.id.navigation_bar_item_large_label_view);
        labelLine2.setTextSize(16);
        labelLine2.setAllCaps(true);
        labelLine2.setPadding(0,0,0,padding);


        bottomNavigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // Stays false when the prefix check fails or the id matches neither item,
                        // so the tapped item is not shown as selected.
                        boolean accept = false;
                        switch (item.getItemId()) {
                            case R.id.action_reg_send:
                                boolean check = true;

                                // Read once before validation so the same value is both saved and
                                // compared with lastRadius below.
                                int progress = OptionsFragment2.seekRadius.getProgress();

                                if (OptionsFragment2.prefixPhone.getText().toString().length() == 0) {
                                String mess = ServiceGPS.myFunctions.id2String(R.string.dialog_help_prefix);
                                // Drops the prompt's last character before appending the
                                // required-field suffix; the resource text needs at least one
                                // character or substring throws.
                                mess = mess.substring(0, mess.length() - 1);
                                mess = mess + ServiceGPS.myFunctions.id2String(R.string.unit_oblig1) ;
                                ServiceGPS.myFunctions.showToast(mess, 1);
                                check = false;
                            }
                                if (check) {
                                    ServiceGPS.myOptions.settingsHelpRadius = progress;
                                    ServiceGPS.myOptions.settingsSavePhone = OptionsFragment2.swithPhone.isChecked();
                                    ServiceGPS.myOptions.settingsSlowSpeech = OptionsFragment2.swithSlowSpeech.isChecked();
                                    ServiceGPS.myOptions.settingsPrefixPhone = OptionsFragment2.prefixPhone.getText().toString();
                                    ServiceGPS.myOptions.settingsSpeechAlerts = OptionsFragment2.spinnerSpeech.getSelectedItemPosition();

                                    MainActivity.topMenu = R.id.action_map;

                                    ServiceGPS.myOptions.saveSettings();

                                    ServiceGPS.myFunctions.showToast(R.string.mess_saved, -1);
                                    // With radius 0 the around counter is activated with "0", but
                                    // only when on() reports it is not running, so repeated saves
                                    // do not restart it.
                                    if (ServiceGPS.myOptions.settingsHelpRadius == 0) {
                                        if (!ServiceGPS.aroundSetCounter.on())
                                            ServiceGPS.aroundSetCounter.activate("0");
                                     }

                                    // The circle is redrawn at the saved own position on every
                                    // successful save, whatever the radius.
                                    ServiceGPS.myOperations.helpCircle(new LatLng(ServiceGPS.myOptions.settingsMyLat, ServiceGPS.myOptions.settingsMyLon));

                                // lastRadius holds the radius stored when OptionsFragment2 built
                                // its view and is not updated here. The radius is therefore shown
                                // only for a nonzero slider value that differs from it: saved 3
                                // and slider 5 with the filter on shows it, slider 3 does not.
                                if (progress > 0 && progress != OptionsFragment2.lastRadius && ServiceGPS.myOptions.settingsFilterCircle)
                                        ServiceGPS.myOperations.showHelpRadius();

                                    accept = true;
                                }
                                break;
                            case R.id.action_reg_system:
                                // The task goes to the back and the activity finishes before the
                                // service is stopped. Then the launch intent for the package named
                                // by getAppName(true) starts a fresh instance.
                                getActivity().moveTaskToBack(true);
                                getActivity().finish();
                                getActivity().stopService(new Intent(getActivity(), ServiceGPS.class));
                                Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(ServiceGPS.myFunctions.getAppName(true));
                            // getLaunchIntentForPackage returns null when the package has no
                            // launcher activity; nothing is restarted then, but the item still
                            // counts as accepted.
                            if (launchIntent != null) {
                                launchIntent.putExtra("setup", true);
                                startActivity(launchIntent);
                            }
                                accept = true;
                                break;
                        }
                        return accept;
                    }
                }
        );

        return view;
    }

}
