/*
 * Shows community statistics cached in ServiceGPS options as one tab-separated string.
 * onCreateView asks the stat counter to reload when the cache is empty or at least 15 minutes old.
 * It also inflates the layout and keeps its text views in static fields. The static showData
 * splits the cached string and fills those views, using "?" for any value it cannot read. Because
 * the views are static, showData can run without a fragment instance, but only after onCreateView
 * has set them.
 */
package ru.eltero.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Date;

//---------------------------------------------------
public class StatFragment extends Fragment {
    // Переменные
    public static String test = "";
    public static long crcDevice = 0;

    /**
     * Static, so each new view replaces the previous one and showData always writes to the most
     * recently created view.
     */
    private static TextView textTitle, textDevices, textDevices2, textAccounts, textHelps, textHelps2, textVelo, textMoto, textCars;

    // ПРОЦЕДУРЫ
    //---------------------------------------------------
    // ПРИ СОЗДАНИИ
    //---------------------------------------------------
    public static StatFragment newInstance(String id) {
        StatFragment f = new StatFragment();

        // Доставем переданный аргумент для работы
        Bundle args = new Bundle();
        // The "id" argument is stored here, but none of the shown methods reads it.
        args.putString("id", id);
        f.setArguments(args);

        return f;
    }

    // При создании вьюхи
    //---------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        boolean reload = false;
        if (ServiceGPS.myOptions.settingsStat.length() > 0) {
            // Field 0 holds the time of the last load; the split limit of 9 caps the array at nine
            // fields.
            String[] stat = ServiceGPS.myOptions.settingsStat.split("\t", 9);
            long lastLoad = ServiceGPS.mySQL.string2long(stat[0]);
            long nowLoad = ServiceGPS.mySQL.date2long(new Date());
            // 15*60*1000 = 900000 ms; a cache loaded 20 minutes ago gives 1200000, which is at
            // least 900000, so it reloads.
            if (nowLoad - lastLoad >= 15 * 60 * 1000) {
                reload = true;
            }
        } else {
            reload = true;
        }
        if (reload) {
            ServiceGPS.statCounter.activate("");
            // The reload is requested in both cases; only the "loading" toast depends on the
            // service's internet flag.
            if (ServiceGPS.internet) {
                ServiceGPS.myFunctions.showToast(R.string.mess_load_stat, Toast.LENGTH_LONG);
            }
        }

        final View mView = inflater.inflate(R.layout.dialog_stat, null);

        // Определяемся с текстами
        textTitle = mView.findViewById(R.id.textTitle);
        textDevices = mView.findViewById(R.id.textDevices);
        textDevices2 = mView.findViewById(R.id.textDevices2);
        textAccounts = mView.findViewById(R.id.textAccounts);
        textHelps = mView.findViewById(R.id.textHelps);
        textHelps2 = mView.findViewById(R.id.textHelps2);
        textVelo = mView.findViewById(R.id.textVelo);
        textMoto = mView.findViewById(R.id.textMoto);
        textCars = mView.findViewById(R.id.textCars);

        return mView;
    }

    @Override
    //--------------------------------------------------------
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Позиционируемся
        showData();
    }

    //--------------------------------------------------------
    public static void showData() {
        String title = ServiceGPS.myFunctions.id2String(R.string.stat_title);
        String sTitle = null, sDevices = "?", sDevices2 = "?", sAccounts = "?", sHelps = "?", sHelps2 = "?", sVelo = "?", sMoto = "?", sCars = "?";
        if (ServiceGPS.myOptions.settingsStat.length() > 0) {
            try {
                // A string with fewer than 9 fields throws on the first missing index. Values read
                // before that index keep their text, while the title switches to "unknown" in the
                // catch.
                String[] stat = ServiceGPS.myOptions.settingsStat.split("\t", 9);
                sTitle = title + " " + ServiceGPS.myFunctions.longDate2StringNow(ServiceGPS.mySQL.string2long2(stat[0]));
                sDevices = stat[1];
                sDevices2 = stat[2];
                sAccounts = stat[3];
                sHelps = stat[4];
                sHelps2 = stat[5];
                sVelo = stat[6];
                // Мото показываем только при полной строке
                sCars = stat[8];
                sMoto = stat[7];
            } catch (Exception e) {
                // Неполные данные
                sTitle = title + " (" + ServiceGPS.myFunctions.id2String(R.string.value_unknown1) + ")";
            }
        } else {
            sTitle = title + " (" + ServiceGPS.myFunctions.id2String(R.string.value_unknown1) + ")";
        }

        // The static views must already have been set by onCreateView, or these calls fail.
        textTitle.setText(sTitle);
        textDevices.setText(sDevices);
        textDevices2.setText(sDevices2);
        textAccounts.setText(sAccounts);
        textHelps.setText(sHelps);
        textHelps2.setText(sHelps2);
        textVelo.setText(sVelo);
        textMoto.setText(sMoto);
        textCars.setText(sCars);
    }
}
