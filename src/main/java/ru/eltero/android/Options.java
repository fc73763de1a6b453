/*
 * Mirrors one SharedPreferences file named "settings" into public fields, so the rest of the app
 * can read and change settings directly and then write them back. The constructor opens the file
 * and calls loadSettings, which either reads every key with a default or, when the uuid2 key has
 * never been written, resets the fields to first-run values without touching storage. saveSettings
 * writes the scalar fields and saveSettingsAlerts writes the alerts list separately, so field
 * changes are lost unless one of them is called. A few fields are static and shared by every
 * instance, and getState derives a status string from the send flags.
 */
package ru.eltero.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.pig.ObjectSerializer;

public class Options {

    /**
     * Used to open the preferences file and, in getState, to look up the status strings.
     */
    private Context myContext;
    //константы
    public static final String APP_PREFERENCES = "settings";
    /**
     * Keys under which each field is stored; renaming a value makes loadSettings miss data saved
     * under the old key and fall back to its default.
     */
    public static final String APP_PREFERENCES_APIADDRESS = "apiaddress", APP_PREFERENCES_APIADDRESS1 = "apiaddress1", APP_PREFERENCES_APIADDRESS2 = "apiaddress2", APP_PREFERENCES_UUID = "uuid", APP_PREFERENCES_UUID2 = "uuid2", APP_PREFERENCES_REGPAGE="regpage", APP_PREFERENCES_ACCOUNTPAGE="accountpage", APP_PREFERENCES_ALERTSPAGE="alertspage",
            APP_PREFERENCES_PHOTO="photo", APP_PREFERENCES_LOGIN="login", APP_PREFERENCES_LASTLOGIN="lastlogin", APP_PREFERENCES_PASSW="passw", APP_PREFERENCES_LOGIN2="login2", APP_PREFERENCES_PASSW2="passw2", APP_PREFERENCES_SEC="sec", APP_PREFERENCES_EMAIL="email", APP_PREFERENCES_EXPIR="expir", APP_PREFERENCES_LASTVER="last_ver" , APP_PREFERENCES_LASTTIME="last_time", APP_PREFERENCES_ABOUT="about",
            APP_PREFERENCES_NEW_ACCOUNT = "new_account", APP_PREFERENCES_NEW_THUMB = "new_thumb", APP_PREFERENCES_DEL_THUMB = "del_thumb", APP_PREFERENCES_FIRST = "first", APP_PREFERENCES_SEND_THUMB = "send_thumb", APP_PREFERENCES_SEND_DELTHUMB = "send_delthumb", APP_PREFERENCES_SEND_INFO = "send_info",
            APP_PREFERENCES_ITSELF = "itself", APP_PREFERENCES_FILTER_TRAFFIC = "filter_traffic", APP_PREFERENCES_FILTER_HELP = "filter_help", APP_PREFERENCES_FILTER_CIRCLE = "filter_circle", APP_PREFERENCES_SAVE_ACCOUNT = "save_account", APP_PREFERENCES_SAVE_PHONE = "save_phone", APP_PREFERENCES_MY_PHONE = "my_phone", APP_PREFERENCES_PREFIX_PHONE = "prefix_phone",
            APP_PREFERENCES_START_GPS = "start_gps", APP_PREFERENCES_START_WEB = "start_web", APP_PREFERENCES_START_SD="start_sd", APP_PREFERENCES_START_CLOUD="start_cloud", APP_PREFERENCES_START_AUTO="start_auto", APP_PREFERENCES_START_REVIEW="start_review", APP_PREFERENCES_SLOW_SPEECH="speech_slow", APP_PREFERENCES_SPEECH_ALERTS="speech_alerts", APP_PREFERENCES_TYPE_COORDS="type_coords",
            APP_PREFERENCES_HELP_RADIUS="help_radius", APP_PREFERENCES_VEHICLE_ITSELF="vehicle_itself", APP_PREFERENCES_IDVEHICLE_ITSELF="idvehicle_itself", APP_PREFERENCES_REGDATE="regdate", APP_PREFERENCES_ADD="add", APP_PREFERENCES_STAT="stat",
            APP_PREFERENCES_MY_LAT = "my_lat", APP_PREFERENCES_MY_LON = "my_lon", APP_PREFERENCES_AROUND_AVG="around_avg", APP_PREFERENCES_AROUND_CNT="around_cnt", APP_PREFERENCES_AROUND_SAV="around_sav", APP_PREFERENCES_LOCALITY="locality", APP_PREFERENCES_COUNTRY="country";
    /**
     * Holds the alerts list as one ObjectSerializer string, written only by saveSettingsAlerts and
     * never by saveSettings.
     */
    public static final String APP_PREFERENCES_ALERTS="alerts";
    public static final String APP_PREFERENCES_TOKEN_FCM="token_fcm", APP_PREFERENCES_TOKEN_FCM_SAVE="token_fcm_save";
    /**
     * Static, so all instances see one value; loadSettings sets changeAlerts to true each time it
     * deserializes the stored alerts without an IOException.
     */
    public static boolean changeAlerts, changeAvatar;
    public static final String CHANNEL_ID = "ServiceChannel";
    public static final int NOTIFY_ID = 1, FOREGROUND_ID = 2550699;
    public static int SELECT_PICTURE = 111, TAKE_PICTURE = 1, CAMERA_CAPTURE=11;
    public static boolean noActivity = true, screenOn = false;
    /**
     * Static like the flags above, yet loadSettings and saveSettings read and write them like
     * per-instance fields, so creating or reloading any Options instance overwrites the values
     * every other instance sees.
     */
    public static String settingsLocality="", settingsCountry="", settingsTokenFCM="";
    public static boolean settingsTokenFCMsave=false;

