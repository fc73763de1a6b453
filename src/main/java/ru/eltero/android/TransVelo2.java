/*
 * Builds and fills the bicycle-details page of a transport form: photos, mark, model, gearbox,
 * build year, extra equipment and free-text notes. onCreateView inflates the layout, publishes its
 * widgets through static fields and fills every spinner's adapter; when TransVelo.id is positive
 * it then reads that transport row and copies its values into the widgets. Photos are handled by a
 * MyAddImages strip, and onActivityResult feeds it bitmaps from the camera or the picker, either
 * appending a new image or replacing the one that started the request.
 */
package ru.eltero.android;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.github.ayvazj.hashadapter.LinkedHashMapAdapter;
import com.joooonho.SelectableRoundedImageView;
import com.tushar.multiselectspinner.MultiSelectSpinner;

import java.util.Date;

public class TransVelo2 extends Fragment
{
	/**
	 * Static, so it always points at the photo strip of the most recently created view, which
	 * onActivityResult then uses.
	 */
	public static MyAddImages		 addImages;
	PopupMenu		 popupAdd;
	SelectableRoundedImageView imageAdd;

	LinkedHashMapAdapter		 adapterMark;

	static LinearLayout		 linearImages;

	/**
	 * These public static widgets are overwritten on every onCreateView, so they refer to the
	 * newest view only.
	 */
	public static TextView		 textModel;
	public static TextView      	 textMark;
	public static EditText		 editModel,editAlso;
	public static Spinner		 spinnerMark;
	public static Spinner		 spinnerGearbox;
	public static Spinner		 spinnerYear;
	public static TextView   	 textGearbox;
	public static MultiSelectSpinner  myMultispinner;


	String[]	 colors;

	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View rootView = inflater.inflate( R.layout.trans_velo2, null);

		// подгрузка фоток
		final HorizontalScrollView horizontalScroll = rootView.findViewById(R.id.horizontal_scroll);

		// The strip is created before the stored row is read, because setUuid and ids2images below
		// act on it.
		addImages	= new MyAddImages(this, horizontalScroll, R.drawable.transport0 , R.drawable.transport1);

		textMark	= rootView.findViewById(R.id.textMark);
		ServiceGPS.myOperations.addOblig(textMark);
		textModel	= rootView.findViewById(R.id.textModel);
		textGearbox	= rootView.findViewById(R.id.textGearbox);

		editModel = rootView.findViewById(R.id.editModel);
		editModel.setFilters(new InputFilter[]{ ServiceGPS.myOperations.filterAbout});

		editAlso = rootView.findViewById(R.id.editAlso);
		// The notes field gets the same filter as the model field, plus a hard cap of 32
		// characters.
		editAlso.setFilters(new InputFilter[]{ ServiceGPS.myOperations.filterAbout,new InputFilter.LengthFilter(32) });

		// The mark spinner is backed by hMarkVelo converted through hm2linked; the same map is
		// passed to hm2nKey below to turn a stored mark id into a spinner position.
		adapterMark	  	= new LinkedHashMapAdapter<>(getContext(), R.layout.spinner_item, ServiceGPS.myOperations.hm2linked(ServiceGPS.myOperations.hMarkVelo));
		spinnerMark	  	= rootView.findViewById(R.id.spinnerMark);
		spinnerMark.setAdapter(adapterMark);
		spinnerGearbox	= rootView.findViewById(R.id.spinnerGearbox);
		spinnerGearbox.setAdapter(ArrayAdapter.createFromResource(getContext(), R.array.trans_kipp1, R.layout.spinner_item));
		//======= год постройки
		double year		= Double.valueOf(ServiceGPS.myFunctions.getDate("yyyy",new Date()));
		spinnerYear		= rootView.findViewById(R.id.spinnerYear);
		// The year list is built from the current year, that year minus 100 and a step of -1.0,
		// with a "not specified" label, so its positions depend on the year in which the view is
		// built.
		spinnerYear.setAdapter(new ArrayAdapter(getContext(), R.layout.spinner_item, ServiceGPS.myOperations.aValues(year,year -100,-1.0,"####",ServiceGPS.myFunctions.id2String(R.string.value_notspec1))) );

		//===== дополнительно
		myMultispinner = rootView.findViewById(R.id.multiHave);

