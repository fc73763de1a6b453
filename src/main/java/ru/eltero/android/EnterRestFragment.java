/*
 * Inflates the restore page and exposes its login and secret fields as static fields, which
 * EnterFragment reads when send is pressed on page 2. The login field gets filterName2 as its
 * input filter.
 */
package ru.eltero.android;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

public class EnterRestFragment extends Fragment {

    public static EditText editLogin;
    public static EditText editSec;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.restfragment, container, false);
        editLogin = v.findViewById(R.id.editLogin);
        editLogin.setFilters(new InputFilter[]{ServiceGPS.myOperations.filterName2});
        editSec = v.findViewById(R.id.editSec);
        return v;
    }
}
