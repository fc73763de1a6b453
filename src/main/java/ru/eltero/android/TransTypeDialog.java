/*
 * Shows a title-less dialog with three vehicle-type radio buttons and opens the matching entry
 * form. A click stores the choice in the static selected field (3 car, 2 motorcycle, 1 bicycle)
 * and cancels the dialog through the instance kept by onCreateDialog. It then creates the matching
 * fragment reflectively and swaps it into flContent with an empty tag. TransVelo reads selected
 * when it receives that empty tag, so the field is set before the transaction is committed.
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
import androidx.fragment.app.Fragment;

public class TransTypeDialog extends DialogFragment {

    /**
     * 0 means no type chosen; it is reset to 0 each time the dialog's view is built.
     */
    public static int selected = 0;
    Dialog dialog = null;


    /**
     * Puts the given id into the arguments bundle under the key "id".
     */
    public static TransTypeDialog newInstance(String id) {
        TransTypeDialog frag = new TransTypeDialog();
        Bundle args = new Bundle();
        args.putString("id", id);
        frag.setArguments(args);
        return frag;
    }

    View.OnClickListener radioButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RadioButton rb = (RadioButton) view;
            Class fragmentClass;
            switch (rb.getId()) {
                case R.id.radioCar:
                    selected = 3;
                    break;
                case R.id.radioMoto:
                    selected = 2;
                    break;
                case R.id.radioBike:
                    selected = 1;
                    break;
                default:
                    selected = 0;
            }
            //закрыть диалог
            dialog.cancel();
            //запуск формы
            if(selected>0) {
                // 3 maps to TransCar and 2 to TransMoto; any other positive value, in practice 1,
                // maps to TransVelo.
                fragmentClass = selected == 3 ? TransCar.class : selected == 2 ? TransMoto.class : TransVelo.class;
                try {
                    // Class.newInstance requires each form class to have a public no-argument
                    // constructor.
                    MainActivity.fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                }
                // вставляем фрагмент, заменяя текущий фрагмент
                MainActivity.fm.beginTransaction().replace(R.id.flContent, MainActivity.fragment, "").commit();
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_trans, null);
        selected = 0;

        RadioButton rb = rootView.findViewById(R.id.radioCar);
        rb.setOnClickListener(radioButtonClickListener);

        rb = rootView.findViewById(R.id.radioMoto);
        rb.setOnClickListener(radioButtonClickListener);

        rb = rootView.findViewById(R.id.radioBike);
        rb.setOnClickListener(radioButtonClickListener);


        return rootView;
    }
    //получить аргументы (переданный id)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getArguments().getString("id", "0");
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field because the radio-button listener cancels this exact instance.
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A touch outside the window cancels the dialog, leaving selected at 0 and opening no
        // form.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;

    }
}