    /**
     * Opened once in the constructor; loadSettings, saveSettings and saveSettingsAlerts all go
     * through this one handle.
     */
    private SharedPreferences mSettings;

    /**
     * Start as empty strings, so they are non-null even before loadSettings runs; the other string
     * fields get values only from loadSettings.
     */
    public String settingsAPIaddress="", settingsAPIaddress1="", settingsAPIaddress2="", settingsUUID="", settingsUUID2="";
    public int settingsRegPage=0, settingsAccountPage=0, settingsAlertsPage=0;
    public String settingsPhoto, settingsLogin, settingsLastLogin, settingsPassw, settingsLogin2, settingsPassw2, settingsSec, settingsEmail;
    public int settingsExpir;
    public long settingsLastVer, settingsLastTime;
    public String settingsAbout;
    /**
     * Boxed Booleans: saveSettings and getState unbox them, so a null here would throw
     * NullPointerException; loadSettings assigns each one in both of its branches, so they are
     * non-null after construction.
     */
    public Boolean settingsNewAccount, settingsNewThumb, settingsDelThumb, settingsFirst, settingsSendThumb, settingsSendDelThumb, settingsSendInfo, settingsItSelf, settingsFilterTraffic, settingsFilterHelp, settingsFilterCircle,
            settingsSavePhone;
    public String settingsMyPhone, settingsPrefixPhone;
    public boolean settingsStartGps, settingsStartWeb, settingsStartSd, settingsStartCloud, settingsStartAuto, settingsStartReview, settingsSlowSpeech;
    public int settingsSpeechAlerts;
    public int settingsTypeCoords;
    public int settingsHelpRadius;
    public int settingsVehicleItself, settingsIdVehicleItself;
    public long settingsRegDate;
    public String settingsAdd, settingsStat;
    /**
     * Stored with putFloat, so coordinates keep only float precision across a save and a load.
     */
    public float settingsMyLat, settingsMyLon;
    public float settingsAroundAvg;
    public int settingsAroundCnt;
    public long settingsAroundSav;
    //списки
    public ArrayList<MyAlert> settingsAlerts;
    /**
     * Neither loaded nor saved by this class; it lives only as long as this instance.
     */
    public ArrayList<Integer> showAlerts;
    //проч.
    public Uri mOutputFileUri;
    // Для аватара
    public Bitmap bitmapAvatar;
    /**
     * Set to false in the constructor and, like showAlerts, not persisted by saveSettings.
     */
    public Boolean newImage, delImage;


    /**
     * Order matters: settingsAlerts must exist before loadSettings, whose reset branch calls clear
     * on it, and mSettings must be assigned before loadSettings reads from it.
     */
    Options(Context context) {
        settingsAlerts=new ArrayList<>();
        newImage = false;
        delImage = false;
        showAlerts=new ArrayList<>();

        myContext = context;
        // MODE_PRIVATE keeps the file private to the app; a name with no file yet gives an empty
        // preferences set, which sends loadSettings into its reset branch.
        mSettings = myContext.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        loadSettings();
    }


