package ru.eltero.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Account page (page 0 of AccountFragment): the registration form without login, experience and
 * login status. Its fields are static so AccountFragment's send button can read them. Empty
 * password and secret fields keep the old ones. The e-mail's availability (the account's own
 * not counted) and the avatar work as on the registration page.
 */
public class AccountEditFragment extends Fragment {

    /** Minimum length of the password, as at registration. */
    public static final int MIN_LOGIN = EnterRegFragment.MIN_LOGIN;

    public static EditText editPassword;
    public static EditText editPassword2;
    public static EditText editSec;
    public static EditText editEmail;
    public static EditText editAbout;
    public static TextView textPassword;
    public static TextView textSec;
    public static TextView textEmail;
    public static TextView passwStates;
    public static TextView emailStates;
    public static ImageView imageAvatar;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_account_edit, container, false);
        imageAvatar = v.findViewById(R.id.imageAvatar);
        textPassword = v.findViewById(R.id.textPassword);
        editPassword = v.findViewById(R.id.editPassword);
        editPassword2 = v.findViewById(R.id.editPassword2);
        passwStates = v.findViewById(R.id.passwStates);
        textSec = v.findViewById(R.id.textSec);
        editSec = v.findViewById(R.id.editSec);
        textEmail = v.findViewById(R.id.textEmail);
        editEmail = v.findViewById(R.id.editEmail);
        emailStates = v.findViewById(R.id.emailStates);
        editAbout = v.findViewById(R.id.editAbout);

        editSec.setFilters(new InputFilter[]{ServiceGPS.myOperations.filterSec});
        editEmail.setFilters(new InputFilter[]{ServiceGPS.myOperations.filterEmail});
        editAbout.setFilters(new InputFilter[]{ServiceGPS.myOperations.filterAbout});

        editEmail.setText(ServiceGPS.myOptions.settingsEmail);
        editAbout.setText(ServiceGPS.myOptions.settingsAbout);

        EnterRegFragment.clearStates(editPassword, passwStates);
        EnterRegFragment.clearStates(editPassword2, passwStates);
        EnterRegFragment.watchAvailability(editEmail, "email", textEmail, R.string.reg_text_email, emailStates,
                R.string.reg_use_email, ServiceGPS.myOptions.settingsEmail);

        EnterRegFragment.showAvatar(imageAvatar, ServiceGPS.myOptions.settingsUUID2, v);
        imageAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EnterRegFragment.avatarMenu(AccountEditFragment.this, imageAvatar);
            }
        });
        return v;
    }

    /** Starts the camera for a new avatar (MainActivity calls it once the CAMERA permission is granted). */
    public boolean startCamera() {
        return EnterRegFragment.startCamera(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EnterRegFragment.onAvatarResult(this, imageAvatar, requestCode, resultCode, data);
    }
}
