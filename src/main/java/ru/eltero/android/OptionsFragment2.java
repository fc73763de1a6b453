/*
 * Builds the editable settings form, filling each control from ServiceGPS.myOptions. Each control
 * is stored in a public static field so OptionsFragment can read its current value when the user
 * saves. Nothing here writes the options back; only the slow-speech switch changes the live voice
 * speed at once. The slider shows the help radius as text through Operations.progress2q and
 * progress2s. The speaker icon queues a test phrase on the shared voice after checking that sound
 * is audible, and the city icon reverse-geocodes the start marker into the label.
 */
package ru.eltero.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class OptionsFragment2 extends Fragment {
    /**
     * Radius stored in options when the view was last built, -1 before any build; OptionsFragment
     * compares the slider against it to decide whether to show the radius.
     */
    public static int lastRadius = -1;
    /**
     * These static fields point to the most recently inflated views and are overwritten on every
     * onCreateView, which is how OptionsFragment reaches them.
     */
    public static ImageView imageSpeech, imageCity;
    public static TextView textRadius, textCity;
    public static SeekBar seekRadius;
    public static Switch swithPhone;
    public static Switch swithSlowSpeech;
    public static EditText prefixPhone;
    public static Spinner spinnerSpeech;

    // onCreateView() вызывается, чтобы активити «подняла» фрагмент для отображения его в интерфейсе
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View relativeLayout = inflater.inflate(R.layout.options_fragment2, null);

        spinnerSpeech = relativeLayout.findViewById(R.id.spinnerSpeech);
        spinnerSpeech.setSelection(ServiceGPS.myOptions.settingsSpeechAlerts);

        prefixPhone = relativeLayout.findViewById(R.id.editPrefix);
        prefixPhone.setText(ServiceGPS.myOptions.settingsPrefixPhone);

        swithPhone = relativeLayout.findViewById(R.id.switchSavePhone);
        swithPhone.setChecked(ServiceGPS.myOptions.settingsSavePhone);

        swithSlowSpeech = relativeLayout.findViewById(R.id.switchSlowSpeech);
        swithSlowSpeech.setChecked(ServiceGPS.myOptions.settingsSlowSpeech);
        swithSlowSpeech.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Applied to the voice immediately, while settingsSlowSpeech itself changes only
                // when OptionsFragment's save item runs.
                if (swithSlowSpeech.isChecked())
                    ServiceGPS.myOperations.voiceSlow = 1;
                else ServiceGPS.myOperations.voiceSlow = 0;
            }
        });

        textRadius = relativeLayout.findViewById(R.id.textHelpRadius);

        textCity = relativeLayout.findViewById(R.id.textCity);
        String city = ServiceGPS.myOptions.settingsLocality;
        // The country is appended only when present: locality "A" with country "B" shows "A, B",
        // and an empty country leaves the locality alone.
        if (ServiceGPS.myOptions.settingsCountry.length() > 0) city = city + ", " + ServiceGPS.myOptions.settingsCountry;
        textCity.setText(city);

        // Scaling value for progress2q; the listener below passes the same literal, so the initial
        // and the updated labels use identical scaling.
        double coeff = 1.875;
        lastRadius = ServiceGPS.myOptions.settingsHelpRadius;
        seekRadius = relativeLayout.findViewById(R.id.seekRadius);
        // The progress is set before the listener is attached, so no callback fires for this
        // value; the label is filled explicitly below.
        seekRadius.setProgress(ServiceGPS.myOptions.settingsHelpRadius);
        seekRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Recomputes the label on every change, whether made by the user or by code, with
                // the same arguments as the initial label.
                textRadius.setText(ServiceGPS.myOperations.progress2s(1000, ServiceGPS.myOperations.progress2q(progress, false, 1.875, 2.0), ServiceGPS.myFunctions.id2String(R.string.value_no), ServiceGPS.myFunctions.id2String(R.string.unit_km), ""));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Needed because the listener was not yet attached when the saved progress was applied.
        textRadius.setText(ServiceGPS.myOperations.progress2s(1000, ServiceGPS.myOperations.progress2q(ServiceGPS.myOptions.settingsHelpRadius, false, coeff, 2.0), ServiceGPS.myFunctions.id2String(R.string.value_no), ServiceGPS.myFunctions.id2String(R.string.unit_km), ""));

        imageSpeech = relativeLayout.findViewById(R.id.imageSpeech);
        imageSpeech.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                int deviceVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int ringerMode = audioManager.getRingerMode();
                // The test runs only when the music stream volume is above 0 and the ringer is in
                // normal mode; silent, vibrate or zero volume only shows a toast.
                if ( (deviceVolume > 0) && (ringerMode == AudioManager.RINGER_MODE_NORMAL) ) {

                    final ProgressDialog progress = ServiceGPS.myFunctions.builderProgress(getContext(), ServiceGPS.myFunctions.id2String(R.string.mess_speech_init));
                    progress.setCancelable(true);
                    progress.setCanceledOnTouchOutside(true);
                    // The dialog is cancelable and closes on an outside touch, and any dismissal
                    // cancels the voice. The exception from a missing voice is swallowed.
                    progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            try {
                                ServiceGPS.myOperations.voice.cancel();
                            } catch (Exception e) {}
                            dialog.cancel();
                        }
                    });

                    try {
                        // Both phrases are appended to the shared listSpeech list before any voice
                        // object is created or reused.
                        ServiceGPS.myOperations.listSpeech.add(ServiceGPS.myFunctions.id2String(R.string.mess_speech));
                        ServiceGPS.myOperations.listSpeech.add(ServiceGPS.myFunctions.id2String(R.string.mess_speech_test));
                        // A new MyVoice bound to this dialog and a start message is made only when
                        // none exists or its status is not 0. Otherwise the existing voice is kept
                        // and only the list grows.
                        if (ServiceGPS.myOperations.voice == null || ServiceGPS.myOperations.voice.status != 0) {
                            ServiceGPS.myOperations.voice = new Operations.MyVoice().setProgress(progress, ServiceGPS.myFunctions.id2String(R.string.mess_speech_start));
                        }
                    } catch (Exception ignore) {}

                    // The dialog is shown even if queuing or voice creation threw, since those
                    // exceptions are swallowed above.
                    progress.show();
                } else {
                    ServiceGPS.myFunctions.showToast(R.string.mess_nosound, -2);
                }
            }
        });

        imageCity = relativeLayout.findViewById(R.id.imageCity);
        imageCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Geocodes the position of MainActivity's start marker. The result replaces only
                // the label and is not written to the options.
                String city = MainActivity.activity.reverseGeoCode(getContext(), MainActivity.startMarker.getPosition().latitude, MainActivity.startMarker.getPosition().longitude, 2);

                // A null or empty result counts as no address and leaves the previous label in
                // place.
                if (city == null || city.length() == 0)
                    ServiceGPS.myFunctions.showToast(R.string.error_noaddress, 0);
                else textCity.setText(city);
            }
        });

        return relativeLayout;
    }

}