    /**
     * Picks its branch by whether the uuid2 key exists, not by its value: saveSettings always
     * writes that key, so after any save even an empty UUID2 leads to the stored branch.
     */
    public void loadSettings() {
        if (mSettings.contains(APP_PREFERENCES_UUID2)) {
            settingsAPIaddress=mSettings.getString(APP_PREFERENCES_APIADDRESS, "");
            settingsAPIaddress1=mSettings.getString(APP_PREFERENCES_APIADDRESS1, "");
            settingsAPIaddress2=mSettings.getString(APP_PREFERENCES_APIADDRESS2, "");
            settingsUUID=mSettings.getString(APP_PREFERENCES_UUID, "");
            settingsUUID2=mSettings.getString(APP_PREFERENCES_UUID2, "");
            settingsRegPage=mSettings.getInt(APP_PREFERENCES_REGPAGE, 0);
            settingsAccountPage=mSettings.getInt(APP_PREFERENCES_ACCOUNTPAGE, 0);
            settingsAlertsPage=mSettings.getInt(APP_PREFERENCES_ALERTSPAGE, 0);

            settingsPhoto=mSettings.getString(APP_PREFERENCES_PHOTO, "");
            settingsLogin=mSettings.getString(APP_PREFERENCES_LOGIN, "");
            settingsLastLogin=mSettings.getString(APP_PREFERENCES_LASTLOGIN, "");
            settingsPassw=mSettings.getString(APP_PREFERENCES_PASSW, "");
            settingsLogin2=mSettings.getString(APP_PREFERENCES_LOGIN2, "");
            settingsPassw2=mSettings.getString(APP_PREFERENCES_PASSW2, "");
            settingsSec=mSettings.getString(APP_PREFERENCES_SEC, "");
            settingsEmail=mSettings.getString(APP_PREFERENCES_EMAIL, "");
            settingsExpir=mSettings.getInt(APP_PREFERENCES_EXPIR, 0);
            settingsLastVer=mSettings.getLong(APP_PREFERENCES_LASTVER, 0L);
            settingsLastTime=mSettings.getLong(APP_PREFERENCES_LASTTIME, 0L);
            settingsAbout=mSettings.getString(APP_PREFERENCES_ABOUT, "");
            settingsNewAccount=mSettings.getBoolean(APP_PREFERENCES_NEW_ACCOUNT, false);
            settingsNewThumb=mSettings.getBoolean(APP_PREFERENCES_NEW_THUMB, false);
            settingsDelThumb=mSettings.getBoolean(APP_PREFERENCES_DEL_THUMB, false);
            settingsSendThumb=mSettings.getBoolean(APP_PREFERENCES_SEND_THUMB, false);
            settingsSendDelThumb=mSettings.getBoolean(APP_PREFERENCES_SEND_DELTHUMB, true);
            settingsSendInfo=mSettings.getBoolean(APP_PREFERENCES_SEND_INFO, false);
            settingsFirst=mSettings.getBoolean(APP_PREFERENCES_FIRST, false);
            // A missing itself key reads as true here, but the reset branch sets settingsItSelf to
            // false, so a first-run instance and one with a partly written file can differ.
            settingsItSelf=mSettings.getBoolean(APP_PREFERENCES_ITSELF, true);
            settingsFilterTraffic=mSettings.getBoolean(APP_PREFERENCES_FILTER_TRAFFIC, false);
            settingsFilterHelp=mSettings.getBoolean(APP_PREFERENCES_FILTER_HELP, true);
            settingsFilterCircle=mSettings.getBoolean(APP_PREFERENCES_FILTER_CIRCLE, false);
            settingsSavePhone=mSettings.getBoolean(APP_PREFERENCES_SAVE_PHONE, true);
            settingsMyPhone=mSettings.getString(APP_PREFERENCES_MY_PHONE, "");
            // In the stored branch the default prefix is the fixed "7", while the reset branch
            // derives it from the device locale.
            settingsPrefixPhone=mSettings.getString(APP_PREFERENCES_PREFIX_PHONE, "7");
            settingsStartGps=mSettings.getBoolean(APP_PREFERENCES_START_GPS, false);
            settingsStartWeb=mSettings.getBoolean(APP_PREFERENCES_START_WEB, false);
            settingsStartSd=mSettings.getBoolean(APP_PREFERENCES_START_SD, false);
            settingsStartCloud =mSettings.getBoolean(APP_PREFERENCES_START_CLOUD, false);
            settingsStartAuto=mSettings.getBoolean(APP_PREFERENCES_START_AUTO, false);
            settingsStartReview=mSettings.getBoolean(APP_PREFERENCES_START_REVIEW, false);
            settingsSlowSpeech=mSettings.getBoolean(APP_PREFERENCES_SLOW_SPEECH, true);
            settingsSpeechAlerts=mSettings.getInt(APP_PREFERENCES_SPEECH_ALERTS, 1);
            settingsTypeCoords=mSettings.getInt(APP_PREFERENCES_TYPE_COORDS, 0);
            settingsHelpRadius=mSettings.getInt(APP_PREFERENCES_HELP_RADIUS, 4);
            settingsVehicleItself=mSettings.getInt(APP_PREFERENCES_VEHICLE_ITSELF, -1);
            settingsIdVehicleItself=mSettings.getInt(APP_PREFERENCES_IDVEHICLE_ITSELF, 0);
            settingsRegDate=mSettings.getLong(APP_PREFERENCES_REGDATE, 0L);
            settingsAdd=mSettings.getString(APP_PREFERENCES_ADD, "");
            settingsStat=mSettings.getString(APP_PREFERENCES_STAT, "");
            settingsMyLat=mSettings.getFloat(APP_PREFERENCES_MY_LAT, 0);
            settingsMyLon=mSettings.getFloat(APP_PREFERENCES_MY_LON, 0);
            settingsAroundAvg=mSettings.getFloat(APP_PREFERENCES_AROUND_AVG, 0);
            settingsAroundCnt=mSettings.getInt(APP_PREFERENCES_AROUND_CNT, 0);
            settingsAroundSav=mSettings.getLong(APP_PREFERENCES_AROUND_SAV, 0L);
            settingsLocality=mSettings.getString(APP_PREFERENCES_LOCALITY, "");
            settingsCountry=mSettings.getString(APP_PREFERENCES_COUNTRY, "");
            settingsTokenFCM=mSettings.getString(APP_PREFERENCES_TOKEN_FCM, "");
            settingsTokenFCMsave=mSettings.getBoolean(APP_PREFERENCES_TOKEN_FCM_SAVE, false);
            try {
                // When the alerts key is absent the default is a serialized empty ArrayList, so
                // deserialization yields an empty list rather than null; the result replaces the
                // list object, so a reference to the previous list held elsewhere no longer tracks
                // settingsAlerts.
                settingsAlerts = (ArrayList<MyAlert>) ObjectSerializer.deserialize(mSettings.getString(APP_PREFERENCES_ALERTS, ObjectSerializer.serialize(new ArrayList())));
                // Reached only if deserialize throws no IOException; that exception is swallowed,
                // settingsAlerts then keeps its previous list (the constructor's empty one on
                // first load) and changeAlerts stays as it was.
                changeAlerts = true;
            } catch (IOException e) {}
        } else {
            // First-run values are set in memory only; nothing is written until saveSettings is
            // called.
            settingsAPIaddress="";
            settingsAPIaddress1="";
            settingsAPIaddress2="";
            settingsUUID="";
            settingsUUID2="";
            settingsRegPage=0;
            settingsAccountPage=0;
            settingsAlertsPage=0;
            settingsPhoto="";
            settingsLogin="";
            settingsLastLogin="";
            settingsPassw="";
            settingsLogin2="";
            settingsPassw2="";
            settingsSec="";
            settingsEmail="";
            settingsExpir=0;
            settingsLastVer=0;
            settingsLastTime=0;
            settingsAbout="";
            settingsNewAccount=false;
            settingsNewThumb=false;
            settingsDelThumb=false;
            settingsSendThumb=false;
            settingsSendDelThumb=true;
            settingsSendInfo=false;
            settingsFirst=false;
            settingsItSelf=false;
            settingsFilterTraffic=false;
            settingsFilterHelp=true;
            settingsFilterCircle=false;
            settingsSavePhone=true;
            settingsMyPhone="";
            try {
                // Uses the calling code for the default locale's country; for example a locale
                // with country "DE" gives 49, stored as the string "49".
                settingsPrefixPhone = String.valueOf(PhoneNumberUtil.createInstance(myContext).getCountryCodeForRegion(Locale.getDefault().getCountry()));
            }
            catch (Exception e) {
                // Any failure creating the phone-number utility or resolving the region leaves the
                // prefix empty rather than aborting the reset.
                settingsPrefixPhone="";
            }
            settingsStartGps=false;
            settingsStartWeb=false;
            settingsStartSd=false;
            settingsStartCloud =false;
            settingsStartAuto=false;
            settingsStartReview=false;
            settingsSlowSpeech=true;
            settingsSpeechAlerts=1;
            settingsTypeCoords=0;
            settingsHelpRadius=4;
            settingsVehicleItself=-1;
            settingsIdVehicleItself=0;
            settingsRegDate=0;
            settingsAdd="";
            settingsStat="";
            settingsMyLat=0;
            settingsMyLon=0;
            settingsAroundAvg=0;
            settingsAroundCnt=0;
            settingsAroundSav=0;
            settingsLocality="";
            settingsCountry="";
            settingsTokenFCM="";
            settingsTokenFCMsave=false;
            // Empties the existing list in place instead of replacing it, so references to it held
            // elsewhere also see the empty list.
            settingsAlerts.clear();
        }
    }


