/*
 * Shows one help marker and its waypoints over the map, either as an editable form or as a
 * read-only card. The form is used for a new marker, or one whose point 0 belongs to this device
 * or the logged-in user. onCreateView copies every entry of MarkerHelpFragment.listPoints into a
 * SaveData snapshot in the static saveData list and adds one label per entry to spinnerPoints. It
 * also draws route markers and polylines on MainActivity.mMap and wires the buttons. Selecting a
 * spinner entry swaps that point's fields between the form and saveData, while addPoint and
 * delPoint change listPoints, saveData and spinnerPoints together. Widgets are static fields, so
 * the static helpers saveComment and saveLatLng work only after onCreateView has assigned them.
 */
package ru.eltero.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.vacxe.phonemask.PhoneMaskManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.model.DirectionsStep;
import com.yigitserin.currencyedittext.CurrencyEditText;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class MarkerHelpFragment2 extends Fragment {
    /**
     * Image strip helper bound to the layout's horizontal scroll view; created in onCreateView and
     * replaced by a fresh one in updateView.
     */
    public static MyAddImages addImages;
    private View view;
    /**
     * Widget references are static so the static helpers, such as saveComment and saveLatLng, can
     * reach them without an instance; each onCreateView reassigns those its inflated layout
     * contains.
     */
    public static TextView myTransport, myCoords, myLogin, myState, myType1;
    public static Spinner myType, myPoints;
    public static EditText myContent, myPhone;
    public static ImageButton myCall1, mySms1, myDel, myCopy, myShare;
    public static SeekBar myPeriod;
    public static CurrencyEditText myPrice;
    public static TextView myCurrency;
    CircleImageView myAvatar;
    TextView myTime;
    public static EditText myContent1;
    public static ScrollView myScroll;
    /**
     * One snapshot per spinner entry, indexed by spinner position; it is static and shared, so
     * onCreateView clears and refills it, and addPoint and delPoint append or remove in step with
     * spinnerPoints.
     */
    public static ArrayList<SaveData> saveData =  new ArrayList<>();
    /**
     * Adapter over spinnerPoints; after spinnerPoints is edited in place, notifyDataSetChanged
     * must be called so the spinner shows the new labels.
     */
    ArrayAdapter<String> myPointsAdapter;
    /**
     * Image taken from the activity's layout, not this fragment's view; it shows the icon of the
     * selected point and is made visible only in the editable layout.
     */
    public static ImageView markerCenter;
    public ScrollView scroll;

    /**
     * True when the editable layout was inflated; updateView returns at once when it is set.
     */
    public static boolean editing;
    /**
     * Spinner position whose values are currently in the form, written back into saveData before
     * another position is loaded; delPoint sets it to -1 so the next selection skips that
     * write-back.
     */
    int lastPoints;
    /**
     * Passed to messageDialog by the SMS button; set to the device id or the point's "hards" value
     * when no user uuid applies, and to the empty string otherwise.
     */
    String toHard = "";
    /**
     * Position last chosen in the points spinner, updated by both spinner listeners.
     */
    public static int nPoint;
    /**
     * Set to this instance as the last step of onCreateView.
     */
    public  static MarkerHelpFragment2 markerHelpFragment2;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * setup happens in onCreateView.
     */
    public MarkerHelpFragment2() {
        // Required empty public constructor
    }

    /**
     * Labels shown by the points spinner, in the form "<number> <waypoint text>" starting at 1,
     * one per saveData entry.
     */
    public List<String> spinnerPoints = new ArrayList<>();
    /**
     * Per-point values shown or edited in the form: lat and lon are coordinates, rem the content
     * text, phn the phone, prc the price as text, cur the currency symbol, usn the name, usu the
     * user uuid, trn the transport text and tru the transport uuid, as filled from listPoints in
     * onCreateView and addPoint.
     */
    public class SaveData {
        public double lat;
        public double lon;
        public String rem;
        public String phn;
        public String prc;
        public String cur;
        public String usn;
        public String usu;
        public String trn;
        public String tru;

        /**
         * Starts with zero coordinates and empty strings; callers overwrite the fields one by one
         * after construction.
         */
        SaveData() {
            lat = 0.0;
            lon = 0.0;
            rem="";
            phn="";
            prc="";
            cur="";
            usn="";
            usu="";
            trn="";
            tru="";
        }

        /**
         * Sets every field in parameter order: coordinates, content, phone, price, currency, name,
         * user uuid, transport and transport uuid.
         */
        SaveData(double lt, double ln, String cm, String ph, String pr, String ccr, String sun, String suu,
                 String sut, String stu) {
            lat = lt;
            lon = ln;
            rem = cm;
            phn = ph;
            prc = pr;
            cur = ccr;
            usn = sun;
            usu = suu;
            trn = sut;
            tru = stu;
        }
    };

    /**
     * Builds the whole view in three stages: snapshot the points, inflate and fill either the
     * editable or the read-only layout, then draw markers and routes and wire the shared buttons.
     * The points spinner adapter is set near the end, after both listeners exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        spinnerPoints.clear();
        lastPoints =0;
        // saveData is static, so entries left by a previous instance are dropped before the new
        // snapshot is built; lastPoints starts at 0 so the first selection writes the form back
        // into point 0.
        saveData.clear();
        // Every entry of listPoints gets a label and a snapshot, so spinner position i and
        // saveData index i refer to the same point.
        for(int i=0; i < MarkerHelpFragment.listPoints.size(); i++) {
            // Labels number from 1, so entry 0 is labelled "1 ..." and entry 2 is labelled "3
            // ...".
            spinnerPoints.add((i + 1) + " " + ServiceGPS.myFunctions.id2String(R.string.mess_waipoint));
            SaveData sd = new SaveData();
            sd.lat = MarkerHelpFragment.listPoints.get(i).getFloat("lat");
            sd.lon = MarkerHelpFragment.listPoints.get(i).getFloat("lon");
            sd.phn = MarkerHelpFragment.listPoints.get(i).getString("phone");
            sd.rem = MarkerHelpFragment.listPoints.get(i).getString("content");
            sd.cur = MarkerHelpFragment.listPoints.get(i).getString("currency");
            // A point without a stored currency shows the default locale's currency symbol instead
            // of an empty field.
            if (sd.cur.length() == 0)
                sd.cur = Currency.getInstance(Locale.getDefault()).getSymbol();
            sd.usn = MarkerHelpFragment.listPoints.get(i).getString("name");
            sd.usu = MarkerHelpFragment.listPoints.get(i).getString("user_uuid");
            sd.trn = MarkerHelpFragment.listPoints.get(i).getString("transport");
            sd.tru = MarkerHelpFragment.listPoints.get(i).getString("trans_uuid");
            // A null price becomes an empty string; otherwise the Float's toString is kept, so a
            // price of 12.5 is stored as "12.5".
            if (MarkerHelpFragment.listPoints.get(i).isNull("price")) {
                sd.prc = "";
            } else {
                sd.prc = MarkerHelpFragment.listPoints.get(i).getFloat("price").toString();
            }
            saveData.add(sd);
        }
        // The center image lives in the activity, so it is looked up through getActivity() rather
        // than in the inflated view.
        markerCenter = getActivity().findViewById(R.id.imageMarkerCenter);
        // The editable form is chosen for a new marker (empty tag), for one whose point 0 has this
        // device's id in "hards", or for one whose user_uuid equals the logged-in uuid when that
        // uuid is non-empty; any other marker gets the read-only card.
        if (MarkerHelpFragment.tag.length() == 0
                || MarkerHelpFragment.listPoints.get(0).getString("hards").equals(ServiceGPS.getDeviceIdJNI())
                || (ServiceGPS.myOptions.settingsUUID2.length()>0
                    && ServiceGPS.myOptions.settingsUUID2.equals(MarkerHelpFragment.listPoints.get(0).getString("user_uuid")))) {
            editing = true;
            // Inflated with no parent, so the root's layout parameters are not resolved against
            // the container.
            view = inflater.inflate(R.layout.marker_help_fragment2, null);
            HorizontalScrollView horizontalScrollView = view.findViewById(R.id.horizontal_scroll);
            // The editable strip gets both drawables; the read-only branch passes 0 in place of
            // the first one.
            addImages = new MyAddImages(this, horizontalScrollView,
                    R.drawable.marker0, R.drawable.marker1);
            addImages.setUuid(MarkerHelpFragment.listPoints.get(0).getString("uuid"));

            // The cast requires the editable layout's root view to be a ScrollView; any other root
            // would throw ClassCastException here.
            scroll = (ScrollView) view;
            markerCenter.setVisibility(View.VISIBLE);
            myCoords = view.findViewById(R.id.textCoords);
            myAvatar = view.findViewById(R.id.imageAvatar);
            myLogin = view.findViewById(R.id.textLogin);
            myTransport = view.findViewById(R.id.textTransport);
            myState = view.findViewById(R.id.textState);
            myPrice = view.findViewById(R.id.editPrice);
            // Decimal places follow the default locale's currency, for example 2 where the
            // currency has cents and 0 where it has none.
            myPrice.setDecimalDigits(Currency.getInstance(Locale.getDefault()).getDefaultFractionDigits());
            myPrice.setLocale(Locale.getDefault());
            myCurrency = view.findViewById(R.id.textCurrency);

            myType = view.findViewById(R.id.spinnerType);
            // Choosing a help type maps the index through n2helpTypeMy to a drawable, shows it in
            // the center image and stores the index in MainActivity.helpType.
            myType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                //Gets the value of the spinner field.
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int type, long id) {
                    int n = ServiceGPS.myOperations.n2helpTypeMy(type);
                    markerCenter.setImageResource(n);
                    MainActivity.helpType=type;
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            myContent = view.findViewById(R.id.editContent);
            // While the finger is on the content field the parent is asked not to intercept
            // touches, so dragging scrolls the text rather than the outer ScrollView.
            myContent.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Keep the parent from scrolling while the text field is touched
                    if (v.getId() == R.id.editContent) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        // Masking with ACTION_MASK drops the pointer-index bits, so ACTION_UP is
                        // matched whatever pointer raised it.
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                // On release the parent may intercept again, restoring normal
                                // scrolling of the form.
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                    }
                    // Returning false leaves the event to the EditText, so cursor placement and
                    // text selection still work.
                    return false;
                }
            });

            // Leaving the content field keeps its text: point 0's text also goes to
            // MainActivity.helpContent, and saveComment copies the form into the selected saveData
            // entry.
            myContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (myPoints.getSelectedItemPosition()==0)
                            MainActivity.helpContent = myContent.getText().toString();
                        saveComment();
                    }
                }
            });
            myPhone = view.findViewById(R.id.editPhone);
            // Binds a phone mask with ten digit slots behind the region prefix "+" plus the
            // configured prefix; when focus leaves and saving the phone is enabled, the typed
            // number is stored in the options.
            new PhoneMaskManager()
                    .withOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            if (!hasFocus) {
                                if (ServiceGPS.myOptions.settingsSavePhone) {
                                    ServiceGPS.myOptions.settingsMyPhone = myPhone.getText().toString();
                                }
                            }
                        }
                    })
                    .withMask("(###)###-##-##")
                    .withRegion("+"+ServiceGPS.myOptions.settingsPrefixPhone)
                    .bindTo(myPhone);
            // Focus is moved again to the content field further down, after the form has been
            // filled.
            myPhone.requestFocus();

            // The period seek bar drives the time text through the listener below.
            myPeriod = view.findViewById(R.id.seekPeriod);
            // myTime is assigned only after this listener is set, so no setProgress call may come
            // before that assignment; the first one, for an existing marker, comes after it.
            myPeriod.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) { }

                public void onStartTrackingTouch(SeekBar seekBar) { }

                // Progress is converted by progress2qb with the same 15.0, 2.0, -1.0 arguments
                // used for the initial text, then formatted by progress2s with 60 and the
                // no-value, minute and hour strings.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    myTime.setText(ServiceGPS.myFunctions.id2String(R.string.marker_text_period) + " "
                            + ServiceGPS.myOperations.progress2s(
                            60,ServiceGPS.myOperations.progress2qb(progress, true, 15.0, 2.0, -1.0),
                            getString(R.string.value_no), getString(R.string.unit_min), getString(R.string.unit_hour)));
                }
            });
            myTime = view.findViewById(R.id.textTime);

            myDel = view.findViewById(R.id.imageDel);
            myCopy = view.findViewById(R.id.imageCopy);
            myShare = view.findViewById(R.id.imageShare);

            myPoints = view.findViewById(R.id.spinnerPoints);
            // Selecting a point in the editable form moves the map to it, saves the form into the
            // previously shown point and loads the chosen point's values.
            myPoints.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                //Gets the value of the spinner field.
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int n, long id) {
                    // Setting start lets saveLatLng accept camera positions from now on.
                    MarkerHelpFragment.start = true;
                    nPoint=n;
                    // Only extra waypoints can be deleted and use the flag icon; point 0 keeps the
                    // icon of the selected help type.
                    if (n > 0) {
                        myDel.setVisibility(View.VISIBLE);
                        markerCenter.setImageResource(R.mipmap.marker_flag_my);
                    }
                    else {
                        myDel.setVisibility(View.GONE);
                        int nh = myType.getSelectedItemPosition();
                        int icon = ServiceGPS.myOperations.n2helpTypeMy(nh);
                        markerCenter.setImageResource(icon);
                    }

                    // The camera moves to the chosen point's snapshot coordinates, which
                    // saveLatLng may already have changed from the stored ones.
                    LatLng latlng = new LatLng(saveData.get(n).lat, saveData.get(n).lon);
                    MainActivity.mMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
                    // The form still holds the old point's values, so they are saved before being
                    // overwritten; switching from 0 to 2 stores the form into saveData[0] and then
                    // loads saveData[2].
                    if (lastPoints>=0) {
                        saveData.get(lastPoints).rem = myContent.getText().toString();
                        saveData.get(lastPoints).phn = myPhone.getText().toString();
                        saveData.get(lastPoints).prc = myPrice.getText().toString();
                    }
                    // Recorded before loading so the next selection knows where to write the form
                    // back.
                    lastPoints = n;
                    myContent.setText(saveData.get(n).rem);
                    myPhone.setText(saveData.get(n).phn);
                    myPrice.setText(saveData.get(n).prc);
                    myCurrency.setText(saveData.get(n).cur);
                    // A point with no user uuid shows the default avatar instead of looking up a
                    // thumbnail.
                    if(saveData.get(n).usu.length()>0) {
                        myAvatar.setImageBitmap(ServiceGPS.myOperations.getThumb(saveData.get(n).usu, v, R.id.imageAvatar, R.drawable.anonim1));
                    }
                    else {
                        myAvatar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.anonim1));
                    }
                    myLogin.setText(saveData.get(n).usn);
                    myTransport.setText(saveData.get(n).trn);
                    // Point 0's hint has no number; for other points the number is n+1, so
                    // position 1 shows "... 2 (...)".
                    if (n==0) {
                        myContent.setHint(ServiceGPS.myFunctions.id2String(R.string.marker_hint_situation)
                                + " (" + ServiceGPS.myFunctions.id2String(R.string.unit_oblig0) + ")" );
                    } else {
                        myContent.setHint(ServiceGPS.myFunctions.id2String(R.string.marker_hint_situation)
                                        + " " + ServiceGPS.myFunctions.id2String(R.string.marker_hint_situation2) + " "
                                + (1+n) + " (" + ServiceGPS.myFunctions.id2String(R.string.unit_oblig0) + ")");
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // Both set in either branch below: vehicleKind picks the help type list and q is the
            // initial period progress.
            int vehicleKind;
            int q;

            // A new marker takes its identity from the local options rather than from listPoints.
            if (MarkerHelpFragment.tag.length() == 0) {
                // With a logged-in uuid the avatar and login come from the options; otherwise the
                // device name is shown and toHard is set to the device id.
                if (ServiceGPS.myOptions.settingsUUID2.length() > 0) {
                    myAvatar.setImageBitmap(ServiceGPS.myOperations.getThumb(
                            ServiceGPS.myOptions.settingsUUID2, view, R.id.imageAvatar, R.drawable.anonim1));
                    myLogin.setText(ServiceGPS.myOptions.settingsLogin2);
                    toHard = "";
                } else {
                    myLogin.setText(ServiceGPS.getDeviceJNI());
                    toHard = ServiceGPS.getDeviceIdJNI();
                }
                myTransport.setText(ServiceGPS.myOperations.transportName(
                        ServiceGPS.myOptions.settingsVehicleItself, true));
                // Copied into saveData[0] because the spinner's first selection reloads name and
                // transport from there and would otherwise blank them.
                saveData.get(0).usn = myLogin.getText().toString();
                saveData.get(0).trn = myTransport.getText().toString();
                vehicleKind = ServiceGPS.myOptions.settingsIdVehicleItself;
                // Default period progress for a new marker; the same value sets the initial time
                // text below.
                q = 3;
                // The saved phone is prefilled only when saving the phone is enabled.
                if (ServiceGPS.myOptions.settingsSavePhone) {
                    myPhone.setText(ServiceGPS.myOptions.settingsMyPhone);
                }
                // Restores the content text kept in MainActivity.helpContent.
                myContent.setText(MainActivity.helpContent);
                myCurrency.setText(Currency.getInstance(Locale.getDefault()).getSymbol());
            } else {
                // The minutes between datestart and dateend are turned back into a seek bar
                // position with the same 15.0 and 2.0 parameters that progress2qb uses to turn a
                // position into a period.
                q = ServiceGPS.myOperations.q2progress(ServiceGPS.myOperations.dates2minutes(
                        MarkerHelpFragment.listPoints.get(0).getLong("datestart"),
                        MarkerHelpFragment.listPoints.get(0).getLong("dateend")), 15.0, 2.0);
                // Setting the progress fires the listener above, which needs myTime to be assigned
                // already.
                myPeriod.setProgress(q);

                myPhone.setText(MarkerHelpFragment.listPoints.get(0).getString("phone"));
                myContent.setText(MarkerHelpFragment.listPoints.get(0).getString("content"));
                myAvatar.setImageBitmap(ServiceGPS.myOperations.getThumb(
                        MarkerHelpFragment.listPoints.get(0).getString("user_uuid"), view, R.id.imageAvatar, R.drawable.anonim1));
                myLogin.setText(MarkerHelpFragment.listPoints.get(0).getString("name"));
                myTransport.setText(MarkerHelpFragment.listPoints.get(0).getString("transport"));
                if (!MarkerHelpFragment.listPoints.get(0).isNull("price")) {
                    myPrice.setText(MarkerHelpFragment.listPoints.get(0).getFloat("price").toString());
                }
                myCurrency.setText(MarkerHelpFragment.listPoints.get(0).getString("currency"));

                vehicleKind = MarkerHelpFragment.listPoints.get(0).getInt("id_trans_vehicle");
            }

            // An empty phone is seeded with the country prefix and an opening bracket; with prefix
            // 7 the field starts as "+7(".
            if (myPhone.getText().toString().length()==0) {
                myPhone.setText("+"+ServiceGPS.myOptions.settingsPrefixPhone+"(");
            }

            // The help type list depends on the vehicle kind: 0 uses help_type0, 1 uses
            // help_type1, and any other value uses help_type.
            if (vehicleKind == 0) {
                ArrayAdapter<CharSequence> myTypeAdapter = ArrayAdapter.createFromResource(getContext(), R.array.help_type0, R.layout.spinner_item);
                myType.setAdapter(myTypeAdapter);
            } else {
                if (vehicleKind == 1) {
                    ArrayAdapter<CharSequence> myTypeAdapter = ArrayAdapter.createFromResource(getContext(), R.array.help_type1, R.layout.spinner_item);
                    myType.setAdapter(myTypeAdapter);
                } else {
                    ArrayAdapter<CharSequence> myTypeAdapter = ArrayAdapter.createFromResource(getContext(), R.array.help_type, R.layout.spinner_item);
                    myType.setAdapter(myTypeAdapter);
                }
            }
            // Stored types are 1-based; a value above the list size is reset to 1 in listPoints
            // itself, so type 5 with a four-item list becomes 1.
            if (MarkerHelpFragment.listPoints.get(0).getInt("id_markers_type")>myType.getAdapter().getCount()) MarkerHelpFragment.listPoints.get(0).setValue("id_markers_type",1);
            // The 1-based type becomes a 0-based spinner index, so type 1 selects item 0.
            myType.setSelection(MarkerHelpFragment.listPoints.get(0).getInt("id_markers_type") - 1);
            // Initial period text, built the same way as in the seek bar listener.
            myTime.setText(ServiceGPS.myFunctions.id2String(R.string.marker_text_period) + " "
                    + ServiceGPS.myOperations.progress2s(
                    60,ServiceGPS.myOperations.progress2qb(q, true, 15.0, 2.0, -1.0),
                    getString(R.string.value_no), getString(R.string.unit_min), getString(R.string.unit_hour)));
            // The content field ends up with focus even though the phone field requested it first.
            myContent.requestFocus();
            // The floating search button shows the add icon in the editable form and the search
            // icon in the read-only card.
            MainActivity.activity.fabSearch.setImageResource(R.mipmap.ic_action_add);
            // Hidden at first because the spinner starts on point 0, which cannot be deleted.
            myDel.setVisibility(View.GONE);
            myDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // delPoint resets the spinner to position 0, so the check below normally hides
                    // the button again.
                    delPoint();
                    if (myPoints.getSelectedItemPosition() == 0) {
                        myDel.setVisibility(View.GONE);
                    }
                    else {
                        myDel.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            // Read-only card for another user's marker: no form, call and SMS buttons instead, and
            // the center image hidden.
            editing = false;
            view = inflater.inflate(R.layout.marker_help_fragment1, null);
            HorizontalScrollView horizontalScrollView = view.findViewById(R.id.horizontal_scroll);
            // 0 is passed where the editable strip passes its first drawable.
            addImages = new MyAddImages(this, horizontalScrollView,
                    0,R.drawable.marker1);
            addImages.setUuid(MarkerHelpFragment.listPoints.get(0).getString("uuid"));

            markerCenter.setVisibility(View.GONE);
            myCoords = view.findViewById(R.id.textCoords);
            myAvatar = view.findViewById(R.id.imageAvatar);
            myLogin = view.findViewById(R.id.textLogin);
            myTransport = view.findViewById(R.id.textTransport);
            myState = view.findViewById(R.id.textState);
            myType1 = view.findViewById(R.id.textType);
            myContent1 = view.findViewById(R.id.textContent);
            myCall1 = view.findViewById(R.id.imagePhone);
            // The call button is hidden when point 0 has no phone.
            if (MarkerHelpFragment.listPoints.get(0).getString("phone").length()==0) myCall1.setVisibility(View.GONE);
            mySms1 = view.findViewById(R.id.imageSms);
            myDel = view.findViewById(R.id.imageDel);
            myCopy = view.findViewById(R.id.imageCopy);
            myShare = view.findViewById(R.id.imageShare);
            myPrice = view.findViewById(R.id.editPrice);
            myPrice.setDecimalDigits(Currency.getInstance(Locale.getDefault()).getDefaultFractionDigits());
            myPrice.setLocale(Locale.getDefault());
            myCurrency = view.findViewById(R.id.textCurrency);

            myAvatar.setImageBitmap(ServiceGPS.myOperations.getThumb(
                    MarkerHelpFragment.listPoints.get(0).getString("user_uuid"), view, R.id.imageAvatar, R.drawable.anonim1));

            myLogin.setText(MarkerHelpFragment.listPoints.get(0).getString("name"));
            myTransport.setText(MarkerHelpFragment.listPoints.get(0).getString("transport"));
            // The type text is taken from help_type at the 1-based type minus one, whatever the
            // vehicle kind.
            myType1.setText(ServiceGPS.myFunctions.a2string(
                    MarkerHelpFragment.listPoints.get(0).getInt("id_markers_type")-1, R.array.help_type));
            myContent1.setText(MarkerHelpFragment.listPoints.get(0).getString("content"));
            // Dials the phone of the point selected in the spinner, using its snapshot in
            // saveData.
            myCall1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int n = myPoints.getSelectedItemPosition();
                    phoneCall(saveData.get(n).phn);
                }
            });
            mySms1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the message dialog addressed by the shown login, with "Re: " and the
                    // type text as subject and toHard as the final argument.
                    ServiceGPS.myOperations.messageDialog(getContext(), myLogin.getText().toString(),
                            "Re: "+myType1.getText().toString(), null, toHard);
                }
            });

            MainActivity.activity.fabSearch.setImageResource(R.mipmap.ic_action_search);

            myPoints = view.findViewById(R.id.spinnerPoints);
            // Read-only selection only shows the chosen point; nothing is written back, since the
            // card has no form.
            myPoints.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                //Gets the value of the spinner field.
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int n, long id) {
                    nPoint=n;
                    // Waypoints get the plain flag icon; point 0 keeps the icon of its stored help
                    // type.
                    if (n > 0) markerCenter.setImageResource(R.mipmap.marker_flag);
                    else {
                        int nh = MarkerHelpFragment.listPoints.get(0).getInt("id_markers_type")-1;
                        int icon = ServiceGPS.myOperations.n2helpType(nh);
                        markerCenter.setImageResource(icon);
                    }
                    LatLng latlng = new LatLng(saveData.get(n).lat, saveData.get(n).lon);
                    MainActivity.mMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
                    // Tracked here too, though the read-only card never writes back into saveData.
                    lastPoints = n;

                    myContent1.setText(saveData.get(n).rem);
                    myPrice.setText(saveData.get(n).prc);
                    myCurrency.setText(saveData.get(n).cur);
                    if(saveData.get(n).usu.length()>0) {
                        myAvatar.setImageBitmap(ServiceGPS.myOperations.getThumb(saveData.get(n).usu, v, R.id.imageAvatar, R.drawable.anonim1));
                    }
                    else {
                        myAvatar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.anonim1));
                    }
                    myLogin.setText(saveData.get(n).usn);
                    myTransport.setText(saveData.get(n).trn);
                    // The call button follows whether the selected point has a phone.
                    if (saveData.get(n).phn.length()==0) {
                        myCall1.setVisibility(View.GONE);
                    }
                    else {
                        myCall1.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            // With no key listener the content text cannot be changed from the keyboard.
            myContent1.setKeyListener(null);
        }

        // Both layouts must contain a view with id scroll.
        myScroll = view.findViewById(R.id.scroll);

        // The editable form draws point 0 in this loop with the "my" flag for waypoints; the
        // read-only card starts at point 1 and uses the plain flag.
        int first;
        int n;
        if (editing) {
            first=0;
            n=R.mipmap.marker_flag_my;
        }
        else {
            first=1;
            n=R.mipmap.marker_flag;
        }

        // Start of the straight-line distance chain; it moves to each processed point at the end
        // of the loop body.
        LatLng latLng = new LatLng(MarkerHelpFragment.listPoints.get(0).getFloat("lat"), MarkerHelpFragment.listPoints.get(0).getFloat("lon"));
        // Collects every decoded route point so the map can be fitted to the routes.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int nb = 0;
        // The lists are emptied before this fragment adds its own markers and lines.
        MainActivity.activity.routeLines.clear();
        MainActivity.activity.routeMarkers.clear();
        // mi sums minutes and dist sums distance across waypoints, so each marker shows totals
        // from the start, not per-leg values.
        int mi = 0;
        int icon;
        float dist=0; int duration;
        String desc;

        // The route loop: each point gets a marker with a label and description, and its stored
        // route is drawn as a polyline.
        for (int i = first; i < MarkerHelpFragment.listPoints.size(); i++) {
            String addr = MarkerHelpFragment.listPoints.get(i).getString("address");
            // A point with no address is labelled by its 1-based number, such as "3 ..." for index
            // 2.
            if (addr == null || addr.length() == 0) {
                addr = (i + 1) + " " + ServiceGPS.myFunctions.id2String(R.string.mess_waipoint);
            }
            // place is "locality, country" when both are set, just the country when only it is
            // set, and empty when the country is empty; truncAddress gets it with the address.
            String place = ServiceGPS.myOptions.settingsCountry;
            if (place.length() > 0 && ServiceGPS.myOptions.settingsLocality.length() > 0) {
                place = ServiceGPS.myOptions.settingsLocality + ", " + place;
            }
            addr = ServiceGPS.myOperations.truncAddress(addr, place);

            // Point 0 gets no description; later points show cumulative distance and, when known,
            // cumulative minutes.
            if (i > 0) {
                desc = "";
                long dst = MarkerHelpFragment.listPoints.get(i).getLong("dist");
                duration = MarkerHelpFragment.listPoints.get(i).getInt("duration");
                // A stored route distance is added as is; when none is stored, the straight-line
                // distance from the previous point is added and the text starts with "~ ".
                if (dst > 0) {
                    dist += dst;
                } else {
                    // No route distance stored: use the straight-line distance
                    desc = "~ ";
                    double lon = MarkerHelpFragment.listPoints.get(i).getFloat("lon");
                    double lat = MarkerHelpFragment.listPoints.get(i).getFloat("lat");
                    dist += ServiceGPS.myFunctions.geoDist(latLng.longitude,latLng.latitude,lon,lat);
                }
                // dist is divided by 1000 and shown with one decimal next to the km unit, so legs
                // of 1200 and 800 give "2.0" at the second waypoint.
                desc += ServiceGPS.myFunctions.float2str(dist / 1000, 1)
                        +" "+ServiceGPS.myFunctions.id2String(R.string.unit_km);
                // Durations add up the same way: legs of 5 and 7 minutes show 12 at the second
                // waypoint.
                if (duration > 0) {
                    mi += duration;
                    if (desc.length()>0 && duration>0) desc += " / ";
                    desc += mi + " " + ServiceGPS.myFunctions.id2String(R.string.unit_min)
                            + " "+ServiceGPS.myFunctions.id2String(R.string.mess_frompoint1);
                }
            } else  desc="";

            // The Location only carries coordinates for addMarker; its provider name is left
            // empty.
            Location location = new Location("");
            location.setLatitude(MarkerHelpFragment.listPoints.get(i).getFloat("lat"));
            location.setLongitude(MarkerHelpFragment.listPoints.get(i).getFloat("lon"));
            // Point 0 uses the icon of its help type; every other point uses the flag chosen
            // above.
            if (i==0) {
                int nh = MarkerHelpFragment.listPoints.get(0).getInt("id_markers_type") - 1;
                icon = ServiceGPS.myOperations.n2helpTypeMy(nh);
            } else {
                icon = n;
            }
            // Markers are added in loop order, so in the editable form routeMarkers index i
            // matches spinner position i.
            Marker marker = MainActivity.addMarker(addr, desc, location, false, icon);
            MainActivity.activity.routeMarkers.add(marker);

            // In the editable form point 0 draws no route but keeps latLng at point 0, where it
            // already is.
            if (!(i==0 && editing)) {
                // A null or empty route string draws no line for this point.
                String route = MarkerHelpFragment.listPoints.get(i).getString("route");
                if (route != null && route.length() > 0) {
                    try {
                        DirectionsStep[] directionsSteps = MarkerHelpFragment.route2steps(route);
                        PolylineOptions rectLine = new PolylineOptions();
                        // The 8 dp line width is converted to pixels for the polyline.
                        float width = ServiceGPS.myFunctions.dp2px(8.0F);
                        rectLine.width(width).color(MainActivity.routeColor);
                        // Every decoded point of every step is added to the line and to the
                        // bounds, and nb counts them.
                        for (int j = 0; j < directionsSteps.length; j++) {
                            List<com.google.maps.model.LatLng> decodedPath = directionsSteps[j].polyline.decodePath();
                            for (int k = 0; k < decodedPath.size(); k++) {
                                rectLine.add(new LatLng(decodedPath.get(k).lat, decodedPath.get(k).lng));
                                builder.include(new LatLng(decodedPath.get(k).lat, decodedPath.get(k).lng));
                                nb++;
                            }
                        }
                        // A route that decoded to no points adds no polyline.
                        if (rectLine.getPoints().size() > 0) {
                            Polyline polyline = MainActivity.mMap.addPolyline(rectLine);
                            MainActivity.activity.routeLines.add(polyline);
                        }
                    } catch (IOException e) {
                        ServiceGPS.myFunctions.showToast(R.string.error_drawroute, 0);
                    }
                }
                // This point becomes the start of the next straight-line estimate.
                latLng = new LatLng(MarkerHelpFragment.listPoints.get(i).getFloat("lat"),
                        MarkerHelpFragment.listPoints.get(i).getFloat("lon"));
            }
        }

        // Bounds are built only when at least one route point was included, since building an
        // empty LatLngBounds.Builder throws; otherwise routeBounds keeps its value.
        if (nb>0) {
            MainActivity.activity.routeBounds = builder.build();
        }


        // Setting the adapter makes the spinner report its first selection, which runs the
        // listener above for point 0 after both branches have filled the view.
        myPointsAdapter = new ArrayAdapter<>(
                getContext(), R.layout.spinner_item, spinnerPoints);
        myPoints.setAdapter(myPointsAdapter);
        // State text is built from point 0's state, fshow flag, edit and end dates and note.
        myState.setText(ServiceGPS.myOperations.getState(
                MarkerHelpFragment.listPoints.get(0).getInt("state"),
                MarkerHelpFragment.listPoints.get(0).getBoolean("fshow"),
                MarkerHelpFragment.listPoints.get(0).getLong("dateedit"),
                MarkerHelpFragment.listPoints.get(0).getLong("dateend"),
                MarkerHelpFragment.listPoints.get(0).getString("note")));
        // Coordinates of point 0 are shown in the format chosen in the options.
        myCoords.setText(ServiceGPS.myOperations.coordsFormat(
                MarkerHelpFragment.listPoints.get(0).getFloat("lat"),
                MarkerHelpFragment.listPoints.get(0).getFloat("lon"),
                ServiceGPS.myOptions.settingsTypeCoords));
        // Copy opens a dialog with point 0's coordinates as "lat lon".
        myCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    CopyDialog cd = CopyDialog.newInstance(
                            MarkerHelpFragment.listPoints.get(0).getFloat("lat")
                            +" "+MarkerHelpFragment.listPoints.get(0).getFloat("lon"));
                    cd.show(fm, "fragment_copy");
                }
            });
        // Share sends a geo: URI of point 0 to any app the user picks from the chooser.
        myShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For lat 55.5 and lon 37.6 the URI is "geo:55.5,37.6".
                String uri = "geo:"+MarkerHelpFragment.listPoints.get(0).getFloat("lat")
                        +","+MarkerHelpFragment.listPoints.get(0).getFloat("lon");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.dialog_map)));
            }
        });

        // The login becomes a link when point 0 has a user uuid, or for a new marker when a user
        // is logged in.
        if (MarkerHelpFragment.listPoints.get(0).getString("user_uuid").length()>0
                || (MarkerHelpFragment.tag.length() == 0
                    && ServiceGPS.myOptions.settingsUUID2.length() > 0)) {
            // The user uuid is queued for loading only when the marker is not from this device (or
            // has a tag), has no row in the local users table, and is not already queued; single
            // quotes are doubled to keep the SQL literal intact.
            if ((MarkerHelpFragment.tag.length() > 0
                    || !MarkerHelpFragment.listPoints.get(0).getString("hards")
                    .equals(ServiceGPS.getDeviceIdJNI()))
                    && ServiceGPS.mySQL.getIntNA("SELECT _id FROM users WHERE uuid='"
                    + MarkerHelpFragment.listPoints.get(0).getString("user_uuid").replace("'", "''") + "'") == 0
                    && !ServiceGPS.myOperations.listLoadUsers.contains(
                    MarkerHelpFragment.listPoints.get(0).getString("user_uuid"))) {
                // listLoadUsers holds each uuid once because of the contains check above.
                ServiceGPS.myOperations.listLoadUsers.add(
                        MarkerHelpFragment.listPoints.get(0).getString("user_uuid"));
            }
            // Blue underlined text marks the login as clickable.
            myLogin.setTextColor(getResources().getColor(R.color.blue));
            myLogin.setPaintFlags(myLogin.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // The dialog shows the user of the point selected in the spinner, not necessarily
            // point 0.
            myLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    String uuid = MarkerHelpFragment2.this.saveData.get(myPoints.getSelectedItemPosition()).usu;
                    UserDetailDialog fragment = UserDetailDialog.newInstance(uuid);
                    fragment.show(fm, "fragment_user_detail");
                }
            });
            // A linked user replaces any earlier toHard value with an empty string; without one,
            // toHard takes point 0's "hards".
            toHard = "";
        }
        else {
            toHard = MarkerHelpFragment.listPoints.get(0).getString("hards");
        }

        // The transport becomes a link only when point 0 has a transport uuid and a vehicle id
        // above 0.
        if (MarkerHelpFragment.listPoints.get(0).getString("trans_uuid").length() > 0
                && MarkerHelpFragment.listPoints.get(0).getInt("id_trans_vehicle")>0) {
            // Transport data is queued only for a marker that is not from this device or that has
            // a tag.
            if (MarkerHelpFragment.tag.length() > 0
                    || !MarkerHelpFragment.listPoints.get(0).getString("hards")
                    .equals(ServiceGPS.getDeviceIdJNI())) {
                long lndate = ServiceGPS.mySQL.getLongNA("SELECT dateedit FROM trans WHERE uuid='"
                        + MarkerHelpFragment.listPoints.get(0).getString("trans_uuid").replace("'", "''") + "'");
                // The queue entry is "trans_uuid;hards;date" with the local edit date, so the same
                // transport with a different local date is queued again.
                String element = MarkerHelpFragment.listPoints.get(0).getString("trans_uuid")+";"
                        +MarkerHelpFragment.listPoints.get(0).getString("hards") +";"
                        +ServiceGPS.mySQL.long2String0(lndate);
                // An identical entry is added once.
                if (!ServiceGPS.myOperations.listLoadTrans.contains(element)) {
                    ServiceGPS.myOperations.listLoadTrans.add(element);
                }
            }
            // Blue underlined text marks the transport as clickable; the click opens the dialog
            // for the selected point's transport uuid.
            myTransport.setTextColor(getResources().getColor(R.color.blue));
            myTransport.setPaintFlags(myTransport.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            myTransport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    String uuid = MarkerHelpFragment2.this.saveData.get(myPoints.getSelectedItemPosition()).tru;
                    TransDetailDialog fragment = TransDetailDialog.newInstance(uuid);
                    fragment.show(fm, "fragment_transport_detail");
                }
            });
        }

        // The marker's image list comes from point 0's images field.
        addImages.ids2images(MarkerHelpFragment.listPoints.get(0).getString("images"));
        // The state view is passed to markerSetCounter with the id of the state text.
        ServiceGPS.markerSetCounter.stateText(view,R.id.textState);
         // Published last, after every view and listener has been set up.
         markerHelpFragment2 = this;
        return view;
    }

    /**
     * Refreshes the read-only card from point 0 after its data changed: re-centres the map,
     * redraws the marker, reapplies the links and rebuilds the image strip. It does nothing in the
     * editable form.
     */
    public void updateView()  {
        // The editable form holds the user's own values, so it is not overwritten here.
        if(editing) return;

        // The camera moves to point 0's stored coordinates.
        LatLng latlng = new LatLng(MarkerHelpFragment.listPoints.get(0).getFloat("lat"),MarkerHelpFragment.listPoints.get(0).getFloat("lon"));
        MainActivity.mMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));

        // Redraws this marker on the map, passing an SQL condition on its uuid with single quotes
        // doubled.
        ServiceGPS.myOperations.markers2map("uuid='"
                +MarkerHelpFragment.listPoints.get(0).getString("uuid").replace("'", "''") + "'", false);

        // The call button follows whether point 0 now has a phone.
        if (MarkerHelpFragment.listPoints.get(0).getString("phone").length()==0) myCall1.setVisibility(View.GONE);
        else myCall1.setVisibility(View.VISIBLE);

        myAvatar.setImageBitmap(ServiceGPS.myOperations.getThumb(
                MarkerHelpFragment.listPoints.get(0).getString("user_uuid"), view, R.id.imageAvatar, R.drawable.anonim1));
        myLogin.setText(MarkerHelpFragment.listPoints.get(0).getString("name"));
        myTransport.setText(MarkerHelpFragment.listPoints.get(0).getString("transport"));
        myType1.setText(ServiceGPS.myFunctions.a2string(
                MarkerHelpFragment.listPoints.get(0).getInt("id_markers_type")-1, R.array.help_type));
        myContent1.setText(MarkerHelpFragment.listPoints.get(0).getString("content"));
        myState.setText(ServiceGPS.myOperations.getState(
                MarkerHelpFragment.listPoints.get(0).getInt("state"),
                MarkerHelpFragment.listPoints.get(0).getBoolean("fshow"),
                MarkerHelpFragment.listPoints.get(0).getLong("dateedit"),
                MarkerHelpFragment.listPoints.get(0).getLong("dateend"),
                MarkerHelpFragment.listPoints.get(0).getString("note")));
        myCoords.setText(ServiceGPS.myOperations.coordsFormat(
                MarkerHelpFragment.listPoints.get(0).getFloat("lat"),
                MarkerHelpFragment.listPoints.get(0).getFloat("lon"), ServiceGPS.myOptions.settingsTypeCoords));

        // The link setup below repeats the onCreateView logic so a changed user or transport
        // becomes clickable.
        if (MarkerHelpFragment.listPoints.get(0).getString("user_uuid").length()>0
                || (MarkerHelpFragment.tag.length() == 0
                && ServiceGPS.myOptions.settingsUUID2.length() > 0)) {
            // The user uuid is queued when there is no local users row for it and it is not queued
            // yet, subject to the tag and device check before them.
            if ((MarkerHelpFragment.tag.length() > 0
                    || MarkerHelpFragment.listPoints.get(0).getString("hards")
                    != ServiceGPS.getDeviceIdJNI())
                    && ServiceGPS.mySQL.getIntNA("SELECT _id FROM users WHERE uuid='"
                    + MarkerHelpFragment.listPoints.get(0).getString("user_uuid").replace("'", "''") + "'") == 0
                    && !ServiceGPS.myOperations.listLoadUsers.contains(
                    MarkerHelpFragment.listPoints.get(0).getString("user_uuid"))) {
                ServiceGPS.myOperations.listLoadUsers.add(
                        MarkerHelpFragment.listPoints.get(0).getString("user_uuid"));
            }
            myLogin.setTextColor(getResources().getColor(R.color.blue));
            myLogin.setPaintFlags(myLogin.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            myLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    String uuid = MarkerHelpFragment2.this.saveData.get(myPoints.getSelectedItemPosition()).usu;
                    UserDetailDialog fragment = UserDetailDialog.newInstance(uuid);
                    fragment.show(fm, "fragment_user_detail");
                }
            });
            toHard = "";
        }
        else {
            toHard = MarkerHelpFragment.listPoints.get(0).getString("hards");
        }

        // Transport queueing and link setup, as in onCreateView.
        if (MarkerHelpFragment.listPoints.get(0).getString("trans_uuid").length() > 0
                && MarkerHelpFragment.listPoints.get(0).getInt("id_trans_vehicle")>0) {
            if (MarkerHelpFragment.tag.length() > 0
                    || !MarkerHelpFragment.listPoints.get(0).getString("hards")
                    .equals(ServiceGPS.getDeviceIdJNI())) {
                long lndate = ServiceGPS.mySQL.getLongNA("SELECT dateedit FROM trans WHERE uuid='"
                        + MarkerHelpFragment.listPoints.get(0).getString("trans_uuid").replace("'", "''") + "'");
                String element = MarkerHelpFragment.listPoints.get(0).getString("trans_uuid")+";"
                        +MarkerHelpFragment.listPoints.get(0).getString("hards") +";"
                        +ServiceGPS.mySQL.long2String0(lndate);
                if (!ServiceGPS.myOperations.listLoadTrans.contains(element)) {
                    ServiceGPS.myOperations.listLoadTrans.add(element);
                }
            }
            myTransport.setTextColor(getResources().getColor(R.color.blue));
            myTransport.setPaintFlags(myTransport.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            myTransport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    String uuid = MarkerHelpFragment2.this.saveData.get(myPoints.getSelectedItemPosition()).tru;
                    TransDetailDialog fragment = TransDetailDialog.newInstance(uuid);
                    fragment.show(fm, "fragment_transport_detail");
                }
            });
        }

        // The old strip is removed before a new one is bound to the same scroll view, so the
        // images are not shown twice.
        addImages.remove();
        HorizontalScrollView horizontalScrollView = view.findViewById(R.id.horizontal_scroll);
        // The new strip is built with the same arguments as the read-only branch of onCreateView.
        addImages = new MyAddImages(this, horizontalScrollView,
                0,R.drawable.marker1);
        addImages.setUuid(MarkerHelpFragment.listPoints.get(0).getString("uuid"));

        addImages.ids2images(MarkerHelpFragment.listPoints.get(0).getString("images"));
        ServiceGPS.markerSetCounter.stateText(view,R.id.textState);
        // A toast tells the user the marker was refreshed.
        ServiceGPS.myFunctions.showToast(R.string.mess_change_order, 1);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; the user still has to start the
     * call.
     */
    public void phoneCall(String phone) {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone)));
    }

    /**
     * Adds or replaces an image in the strip from the camera or gallery result. A camera tag of 0
     * means add, any other tag means replace the image with that tag.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // TAKE_PICTURE returns only a thumbnail Bitmap in the "data" extra; a result without it is
        // ignored.
        if (requestCode == Options.TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
            if (returnIntent!=null && returnIntent.hasExtra("data")) {
                Bitmap thumbnail = (Bitmap) returnIntent.getParcelableExtra("data");
                if (addImages.getCameraTag()==0)
                    addImages.addImage(R.drawable.transport1, thumbnail, 0);
                else
                    addImages.replaceImage(R.drawable.transport1, thumbnail, addImages.getCameraTag());
            }
        }
        else if ((requestCode == Options.SELECT_PICTURE || requestCode == Options.CAMERA_CAPTURE) && resultCode == Activity.RESULT_OK) {
            // A gallery pick returns a content Uri; when the result has none, the file Uri stored
            // in the options before the capture is used.
            Uri selectedImageUri=null;
            if(returnIntent!=null && returnIntent.getData()!= null) {
                selectedImageUri = returnIntent.getData();
            }
            else selectedImageUri = ServiceGPS.myOptions.mOutputFileUri;
            if (selectedImageUri != null) {
                // Images are scaled to at most Operations.MAX_IMAGE before being added.
                Bitmap bitmap = ServiceGPS.myOperations.scaleImage(getContext(), selectedImageUri, Operations.MAX_IMAGE);
                if (addImages.getCameraTag()==0)
                    addImages.addImage(R.drawable.transport1, bitmap, 0);
                else
                    addImages.replaceImage(R.drawable.transport1, bitmap, addImages.getCameraTag());
            }
        }
    }

    /**
     * Counts the points whose delete flag is false: with four entries of which one is marked
     * deleted the result is 3. If reading a flag throws, the count so far is returned.
     */
    public static int nWayPoints() {
        int i = 0;
        int mask;
        try {
            for(int iRow=0; iRow < MarkerHelpFragment.listPoints.size(); iRow++) {
                mask = MarkerHelpFragment.listPoints.get(iRow).getBoolean("delete") ? 1 : 0;
                // mask is 1 for a deleted entry, so it adds 0 and every other entry adds 1.
                i += 1-mask;
            }
        } catch (Exception e) {
        }
        return i;
    }

    /**
     * Copies the form's phone, content, price and currency into the snapshot of the selected
     * point. A position outside saveData is ignored; phone and content are skipped when those
     * fields were never assigned.
     */
    static public void saveComment() {
        int n = myPoints.getSelectedItemPosition();
        if (n < saveData.size()) {
            if (myPhone != null) saveData.get(n).phn = myPhone.getText().toString();
            if (myContent != null) saveData.get(n).rem = myContent.getText().toString();
            saveData.get(n).prc = myPrice.getText().toString();
            saveData.get(n).cur = myCurrency.getText().toString();
        }
    }

    /**
     * Removes every route polyline from the map and empties the list, so the map and routeLines
     * stay in step.
     */
    static void delTrack() {
        if(MainActivity.activity.routeLines.size()>0) {
            for (final Polyline line:MainActivity.activity.routeLines) {
                line.remove();
            }
            MainActivity.activity.routeLines.clear();
        }
    }

    /**
     * Moves the selected point to a new map position and, when it differs from the stored one,
     * rebuilds all markers from the snapshots. It acts only after a spinner selection has set
     * start, for a valid position, and while the marker frame is visible.
     */
    static public void saveLatLng(LatLng latLng) {
        int n = myPoints.getSelectedItemPosition();
        if(MarkerHelpFragment.start && n < saveData.size()
                && MainActivity.frameMarker.getVisibility()==View.VISIBLE) {
            // The distance is measured before the snapshot is overwritten, so it is the size of
            // this move.
            double distance = ServiceGPS.myFunctions.geoDist(saveData.get(n).lon, saveData.get(n).lat,
                    latLng.longitude, latLng.latitude);
            saveData.get(n).lat = latLng.latitude;
            saveData.get(n).lon = latLng.longitude;
            // A move of more than 50.0, as measured by geoDist, drops the drawn routes; smaller
            // moves keep them.
            if (distance > 50.0) {
                delTrack();
            }

            // Markers are rebuilt only when some exist, which onCreateView ensures for the
            // editable form.
            if (MainActivity.activity.routeMarkers.size() > 0) {
                // listPoints coordinates are read as floats, so the snapshot is cast to float
                // before comparing; a point that has not moved compares equal and nothing is
                // redrawn.
                if ((float) saveData.get(n).lat != MarkerHelpFragment.listPoints.get(n).getFloat("lat")
                        || (float) saveData.get(n).lon != MarkerHelpFragment.listPoints.get(n).getFloat("lon")) {
                    // Old markers are removed from the map before the list is cleared, then
                    // routeBounds is reset and rebuilt below.
                    for (final Marker m : MainActivity.activity.routeMarkers) {
                        m.remove();
                    }
                    MainActivity.activity.routeMarkers.clear();
                    MainActivity.activity.routeBounds = null;
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    int nb = 0;
                    int icon;
                    double dist=0;
                    String desc;
                    // Loops over the non-deleted count and indexes saveData from 0, relying on
                    // saveData holding exactly one entry per non-deleted point in order.
                    for (int i = 0; i < nWayPoints(); i++) {
                        // Point 0 uses its help type icon; waypoints use the "my" flag.
                        if (i==0) {
                            int nh = MarkerHelpFragment.listPoints.get(0).getInt("id_markers_type") - 1;
                            icon = ServiceGPS.myOperations.n2helpTypeMy(nh);
                        } else {
                            icon = R.mipmap.marker_flag_my;
                        }
                        Location location = new Location("");
                        location.setLatitude(saveData.get(i).lat);
                        location.setLongitude(saveData.get(i).lon);

                        // Distances here are straight lines between consecutive snapshots, summed
                        // from point 0, so every label starts with "~ ".
                        if (i > 0) {
                            desc = "";
                            double prevLon = saveData.get(i-1).lon;
                            double prevLat = saveData.get(i-1).lat;
                            // A 0 distance adds nothing; two legs of 300 and 700 show "1.0" at the
                            // second waypoint.
                            double dst = ServiceGPS.myFunctions.geoDist(prevLon,prevLat,saveData.get(i).lon,saveData.get(i).lat);
                            if (dst>0 ) {
                                dist += dst;
                            }
                            desc += "~ "
                                    + ServiceGPS.myFunctions.float2str((float) dist / 1000, 1)
                                    + " "+ServiceGPS.myFunctions.id2String(R.string.unit_km)
                                    + " "+ServiceGPS.myFunctions.id2String(R.string.mess_frompoint1);
                        } else  desc="";

                        // Labels number from 1 and use the snapshot coordinates rather than stored
                        // addresses.
                        Marker marker = MainActivity.addMarker((i+1) + " "
                                + ServiceGPS.myFunctions.id2String(R.string.mess_waipoint),
                                desc, location, false, icon, false);
                        MainActivity.activity.routeMarkers.add(marker);

                        // Bounds include every waypoint, so routeBounds covers all markers after
                        // the rebuild.
                        LatLng latLngA= new LatLng(saveData.get(i).lat, saveData.get(i).lon);
                        builder.include(latLngA);
                        nb++;
                    }

                    // Bounds are built only when at least one point was included, since building
                    // an empty builder throws.
                    if (nb>0) {
                        MainActivity.activity.routeBounds = builder.build();
                    }
                }
            }
        }
    }

    /**
     * Appends a new waypoint at latLng. The current form is saved, a new record is built in
     * listPoints, a label and a snapshot are added, then the new entry is selected and the
     * position stored. When nadd is true the record links to point 0's uuid, otherwise to the
     * previous record's uuid. On an exception after the record was added, the record and its label
     * are removed and the old selection comes back.
     */
    public void addPoint(LatLng latLng,int role, boolean nadd) {
        int n = myPoints.getSelectedItemPosition();
        int newPoint = 0;
        try {
            // Saving first keeps unsaved edits of the current point, since the selection changes
            // below.
            saveComment();
            // The record is built from "sqlight_markers_add.sql" with "_id" and "state", then
            // given a delete flag, role, area 1 and state 1.
            MarkerHelpFragment.listPoints.add(new MyData("sqlight_markers_add.sql","_id","state"));
            newPoint = MarkerHelpFragment.listPoints.size() - 1;
            MarkerHelpFragment.listPoints.get(newPoint).addField("delete", false);
            MarkerHelpFragment.listPoints.get(newPoint).setValue("id_users_roles", role);
            MarkerHelpFragment.listPoints.get(newPoint).setValue("id_markers_area", 1);
            MarkerHelpFragment.listPoints.get(newPoint).setValue("state", 1);
            // markers_uuid links the waypoint to another record: point 0 when nadd is true,
            // otherwise the record just before it in listPoints.
            if(!nadd)MarkerHelpFragment.listPoints.get(newPoint).setValue("markers_uuid",
                    MarkerHelpFragment.listPoints.get(newPoint - 1).getString("uuid"));
            else MarkerHelpFragment.listPoints.get(newPoint).setValue("markers_uuid",
                    MarkerHelpFragment.listPoints.get(0).getString("uuid"));
            MarkerHelpFragment.listPoints.get(newPoint).setValue("user_uuid", ServiceGPS.myOptions.settingsUUID2);
            MarkerHelpFragment.listPoints.get(newPoint).setValue("hards", ServiceGPS.getDeviceIdJNI());

            // The label is numbered by the non-deleted count, which already includes the new
            // record: with two live points the new one becomes "3 ...".
            spinnerPoints.add(nWayPoints() + " " + ServiceGPS.myFunctions.id2String(R.string.mess_waipoint));
            // The snapshot starts at latLng and takes the saved phone when saving the phone is on;
            // other fields come from the new record.
            SaveData sd = new SaveData();
            sd.lat = latLng.latitude;
            sd.lon = latLng.longitude;
            if (ServiceGPS.myOptions.settingsSavePhone) {
                sd.phn = ServiceGPS.myOptions.settingsMyPhone;
            } else sd.phn="";
            sd.rem = MarkerHelpFragment.listPoints.get(newPoint).getString("content");
            sd.cur= MarkerHelpFragment.listPoints.get(newPoint).getString("currency");
            if (sd.cur.length() == 0)
                sd.cur = Currency.getInstance(Locale.getDefault()).getSymbol();
            sd.usn = MarkerHelpFragment.listPoints.get(newPoint).getString("name");
            sd.usu = MarkerHelpFragment.listPoints.get(newPoint).getString("user_uuid");
            sd.trn = MarkerHelpFragment.listPoints.get(newPoint).getString("transport");
            sd.tru = MarkerHelpFragment.listPoints.get(newPoint).getString("trans_uuid");
            if (MarkerHelpFragment.listPoints.get(newPoint).isNull("price")) {
                sd.prc = "";
            } else {
                sd.prc = MarkerHelpFragment.listPoints.get(newPoint).getFloat("price").toString();
            }
            // saveData grows in step with spinnerPoints, keeping index i for spinner position i.
            saveData.add(sd);

            // The new entry is selected before saveLatLng, which works on the selected position.
            myPoints.setSelection(spinnerPoints.size()-1);
            // Stores latLng in the new snapshot and rebuilds the markers when it differs from the
            // record's coordinates.
            saveLatLng(latLng);
        } catch (Exception e) {
            // Rollback happens only once a record was added, detected by newPoint above 0.
            if(newPoint > 0) {
                // The label is removed only when spinnerPoints has as many entries as listPoints,
                // which means it was added for this record.
                if(spinnerPoints.size() == MarkerHelpFragment.listPoints.size()) {
                    spinnerPoints.remove(newPoint);
                }
                MarkerHelpFragment.listPoints.remove(newPoint);
                myPoints.setSelection(n);
            }
        }
    }

    /**
     * Marks the record at spinner position minus one as deleted, removes its label and snapshot at
     * that index, reselects that index and renumbers the labels after it. Any exception is
     * swallowed.
     */
    public void _delPoint() {
        // Position 1 gives index 0.
        int n = myPoints.getSelectedItemPosition()-1;
        try {
            MarkerHelpFragment.listPoints.get(n).setValue("delete", true);
            spinnerPoints.remove(n);
            myPoints.setSelection(n);
            saveData.remove(n);
            // Labels from the removed index on are renumbered by position, so ["1","2","3"] after
            // removing index 1 becomes ["1","2"].
            for(int i=n; i< spinnerPoints.size();i++) {
                spinnerPoints.set(i, (i + 1) + " " + ServiceGPS.myFunctions.id2String(R.string.mess_waipoint));
            }
            myPointsAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the selected waypoint. The spinner position is matched to the non-deleted record it
     * stands for, which is flagged, and its snapshot, label and marker are removed. The labels are
     * then renumbered, the selection goes back to point 0 and all routes are removed. Any
     * exception is swallowed.
     */
    public void delPoint() {
        int n = myPoints.getSelectedItemPosition();
        try {
            // Find the stored point that matches the selected (non-deleted) spinner position
            int i=-1;
            // i counts live records, so the loop stops on the n-th non-deleted one: with [A, B
            // deleted, C, D] and n=2, i reaches 2 at D, which is index 3.
            for (MyData point : MarkerHelpFragment.listPoints) {
                if (!point.getBoolean("delete")) i++;
                if (n==i) break;
            }

            // The record is flagged rather than removed, so nWayPoints drops by one and listPoints
            // indices stay unchanged.
            MarkerHelpFragment.listPoints.get(i).setValue("delete", true);
            saveData.remove(n);
            spinnerPoints.remove(n);
            // The marker is removed from both the list and the map; the list index matches the
            // spinner position in the editable form.
            MainActivity.activity.routeMarkers.remove(n).remove();
            // Remaining labels are renumbered by position so they stay consecutive from 1.
            for(i=n; i< spinnerPoints.size();i++) {
                spinnerPoints.set(i, (i + 1) + " " + ServiceGPS.myFunctions.id2String(R.string.mess_waipoint));
            }
            // -1 stops the next selection from writing the form into the entry that has shifted
            // into the removed slot.
            lastPoints = -1;
            // Selecting point 0 hides the delete button through the click handler's position
            // check.
            myPoints.setSelection(0);
            myPointsAdapter.notifyDataSetChanged();
            // Stored routes no longer match the changed sequence, so every polyline is removed.
            delTrack();
        } catch (Exception e) {
        }
    }

}
