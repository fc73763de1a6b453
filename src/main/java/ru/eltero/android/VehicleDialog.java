/*
 * Shows a dialog of radio buttons for choosing the current means of transport and stores the
 * choice in the shared options. onCreateView adds three fixed modes tagged -1, -2 and -3, then one
 * button per trans row of this device tagged with its _id, and remembers which button matches the
 * stored setting. onViewCreated checks that button. A click stores the tag, refreshes the marker
 * help form when it is being edited, updates the icon and cancels the dialog. Settings are saved
 * on dismiss.
 */
package ru.eltero.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import static ru.eltero.android.ServiceGPS.myFunctions;
import static ru.eltero.android.ServiceGPS.myOperations;
import static ru.eltero.android.ServiceGPS.myOptions;
import static ru.eltero.android.ServiceGPS.mySQL;

public class VehicleDialog extends DialogFragment {
    RadioGroup rg;
    Dialog dialog=null;
    int selected=0;
    /**
     * Parses the clicked button's tag as an int: negative values are the fixed modes and positive
     * ones are trans row ids. Tag 0 does nothing and leaves the dialog open.
     */
    View.OnClickListener radioButtonClickListener = new View.OnClickListener() {  //active transport radio buttons
        @Override
        public void onClick(View view) {
            RadioButton rb = (RadioButton) view;
            int v=Integer.valueOf(rb.getTag().toString());
            if (v!=0) {
                myOptions.settingsVehicleItself=v;
                // The row's vehicle type decides the help spinner below.
                myOptions.settingsIdVehicleItself=mySQL.getIntNA("SELECT id_trans_vehicle FROM trans WHERE _id="+v);
                String uuid=mySQL.getStringNA("SELECT uuid FROM trans WHERE _id="+v);
                if (MainActivity.frameMarker.getVisibility()!=View.GONE && MarkerHelpFragment2.editing) {
                    // Any exception here is swallowed, so the form may be only partly updated, but
                    // the icon is still refreshed and the dialog still closes.
                    try {
                        MarkerHelpFragment2.myTransport.setText(myOperations.transportName(v,true));
                        // Type 0 gets help_type0 and an empty trans_uuid. Type 1 gets help_type1,
                        // and any other type gets help_type; both of these store the row's uuid.
                        if (myOptions.settingsIdVehicleItself == 0) {
                            MarkerHelpFragment2.myType.setAdapter(ArrayAdapter.createFromResource(getContext(), R.array.help_type0, R.layout.spinner_item));
                            MarkerHelpFragment.listPoints.get(0).setValue("trans_uuid", "");
                        }else if (myOptions.settingsIdVehicleItself == 1) {
                            MarkerHelpFragment2.myType.setAdapter(ArrayAdapter.createFromResource(getContext(), R.array.help_type1, R.layout.spinner_item));
                            MarkerHelpFragment.listPoints.get(0).setValue("trans_uuid", uuid);
                        } else {
                            MarkerHelpFragment2.myType.setAdapter(ArrayAdapter.createFromResource(getContext(), R.array.help_type, R.layout.spinner_item));
                            MarkerHelpFragment.listPoints.get(0).setValue("trans_uuid", uuid);
                        }
                        MarkerHelpFragment.listPoints.get(0).setValue("id_trans_vehicle", myOptions.settingsIdVehicleItself);
                    } catch (Exception e){
                    }
                }
                myOperations.iconItself();
                // dialog is assigned in onCreateDialog; cancelling it ends in onDismiss, which
                // saves the new setting.
                dialog.cancel();
            }
        }
    };

    /**
     * The type string is stored in the arguments under the key "id".
     */
    public static VehicleDialog newInstance(String type) {
        VehicleDialog frag = new VehicleDialog();
        Bundle args = new Bundle();
        args.putString("id", type);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_vehicle, null);
        rg = view.findViewById(R.id.groupRadio);

        // itself trans
        RadioButton rbS = (RadioButton) LayoutInflater.from(getContext()).inflate(R.layout.radio, null);
        rbS.setText(R.string.dialog_foot);
        rbS.setTag("-1");
        rbS.setOnClickListener(radioButtonClickListener);
        rg.addView(rbS);
        // Foot is selected unconditionally, so it stays the choice when no later button matches
        // settingsVehicleItself. For a setting of -3, the scooter button overwrites it.
        selected=  rbS.getId();
        // public trans
        rbS = (RadioButton) LayoutInflater.from(getContext()).inflate(R.layout.radio, null);
        rbS.setText(R.string.dialog_public);
        rbS.setTag("-2");
        rbS.setOnClickListener(radioButtonClickListener);
        rg.addView(rbS);
        if(myOptions.settingsVehicleItself==-2) selected=  rbS.getId();

        // scooter trans
        rbS = (RadioButton) LayoutInflater.from(getContext()).inflate(R.layout.radio, null);
        rbS.setText(R.string.dialog_scooter);
        rbS.setTag("-3");
        rbS.setOnClickListener(radioButtonClickListener);
        rg.addView(rbS);
        if(myOptions.settingsVehicleItself==-3) selected=  rbS.getId();

        // Only vehicles whose hards column equals this device's id are listed, newest first.
        Cursor c=myOperations.transGet("hards='"+ServiceGPS.getDeviceIdJNI()+"' ORDER BY _id DESC");
        while (c.moveToNext()) {
            try {
                // The row's _id becomes the tag and the saved setting.
                String rowId=c.getString(c.getColumnIndex("_id"));
                int veh=c.getInt(c.getColumnIndex("id_trans_vehicle"));
                int vmark=c.getInt(c.getColumnIndex("id_trans_mark"));
                String vname= ServiceGPS.myFunctions.a2string(veh,R.array.trans_vehicle);
                String bname;
                // Type 1 looks up the mark in hMarkVelo, type 2 in hMarkMoto, and any other type
                // in hMarkAuto. For example, type 2 with a mark missing from hMarkMoto gives the
                // value_unknown text followed by the model.
                if (veh==1) bname= myFunctions.hm2string(vmark,myOperations.hMarkVelo);
                else if (veh==2) bname= myFunctions.hm2string(vmark,myOperations.hMarkMoto);
                else bname= myFunctions.hm2string(vmark,myOperations.hMarkAuto);
                if (bname==null) bname= myFunctions.id2String(R.string.value_unknown);
                bname=bname+" "+c.getString(c.getColumnIndex("model"));
                rbS = (RadioButton) LayoutInflater.from(getContext()).inflate(R.layout.radio, null);
                rbS.setText(vname+" "+bname);
                rbS.setTag(String.valueOf(rowId));
                rbS.setOnClickListener(radioButtonClickListener);
                rg.addView(rbS);
                // A stored positive setting selects the button of the row with that _id.
                if(myOptions.settingsVehicleItself==Integer.valueOf(rowId)) selected=  rbS.getId();
            } catch (Exception e) {
            }
        }
        c.close();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs after onCreateView has filled the group, so the remembered button can be checked.
    rg.check(selected);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before the dialog gets its content, which this early
        // hook allows.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Saves whatever the click listener changed, and also runs on a plain dismiss with no
        // change.
        myOptions.saveSettings();
    }
}
