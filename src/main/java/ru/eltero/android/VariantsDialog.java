/*
 * Shows a single-choice list of text variants as radio buttons under a title. The static start
 * stores the title, the variants, a preselected index and an optional click listener in static
 * fields, then shows a new dialog instance that builds its buttons from them. Unless a custom
 * listener is given, tapping a button stores its index in the static selected and cancels the
 * dialog.
 */
package ru.eltero.android;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class VariantsDialog extends DialogFragment {


	static private String title ="";
	static private String[]	variants = new String[] {};
	/**
	 * When set, this listener replaces the default one, so selected is then not updated and the
	 * dialog is not cancelled by this class.
	 */
	static private View.OnClickListener onClick;
	public static int selected =-1;

	RadioGroup rg;
	TextView textTitle;

	/**
	 * Static so that the default listener can cancel the dialog most recently created.
	 */
	public static Dialog dialog;

	View.OnClickListener radioButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each button's tag holds its index as a string, e.g. the third variant has tag "2",
			// which sets selected to 2.
			selected = Integer.valueOf(((RadioButton)v).getTag().toString());
			dialog.cancel();
		}
	};

	public static VariantsDialog newInstance(String uuid) {
		VariantsDialog f = new VariantsDialog();

		Bundle args = new Bundle();
		args.putString("id", uuid);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dialog_variants, null);
		rg =  view.findViewById(R.id.groupRadio);
		textTitle = view.findViewById(R.id.textTitle);
		textTitle.setText(title);

		// With null or empty variants only the title is shown.
		if (variants !=null && variants.length > 0) {
			for (int i =0;  i < variants.length; i++) {
				RadioButton radio 		 = (RadioButton) LayoutInflater.from(getContext()).inflate(R.layout.radio,null);
				radio.setText(variants[i]);
				radio.setTag(String.valueOf(i));
				if (onClick==null) {
					radio.setOnClickListener(radioButtonClickListener);
				} else {
					radio.setOnClickListener(onClick);
				}
				rg.addView(radio);
			}
		}
		return view;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// selected has to be below the number of variants, because it indexes the radio buttons
		// added in onCreateView.
		if (selected>=0) rg.check(rg.getChildAt(selected).getId());

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}


	/**
	 * The static fields must be set before show, because the new fragment reads them when it
	 * builds its view.
	 */
	public static void start(final FragmentActivity activity, final int titleDesc, final String[] variantsDesc, final int selectedDesc, final View.OnClickListener onClickDesc) {

		title = activity.getResources().getString(titleDesc);
		variants = variantsDesc;
		onClick = onClickDesc;
		selected = selectedDesc;

		// DialogFragments need to be created and shown using a FragmentManager.
		FragmentManager fm = activity.getSupportFragmentManager();

		// Create an instance of the dialog fragment and show it
		VariantsDialog dialogFragment = VariantsDialog.newInstance("");
		dialogFragment.show(fm, "fragment_variants");

	}

}
