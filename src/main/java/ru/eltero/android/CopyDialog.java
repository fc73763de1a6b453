/*
 * Shows one pair of numbers in four formats from coordsFormat as radio buttons. Tapping a button
 * stores its index in settingsTypeCoords, copies its text to the clipboard, mirrors it into
 * MarkerHelpFragment2.myCoords and closes the dialog. The pair arrives through newInstance as a
 * string argument. A DialogFragment calls onCreateDialog before onCreateView, so the dialog field
 * is set before any click reaches the listener. onCreateView binds the buttons before
 * onViewCreated fills in their text.
 */
package ru.eltero.android;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

public class CopyDialog extends DialogFragment {

    Dialog dialog=null;
    /**
     * Reset to 0 on every view creation and in the default branch; no branch here assigns any
     * other value.
     */
    public static int selected=0;
    RadioButton radio0;
    RadioButton radio1;
    RadioButton radio2;
    RadioButton radio3;

    View.OnClickListener radioButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioButton rb = (RadioButton) v;
            switch (rb.getId()) {
                case R.id.radio1:
                    ServiceGPS.myOptions.settingsTypeCoords = 1;
                    ServiceGPS.myFunctions.toClipboard(radio1.getText().toString());
                    MarkerHelpFragment2.myCoords.setText(radio1.getText().toString());
                    break;
                case R.id.radio2:
                    ServiceGPS.myOptions.settingsTypeCoords = 2;
                    ServiceGPS.myFunctions.toClipboard(radio2.getText().toString());
                    MarkerHelpFragment2.myCoords.setText(radio2.getText().toString());
                    break;
                case R.id.radio3:
                    ServiceGPS.myOptions.settingsTypeCoords = 3;
                    // Line breaks are stripped only from the clipboard copy; the marker field
                    // receives the text unchanged.
                    ServiceGPS.myFunctions.toClipboard(radio3.getText().toString().replace("\n",""));
                    MarkerHelpFragment2.myCoords.setText(radio3.getText().toString());
                    break;
                // radio0 and any other id land here and select format 0.
                default:
                    ServiceGPS.myOptions.settingsTypeCoords = 0;
                    selected = 0;
                    ServiceGPS.myFunctions.toClipboard(radio0.getText().toString());
                    MarkerHelpFragment2.myCoords.setText(radio0.getText().toString());
            }
            dialog.cancel();
        }
    };

    /**
     * id must hold two numbers separated by a single space, for example "1.5 2.25"; onViewCreated
     * parses it.
     */
    public static CopyDialog newInstance(String id) {
        CopyDialog fragment = new CopyDialog();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_copy, null);
        selected = 0;

        radio0 = v.findViewById(R.id.radio0);
        radio0.setOnClickListener(radioButtonClickListener);

        radio1 = v.findViewById(R.id.radio1);
        radio1.setOnClickListener(radioButtonClickListener);

        radio2 = v.findViewById(R.id.radio2);
        radio2.setOnClickListener(radioButtonClickListener);

        radio3 = v.findViewById(R.id.radio3);
        radio3.setOnClickListener(radioButtonClickListener);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle extras = getArguments();
        // A missing argument falls back to "0 0". A string without two parseable space-separated
        // parts makes Double.valueOf or the array index throw.
        String id=extras.getString("id","0 0");
        String[] coords = id.split(" ",0);
        double sh = Double.valueOf(coords[0]);
        double dn = Double.valueOf(coords[1]);
        radio0.setText(ServiceGPS.myOperations.coordsFormat(sh,dn,0));
        radio1.setText(ServiceGPS.myOperations.coordsFormat(sh,dn,1));
        radio2.setText(ServiceGPS.myOperations.coordsFormat(sh,dn,2));
        radio3.setText(ServiceGPS.myOperations.coordsFormat(sh,dn,3));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // обязательно вызвываем метод родителя
        dialog = super.onCreateDialog(savedInstanceState);
        // убираем заголовок диалога
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Tapping outside cancels the dialog, just as choosing a format does.
        dialog.setCanceledOnTouchOutside(true);
        // возвращаем полученный диалог
        return dialog;
    }
}
