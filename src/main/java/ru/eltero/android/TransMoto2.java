/*
 * Builds the motorcycle details form and, when TransMoto.id points at a saved vehicle, fills it
 * from the stored row. onCreateView inflates the layout and gives each spinner its value source:
 * the hMarkMoto map, two resource arrays, and generated displacement and year lists. It then reads
 * the row and moves the input widgets to the stored values. The widgets sit in public static
 * fields, so other code can read the form without a reference to this fragment, and each new view
 * replaces them. onActivityResult passes camera and gallery results into the shared MyAddImages
 * strip.
 */
package ru.eltero.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.ayvazj.hashadapter.LinkedHashMapAdapter;
import com.tushar.multiselectspinner.MultiSelectSpinner;

import java.util.Date;

public class TransMoto2 extends Fragment {
    /**
     * These statics are reassigned on every onCreateView, so they refer to the most recently built
     * view and hold null until the first one.
     */
    public static Spinner spinnerYear;
    public static MultiSelectSpinner myMultispinner;
    public static MyAddImages addImages;
    public static Spinner spinnerMark,spinnerMotor, spinnerGearbox, spinnerV;
    public static EditText editModel, editAlso;
    public static TextView textMark, textModel, textMotor, textGearbox;
    String [] colors;
    LinkedHashMapAdapter adapterMark;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.trans_moto2, null);

        HorizontalScrollView scrollImages = rootView.findViewById(R.id.horizontal_scroll);

        // Created before the saved row is read, because the loading step calls setUuid and
        // ids2images on it.
        addImages = new MyAddImages(this, scrollImages, R.drawable.transport0, R.drawable.transport1);

        textMark = rootView.findViewById(R.id.textMark);
        // Only the mark and motor labels are passed to addOblig; the model and gearbox labels are
        // not.
        ServiceGPS.myOperations.addOblig(textMark);
        textModel = rootView.findViewById(R.id.textModel);
        textGearbox = rootView.findViewById(R.id.textGearbox);
        textMotor = rootView.findViewById(R.id.textMotor);
        ServiceGPS.myOperations.addOblig(textMotor);

        editModel = rootView.findViewById(R.id.editModel);
        editModel.setFilters(new InputFilter[]{ServiceGPS.myOperations.filterAbout});

        editAlso = rootView.findViewById(R.id.editAlso);
        // The extra-equipment text gets the same filterAbout filter as the model field, plus a
        // hard cap of 32 characters.
        editAlso.setFilters(new InputFilter[]{ServiceGPS.myOperations.filterAbout, new InputFilter.LengthFilter(32)});

        //Марка Мотоцикла - spinnerMark
        adapterMark = new LinkedHashMapAdapter(getContext(), R.layout.spinner_item, ServiceGPS.myOperations.hm2linked(ServiceGPS.myOperations.hMarkMoto));
        spinnerMark = rootView.findViewById(R.id.spinnerMark);

        // The adapter follows the order of the map that hm2linked returns, which is why a saved
        // mark is turned into a position with hm2nKey on the same hMarkMoto map below.
        spinnerMark.setAdapter(adapterMark);

        //Трансмиссия - spinnerGearbox
        spinnerGearbox = rootView.findViewById(R.id.spinnerGearbox);
        ArrayAdapter adapterGearbox = ArrayAdapter.createFromResource(getContext(), R.array.trans_kipp2, R.layout.spinner_item);
        spinnerGearbox.setAdapter(adapterGearbox);

        //Двигатель - spinnerMotor
        spinnerMotor = rootView.findViewById(R.id.spinnerMotor);
        ArrayAdapter adapterMotor = ArrayAdapter.createFromResource(getContext(), R.array.trans_motor2, R.layout.spinner_item);
        spinnerMotor.setAdapter(adapterMotor);

        //Объем двигателя - spinnerV
        spinnerV = rootView.findViewById(R.id.spinnerV);
        // Called with start 40, end 2000, step 5 and pattern "0". The same call is repeated when a
        // saved capacity is restored, so both lists have identical positions.
        ArrayAdapter adapterV = new ArrayAdapter(getContext(), R.layout.spinner_item,
                ServiceGPS.myOperations.aValues(40d, 2000d, 5d, "0",
                        ServiceGPS.myFunctions.id2String(R.string.value_notspec1)));
        spinnerV.setAdapter(adapterV);


        //Год выпуска - spinnerYear
        double year =Double.valueOf(ServiceGPS.myFunctions.getDate("yyyy", new Date()));
        double minYear = year - 100d;
        spinnerYear = rootView.findViewById(R.id.spinnerYear);
        ArrayAdapter adapterYear = new ArrayAdapter(getContext(), R.layout.spinner_item,
                ServiceGPS.myOperations.aValues(year, minYear, -1d, "####", ServiceGPS.myFunctions.id2String(R.string.value_notspec1)));
        spinnerYear.setAdapter(adapterYear);

        //Доп. опции - multiHave
        myMultispinner =  rootView.findViewById(R.id.multiHave);
        // Both the item values and their keys come from the single trans_have2 array, so the two
        // lists stay index-aligned.
        myMultispinner.setItems(
                ServiceGPS.myOperations.asVal2al(R.array.trans_have2),
                ServiceGPS.myOperations.asKey2al(R.array.trans_have2),
                ServiceGPS.myFunctions.id2String(R.string.value_notspec2),
                ServiceGPS.myFunctions.id2String(R.string.trans_have));


        //показать данные о транспорте если он существует в базе
        if(TransMoto.id > 0) {
            Cursor cursor = ServiceGPS.myOperations.transGet("_id=" + TransMoto.id);
            while (cursor.moveToNext()) {
                try {
                    // The uuid is written back to TransMoto.uuid and given to addImages before
                    // ids2images restores the pictures.
                    TransMoto.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                    addImages.setUuid(TransMoto.uuid);
                    int nMark = cursor.getInt(cursor.getColumnIndex("id_trans_mark"));
                    String vModel = cursor.getString(cursor.getColumnIndex("model"));
                    int nKipp = cursor.getInt(cursor.getColumnIndex("id_trans_kipp"));
                    int nMotor = cursor.getInt(cursor.getColumnIndex("id_trans_motor"));
                    double vCapacity = cursor.getDouble(cursor.getColumnIndex("capacity"));
                    int nYear = cursor.getInt(cursor.getColumnIndex("year"));
                    String vImTransHave = cursor.getString(cursor.getColumnIndex("im_trans_have"));
                    String vHaveOther = cursor.getString(cursor.getColumnIndex("have_other"));
                    String vImages = cursor.getString(cursor.getColumnIndex("images"));


                    spinnerMark.setSelection(ServiceGPS.myOperations.hm2nKey(ServiceGPS.myOperations.hMarkMoto, nMark));
                    editModel.setText(vModel);
                    // Stored gearbox and motor ids are used directly as spinner positions, so they
                    // must match the order of trans_kipp2 and trans_motor2.
                    spinnerGearbox.setSelection(nKipp);
                    spinnerMotor.setSelection(nMotor);

                    // Capacity is multiplied by 1000 and rounded, so a stored 0.125 becomes 125.
                    // The string "125" is then looked up in a list rebuilt with the adapter's own
                    // arguments, which keeps the positions aligned.
                    long capacityMl = Math.round(vCapacity*1000d);
                    spinnerV.setSelection(ServiceGPS.myOperations.as2i(ServiceGPS.myOperations.aValues(40d, 2000d, 5d, "0",
                            ServiceGPS.myFunctions.id2String(R.string.value_notspec1)), String.valueOf(capacityMl)));

                    // Restored the same way as capacity: the stored year's string form is looked
                    // up in a list rebuilt with the same year, minYear and step.
                    spinnerYear.setSelection(ServiceGPS.myOperations.as2i(ServiceGPS.myOperations.aValues(year, minYear, -1d, "####",
                            ServiceGPS.myFunctions.id2String(R.string.value_notspec1)), String.valueOf(nYear)));

                    editAlso.setText(vHaveOther);

                    myMultispinner.startIds(vImTransHave);

                    addImages.ids2images(vImages);
                } catch (Exception e) {
                    e.getLocalizedMessage();
                    ServiceGPS.myFunctions.showToast(R.string.mess_badtransport, Toast.LENGTH_LONG);
                }
            }
            cursor.close();
        }

        return rootView;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera's "data" extra is a small Bitmap. A camera tag of 0 adds a new image, and any
        // other tag replaces the image carrying that tag.
        if (requestCode == Options.TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("data")) {
                Bitmap thumbnailBitmap = data.getParcelableExtra("data");
                if (addImages.getCameraTag()==0) addImages.addImage(R.drawable.transport1,thumbnailBitmap,0);
                else addImages.replaceImage(R.drawable.transport1,thumbnailBitmap,addImages.getCameraTag());
            }
        } else if ((requestCode == Options.SELECT_PICTURE || requestCode == Options.CAMERA_CAPTURE) && resultCode == Activity.RESULT_OK) {

            // Defaults to the file URI kept in myOptions for camera output; a URI returned in the
            // result Intent, as from a gallery pick, takes precedence.
            Uri selectedImageUri = ServiceGPS.myOptions.mOutputFileUri;
            if (data != null) {
                Uri tempUri = data.getData();

                if (tempUri != null) {
                    // обновляем выбранное(или сфоткошенное) изображение
                    selectedImageUri = tempUri;
                }
            }
            if(selectedImageUri!=null) {
                // The image is scaled to Operations.MAX_IMAGE before it is added or replaces an
                // existing one, using the same tag rule as the thumbnail branch.
                Bitmap thumbnailBitmap = ServiceGPS.myOperations.scaleImage(getContext(), selectedImageUri, Operations.MAX_IMAGE);


                if (addImages.getCameraTag()==0) addImages.addImage(R.drawable.transport1,thumbnailBitmap,0);
                else addImages.replaceImage(R.drawable.transport1,thumbnailBitmap,addImages.getCameraTag());

            }
        }
    }
}
