/*
 * Builds the editable car form: it inflates the layout, registers five label views with
 * ServiceGPS.myOperations.addOblig, and fills the spinners from resource arrays and from value
 * lists made by aValues. When TransCar.id is positive, it reads the stored row and turns each
 * stored value back into a spinner position or field text. Photos live in a MyAddImages strip, and
 * onActivityResult sends camera and gallery results into it, adding a new image or replacing one.
 * The widgets are public static and are reassigned on every onCreateView, so they always refer to
 * the most recently created view.
 */
package ru.eltero.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.github.ayvazj.hashadapter.LinkedHashMapAdapter;
import com.tushar.multiselectspinner.MultiSelectSpinner;

import java.util.Date;

public class TransCar2 extends Fragment {
    /**
     * Color display names from R.array.trans_color; MyCustomAdapter indexes this array and
     * ServiceGPS.myOperations.colors with the same position, so both arrays must stay aligned.
     */
    String[] colors;

    LinkedHashMapAdapter adapterMark;
    public static TextView textMark, textModel, textGearbox, textMotor,  textColor;
    public static Spinner spinnerMark, spinnerGearbox, spinnerMotor, spinnerV, spinnerYear, spinnerColor;
    public static EditText editModel, editAlso;
    public static MultiSelectSpinner myMultispinner;
    public static MyAddImages addImages;

