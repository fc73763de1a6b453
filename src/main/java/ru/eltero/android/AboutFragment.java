package ru.eltero.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Date;

public class AboutFragment extends Fragment {

    private TextView textName;
    private TextView textCopyright;
    private TextView textCopyright2;
    private TextView textConfidencial;

    private TextView textRate;
    private TextView textSend;
    private TextView textTerms;

    private EditText editDeviceId;
    /**
     * Holds one bit per status check, from 1 up to 64. It starts at 0 and is only changed through
     * setCrc.
     */
    public static long crcDevice = 0L;
    /**
     * Static references to the icons of the most recently inflated view; each onCreateView
     * overwrites them.
     */
    public static ImageView imageNoBan;
    public static ImageView imageNoRepose;
    public static ImageView imageGeo;
    public static ImageView imageInternet;
    public static ImageView imagePush;
    public static ImageView imageApi;
    public static ImageView imageTasks;

    public static String test = "";


    /**
     * Passes the id through the fragment arguments bundle under the key "id", so it survives the
     * fragment being recreated.
     */
    public static AboutFragment newInstance(String id) {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        Date date = new Date();

        view = inflater.inflate(R.layout.dialog_about, null);

        textName = view.findViewById(R.id.app_version);
        textCopyright = view.findViewById(R.id.app_copyright);
        textCopyright2 = view.findViewById(R.id.app_copyright2);
        textCopyright.setMovementMethod(LinkMovementMethod.getInstance());
        // Only the year part of the current date is shown, formatted with the pattern "yyyy" and
        // prefixed with a dash.
        textCopyright2.setText("-"+ServiceGPS.myFunctions.getDate("yyyy", date));

        textRate = view.findViewById(R.id.dialog_rate);
        textRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_play)));
                startActivity(intent);
            }
        });
        textSend = view.findViewById(R.id.dialog_send);
        textSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // The mailto URI is assembled by hand, so the subject parts are joined with %20
                // and the spaces in the device string are replaced with %20 to keep the URI valid.
                intent.setData(Uri.parse("mailto:" + getResources().getString(R.string.app_email)
                                + "?subject=" + getResources().getString(R.string.app_subject) + "%20"
                                + ServiceGPS.myFunctions.getAppName(true) + "%20" + ServiceGPS.myFunctions.getVersion(true)
                                + "%20" + ServiceGPS.getDeviceJNI().replaceAll(" ", "%20")
                                + "%20" + ServiceGPS.getDeviceIdJNI()
                ));
                startActivity(Intent.createChooser(intent, "Send feedback"));
            }
        });
        textConfidencial = view.findViewById(R.id.dialog_confidencial);
        textTerms = view.findViewById(R.id.dialog_terms);

        // When the app is flagged debuggable, the policy and terms texts switch to their test
        // variants. Both texts get a LinkMovementMethod in either case, so their links stay
        // clickable.
        boolean isDebuggable =  (0 != (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (isDebuggable) {
            textConfidencial.setText(R.string.dialog_confidencial_test);
            textTerms.setText(R.string.dialog_terms_test);
        }
        textConfidencial.setMovementMethod(LinkMovementMethod.getInstance());
        textTerms.setMovementMethod(LinkMovementMethod.getInstance());

        editDeviceId = view.findViewById(R.id.dialog_id);
        editDeviceId.setText(ServiceGPS.getDeviceIdJNI());

        imageNoBan = view.findViewById(R.id.imageNoBan);
        imageNoRepose = view.findViewById(R.id.imageNoRepose);
        imageGeo = view.findViewById(R.id.imageGeo);
        imageInternet = view.findViewById(R.id.imageInternet);
        imagePush = view.findViewById(R.id.imagePush);
        imageApi = view.findViewById(R.id.imageApi);
        imageTasks = view.findViewById(R.id.imageTasks);

        // each status icon owns one bit of crcDevice
        setCrc(1L, ServiceGPS.myOperations.boolean2image(imageNoBan, (ServiceGPS.myOptions.settingsAdd.indexOf("[hof]") < 0)));
        setCrc(2L, ServiceGPS.myOperations.boolean2image(imageNoRepose, ServiceGPS.enableWork));
        // The conjunction short-circuits, so a null locationManager stops the check before
        // isProviderEnabled is called. Bit 4 also needs the fine-location permission and both the
        // GPS and network providers enabled.
        boolean isGeo = (ServiceGPS.locationManager != null)
                && (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (ServiceGPS.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                && (ServiceGPS.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        setCrc(4L, ServiceGPS.myOperations.boolean2image(imageGeo, isGeo));
        setCrc(8L, ServiceGPS.myOperations.boolean2image(imageInternet, ServiceGPS.internet));
        setCrc(16L, ServiceGPS.myOperations.boolean2image(imagePush, (ServiceGPS.myOptions.settingsTokenFCMsave && (ServiceGPS.myOptions.settingsTokenFCM.length() > 0))));
        setCrc(32L, ServiceGPS.myOperations.boolean2image(imageApi, ServiceGPS.myOptions.settingsAdd.indexOf("[dsb]") < 0));
        // The tasks bit is set only when timer1 differs from lastTimer1 and timer2 differs from
        // lastTimer2; a match on either one clears it.
        setCrc(64L, ServiceGPS.myOperations.boolean2image(imageTasks, !((ServiceGPS.timer1 == MainActivity.lastTimer1) || (ServiceGPS.timer2 == MainActivity.lastTimer2))));

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String name = getResources().getString(R.string.app_name) + " ver. " + ServiceGPS.myFunctions.getVersion(true);
        if (MainActivity.debugVersion)
            name = name + " (alpha)";
        textName.setText(name);
    }


    /**
     * Sets value's bits when enable is true and clears them otherwise, leaving all other bits
     * untouched. For example, with crcDevice = 5, setCrc(2, true) gives 7 and setCrc(4, false)
     * then gives 3.
     */
    public static void setCrc(long value, boolean enable) {
        if (enable)
            crcDevice = crcDevice | value;
        else
            crcDevice = crcDevice & (~value);
    }
}
