/*
 * Startup screen that decides, from the stored options and the installed package's version,
 * whether to lead the user through a chain of setup dialogs or to start the tracking service
 * directly. onCreate fills the static options, then either shows a RightsFragment step or starts
 * ServiceGPS. It then posts a 250 ms polling message that opens MainActivity once the service
 * reports itself started. onRequestPermissionsResult moves the dialog chain from gps to sd to
 * cloud and saves each answered step in the options. The static work flag is true from onCreate
 * until the screen finishes or is destroyed.
 */
package ru.eltero.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

//-----------------------------------------------------
public class SplashActivity extends AppCompatActivity {
    // Запрос на права
    private final int PERMISSION_REQUEST_TOTAL = 4;
    /**
     * Request codes matched in onRequestPermissionsResult; codes 3 and 4 form a two-step location
     * request, where the answer to 3 triggers the request with 4.
     */
    public static final int PERMISSION_REQUEST_CODE = 1;
    public static final int PERMISSION_REQUEST_CODE_GPS = 2;
    public static final int PERMISSION_REQUEST_CODE_GPS_FOREGROUND = 3;
    public static final int PERMISSION_REQUEST_CODE_GPS_BACKGROUND = 4;
    public static final int PERMISSION_REQUEST_CODE_SD = 5;

    // Объекты
    public static Options myOptions;
    // Переменные
    public static boolean work;
    /**
     * Main-looper handler that polls every 250 ms until this screen can hand over to MainActivity.
     */
    Handler handler;

    /**
     * existPermissions counts permissions already granted at start, newPermissions counts grants
     * received here, and nPermissions counts results read here.
     */
    private int existPermissions = 0;
    private int newPermissions = 0;
    private int nPermissions = 0;

    /**
     * While any of these flags is true, the polling handler keeps waiting even after the service
     * has started.
     */
    private boolean run_permission = false;
    private boolean run_restriction = false;
    private boolean run_xiaomi = false;
    private boolean run_finish = false;

    private AlertDialog alert0 = null;
    private AlertDialog alert1 = null;
    private AlertDialog alert2 = null;
    private AlertDialog alert3 = null;
    private AlertDialog alert4 = null;

    //---------------------------------------------------------
    //    ПРОЦЕДУРЫ
    //---------------------------------------------------------
    @Override
    //ON_CREATE
    //---------------------------------------------------------
    protected void onCreate(Bundle savedInstanceState) {
        // Set before any other start-up work so other code reading the static flag sees the splash
        // as active.
        work = true;
        super.onCreate(savedInstanceState);

        // Наполним опции
        long firstInstallTime = 0L;
        // These stay 0 when the package lookup fails.
        long lastUpdateTime = 0L;
        long versionCode = 0L;

        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            firstInstallTime = pinfo.firstInstallTime;
            lastUpdateTime = pinfo.lastUpdateTime;
            // getLongVersionCode exists from API 28; older releases only expose the int
            // versionCode field.
            if (Build.VERSION.SDK_INT >= 28) {
                // Android 9
                versionCode = pinfo.getLongVersionCode();
            } else {
                versionCode = pinfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Too bad we didn't find ourselves.
        }

        // Options are reloaded on every start; settingsFirst, as adjusted below, selects either
        // the setup path or a direct service start.
        myOptions = new Options(this);
        // settingsFirst is cleared, forcing the setup path, when three cases hold: the app was
        // updated after the settings were saved and its version code grew; the intent carries
        // setup=true; or any of the six setup steps is unanswered. Example: stored version 10,
        // installed 11 and a newer update time means setup runs again even if every step was
        // answered.
        if (myOptions.settingsLastTime < lastUpdateTime && myOptions.settingsLastVer < versionCode) {
            myOptions.settingsFirst = false;
        } else {
            if (getIntent().getBooleanExtra("setup", false)) {
                myOptions.settingsFirst = false;
            } else {
                if (!(myOptions.settingsStartWeb && myOptions.settingsStartGps && myOptions.settingsStartSd && myOptions.settingsStartCloud && myOptions.settingsStartAuto && myOptions.settingsStartReview)) {
                    myOptions.settingsFirst = false;
                }
            }
        }

        // Setup path: count granted permissions, then either show the next dialog or start the
        // service.
        if (!myOptions.settingsFirst) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                existPermissions++;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                existPermissions++;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                existPermissions++;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                existPermissions++;
            }

