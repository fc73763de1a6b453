package ru.eltero.android;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

/**
 * Log-in page (page 1 of EnterFragment). Its fields are static so EnterFragment's send button can
 * read them.
 */
public class EnterAuthFragment extends Fragment {

    public static EditText editLogin;
    public static EditText editPassword;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_enter_auth, container, false);
        editLogin = v.findViewById(R.id.editLogin);
        // The same filter as the restore page's login.
        editLogin.setFilters(new InputFilter[]{ServiceGPS.myOperations.filterName2});
        editPassword = v.findViewById(R.id.editPassword);
        // The login of the last session (kept when the server logged this device out) is offered
        // again.
        if (ServiceGPS.myOptions.settingsLastLogin != null) editLogin.setText(ServiceGPS.myOptions.settingsLastLogin);
        return v;
    }
}
