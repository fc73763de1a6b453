/*
 * Shows a read-only vehicle card for the uuid passed to newInstance. onCreateView reads the row,
 * turns stored ids into display strings held in fields, chooses one of three layouts by vehicle
 * type and loads the images; onViewCreated then writes those strings into the views. If no row is
 * found or reading fails, it checks the pending load list and the transfer counter, sets
 * uuid_trans_process or reports the record absent, dismisses itself and returns no view.
 * onCreateDialog removes the title bar and lets an outside touch cancel the dialog.
 */
package ru.eltero.android;

import android.app.Dialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.tushar.multiselectspinner.MultiSelectSpinner;

public class TransDetailDialog extends DialogFragment {
    /**
     * Stays 0 unless the row is read successfully; any value of 0 or less sends onCreateView to
     * the fallback path.
     */
    int myVehicle = 0;
    String myTitle = "";
    String myMark = "";
    String myModel = "";
    String myGearbox = "";
    String myMotor = "";
    String myV = "";
    String myYear = "";
    String myColor = "";
    String myHave = "";
    String myAlso = "";
    int myColorId=0;

    TextView textTitle;
    TextView textMark;
    TextView textModel;
    TextView textGearbox; 
    TextView textMotor;
    TextView textV;
    TextView textYear;
    TextView textColor;
    TextView textHave;
    TextView textAlso;
    FrameLayout fl;

    public static MyAddImages addImages;