		myMultispinner.setItems(ServiceGPS.myOperations.asVal2al(R.array.trans_have2), ServiceGPS.myOperations.asKey2al(R.array.trans_have2),
				ServiceGPS.myFunctions.id2String(R.string.value_notspec2), ServiceGPS.myFunctions.id2String(R.string.trans_have));

		// A positive id means an existing transport is being edited; otherwise the widgets keep
		// their defaults.
		if (TransVelo.id>0) {
			//считываем
			Cursor c1 = ServiceGPS.myOperations.transGet("_id=" +TransVelo.id);
			// An error in a row only shows a toast, and the loop goes on to the next row; the
			// cursor is closed once after the loop.
			while (c1.moveToNext()) {
				try {
					// The uuid is stored both globally and in the photo strip before ids2images
					// runs, so the loaded images belong to this transport.
					TransVelo.uuid = c1.getString(c1.getColumnIndex("uuid"));
					addImages.setUuid(TransVelo.uuid);
					int id_mark = c1.getInt(c1.getColumnIndex("id_trans_mark"));
					String model= c1.getString(c1.getColumnIndex("model"));
					int kipp	=c1.getInt(c1.getColumnIndex("id_trans_kipp"));
					// A stored gearbox id above zero is shifted down by 10 to give the spinner
					// position, e.g. 12 selects position 2, while 0 stays at position 0.
					if (kipp > 0) kipp -= 10;
					int year2   	= c1.getInt(c1.getColumnIndex("year")) ;
					String have = c1.getString(c1.getColumnIndex("im_trans_have")) ;
					String haveOther = c1.getString(c1.getColumnIndex("have_other"));
					String images = c1.getString(c1.getColumnIndex("images"));

					//устанавливаем
					spinnerMark.setSelection(ServiceGPS.myOperations.hm2nKey(ServiceGPS.myOperations.hMarkVelo, id_mark));
					editModel.setText(model);
					spinnerGearbox.setSelection(kipp);
					// The year list is rebuilt with exactly the arguments used for the adapter, so
					// as2i finds the stored year, e.g. "2015", at the same position the spinner
					// shows.
					spinnerYear.setSelection(ServiceGPS.myOperations.as2i(ServiceGPS.myOperations.aValues(year, year-100, -1.0, "####", ServiceGPS.myFunctions.id2String(R.string.value_notspec1)),String.valueOf(year2)));
					editAlso.setText(haveOther);
					myMultispinner.startIds(have);
					// подгружаем фотки
					addImages.ids2images(images);
				} catch (Exception e) {
					e.getLocalizedMessage();
					ServiceGPS.myFunctions.showToast(R.string.mess_badtransport,1);
				}
			}
			c1.close();


		}


		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The camera thumbnail comes as the "data" extra, and nothing is added when that extra is
		// missing.
		if (requestCode == Options.TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
			//camera
			if (data != null && data.hasExtra("data")) {
				Bitmap thumbnail = data.getParcelableExtra("data");
				// A camera tag of 0 means a new photo is appended; any other tag names the image
				// to be replaced.
				if (addImages.getCameraTag()==0) {
					addImages.addImage(R.drawable.transport1, thumbnail, 0);
				} else {
					addImages.replaceImage(R.drawable.transport1, thumbnail, addImages.getCameraTag());
				}
			}
		} else if ((requestCode == Options.SELECT_PICTURE || requestCode == Options.CAMERA_CAPTURE) && resultCode == Activity.RESULT_OK) {
			Bitmap bitmap = null;
			// When the result carries no Uri, the output file Uri saved in the options is used, as
			// happens for a full-size camera capture.
			Uri selectedImageUri = (data == null || data.getData()==null)  ? ServiceGPS.myOptions.mOutputFileUri : data.getData();
			if (selectedImageUri !=null ) {
				// The picked image is scaled to Operations.MAX_IMAGE before it enters the strip,
				// just as the camera thumbnail path does.
				bitmap = ServiceGPS.myOperations.scaleImage(getContext(),selectedImageUri,Operations.MAX_IMAGE);
				if (addImages.getCameraTag()==0) {
					addImages.addImage(R.drawable.transport1,bitmap,0);
				} else {
					addImages.replaceImage(R.drawable.transport1, bitmap, addImages.getCameraTag());
				}
			}
		}
	}

}