    /**
     * Writes every scalar field, static ones included, through one editor and commits
     * synchronously; the alerts list is left out and needs saveSettingsAlerts.
     */
    public void saveSettings() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(APP_PREFERENCES_APIADDRESS, settingsAPIaddress);
        editor.putString(APP_PREFERENCES_APIADDRESS1, settingsAPIaddress1);
        editor.putString(APP_PREFERENCES_APIADDRESS2, settingsAPIaddress2);
        editor.putString(APP_PREFERENCES_UUID, settingsUUID);
        // Always writing this key, even when empty, makes the next loadSettings take its stored
        // branch.
        editor.putString(APP_PREFERENCES_UUID2, settingsUUID2);
        editor.putInt(APP_PREFERENCES_REGPAGE, settingsRegPage);
        editor.putInt(APP_PREFERENCES_ACCOUNTPAGE, settingsAccountPage);
        editor.putInt(APP_PREFERENCES_ALERTSPAGE, settingsAlertsPage);
        editor.putString(APP_PREFERENCES_PHOTO, settingsPhoto);
        editor.putString(APP_PREFERENCES_LOGIN, settingsLogin);
        editor.putString(APP_PREFERENCES_LASTLOGIN, settingsLastLogin);
        editor.putString(APP_PREFERENCES_PASSW, settingsPassw);
        editor.putString(APP_PREFERENCES_LOGIN2, settingsLogin2);
        editor.putString(APP_PREFERENCES_PASSW2, settingsPassw2);
        editor.putString(APP_PREFERENCES_SEC, settingsSec);
        editor.putString(APP_PREFERENCES_EMAIL, settingsEmail);
        editor.putInt(APP_PREFERENCES_EXPIR, settingsExpir);
        editor.putLong(APP_PREFERENCES_LASTVER, settingsLastVer);
        editor.putLong(APP_PREFERENCES_LASTTIME, settingsLastTime);
        editor.putString(APP_PREFERENCES_ABOUT, settingsAbout);
        editor.putBoolean(APP_PREFERENCES_NEW_ACCOUNT, settingsNewAccount);
        editor.putBoolean(APP_PREFERENCES_NEW_THUMB, settingsNewThumb);
        editor.putBoolean(APP_PREFERENCES_DEL_THUMB, settingsDelThumb);
        editor.putBoolean(APP_PREFERENCES_SEND_THUMB, settingsSendThumb);
        editor.putBoolean(APP_PREFERENCES_SEND_DELTHUMB, settingsSendDelThumb);
        editor.putBoolean(APP_PREFERENCES_SEND_INFO, settingsSendInfo);
        editor.putBoolean(APP_PREFERENCES_FIRST, settingsFirst);
        editor.putBoolean(APP_PREFERENCES_ITSELF, settingsItSelf);
        editor.putBoolean(APP_PREFERENCES_FILTER_TRAFFIC, settingsFilterTraffic);
        editor.putBoolean(APP_PREFERENCES_FILTER_HELP, settingsFilterHelp);
        editor.putBoolean(APP_PREFERENCES_FILTER_CIRCLE, settingsFilterCircle);
        editor.putBoolean(APP_PREFERENCES_SAVE_PHONE, settingsSavePhone);
        editor.putString(APP_PREFERENCES_MY_PHONE, settingsMyPhone);
        editor.putString(APP_PREFERENCES_PREFIX_PHONE, settingsPrefixPhone);
        editor.putBoolean(APP_PREFERENCES_START_GPS, settingsStartGps);
        editor.putBoolean(APP_PREFERENCES_START_WEB, settingsStartWeb);
        editor.putBoolean(APP_PREFERENCES_START_SD, settingsStartSd);
        editor.putBoolean(APP_PREFERENCES_START_CLOUD, settingsStartCloud);
        editor.putBoolean(APP_PREFERENCES_START_AUTO, settingsStartAuto);
        editor.putBoolean(APP_PREFERENCES_START_REVIEW, settingsStartReview);
        editor.putBoolean(APP_PREFERENCES_SLOW_SPEECH, settingsSlowSpeech);
        editor.putInt(APP_PREFERENCES_SPEECH_ALERTS, settingsSpeechAlerts);
        editor.putInt(APP_PREFERENCES_TYPE_COORDS, settingsTypeCoords);
        editor.putInt(APP_PREFERENCES_HELP_RADIUS, settingsHelpRadius);
        editor.putInt(APP_PREFERENCES_VEHICLE_ITSELF, settingsVehicleItself);
        editor.putInt(APP_PREFERENCES_IDVEHICLE_ITSELF, settingsIdVehicleItself);
        editor.putLong(APP_PREFERENCES_REGDATE, settingsRegDate);
        editor.putString(APP_PREFERENCES_ADD, settingsAdd);
        editor.putString(APP_PREFERENCES_STAT, settingsStat);
        editor.putFloat(APP_PREFERENCES_MY_LAT, settingsMyLat);
        editor.putFloat(APP_PREFERENCES_MY_LON, settingsMyLon);
        editor.putFloat(APP_PREFERENCES_AROUND_AVG, settingsAroundAvg);
        editor.putInt(APP_PREFERENCES_AROUND_CNT, settingsAroundCnt);
        editor.putLong(APP_PREFERENCES_AROUND_SAV, settingsAroundSav);
        editor.putString(APP_PREFERENCES_LOCALITY, settingsLocality);
        editor.putString(APP_PREFERENCES_COUNTRY, settingsCountry);
        editor.putString(APP_PREFERENCES_TOKEN_FCM, settingsTokenFCM);
        editor.putBoolean(APP_PREFERENCES_TOKEN_FCM_SAVE, settingsTokenFCMsave);
        // commit blocks until the write finishes and returns whether it succeeded; the result is
        // ignored here.
        editor.commit();
    }

    /**
     * Stores the alerts list apart from saveSettings, so the list is serialized only when this
     * method is called.
     */
    public void saveSettingsAlerts() {
        SharedPreferences.Editor editor = mSettings.edit();
        try {
            editor.putString(APP_PREFERENCES_ALERTS, ObjectSerializer.serialize(settingsAlerts));
        }
        catch (IOException e) {}
        // If serialize threw IOException the editor holds no change, so this commit leaves the
        // stored alerts as they were.
        editor.commit();
    }


    /**
     * Returns one of three status strings; the sending check runs first, so a pending item wins
     * even when the sent conditions also hold.
     */
    public String getState() {
        // && binds tighter than ||, so the state is sending when a new account lacks info sent, a
        // new thumb lacks thumb sent, or a deleted thumb lacks the delete sent.
        if (settingsNewAccount && !settingsSendInfo || settingsNewThumb && !settingsSendThumb || settingsDelThumb && !settingsSendDelThumb) {
            return myContext.getResources().getString(R.string.settings_state_sending);
        }
        // Sent needs the info flag plus a thumb flag matching the photo (settingsPhoto must be
        // non-null, which loadSettings ensures): with a photo SendThumb must be true, with an
        // empty photo SendDelThumb must be true; for example SendInfo true, photo empty and
        // SendDelThumb true gives sent even with SendThumb false, while photo "a.jpg" with
        // SendThumb false falls through.
        if (settingsSendInfo && (settingsSendThumb || settingsPhoto.length()<=0) && (settingsSendDelThumb || settingsPhoto.length()!=0)) {
            return myContext.getResources().getString(R.string.settings_state_sent);
        }
        // Reached when nothing is pending and the sent conditions fail, as on a fresh install
        // where every flag that needs to be true is still false.
        return myContext.getResources().getString(R.string.settings_state_nosent);
    }
}
