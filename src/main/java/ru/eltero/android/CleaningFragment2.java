/*
 * Builds the cleaning options view and appends a current count to each checkbox label: files in
 * the thumbs cache folder, entries in ServiceGPS.myOperations.mapItems, and active counters. The
 * checkboxes are kept in static fields so CleaningFragment can read their state, and each new view
 * replaces them.
 */
package ru.eltero.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

public class CleaningFragment2  extends Fragment {

    public static CheckBox checkAvatars;
    public static CheckBox checkMarkers;
    public static CheckBox checkTasks;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cleaning_fragment2, null);
        checkAvatars = v.findViewById(R.id.checkAvatars);
        checkMarkers = v.findViewById(R.id.checkMarkers);
        checkTasks = v.findViewById(R.id.checkTasks);

        String thumbPath = ServiceGPS.myFunctions.externalCashDir("thumbs");

        // An empty path leaves the avatar label without a count.
        if (thumbPath.length() > 0)  {
            long thumbCount = ServiceGPS.myFunctions.folderCount(thumbPath, false);
            checkAvatars.setText(checkAvatars.getText().toString() +" ("+  thumbCount+")");
        }

        checkMarkers.setText(checkMarkers.getText().toString() +" ("+ ServiceGPS.myOperations.mapItems.size() +")");

        int taskCount = ServiceGPS.myOperations.activeCounters();
        // Unlike the other two labels, this one is rebuilt from a string resource rather than
        // appended to its layout text.
        checkTasks.setText(ServiceGPS.myFunctions.id2String(R.string.dialog_clean_tasks) +" ("+ taskCount +")");

        return v;
    }
}
