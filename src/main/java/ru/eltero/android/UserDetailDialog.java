/*
 * Shows a user's profile card: login, registration date, experience, about text, avatar, vehicle
 * type, status and star rating. For the signed-in user the values come from the saved settings;
 * for anyone else they come from the local user table, looked up by the uuid passed through
 * newInstance. If no login is found, no view is built: the uuid is queued for loading, a toast is
 * shown and the dialog dismisses itself. The view and its state and rating widgets are held in
 * static fields, so that the static showState can refresh an open card from outside; onCancel
 * clears them so later calls do nothing.
 */
package ru.eltero.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class UserDetailDialog extends DialogFragment {


	String myTitle  ="";
	String myReg  ="";
	String myExper  ="";
	String myAbout  ="";
	/**
	 * Uuid of the card now on screen; it is reset at each onCreateView and on cancel.
	 */
	static String myUUID ="";
	/**
	 * Non-null only while a card is built; showState checks it before touching the static widgets.
	 */
	static View view = null;
	static ImageView imageRate1,imageRate2,imageRate3,imageRate4,imageRate5;
	static ImageView imageVehicle,imageState;
	static TextView textState;

	UserDetailDialog myDialog = null;

	ImageView 		imageAvatar,imageChat;
	TextView		textTitle,textReg,textExper,textAbout;

	/**
	 * The uuid is passed as argument "id", and every lookup and queue step below reads it back
	 * from there.
	 */
	public static UserDetailDialog newInstance(String uuid) {
		UserDetailDialog f = new UserDetailDialog();

		Bundle args = new Bundle();
		args.putString("id", uuid);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Cursor cursor;

		view = null;
		myUUID ="";
		// The settings branch is taken only when a signed-in uuid exists and equals the requested
		// one.
		if (ServiceGPS.myOptions.settingsUUID2.length()>0 && getArguments().getString("id", "").equals(ServiceGPS.myOptions.settingsUUID2)) {
			myTitle = ServiceGPS.myOptions.settingsLogin2;
			myReg 	= ServiceGPS.mySQL.long2short(ServiceGPS.myOptions.settingsRegDate);
			myExper	= ServiceGPS.myOperations.n2expir(ServiceGPS.myOptions.settingsExpir);
			myAbout = ServiceGPS.myOptions.settingsAbout;
			myUUID	= ServiceGPS.myOptions.settingsUUID2;
		} else {
			// The uuid is escaped with sqlEscapeString before it is put into the selection, and
			// only the first matching row is read.
			cursor = ServiceGPS.myOperations.userGet("uuid=" + DatabaseUtils.sqlEscapeString(getArguments().getString("id", "")));
			if (cursor!=null){
				if (cursor.moveToNext()) {
					try {
						String login = cursor.getString(cursor.getColumnIndex("login"));
						long datestart = cursor.getLong(cursor.getColumnIndex("datestart"));
						int expir   = cursor.getInt(cursor.getColumnIndex("expir"));
						String about   = cursor.getString(cursor.getColumnIndex("about"));
						myTitle = login;
						myReg = ServiceGPS.mySQL.long2short(datestart);
						myExper = ServiceGPS.myOperations.n2expir(expir);
						myAbout = about;
					} catch (Exception e) {
							e.getLocalizedMessage();
					}
				}
				cursor.close();
			}
			myUUID =getArguments().getString("id", "");
		}

		// An empty title is used as the "not found" signal, which covers both a missing row and a
		// failed read.
		if (myTitle.length()>0) {
			view = inflater.inflate(R.layout.user_detail, null);
			imageAvatar = view.findViewById(R.id.imageAvatar);
			imageChat 	= view.findViewById(R.id.imageRe);

			textTitle 	= view.findViewById(R.id.textLogin);
			textReg 	= view.findViewById(R.id.textReg);
			textExper 	= view.findViewById(R.id.textExper);
			textAbout 	= view.findViewById(R.id.textAbout);
			textState 	= view.findViewById(R.id.textState);

			imageVehicle= view.findViewById(R.id.imageVehicle);
			imageVehicle.setOnClickListener(new View.OnClickListener() {
				@Override
			public void onClick(View v) {
					ServiceGPS.myFunctions.showToast(R.string.hint_vehicle,0);
				}
			});

			imageState	= view.findViewById(R.id.imageState);
			imageRate1 	= view.findViewById(R.id.imageStar1);
			imageRate2 	= view.findViewById(R.id.imageStar2);
			imageRate3 	= view.findViewById(R.id.imageStar3);
			imageRate4 	= view.findViewById(R.id.imageStar4);
			imageRate5 	= view.findViewById(R.id.imageStar5);

			// The stored status string is applied to the card only when it is non-empty.
			String ustate = ServiceGPS.myOperations.getUstate(myUUID, view);
			if (ustate.length() > 0) {
				showState(ustate);
			}

		}else {
			// A request is queued only if the uuid is not already in listLoadUsers and is not the
			// uuid the account counter is working on; otherwise only the process marker is set and
			// the toast is shown.
			if (!ServiceGPS.myOperations.listLoadUsers.contains(getArguments().getString("id","")) &&
					!(ServiceGPS.accountCounter.on() && getArguments().getString("id","").equals(ServiceGPS.accountCounter.getData()))) {
				// Without internet nothing is queued and a different toast is shown.
				if (ServiceGPS.internet) {
					ServiceGPS.myOperations.listLoadUsers.add(getArguments().getString("id",""));
					Operations.uuid_user_process = getArguments().getString("id","");
					ServiceGPS.myFunctions.showToast(R.string.in_process,1);
				} else {
					ServiceGPS.myFunctions.showToast(R.string.hard_header_absent,1);
				}
			} else {
				Operations.uuid_user_process = getArguments().getString("id","");
				ServiceGPS.myFunctions.showToast(R.string.in_process, 1);
			}
			// The dialog closes at once, and onCreateView returns a null view.
			dismiss();
		}

		return view;
	}

	/**
	 * The framework calls this only when onCreateView returned a view, so the widget fields used
	 * here were set in the found branch.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);

		imageAvatar.setImageBitmap(ServiceGPS.myOperations.getThumb(getArguments().getString("id",""),view,R.id.imageAvatar,R.drawable.anonim0));
		textTitle.setText(myTitle);
		textReg.setText(myReg);
		textExper.setText(myExper);
		textAbout.setText(myAbout);

		myDialog = this;

		imageChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chat icon opens a message dialog addressed by the shown login.
				ServiceGPS.myOperations.messageDialog(getContext(), myTitle,null,null,"");
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title bar has to be removed here, before the dialog gets its content, so that only
		// the card layout shows.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/**
	 * Clearing the static view makes any later showState call a no-op instead of writing to
	 * widgets of a closed card.
	 */
	public void onCancel(DialogInterface dialogInterface) {
		super.onCancel(dialogInterface);
		myUUID ="";
		view = null;
	}

	/**
	 * Expects four parts separated by ';': vehicle type, rating, status code and a date string
	 * that string2long converts. For example "3;4.6;5;<date>" shows the car icon, the "in place"
	 * status followed by the date, and five filled stars, since 4.6 rounds to 5.
	 */
	public static void showState(String s) {
		long datestart;
		float rating;


		if (s != null ) {
			if (s.length() > 0) {
				// The limit of 4 keeps any further ';' inside the date part.
				String[] param = s.split(";", 4);
				// Anything with a different part count, or with no card on screen, is ignored.
				if (param.length==4 && view!=null) {
					try {
						datestart = ServiceGPS.mySQL.string2long(param[3]);

						//Вид транспорта: -2 - автобус, 1 - велик, 2 - мотоцикл, 3 - авто, иначе не задан
						if (param[0].equals("-2")) {
							imageVehicle.setImageResource(R.mipmap.ic_action_bus);
						} else if (param[0].equals("1")) {
							imageVehicle.setImageResource(R.mipmap.ic_action_bike);
						} else if (param[0].equals("2")) {
							imageVehicle.setImageResource(R.mipmap.ic_action_moto_g);
						} else if (param[0].equals("3")) {
							imageVehicle.setImageResource(R.mipmap.ic_action_car);
						} else {
							imageVehicle.setImageResource(R.mipmap.ic_action_user_g);
						}

						//Статус: 0 - заблокирован, 9 - неактивен, 5 - на месте, 4 - активен, ~ - нет данных, иначе в пути
						if (param[2].equals("0")) {
							imageState.setImageResource(R.mipmap.ic_do_not_disturb_g);
							textState.setText(ServiceGPS.myFunctions.id2Text(R.string.state_blocked)  + " " + ServiceGPS.mySQL.long2one(datestart));
						} else if (param[2].equals("9")) {
							imageState.setImageResource(R.mipmap.ic_local_hotel_g);
							textState.setText(ServiceGPS.myFunctions.id2Text(R.string.state_inactive) + " "  + ServiceGPS.mySQL.long2one(datestart));
						} else if (param[2].equals("5")) {
							imageState.setImageResource(R.mipmap.ic_action_armchair);
							textState.setText(ServiceGPS.myFunctions.id2Text(R.string.state_inplace) + " "  + ServiceGPS.mySQL.long2one(datestart));
						} else if (param[2].equals("4")) {
							imageState.setImageResource(R.mipmap.ic_directions_run_g);
							textState.setText(ServiceGPS.myFunctions.id2Text(R.string.state_active) + " "  + ServiceGPS.mySQL.long2one(datestart));
						} else if (param[2].equals("~")) {
							imageState.setImageResource(R.mipmap.ic_action_mist);
							textState.setText(ServiceGPS.myFunctions.id2Text(R.string.state_nodata) + " "  + ServiceGPS.mySQL.long2one(datestart));
						} else {
							imageState.setImageResource(R.mipmap.ic_directions_g);
							textState.setText(ServiceGPS.myFunctions.id2Text(R.string.state_onway) + " "  + ServiceGPS.mySQL.long2one(datestart));
						}

						// Statuses "0" and "~" get no hint listener; every other status shows a
						// hint on tap.
						if (param[2].equals("0") || param[2].equals("~")) {
						} else {
							imageState.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ServiceGPS.myFunctions.showToast(R.string.hint_state,0);
								}
							});
						}
						// Any error here, such as a rating that will not parse, is swallowed by
						// the catch below, so the updates already made are kept and the rest are
						// skipped.
						rating = Float.valueOf(param[1]);
						//Соцрейтинг: закрашиваем звёзды по округлённому значению
						for (int i=1; i<=5; i++) {
							// Stars up to the rounded rating are filled and the rest emptied, e.g.
							// 2.4 rounds to 2, filling stars 1 and 2 and emptying 3 to 5.
							if (i<=Math.round(rating)) {
								if (i==1) imageRate1.setImageResource(R.mipmap.ic_action_star_10);
								else if (i==2) imageRate2.setImageResource(R.mipmap.ic_action_star_10);
								else if (i==3) imageRate3.setImageResource(R.mipmap.ic_action_star_10);
								else if (i==4) imageRate4.setImageResource(R.mipmap.ic_action_star_10);
								else if (i==5) imageRate5.setImageResource(R.mipmap.ic_action_star_10);
							} else {
								if (i==1) imageRate1.setImageResource(R.mipmap.ic_action_star_0);
								else if (i==2) imageRate2.setImageResource(R.mipmap.ic_action_star_0);
								else if (i==3) imageRate3.setImageResource(R.mipmap.ic_action_star_0);
								else if (i==4) imageRate4.setImageResource(R.mipmap.ic_action_star_0);
								else if (i==5) imageRate5.setImageResource(R.mipmap.ic_action_star_0);
							}
						}

						// One listener serves all five stars and shows the raw rating text from
						// the status string.
						View.OnClickListener listener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ServiceGPS.myFunctions.showToast(ServiceGPS.myFunctions.id2String(R.string.hint_rating)+" " + param[1],0);
							}
						};

						imageRate1.setOnClickListener(listener);
						imageRate2.setOnClickListener(listener);
						imageRate3.setOnClickListener(listener);
						imageRate4.setOnClickListener(listener);
						imageRate5.setOnClickListener(listener);
				} catch (Exception e){
				}
			}
			}
		}

	}


}