    public TransCar2() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trans_car2, null);

        HorizontalScrollView scrollView = view.findViewById(R.id.horizontal_scroll);
        // transport1 is the drawable that onActivityResult later passes to addImage and
        // replaceImage.
        addImages = new MyAddImages(this, scrollView, R.drawable.transport0, R.drawable.transport1);

        textMark = view.findViewById(R.id.textMark);
        ServiceGPS.myOperations.addOblig(textMark);
        textModel = view.findViewById(R.id.textModel);
        ServiceGPS.myOperations.addOblig(textModel);
        textGearbox = view.findViewById(R.id.textGearbox);
        ServiceGPS.myOperations.addOblig(textGearbox);
        textMotor = view.findViewById(R.id.textMotor);
        ServiceGPS.myOperations.addOblig(textMotor);
        textColor = view.findViewById(R.id.textColor);
        ServiceGPS.myOperations.addOblig(textColor);

        editModel = view.findViewById(R.id.editModel);
        editModel.setFilters(new InputFilter[]{ServiceGPS.myOperations.filterAbout});

        editAlso = view.findViewById(R.id.editAlso);
        // editAlso gets filterAbout plus a 32-character LengthFilter, while editModel has only
        // filterAbout and so no length cap here.
        editAlso.setFilters(new InputFilter[]{ServiceGPS.myOperations.filterAbout, new InputFilter.LengthFilter(32)});

        // The stored mark id is mapped back to a position in this same hMarkAuto map with hm2nKey
        // when a record is loaded.
        adapterMark = new LinkedHashMapAdapter(getContext(), R.layout.spinner_item, ServiceGPS.myOperations.hm2linked(ServiceGPS.myOperations.hMarkAuto));
        spinnerMark = view.findViewById(R.id.spinnerMark);
        spinnerMark.setAdapter(adapterMark);

        spinnerGearbox = view.findViewById(R.id.spinnerGearbox);
        spinnerGearbox.setAdapter(ArrayAdapter.createFromResource(getContext(), R.array.trans_kipp, R.layout.spinner_item));

        spinnerMotor = view.findViewById(R.id.spinnerMotor);
        spinnerMotor.setAdapter(ArrayAdapter.createFromResource(getContext(), R.array.trans_motor, R.layout.spinner_item));

        spinnerV = view.findViewById(R.id.spinnerV);
        // The loading block below rebuilds this exact aValues list to find the stored capacity
        // with as2i, so both argument lists must stay identical or the selection will point at the
        // wrong entry.
        spinnerV.setAdapter(new ArrayAdapter(getContext(), R.layout.spinner_item, ServiceGPS.myOperations.aValues(0.2, 10, 0.2, "0.0", ServiceGPS.myFunctions.id2String(R.string.value_notspec1))));

        // vY is the current year parsed from the "yyyy" format. For a current year Y, the year
        // list gets Y, Y-100 and step -1, and the loading block reuses the same vY to rebuild that
        // list.
        double vY = Double.valueOf(ServiceGPS.myFunctions.getDate("yyyy", new Date()));
        spinnerYear = view.findViewById(R.id.spinnerYear);
        spinnerYear.setAdapter(new ArrayAdapter(getContext(), R.layout.spinner_item, ServiceGPS.myOperations.aValues(vY, vY-100, -1, "####", ServiceGPS.myFunctions.id2String(R.string.value_notspec1))));

        spinnerColor = view.findViewById(R.id.spinnerColor);
        colors = getContext().getResources().getStringArray(R.array.trans_color);
        MyCustomAdapter adapterColor = new MyCustomAdapter(getContext(), R.layout.spinner_item_color, colors);
        spinnerColor.setAdapter(adapterColor);

        myMultispinner = view.findViewById(R.id.multiHave);
        myMultispinner.setItems(ServiceGPS.myOperations.asVal2al(R.array.trans_have), ServiceGPS.myOperations.asKey2al(R.array.trans_have), ServiceGPS.myFunctions.id2String(R.string.value_notspec2), ServiceGPS.myFunctions.id2String(R.string.trans_have));

        // Only an existing record (positive id) is read; a new record keeps the spinner defaults.
        if (TransCar.id > 0) {
            Cursor c = ServiceGPS.myOperations.transGet("_id="+TransCar.id);
            // Every row returned is applied in turn, so a later row would overwrite earlier
            // selections.
            while (c.moveToNext()) {
                try {
                    // The uuid is stored back in TransCar.uuid and given to addImages before
                    // ids2images runs at the end of this block.
                    TransCar.uuid = c.getString(c.getColumnIndex("uuid"));
                    addImages.setUuid(TransCar.uuid);

                    int id_mark = c.getInt(c.getColumnIndex("id_trans_mark"));
                    String sModel = c.getString(c.getColumnIndex("model"));
                    int sGearbox = c.getInt(c.getColumnIndex("id_trans_kipp"));
                    int sMotor = c.getInt(c.getColumnIndex("id_trans_motor"));
                    double sV = c.getDouble(c.getColumnIndex("capacity"));
                    int sYear = c.getInt(c.getColumnIndex("year"));
                    int sColor = c.getInt(c.getColumnIndex("id_trans_color"));
                    String sHave = c.getString(c.getColumnIndex("im_trans_have"));
                    String sAlso = c.getString(c.getColumnIndex("have_other"));
                    String sImages = c.getString(c.getColumnIndex("images"));

                    spinnerMark.setSelection(ServiceGPS.myOperations.hm2nKey(ServiceGPS.myOperations.hMarkAuto, id_mark));
                    editModel.setText(sModel);
                    // Gearbox, motor and color ids are used directly as spinner positions, so the
                    // order of the resource arrays must match the stored ids.
                    spinnerGearbox.setSelection(sGearbox);
                    spinnerMotor.setSelection(sMotor);
                    // The capacity is matched as text: String.valueOf turns 1.6 into "1.6" and 2.0
                    // into "2.0", which as2i looks up among the "0.0"-formatted entries.
                    spinnerV.setSelection(ServiceGPS.myOperations.as2i(ServiceGPS.myOperations.aValues(0.2, 10, 0.2, "0.0", ServiceGPS.myFunctions.id2String(R.string.value_notspec1)), String.valueOf(sV)));
                    // The year is matched as text as well: 1999 becomes "1999" and is looked up
                    // among the "####"-formatted entries.
                    spinnerYear.setSelection(ServiceGPS.myOperations.as2i(ServiceGPS.myOperations.aValues(vY, vY-100, -1, "####", ServiceGPS.myFunctions.id2String(R.string.value_notspec1)), String.valueOf(sYear)));
                    spinnerColor.setSelection(sColor);
                    editAlso.setText(sAlso);
                    myMultispinner.startIds(sHave);
                    addImages.ids2images(sImages);

                } catch (Exception e)  {
                    e.getLocalizedMessage();
                    ServiceGPS.myFunctions.showToast(R.string.mess_badtransport, Toast.LENGTH_LONG);
                }
            }
            c.close();
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // With TAKE_PICTURE, the bitmap returned in the "data" extra is used directly, without
        // going through scaleImage.
        if (requestCode == Options.TAKE_PICTURE && resultCode == Activity.RESULT_OK)  {
            if(data!=null && data.hasExtra("data"))  {
                Bitmap bitmap = data.getParcelableExtra("data");

                // A camera tag of 0 means add a new image; any other tag is passed to replaceImage
                // as the image to replace.
                if (addImages.getCameraTag() == 0)  {
                    addImages.addImage(R.drawable.transport1, bitmap, 0);
                } else  {
                    addImages.replaceImage(R.drawable.transport1, bitmap, addImages.getCameraTag());
                }

            }
        } else if ((requestCode == Options.SELECT_PICTURE || requestCode == Options.CAMERA_CAPTURE) && resultCode == Activity.RESULT_OK)  {
            Uri imageUri = null;

            if (data != null && data.getData() != null)  {
                imageUri = data.getData();
            } else  {
                // no data returned: the camera wrote to the prepared output file
                imageUri = ServiceGPS.myOptions.mOutputFileUri;
            }

            if (imageUri != null)  {
                // A gallery or camera-file image is loaded through scaleImage with MAX_IMAGE
                // before it is added. Results with other codes, or without RESULT_OK, are ignored.
                Bitmap bitmap = ServiceGPS.myOperations.scaleImage(getContext(), imageUri, ServiceGPS.myOperations.MAX_IMAGE);
                if (addImages.getCameraTag() == 0)  {
                    addImages.addImage(R.drawable.transport1, bitmap, 0);
                } else  {
                    addImages.replaceImage(R.drawable.transport1, bitmap, addImages.getCameraTag());
                }
            }
        }
    }

    /**
     * Color spinner adapter: the closed view and the dropdown rows are both built by
     * getCustomView, so each shows a name next to a color swatch.
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {
        public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            // A new row is inflated on every call and convertView is ignored, so rows are never
            // recycled.
            View row = inflater.inflate(R.layout.spinner_item_color, parent, false);
            TextView label = row.findViewById(R.id.text);
            label.setText(colors[position]);
            FrameLayout icon = row.findViewById(R.id.color);
            // Color.parseColor throws IllegalArgumentException for an unparseable string, and any
            // position past the end of ServiceGPS.myOperations.colors throws as well.
            icon.setBackgroundColor(Color.parseColor(ServiceGPS.myOperations.colors[position]));
            return row;
        }
    }

}
