/*
 * Shows the cleaning screen and wires its single bottom-navigation button. The button refuses to
 * act while ServiceGPS reports a cleaning pass starting or running. When no box in
 * CleaningFragment2 is checked, it only switches MainActivity.topMenu to the map. Otherwise it
 * asks for confirmation before setting ServiceGPS.startCleaning. The checkboxes are read through
 * CleaningFragment2's static fields, so that fragment's view must already have been created.
 */
package ru.eltero.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class CleaningFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cleaning_fragment, null);
        MainActivity.toolbar.setTitle(R.string.nav_clear);

        // p scales 17 by dp2px(50)/50. For example, if dp2px(50) returns 100, then r is 2 and p is
        // 34 pixels of bottom padding under the label.
        float s = ServiceGPS.myFunctions.dp2px(50);
        float r = s/50;
        int p = Math.round(r*17);

        BottomNavigationView bottomNavigationView = v.findViewById(R.id.enter_bottom_navigation);

        bottomNavigationView.setPadding(0,0,0,0);
        View menu = bottomNavigationView.findViewById(R.id.action_reg_send);
        // Styles the send item's label: 16sp text, all caps, and p pixels of bottom padding.
        TextView label = menu.findViewById(R.id.navigation_bar_item_large_label_view);
        label.setTextSize(16);
        label.setAllCaps(true);
        label.setPadding(0,0,0, p);

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.action_reg_send) {
                    boolean cleen = true;
                    // Either flag means a pass is already under way, so a second start is refused
                    // with a toast.
                    if (ServiceGPS.startCleaning || ServiceGPS.runCleaning) {
                        ServiceGPS.myFunctions.showToast(R.string.tip_running,1);
                        cleen = false;
                    }
                    if (cleen) {
                        boolean noClean = !CleaningFragment2.checkAvatars.isChecked() && !CleaningFragment2.checkMarkers.isChecked() && !CleaningFragment2.checkTasks.isChecked();
                        // Nothing is selected, so only the target menu changes to the map and the
                        // handler returns true; no cleaning is started.
                        if (noClean) {
                            MainActivity.topMenu = R.id.action_map;
                            return true;
                        }
                        else {
                            // The dialog is asynchronous: this handler returns false at once, and
                            // startCleaning is set only later, when the user confirms.
                            Functions.dialogYesNo(getContext(), R.string.dialog_confirm, ServiceGPS.myFunctions.id2String(R.string.mess_confirmclean) + "?", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    MainActivity.topMenu = R.id.action_map;
                                    ServiceGPS.startCleaning = true;
                                    ServiceGPS.myFunctions.showToast(R.string.mess_running,-1);
                                }
                            });
                        }
                    }
                }
                return false;
            }
        });
        return v;
    }

}
