package ru.eltero.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * Registration page (page 0 of EnterFragment). Its fields are static so EnterFragment's send
 * button, ThreadAPI and MainActivity can reach them. While the login or the e-mail is typed, its
 * availability is asked through ThreadAPI FROM_API_CHECK ("value;login" / "value;email"); a taken
 * one turns its label red with the status text, which blocks sending. The avatar comes from the
 * camera or the gallery; a new one sets settingsNewThumb, a removed one settingsDelThumb.
 */
public class EnterRegFragment extends Fragment {

    /** Minimum length of the login, and of the password. */
    public static final int MIN_LOGIN = 4;
    /** Pause after the last key before the availability of the value is asked. */
    static final long CHECK_DELAY = 1000;
    /** Request code of the CAMERA permission; MainActivity then calls startCamera(). */
    static final int PERMISSION_REQUEST_CODE = 1;

    public static EditText editLogin;
    public static EditText editPassword;
    public static EditText editPassword2;
    public static EditText editSec;
    public static EditText editEmail;
    public static EditText editAbout;
    public static TextView textLogin;
    public static TextView textPassword;
    public static TextView textSec;
    public static TextView textEmail;
    public static TextView loginStates;
    public static TextView passwStates;
    public static TextView emailStates;
    public static ImageView imageAvatar;
    public static SeekBar seekExpir;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_enter_reg, container, false);
        imageAvatar = v.findViewById(R.id.imageAvatar);
        textLogin = v.findViewById(R.id.textLogin);
        editLogin = v.findViewById(R.id.editLogin);
        loginStates = v.findViewById(R.id.loginStates);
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
        seekExpir = v.findViewById(R.id.seekExpir);
        final TextView textExpirValue = v.findViewById(R.id.textExpirValue);

        editLogin.setFilters(new InputFilter[]{ServiceGPS.myOperations.filterName});
        editSec.setFilters(new InputFilter[]{ServiceGPS.myOperations.filterSec});
        editEmail.setFilters(new InputFilter[]{ServiceGPS.myOperations.filterEmail});
        editAbout.setFilters(new InputFilter[]{ServiceGPS.myOperations.filterAbout});

        // The form reopens with what was sent last (ThreadAPI clears these after a registration).
        editLogin.setText(ServiceGPS.myOptions.settingsLogin);
        editEmail.setText(ServiceGPS.myOptions.settingsEmail);
        editAbout.setText(ServiceGPS.myOptions.settingsAbout);
        seekExpir.setProgress(ServiceGPS.myOptions.settingsExpir);
        textExpirValue.setText(ServiceGPS.myOperations.n2expir(seekExpir.getProgress()));
        seekExpir.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textExpirValue.setText(ServiceGPS.myOperations.n2expir(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        clearStates(editPassword, passwStates);
        clearStates(editPassword2, passwStates);
        watchAvailability(editLogin, "login", textLogin, R.string.reg_text_login, loginStates, R.string.reg_busy_login, null);
        watchAvailability(editEmail, "email", textEmail, R.string.reg_text_email, emailStates, R.string.reg_use_email, null);

        showAvatar(imageAvatar, null, v);
        imageAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                avatarMenu(EnterRegFragment.this, imageAvatar);
            }
        });
        return v;
    }

    /** Starts the camera for a new avatar (MainActivity calls it once the CAMERA permission is granted). */
    public boolean startCamera() {
        return startCamera(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onAvatarResult(this, imageAvatar, requestCode, resultCode, data);
    }

    // =================================================================
    // Shared with AccountEditFragment
    // =================================================================

    /** Typing in edit clears the status line states. */
    static void clearStates(EditText edit, final TextView states) {
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                states.setText("");
            }
        });
    }

    /**
     * After each change of edit the label gets back its text (labelRes) and colour and the status
     * line is cleared; a value worth asking about (a login of MIN_LOGIN characters, a well-formed
     * e-mail, other than own) is then sent to the server as "value;kind" after CHECK_DELAY.
     * ThreadAPI writes busyRes into the status line when the value is taken; the label then shows
     * that text in red, unless the field has changed since.
     */
    static void watchAvailability(final EditText edit, final String kind, final TextView label, final int labelRes,
                                  final TextView states, final int busyRes, final String own) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final String[] asked = {""};
        final Runnable ask = new Runnable() {
            @Override
            public void run() {
                if (!ServiceGPS.internet) return;
                asked[0] = edit.getText().toString().trim();
                new Thread(new ThreadAPI(edit.getContext().getApplicationContext(), Operations.FROM_API_CHECK, asked[0] + ";" + kind)).start();
            }
        };
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                handler.removeCallbacks(ask);
                asked[0] = "";
                label.setText(labelRes);
                label.setTextColor(label.getResources().getColor(android.R.color.tab_indicator_text));
                states.setText("");
                String value = s.toString().trim();
                boolean worth = kind.equals("login") ? value.length() >= MIN_LOGIN : ServiceGPS.myFunctions.checkEmail(value);
                if (worth && (own == null || !own.equalsIgnoreCase(value))) handler.postDelayed(ask, CHECK_DELAY);
            }
        });
        states.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals(states.getResources().getString(busyRes))) return;
                if (asked[0].length() > 0 && asked[0].equals(edit.getText().toString().trim())) {
                    label.setText(busyRes);
                    label.setTextColor(label.getResources().getColor(R.color.red));
                } else {
                    states.setText("");
                }
            }
        });
    }

    /**
     * Shows the avatar waiting to be sent (settingsPhoto), else the account's avatar when uuid is
     * given, else the anonymous picture. A fresh form drops an avatar change that was not saved; a
     * saved one waiting to be sent (its counter on) stays.
     */
    static void showAvatar(ImageView image, String uuid, View parent) {
        if (!ServiceGPS.thumbCounter.on()) ServiceGPS.myOptions.settingsNewThumb = false;
        if (!ServiceGPS.thumbDelCounter.on()) ServiceGPS.myOptions.settingsDelThumb = false;
        Bitmap bitmap = null;
        if (ServiceGPS.myOptions.settingsPhoto != null && ServiceGPS.myOptions.settingsPhoto.length() > 0) {
            try {
                byte[] bytes = Base64.decode(ServiceGPS.myOptions.settingsPhoto, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Exception ignored) {
            }
        }
        if (bitmap == null && uuid != null && uuid.length() > 0 && !ServiceGPS.myOptions.settingsDelThumb)
            bitmap = ServiceGPS.myOperations.getThumb(uuid, parent, image.getId(), R.drawable.anonim0);
        if (bitmap != null) image.setImageBitmap(bitmap);
        else image.setImageResource(R.drawable.anonim0);
        ServiceGPS.myOptions.bitmapAvatar = bitmap;
    }

    /** Shows a new avatar and marks it to be sent. */
    static void setAvatar(ImageView image, Bitmap bitmap) {
        if (bitmap == null) {
            ServiceGPS.myFunctions.showToast(R.string.error_noimage, Toast.LENGTH_SHORT);
            return;
        }
        image.setImageBitmap(bitmap);
        ServiceGPS.myOptions.bitmapAvatar = bitmap;
        ServiceGPS.myOptions.settingsNewThumb = true;
        ServiceGPS.myOptions.settingsDelThumb = false;
    }

    /** The avatar's menu: photo, gallery, rotate left/right, view, delete (items of R.array.avatar_values). */
    static void avatarMenu(final Fragment fragment, final ImageView image) {
        PopupMenu popup = new PopupMenu(fragment.getContext(), image);
        String[] items = fragment.getResources().getStringArray(R.array.avatar_values);
        for (int i = 0; i <= 5; i++) popup.getMenu().add(0, i, 0, items[i]);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Drawable drawable = image.getDrawable();
                switch (item.getItemId()) {
                    case 0:     // photo
                        if (ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
                            return false;
                        }
                        return startCamera(fragment);
                    case 1:     // gallery
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        if (intent.resolveActivity(fragment.getContext().getPackageManager()) != null)
                            fragment.startActivityForResult(intent, Options.SELECT_PICTURE);
                        return true;
                    case 2:     // rotate left
                    case 3:     // rotate right
                        if (!ServiceGPS.myOptions.settingsDelThumb && drawable instanceof BitmapDrawable) {
                            Bitmap b = ((BitmapDrawable) drawable).getBitmap();
                            Matrix matrix = new Matrix();
                            matrix.postRotate(item.getItemId() == 2 ? -90f : 90f);
                            setAvatar(image, Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true));
                        }
                        return true;
                    case 4:     // view
                        if (drawable instanceof BitmapDrawable)
                            ServiceGPS.myOptions.bitmapAvatar = ((BitmapDrawable) drawable).getBitmap();
                        ImageDetailDialog.newInstance("").show(fragment.getActivity().getSupportFragmentManager(), "fragment_image");
                        return true;
                    case 5:     // delete
                        image.setImageResource(R.drawable.anonim0);
                        ServiceGPS.myOptions.bitmapAvatar = null;
                        ServiceGPS.myOptions.settingsNewThumb = false;
                        ServiceGPS.myOptions.settingsDelThumb = true;
                        return true;
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * The camera writes the photo into a new file in the "tmp" cache folder, whose Uri is kept in
     * ServiceGPS.myOptions.mOutputFileUri. False when the file or the camera cannot be had.
     */
    static boolean startCamera(Fragment fragment) {
        try {
            Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                File f = File.createTempFile("IMG_", ".jpg", new File(ServiceGPS.myFunctions.externalCashDir("tmp")));
                if (Build.VERSION.SDK_INT < 24)
                    ServiceGPS.myOptions.mOutputFileUri = Uri.fromFile(f);
                else
                    ServiceGPS.myOptions.mOutputFileUri = FileProvider.getUriForFile(fragment.getContext(), "ru.eltero.android.provider", f);
            } catch (Exception e) {
                ServiceGPS.myFunctions.showToast(R.string.mess_nocamera0, Toast.LENGTH_SHORT);
                return false;
            }
            captureImage.putExtra(MediaStore.EXTRA_OUTPUT, ServiceGPS.myOptions.mOutputFileUri);
            fragment.startActivityForResult(captureImage, Options.CAMERA_CAPTURE);
        } catch (Exception e) {
            ServiceGPS.myFunctions.showToast(R.string.mess_nocamera2, Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    /** A picture from the camera or the gallery becomes the new avatar. */
    static void onAvatarResult(Fragment fragment, ImageView image, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || image == null) return;
        if (requestCode == Options.TAKE_PICTURE) {
            if (data != null && data.hasExtra("data")) setAvatar(image, (Bitmap) data.getParcelableExtra("data"));
        } else if (requestCode == Options.SELECT_PICTURE || requestCode == Options.CAMERA_CAPTURE) {
            Uri uri = (data != null && data.getData() != null) ? data.getData() : ServiceGPS.myOptions.mOutputFileUri;
            if (uri != null)
                setAvatar(image, ServiceGPS.myOperations.scaleImage(fragment.getContext(), uri, Operations.MAX_IMAGE));
        }
    }
}