    /**
     * The uuid is stored under "id"; every later read uses "" as the default.
     */
    public static TransDetailDialog newInstance(String id) {
        TransDetailDialog f = new TransDetailDialog();
        Bundle args = new Bundle();
        args.putString("id", id);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // sqlEscapeString quotes the value, so abc becomes 'abc' in the where clause.
        Cursor c = ServiceGPS.myOperations.transGet("uuid=" + DatabaseUtils.sqlEscapeString(getArguments().getString("id", "")));
        String sImages = "";
        // Only the first matching row is used.
        if (c.moveToFirst()) {
            try  {
                int id_mark = c.getInt(c.getColumnIndex("id_trans_mark"));
                String sModel = c.getString(c.getColumnIndex("model"));
                int sGearbox = c.getInt(c.getColumnIndex("id_trans_kipp"));
                int sMotor = c.getInt(c.getColumnIndex("id_trans_motor"));
                double sV = c.getDouble(c.getColumnIndex("capacity"));
                int sYear = c.getInt(c.getColumnIndex("year"));
                myColorId = c.getInt(c.getColumnIndex("id_trans_color"));
                String sHave = c.getString(c.getColumnIndex("im_trans_have"));
                String sAlso = c.getString(c.getColumnIndex("have_other"));

                myVehicle = c.getInt(c.getColumnIndex("id_trans_vehicle"));
                sImages = c.getString(c.getColumnIndex("images"));

                myTitle = ServiceGPS.myFunctions.a2string(myVehicle, R.array.trans_vehicle);
                myModel = sModel;
                myYear = String.valueOf(sYear);
                myColor = ServiceGPS.myFunctions.a2string(myColorId, R.array.trans_color);
                myAlso = sAlso;

                // This spinner is never attached to a layout; it only turns the stored selection
                // sHave into text, using the same items as the edit form.
                MultiSelectSpinner multiSelectSpinner = new MultiSelectSpinner(getContext());
                multiSelectSpinner.setItems(ServiceGPS.myOperations.asVal2al(R.array.trans_have), ServiceGPS.myOperations.asKey2al(R.array.trans_have), ServiceGPS.myFunctions.id2String(R.string.value_notspec2), ServiceGPS.myFunctions.id2String(R.string.trans_have));
                multiSelectSpinner.startIds(sHave);
                myHave = multiSelectSpinner.getSelectedItemsAsString();

                myMotor = ServiceGPS.myFunctions.a2string(sMotor, R.array.trans_motor);
                // Car capacity uses "%03.1f", so 1.6 shows as "1.6". Motorcycle capacity is
                // multiplied by 1000 and uses "%02.0f", so 0.125 shows as "125". String.format
                // uses the default locale, so the decimal separator can be a comma. Each vehicle
                // type takes its marks from its own map.
                if (myVehicle == 3)  {
                    myV = String.format("%03.1f", sV);
                    myMark = ServiceGPS.myOperations.hm2key(ServiceGPS.myOperations.hMarkAuto, id_mark);
                } else if (myVehicle == 2)  {
                    myV = String.format("%02.0f", sV*1000);
                    myMark = ServiceGPS.myOperations.hm2key(ServiceGPS.myOperations.hMarkMoto, id_mark);
                } else  {
                    myMark = ServiceGPS.myOperations.hm2key(ServiceGPS.myOperations.hMarkVelo, id_mark);
                }

                // A type-1 vehicle with a nonzero gearbox reads trans_kipp1 offset by 10, so
                // stored 12 shows entry 2; all other cases read trans_kipp directly.
                if (sGearbox == 0 || myVehicle != 1)
                    myGearbox = ServiceGPS.myFunctions.a2string(sGearbox, R.array.trans_kipp);
                else
                    myGearbox = ServiceGPS.myFunctions.a2string(sGearbox-10, R.array.trans_kipp1);

            } catch (Exception e)  {
                // Resetting myVehicle on any read error sends control to the fallback path below.
                e.getLocalizedMessage();
                myVehicle = 0;
            }
        }
        c.close();

        if (myVehicle <= 0)  {
            boolean ok = false;
            for(int i = 0; i < ServiceGPS.myOperations.listLoadTrans.size(); i++)  {
                try {
                    // Load-list entries are compared by their first 36 characters with the uuid.
                    // An entry shorter than that throws in substring, the error is swallowed and
                    // the loop goes on. The transfer-counter check (on and matching data) is
                    // ANDed, then ORed with the prefix match.
                    if (ServiceGPS.myOperations.listLoadTrans.get(i).substring(0, 36).equals(getArguments().getString("id", "")) || ServiceGPS.transCounter.on() && getArguments().getString("id", "").equals(ServiceGPS.transCounter.getData()))  {
                        ok = true;
                        ServiceGPS.myOperations.uuid_trans_process = getArguments().getString("id", "");
                        ServiceGPS.myFunctions.showToast(R.string.in_process, Toast.LENGTH_LONG);
                        break;
                    }
                } catch (Exception e) {}
            }

            // Even when no pending entry matches, having internet marks the uuid as in process;
            // without internet the header is reported absent.
            if (!ok && ServiceGPS.internet)  {
                ServiceGPS.myOperations.uuid_trans_process = getArguments().getString("id", "");
                ServiceGPS.myFunctions.showToast(R.string.in_process, Toast.LENGTH_LONG);
            } else if (!ok)
                ServiceGPS.myFunctions.showToast(R.string.hard_header_absent, Toast.LENGTH_LONG);

            // Returning null after dismiss means onViewCreated is not called, so the unbound text
            // views are never touched.
            dismiss();
            return null;
        }

        View view = null;
        // Only the chosen layout's views are looked up (motor, capacity and color only for type 3,
        // motor and capacity for type 2), which is why onViewCreated uses the same type checks
        // before writing to them.
        if (myVehicle == 3)  {
            view = inflater.inflate(R.layout.trans_car1, null);

            textMotor = view.findViewById(R.id.textMotor2);
            textV = view.findViewById(R.id.textV2);
            textColor = view.findViewById(R.id.textColor2);
            fl = view.findViewById(R.id.color);
        } else if (myVehicle == 2)  {
            view = inflater.inflate(R.layout.trans_moto1, null);

            textMotor = view.findViewById(R.id.textMotor2);
            textV = view.findViewById(R.id.textV2);
        } else  {
            view = inflater.inflate(R.layout.trans_velo1, null);
        }

        textTitle = view.findViewById(R.id.textVehicle);
        textMark = view.findViewById(R.id.textMark2);
        textModel = view.findViewById(R.id.textModel2);
        textGearbox = view.findViewById(R.id.textGearbox2);
        textYear = view.findViewById(R.id.textYear2);
        textHave = view.findViewById(R.id.textHave2);
        textAlso = view.findViewById(R.id.textAlso2);

        HorizontalScrollView scrollView = view.findViewById(R.id.horizontal_scroll);
        addImages = new MyAddImages(this, scrollView, 0, R.drawable.transport1);
        addImages.setUuid(getArguments().getString("id", ""));
        addImages.ids2images(sImages);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textTitle.setText(myTitle);
        textMark.setText(myMark);
        textModel.setText(myModel);
        textGearbox.setText(myGearbox);
        textHave.setText(myHave);
        textAlso.setText(myAlso);

        textYear.setText(myYear);

        if (myVehicle == 3)  {
            // myColorId indexes the same colors array as the edit form's swatches, so an id past
            // its end throws.
            fl.setBackgroundColor(Color.parseColor(ServiceGPS.myOperations.colors[myColorId]));
            textColor.setText(myColor);
            textMotor.setText(myMotor);
            textV.setText(myV);
        } else if (myVehicle == 2)  {
            textMotor.setText(myMotor);
            textV.setText(myV);
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before content is set, which is why it is called here, right
        // after super.onCreateDialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

}