            // Выйдем через 1,5 сек
            if (!getIntent().getBooleanExtra("setup", false)) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }

            // Ставим сервис или показываем диалог
            String step = "";
            // A setup launch reopens the location step: gps is marked unanswered, web is marked
            // answered, and the chain starts at the "gps" dialog.
            if (getIntent().getBooleanExtra("setup", false)) {
                myOptions.settingsStartWeb = true;
                myOptions.settingsStartGps = false;
                step = "gps";
            }
            // A dialog is shown when a step is forced or any step is unanswered; otherwise
            // everything was answered earlier, so the service starts at once.
            if (step.length() > 0 || !(myOptions.settingsStartWeb && myOptions.settingsStartGps && myOptions.settingsStartSd && myOptions.settingsStartCloud && myOptions.settingsStartAuto && myOptions.settingsStartReview)) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                RightsFragment dialogFragment = RightsFragment.newInstance(step);
                dialogFragment.show(fragmentManager, "fragment_rights");
            } else {
                // Создать интент и поставить сервис слежения
                Intent intent = new Intent(SplashActivity.this, ServiceGPS.class);
                // From Android 8 the service is started as a foreground service; older releases
                // use a plain start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }

        } else {
            // если еще не запущен
            if (!ServiceGPS.myStarted) {
                // Создать интент и поставить сервис слежения
                Intent intent = new Intent(SplashActivity.this, ServiceGPS.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        }

        // Storing the current version code makes the upgrade check above fire only once per
        // version increase.
        myOptions.settingsLastVer = versionCode;
        myOptions.saveSettings();

        // Определим поток с обработчиком сообщений
        handler = new Handler(Looper.myLooper()) {
            // The screen closes only when ServiceGPS.myStarted is true and all four run_ flags are
            // false; every other case reschedules the same message 250 ms later.
            public void handleMessage(Message msg) {
                // Если все сделали, то выйдем
                if (ServiceGPS.myStarted) {
                    if (!run_restriction && !run_xiaomi && !run_finish && !run_permission) {
                        int id_notification = getIntent().getIntExtra("notivy_id", 0);
                        // A positive notivy_id extra is queued in the service's showAlerts before
                        // MainActivity opens; the value 0 means none was passed.
                        if (id_notification > 0) {
                            ServiceGPS.myOptions.showAlerts.add(id_notification);
                        }
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        work = false;
                        finish();
                    } else {
                        handler.sendEmptyMessageDelayed(0, 250L);
                    }
                } else {
                    handler.sendEmptyMessageDelayed(0, 250L);
                }
            }
        };
        // Запустим
        handler.sendEmptyMessageDelayed(0, 250L);
    }

    //----------------------------------------------------
    public void onDestroy() {
        work = false;
        handler.removeCallbacksAndMessages(null); // a splash left (Back) polls no more
        super.onDestroy();
    }

    @Override
    // Ответ на запрос
    //----------------------------------------------------
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Three results are read for this code, and each granted one adds to newPermissions. After
        // that the gps step is saved as answered and the chain moves on to the sd dialog.
        if (requestCode == PERMISSION_REQUEST_CODE_GPS) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                newPermissions++;
            }
            nPermissions++;
            if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                newPermissions++;
            }
            nPermissions++;
            if (grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                newPermissions++;
            }
            nPermissions++;
            // Ставим галку что отвечал
            myOptions.settingsStartGps = true;
            myOptions.saveSettings();
            // Запросим доступ к sd
            FragmentManager fragmentManager = getSupportFragmentManager();
            RightsFragment dialogFragment = RightsFragment.newInstance("sd");
            dialogFragment.show(fragmentManager, "fragment_rights");
        } else if (requestCode == PERMISSION_REQUEST_CODE_GPS_FOREGROUND) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                newPermissions++;
            }
            nPermissions++;
            if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                newPermissions++;
            }
            nPermissions++;
            // Запросим фоновые
            ActivityCompat.requestPermissions(SplashActivity.this, new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSION_REQUEST_CODE_GPS_BACKGROUND);
        } else if (requestCode == PERMISSION_REQUEST_CODE_GPS_BACKGROUND) {
            // The background answer closes the gps step the same way code 2 does, then shows the
            // sd dialog.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                newPermissions++;
            }
            nPermissions++;
            // Ставим галку что отвечал
            myOptions.settingsStartGps = true;
            myOptions.saveSettings();
            // Запросим доступ к sd
            FragmentManager fragmentManager = getSupportFragmentManager();
            RightsFragment dialogFragment = RightsFragment.newInstance("sd");
            dialogFragment.show(fragmentManager, "fragment_rights");
        } else if (requestCode == PERMISSION_REQUEST_CODE_SD) {
            // Ставим галку что отвечал
            myOptions.settingsStartSd = true;
            myOptions.saveSettings();
            // Запросим доступ к облаку
            FragmentManager fragmentManager = getSupportFragmentManager();
            RightsFragment dialogFragment = RightsFragment.newInstance("cloud");
            dialogFragment.show(fragmentManager, "fragment_rights");
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //----------------------------------------------------
    private void requestMultiplePermissions() {
        // Create permission groups
        String[] permission1 = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};

        // Create an Array of permission groups and pass it to ActivityCompat
        ActivityCompat.requestPermissions(this, permission1, PERMISSION_REQUEST_CODE);
    }

}
