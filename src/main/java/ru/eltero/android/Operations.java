/*
 * Central helper for the app's service: it fixes the API base addresses and broadcast topic when
 * constructed, then converts data between the server's semicolon- and blank-line-separated text,
 * the local SQLite tables (through ServiceGPS.mySQL) and the Google Maps markers held by
 * MainActivity. It also keeps the alert list in ServiceGPS.myOptions, caches avatar and state
 * files with a five-minute lifetime, runs HTTP requests in getURL and speaks queued texts through
 * MyVoice. Most state is shared through statics on ServiceGPS, Options and MainActivity, so a
 * method's result depends on what other parts of the service have already loaded there. An
 * Operations must be constructed before the others are used, because the constructor sets the
 * static myContext that nearly every method, the static vibrate and MyVoice rely on. Map updates
 * are posted to the main Looper, so they run after the caller returns rather than at the call.
 */
package ru.eltero.android;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Instance fields hold per-session lists and map state, while static fields hold the API addresses
 * and process-wide flags read by other classes. Each construction overwrites the statics, so the
 * last instance built decides myContext, the addresses and TOPIC_ALL.
 */
public class Operations {

    public static final String VERSION_SUFFIX = "";

    // API
    public static final String API_TYPEIMAGE = "image/jpeg";
    public static final String API_NAMEMAGE = "avatar.jpg";
    /**
     * Five %s slots, filled in order by getBrowser: app version, OS version, the CPU string from
     * getCPUJNI, then getAppJNI(true) and getAppJNI(false).
     */
    public static final String API_BROWSER = "Afriend/%s (Android %s; %s) JavaFunctions/1.0 %s/%s";

    /**
     * Read only in the constructor, and only for debuggable builds: true picks the LOCALE address
     * set instead of the TEST set. Release builds ignore it.
     */
    public static final boolean API_LOCALE = false;

    /**
     * Each of the three address families below has a local, a test and a base variant; the
     * constructor copies one variant of each family into API_ADDRESS, API_ADDRESS1 and
     * API_ADDRESS2.
     */
    private static final String API_ADDRESS_LOCALE = "http://192.168.1.41/api/1/";
    private static final String API_ADDRESS_TEST = "https://test.app.example/api/1/";
    private static final String API_ADDRESS_BASE = "https://app.example/api/1/";

    private static final String API_ADDRESS1_LOCALE = "http://192.168.1.41/capi/1/";
    private static final String API_ADDRESS1_TEST = "https://test.app.example/capi/1/";
    private static final String API_ADDRESS1_BASE = "https://app.example/capi/1/";

    private static final String API_ADDRESS2_LOCALE = "http://192.168.1.41/fapi/1/";
    private static final String API_ADDRESS2_TEST = "https://test.app.example/fapi/1/";
    private static final String API_ADDRESS2_BASE = "https://app.example/fapi/1/";

    /**
     * The constructor sets TOPIC_ALL to the test topic for debuggable builds and to the base topic
     * otherwise; it never selects TOPIC_ALL_LOCALLY.
     */
    public static final String TOPIC_ALL_LOCALLY = "all-locally";
    public static final String TOPIC_ALL_TEST = "all-test";
    public static final String TOPIC_ALL_BASE = "all";

    /**
     * These four stay empty strings until the first Operations is constructed, so code that reads
     * them earlier gets "".
     */
    public static String API_ADDRESS = "";
    public static String API_ADDRESS1 = "";
    public static String API_ADDRESS2 = "";
    public static String TOPIC_ALL = "";

    /**
     * setAlert removes the oldest entries until at most 49 remain and then appends the new one, so
     * the stored list holds at most 50 alerts after each add.
     */
    public static final Integer MAX_ALERTS = 50;

    /**
     * Five minutes in milliseconds (300000); expireMarkers subtracts it from the nearest expiry of
     * the user's own markers to get myMinExpireBefore.
     */
    public static final Long BEFORE_EXPIRE_MARKER = 5 * (1000 * 60L);

    // Кэш
    public static final String CASH_DIR_THUMB = "thumbs";
    /**
     * Suffixes for the cache files: .jpg holds a downloaded avatar, .nth marks an avatar the cache
     * holds no image for, and .ust holds a user state text read by getUstate.
     */
    public static final String NOTHUMB_EXT = ".nth";
    public static final String THUMB_EXT = ".jpg";
    public static final String STATE_EXT = ".ust";
    /**
     * 300000 ms: getThumb and getUstate reuse a cached file younger than this and request a new
     * copy once it is older.
     */
    public static final int THUMB_LIVE = 5 * (60 * 1000);
    /**
     * 600000 ms, ten minutes.
     */
    public static final int HARD_LIVE = 10 * (60 * 1000);

    /**
     * Request type codes passed as typeInformer to ThreadAPI and on to ConnResult.getParam; the
     * FROM and TO prefixes tell which way the data goes.
     */
    public static final Integer FROM_API_CHECK = 1;
    public static final Integer TO_API_ACCOUNT = 2;
    public static final Integer TO_API_THUMB = 10;
    public static final Integer TO_API_DELTHUMB = 11;
    public static final Integer FROM_API_GETSTATE = 12;
    public static final Integer FROM_API_GETHARDS = 13;
    public static final Integer FROM_API_GETTRANS = 14;
    public static final Integer FROM_API_GETMARKERS = 15;
    public static final Integer FROM_API_GETEXECS = 16;
    public static final Integer TO_API_SETTOKENFCM = 17;
    public static final Integer TO_API_SETHARDS = 18;
    public static final Integer TO_API_SETTRANS = 19;
    public static final Integer TO_API_DELTRANS = 20;
    public static final Integer TO_API_SETMARKER = 21;
    public static final Integer TO_API_DELMARKER = 22;
    public static final Integer TO_API_CLNMARKER = 23;
    public static final Integer FROM_API_GETPOINTS = 24;
    public static final Integer TO_API_SETPOINTS = 25;
    public static final Integer TO_API_DELPOINTS = 26;
    public static final Integer TO_API_AROUND = 39;
    public static final Integer TO_API_FILE = 40;
    // API1
    public static final Integer FROM_API_AUTH = 50;
    /**
     * Later codes are chained from FROM_API_AUTH: 51 ACCOUNT, 52 REST, 53 GETTHUMB, 54 GETUSTATE,
     * 55 AROUND. Changing one value shifts every code after it.
     */
    public static final Integer FROM_API_ACCOUNT = FROM_API_AUTH + 1;
    public static final Integer FROM_API_REST = FROM_API_ACCOUNT + 1;
    public static final Integer FROM_API_GETTHUMB = FROM_API_REST + 1;
    public static final Integer FROM_API_GETUSTATE = FROM_API_GETTHUMB + 1;
    public static final Integer FROM_API_AROUND = FROM_API_GETUSTATE + 1;
    // API2
    public static final Integer FROM_API_STAT = FROM_API_AROUND + 5;
    /**
     * The API2 group continues the chain with gaps: STAT is 55 + 5 = 60, GETMAP 70, SENDMESS 80,
     * then 81 UNPUBLISH through 86 GETNCOMM.
     */
    public static final Integer FROM_API_GETMAP = FROM_API_STAT + 10;
    public static final Integer TO_API_SENDMESS = FROM_API_GETMAP + 10;
    public static final Integer TO_API_UNPUBLISH = TO_API_SENDMESS + 1;
    public static final Integer FROM_API_REQMESS = TO_API_UNPUBLISH + 1;
    public static final Integer FROM_API_GETMESS = FROM_API_REQMESS + 1;
    public static final Integer TO_API_SENDCOMM = FROM_API_GETMESS + 1;
    public static final Integer FROM_API_GETCOMM = TO_API_SENDCOMM + 1;
    public static final Integer FROM_API_GETNCOMM = FROM_API_GETCOMM + 1;

    // Тип аккаунта
    public static final Integer ORG_TYPE = 1;
    /**
     * Account type codes run 1 to 5; account2data always sends USER_TYPE, which is 5.
     */
    public static final Integer ORG_ENTERP = 2;
    public static final Integer DEVEL_TYPE = ORG_ENTERP + 1;
    public static final Integer BOT_TYPE = DEVEL_TYPE + 1;
    public static final Integer USER_TYPE = BOT_TYPE + 1; // для пользователя

    /**
     * Static and mutable, unlike the limits around it.
     */
    public static int MAX_IMAGE = 1280;
    // Тип зоны
    public static final int AREA_MARKERS = 1;
    /**
     * Static, while startNcomments is per instance: id2uuid compares its argument with this text
     * to decide whether to continue to the next page of comments or to start again at zero.
     */
    public static String lastNcomments = "";
    /**
     * Both maps are filled by nComments2hash with the same values from the server: this one keyed
     * by message uuid, hNcomments keyed by the local _id of that message.
     */
    public HashMap<String, String> hNcommentsUUIDs = new HashMap<>();
    public HashMap<String, String> hNcomments = new HashMap<>();

    /**
     * Empty at declaration and replaced in the constructor with the map read from an asset file;
     * transportName looks marks up here for vehicle type 1 (hMarkMoto for 2, hMarkAuto for 3).
     */
    public HashMap<Integer, String> hMarkVelo = new HashMap<>();

    public HashMap<Integer, String> hMarkMoto = new HashMap<>();

    public HashMap<Integer, String> hMarkAuto = new HashMap<>();

    // Цвета для иконок
    public String[] colors = null;
    // Свои маркеры
    public static final int MAX_MYTRANS = 2;
    /**
     * Each limit below comes in two sizes, a base value and a doubled value (2 and 4, 3 and 6).
     */
    public static final int MAX_MYTRANS2 = 4;
    public static final int MAX_MYMARKERS = 3;
    public static final int MAX_MYMARKERS2 = 6;
    public static final int MAX_MYIMAGES = 3;
    public static final int MAX_MYIMAGES2 = 6;
    // Количество загружаемых комментариев за раз
    public static final int MAX_NCOMMENTS = 10;
    /**
     * getRoute accepts a cached route only when both its start and its end lie within this
     * distance, as computed by myFunctions.geoDist, of the requested points.
     */
    public static final double ROUTE_DEPARTURE_DIST = 50;  // Допустимое отклонение от маршрута
    /**
     * getRoute multiplies this by 60 and adds the product to the current millisecond time, so a
     * route row counts as usable when its date is at most 600 ms ahead of now.
     */
    public static final long ROUTE_DEPARTURE_TIME = 10;
    /**
     * getRouteOne's tolerance for matching a single-point route row to the given position.
     */
    public static final double ROUTE_DEPARTURE_ONE = 5;  // Допустимое отклонение от первой точки маршрута
    /**
     * Three hours in milliseconds: 3 * 3600000 = 10800000.
     */
    public static long newMessTime = 3 * (1000 * 60 * 60L);
    /**
     * Overwritten by each setIcon call with the manager returned from myFunctions.setNotification;
     * setIcon uses it to cancel a notification whose text is empty.
     */
    public static NotificationManager manager = null;
    public static String uuid_user_process = "";
    public static String uuid_trans_process = "";
    public static boolean updateMarkers = false;
    public static boolean updateMyMarkers = false;
    /**
     * First-in first-out queue of texts: setAlert appends to the end and MyVoice's handler removes
     * from index 0 whenever the engine is idle.
     */
    public static ArrayList<String> listSpeech = new ArrayList<>();
    /**
     * Single shared speaker; setAlert replaces it with a new MyVoice whenever it is null or its
     * status is not 0 (ready).
     */
    public static MyVoice voice = null;
    /**
     * -1 follows settingsSlowSpeech, 1 always applies the 0.75 speech rate, and any other value
     * keeps the engine's default rate.
     */
    public static int voiceSlow = -1;
    /**
     * Role codes 1 to 4 for users linked to a request; the two marker type flags below use 1 for
     * an ordinary mark and 10 for a route point.
     */
    public static int USERS_ROLES_CUSTOMER = 1; // Заказчик
    public static int USERS_ROLES_CANDIDATE = 2; // Кандидат
    public static int USERS_ROLES_CANCELLED = 3; // Отмененный для исполнения
    public static int USERS_ROLES_EXECUTOR = 4; // Исполнитель
    public static int MARKERS_TYPE_FLAG_DEFAULT = 1; // Обычная метка
    public static int MARKERS_TYPE_FLAG_POINT = 10; // Точка маршрута

    /**
     * Set by every constructor call; static methods and MyVoice read it, so they fail until an
     * Operations has been constructed.
     */
    public static Context myContext = null;

    /**
     * listThumbs and listUstates further down are work queues: getThumb, loadThumb and getUstate
     * add to them when there is no internet or when ServiceGPS.workAPI has reached MAX_WORK_API.
     */
    public ArrayList<MyServerEvent> listServerEvents = new ArrayList<>();
    public ArrayList<String> listLoadUsers = new ArrayList<>();
    public ArrayList<String> listLoadTrans = new ArrayList<>();
    public ArrayList<MyHard> listHards = new ArrayList<>();
    public long dateHards = 0;
    public String dataHards = "";
    public int startNcomments = 0;
    /**
     * String forms of the _id of the user's own markers currently drawn with the inactive icon;
     * marker2map adds and removes them and expireMarkers leaves them out when it looks for the
     * next expiry.
     */
    public ArrayList<String> myMarkerExpire = new ArrayList<>();
    /**
     * Guards for actualMarkers and actualMyMarkers: while true, a second call posts nothing; each
     * is cleared in the finally block of the posted runnable.
     */
    public boolean acualiseMyExpire = false;
    public boolean acualiseExpire = false;
    /**
     * Millisecond times of the nearest marker expiries found by expireMarkers; -1 means none
     * found, and myMinExpireBefore is also -1 when the five-minute warning point has already
     * passed.
     */
    public long myMinExpireBefore = -1;
    public long myMinExpire = -1;
    public long minExpire = -1;
    public Handler myExpireHandler = null;
    /**
     * Cleared by cleaning() when foreign markers are deleted.
     */
    public String sessionID = "";
    public String myUUIDs = "";
    public int messRequest = 0;
    public boolean addMessWork = false;
    public ArrayList<Integer> newMess = new ArrayList<>();
    public ArrayList<Integer> updateMess = new ArrayList<>();
    /**
     * The user's own markers are kept as plain map Marker objects that can be changed in place,
     * while other users' markers are MyItem entries handed to MainActivity.mClusterManager; both
     * are matched to rows through a tag that holds the row _id as a string.
     */
    public ArrayList<Marker> mapMarkersMy = new ArrayList<>();
    public ArrayList<MyItem> mapItems = new ArrayList<>();
    public ArrayList<MyLoadImage> listThumbs = new ArrayList<>();
    public ArrayList<String> listUstates = new ArrayList<>();
    public String bottomSheetFromUUID = "";
    public String bottomSheetUUID = "";
    public String bottomMarkerID = "";
    public String bottomMarkersID = "";
    public String listMarkersID = "";
    /**
     * Two integer lists, both initially empty.
     */
    public ArrayList<Integer> listUnpublish = new ArrayList<>();
    public ArrayList<Integer> listUnpublish2 = new ArrayList<>();
    /**
     * Name-field filter: accepts letters, digits, space characters, apostrophe, backtick and
     * hyphen. Returning null tells the framework to keep the input as typed; otherwise only the
     * allowed characters are returned, so pasting "Ann#1" yields "Ann1".
     */
    public InputFilter filterName = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder builder = new StringBuilder(end - start);
            boolean allchars = true;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isCharAllowed(c)) builder.append(c);
                else allchars = false;
            }
            // allchars stays true only when no character was dropped, which lets ordinary typing
            // pass without building a replacement.
            if (allchars) return null;
            else {
                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(builder);
                    // When the source carries spans (styling, composing text), they are copied
                    // onto the filtered text so it is not returned as bare characters.
                    TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, sp, 0);
                    return sp;
                } else {
                    return builder;
                }
            }
        }

        private boolean isCharAllowed(char c) {
            return Character.isLetterOrDigit(c) || Character.isSpaceChar(c) || c == '\'' || c == '`' || c == '-';
        }
    };
    /**
     * Same filtering as filterName, with underscore, at sign and dot also allowed, so login or
     * e-mail style names pass.
     */
    public InputFilter filterName2 = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder builder = new StringBuilder(end - start);
            boolean allchars = true;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isCharAllowed(c)) builder.append(c);
                else allchars = false;
            }
            if (allchars) return null;
            else {
                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(builder);
                    TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, sp, 0);
                    return sp;
                } else {
                    return builder;
                }
            }
        }

        private boolean isCharAllowed(char c) {
            return Character.isLetterOrDigit(c) || Character.isSpaceChar(c) || c == '\'' || c == '`' || c == '-' || c == '_' || c == '@' || c == '.';
        }
    };
    /**
     * Free-text filter for a description field: adds dot, comma, double quote, colon and newline
     * to the name set. Package-private, unlike the two filters above.
     */
    InputFilter filterAbout = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder builder = new StringBuilder(end - start);
            boolean allchars = true;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isCharAllowed(c)) builder.append(c);
                else allchars = false;
            }
            if (allchars) return null;
            else {
                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(builder);
                    TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, sp, 0);
                    return sp;
                } else {
                    return builder;
                }
            }
        }

        private boolean isCharAllowed(char c) {
            return Character.isLetterOrDigit(c) || Character.isSpaceChar(c) || c == '\'' || c == '`' || c == '-' || c == '.' || c == ',' || c == '"' || c == ':' || c == '\n';
        }
    };
    /**
     * Stricter than the others: no space characters at all, only letters, digits, hyphen, at sign,
     * dot and underscore.
     */
    InputFilter filterEmail = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder builder = new StringBuilder(end - start);
            boolean allchars = true;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isCharAllowed(c)) builder.append(c);
                else allchars = false;
            }
            if (allchars) return null;
            else {
                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(builder);
                    TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, sp, 0);
                    return sp;
                } else {
                    return builder;
                }
            }
        }

        private boolean isCharAllowed(char c) {
            return Character.isLetterOrDigit(c) || c == '-' || c == '@' || c == '.' || c == '_';
        }
    };
    /**
     * Letters, digits and space characters only; any punctuation is removed.
     */
    InputFilter filterSec = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder builder = new StringBuilder(end - start);
            boolean allchars = true;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isCharAllowed(c)) builder.append(c);
                else allchars = false;
            }
            if (allchars) return null;
            else {
                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(builder);
                    TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, sp, 0);
                    return sp;
                } else {
                    return builder;
                }
            }
        }

        private boolean isCharAllowed(char c) {
            return Character.isLetterOrDigit(c) || Character.isSpaceChar(c);
        }
    };

    /**
     * Order matters here: the addresses must be chosen before they are compared with the stored
     * settings, and the asset maps need myContext, which is set on the first line.
     */
    Operations(Context context) {
        myContext = context;
        // Установка режима работы бета версии
        boolean fdebug = ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE);
        if (fdebug) {
            TOPIC_ALL = TOPIC_ALL_TEST;
            if (API_LOCALE) {
                API_ADDRESS = API_ADDRESS_LOCALE;
                API_ADDRESS1 = API_ADDRESS1_LOCALE;
                API_ADDRESS2 = API_ADDRESS2_LOCALE;
            } else {
                API_ADDRESS = API_ADDRESS_TEST;
                API_ADDRESS1 = API_ADDRESS1_TEST;
                API_ADDRESS2 = API_ADDRESS2_TEST;
            }
        } else {
            TOPIC_ALL = TOPIC_ALL_BASE;
            API_ADDRESS = API_ADDRESS_BASE;
            API_ADDRESS1 = API_ADDRESS1_BASE;
            API_ADDRESS2 = API_ADDRESS2_BASE;
        }
        // hm4file swallows its errors, so a missing or malformed asset leaves an empty or partly
        // filled map rather than stopping construction.
        hMarkVelo = hm4file("mark_velo.txt");
        hMarkMoto = hm4file("mark_moto.txt");
        hMarkAuto = hm4file("mark_auto.txt");
        // colors starts with "#ffffff" and continues with the second tab-separated column of each
        // non-blank line of colors.txt.
        colors = a4file("colors.txt", "#ffffff");
        // Проверка режима работы
        boolean changeAPI = (ServiceGPS.myOptions.settingsAPIaddress.length() > 0 && !ServiceGPS.myOptions.settingsAPIaddress.equalsIgnoreCase(API_ADDRESS))
                || (ServiceGPS.myOptions.settingsAPIaddress1.length() > 0 && !ServiceGPS.myOptions.settingsAPIaddress1.equalsIgnoreCase(API_ADDRESS1))
                || (ServiceGPS.myOptions.settingsAPIaddress2.length() > 0 && !ServiceGPS.myOptions.settingsAPIaddress2.equalsIgnoreCase(API_ADDRESS2));
        // changeAPI is true when any stored address is non-empty and differs, ignoring case, from
        // the one just chosen; an empty stored address (nothing saved yet) never counts as a
        // change. The stored settings are then overwritten with the current addresses in every
        // case.
        ServiceGPS.myOptions.settingsAPIaddress = API_ADDRESS;
        ServiceGPS.myOptions.settingsAPIaddress1 = API_ADDRESS1;
        ServiceGPS.myOptions.settingsAPIaddress2 = API_ADDRESS2;
        // On a change while a second UUID is stored, that UUID is cleared and saved, a tip alert
        // is raised, and both cleaning flags are set; cleaning() reads startCleaning1 to delete
        // foreign markers and transport without showing its summary alert.
        if (changeAPI && ServiceGPS.myOptions.settingsUUID2.length() > 0) {
            ServiceGPS.myOptions.settingsUUID2 = "";
            ServiceGPS.myOptions.saveSettings();
            setAlert(MyAlert.ALERT_NOTIFY, ServiceGPS.myFunctions.id2String(R.string.alert_api), myContext.getResources().getString(R.string.tip_api), MyAlert.ALERT_TIP_MESSAGE);
            ServiceGPS.startCleaning1 = true;
            ServiceGPS.startCleaning = true;
        }
    }

    // - Точные координаты
    public String latLng5(LatLng cur) {
        // "%.5f" follows the default locale and may print a decimal comma, so each number's comma
        // is turned into a dot before the two are joined: 55.75583, 37.6173 gives
        // "55.75583,37.61730". A null position gives "".
        return cur != null ? String.format("%.5f", cur.latitude).replace(',', '.') + "," + String.format("%.5f", cur.longitude).replace(',', '.') : "";
    }

    /**
     * Same locale-safe five-decimal text as latLng5, for the latitude alone; lng5 below does the
     * longitude.
     */
    public String lat5(LatLng cur) {
        return cur != null ? String.format("%.5f", cur.latitude).replace(',', '.') : "";
    }

    public String lng5(LatLng cur) {
        return cur != null ? String.format("%.5f", cur.longitude).replace(',', '.') : "";
    }

    /**
     * double5 and float5 apply the same five-decimal, dot-separated format to a bare number.
     */
    public String double5(double cordinate) {
        return String.format("%.5f", cordinate).replace(',', '.');
    }

    public String float5(float cordinate) {
        return String.format("%.5f", cordinate).replace(',', '.');
    }

    /**
     * Scans the cached two-point routes of this vehicle and returns the first whose start is near
     * latlngFrom and whose end is near latlngTo, or null. Rows with lat2 and lon2 both zero are
     * single-point entries and are read by getRouteOne instead.
     */
    public MyRoute getRoute(int vehicle, LatLng latlngFrom, LatLng latlngTo) {
        MyRoute ret = null;
        // Route dates are compared with the current millisecond time plus ROUTE_DEPARTURE_TIME *
        // 60, that is now + 600.
        long nowLong = new Date().getTime() + (ROUTE_DEPARTURE_TIME * 60L);
        String sql = "SELECT * FROM route WHERE date<=" + nowLong + " AND vehicle=" + vehicle
                + " AND lat2!=0 AND lon2!=0";
        try {
            // Any exception, including a null cursor, a missing column or a null
            // latlngFrom/latlngTo, lands in the empty catch and the method returns null.
            Cursor c = ServiceGPS.mySQL.getQuery(sql);
            while (c.moveToNext()) {
                double lat1 = c.getFloat(c.getColumnIndex("lat1"));
                double lng1 = c.getFloat(c.getColumnIndex("lon1"));
                // geoDist takes longitude before latitude, for both points; the stored coordinates
                // come through getFloat, so they carry float precision.
                double dist1 = ServiceGPS.myFunctions.geoDist(latlngFrom.longitude, latlngFrom.latitude, lng1, lat1);
                // Start too far away: skip the row without reading the rest of it.
                if (dist1 > ROUTE_DEPARTURE_DIST) continue;
                double lat2 = c.getFloat(c.getColumnIndex("lat2"));
                double lng2 = c.getFloat(c.getColumnIndex("lon2"));
                double dist2 = ServiceGPS.myFunctions.geoDist(latlngTo.longitude, latlngTo.latitude, lng2, lat2);
                if (dist2 > ROUTE_DEPARTURE_DIST) continue;
                int duration = c.getInt(c.getColumnIndex("duration"));
                long dist = c.getLong(c.getColumnIndex("dist"));
                long datetime = c.getLong(c.getColumnIndex("date"));
                String routes = c.getString(c.getColumnIndex("route"));
                ret = new MyRoute(vehicle, lat1, lng1, lat2, lng2, duration, dist, datetime, routes);
                // Only the first matching row is used; which one that is depends on the order the
                // query returns rows in.
                break;
            }
            // Closed only on the normal path, after the loop ends or breaks.
            c.close();
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Returns the start_address of the first single-point route row whose position lies within
     * ROUTE_DEPARTURE_ONE of (lat, lng), or "" when none matches or the query fails.
     */
    public String getRouteOne(double lat, double lng) {
        String address = "";
        String sql = "SELECT * FROM route"
                + " WHERE lat2=0 AND lon2=0";
        try {
            Cursor c = ServiceGPS.mySQL.getQuery(sql);
            while (c.moveToNext()) {
                double lat1 = c.getFloat(c.getColumnIndex("lat1"));
                double lng1 = c.getFloat(c.getColumnIndex("lon1"));
                double dist1 = ServiceGPS.myFunctions.geoDist(lng, lat, lng1, lat1);
                // Same longitude-first geoDist call as in getRoute.
                if (dist1 > ROUTE_DEPARTURE_ONE) continue;
                address = c.getString(c.getColumnIndex("start_address"));
                break;
            }
            c.close();
        } catch (Exception e) {
        }
        return address;
    }

    /**
     * Cuts an address at the last occurrence of the city name and drops a trailing comma: "Main St
     * 5, Springfield, Region" with city "Springfield" becomes "Main St 5". A null or empty input
     * is returned as it is.
     */
    public String truncAddress(String endStr, String city) {
        if (endStr != null && endStr.length() > 0) {
            String ss[] = endStr.split(",");
            if (city == null) {
                city = "";
            }
            int pos = 0;
            // With no city given, a last comma-separated part that passes checkRegExp("\\d+") is
            // cut off instead, so the text ends before it.
            if (city.length() == 0 && ServiceGPS.myFunctions.checkRegExp("\\d+", ss[ss.length - 1])) {
                pos = endStr.lastIndexOf(ss[ss.length - 1]);
            } else {
                // An empty city reaches this branch when the last part fails the digit check;
                // lastIndexOf("") is the string length, so the whole text is kept and only trimmed
                // and stripped of a trailing comma.
                pos = endStr.lastIndexOf(city);
            }
            // A city that does not occur gives -1 and leaves the address untouched.
            if (pos >= 0) {
                endStr = endStr.substring(0, pos).trim();
                // Only one trailing comma is removed, and the text is not trimmed again
                // afterwards.
                if (endStr.endsWith(",")) {
                    endStr = endStr.substring(0, endStr.length() - 1);
                }
            }
        }
        return endStr;
    }

    // - Спаршить файлик и получить хэш
    public HashMap<Integer, String> hm4file(String filename) {
        // Reads an asset of "key<TAB>value" lines into a map with integer keys; blank lines are
        // skipped. A line without a tab or with a non-numeric key throws, and the catch stops the
        // reading, so lines read before it are kept and the rest are lost. A missing file gives an
        // empty map.
        HashMap<Integer, String> hm = new HashMap<>();
        try {
            InputStream is = myContext.getAssets().open(filename);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0) {
                    String[] ss = line.split("\t");
                    // A repeated key keeps the value of its last line.
                    hm.put(Integer.valueOf(ss[0]), ss[1]);
                }
            }
            is.close();
        } catch (Exception e) {
        }
        return hm;
    }

    // - Спаршить файлик и получить массив строк
    public String[] a4file(String filename, String startValues) {
        // Joins startValues with the second tab-separated column of every non-blank asset line,
        // using commas, then splits the result on commas. A value that itself contains a comma
        // therefore becomes two entries. With startValues "#ffffff" and a line "1\t#000000", the
        // result is ["#ffffff", "#000000"].
        String str = startValues;
        try {
            InputStream is = myContext.getAssets().open(filename);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0) {
                    String[] ss = line.split("\t");
                    if (str != null && str.length() > 0) {
                        str += ",";
                    }
                    // The separating comma is added only when str already holds text, so an empty
                    // startValues does not produce an empty first entry.
                    str += ss[1];
                }
            }
            is.close();
        } catch (Exception e) {
        }
        // If the file cannot be read, the result is startValues split on commas.
        return str.split(",");
    }

    // Массив коэффициентов
    public String[] aValues(double startVal, double finishVal, double delta, String format, String sarr) {
        // Appends formatted values from startVal, stepping by delta, to sarr with ';' between them
        // and returns the split list. The do-while always emits startVal, then stops as soon as
        // the next value reaches or passes finishVal, which is itself not emitted: start 0.5,
        // finish 2, delta 0.5, format "0.0" gives "0.5", "1.0", "1.5". The loop ends only when
        // startVal and finishVal differ and delta moves the value toward finishVal.
        double value = startVal;
        do {
            if (sarr.length() > 0) sarr += ";";
            // A new DecimalFormat is built per value; it formats with the default locale, which is
            // why commas are replaced afterwards.
            sarr += new DecimalFormat(format).format(value);
            value = value + delta;
        } while (!(startVal < finishVal && value >= finishVal) && !(startVal > finishVal && value <= finishVal));
        // Turns decimal commas into dots, which also changes any comma already present in the sarr
        // passed in.
        sarr = sarr.replaceAll(",", ".");
        return sarr.split(";");
    }

    // - строка начинается с str
    public boolean beginEquals(String msg, String str, int start, int finish) {
        // Tries str followed by each number from start to finish inclusive: str "ERROR ", 1 to 3
        // checks "ERROR 1", "ERROR 2" and "ERROR 3". It stops at the first prefix that matches.
        boolean ret = false;
        for (int i = start; i <= finish; i++) {
            if (beginEquals(msg, str + String.valueOf(i))) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * True when the first line of msg, trimmed, starts with str; false if either is null.
     */
    public boolean beginEquals(String msg, String str) {
        boolean ret = false;
        if (msg != null && str != null) {
            // getURL joins response lines with "\r\n", so cutting at the first '\r' isolates the
            // first line; a message without '\r' is tested as a whole.
            int pos = msg.indexOf('\r');
            if (pos < 0) pos = msg.length();
            String line = msg.substring(0, pos).trim();
            int lenstr = str.length();
            // The length check first keeps substring from throwing on a line shorter than str.
            if (line.length() >= lenstr && line.substring(0, lenstr).equals(str)) {
                ret = true;
            }
        }
        return ret;
    }

    // - Преобразование GMT/UTC в GMT!
    public long longGMT(long dateLong) {
        // Только UTC -> GMT
        long ret = dateLong - SQLightHelper.timeOffset;
        // Проверка перехода на другое время
        Date dateObj = new Date(dateLong);
        // Subtracts SQLightHelper.timeOffset and, when the original instant falls in daylight time
        // for SQLightHelper.tz, also timeDST. With an offset of 3 h (10800000 ms) and no DST,
        // 10800000 is subtracted. A null tz skips the DST step.
        if (SQLightHelper.tz != null && SQLightHelper.tz.inDaylightTime(dateObj)) {
            ret = ret - SQLightHelper.timeDST;
        }
        return ret;
    }

    // - Преобразование GMT в GMT/UTC
    public long GMTlong(long dateLong) {
        // GMT -> UTC
        long ret = dateLong + SQLightHelper.timeOffset;
        // The reverse of longGMT: adds the offset, then tests daylight time on the already shifted
        // value rather than on the input.
        Date dateObj = new Date(ret);
        if (SQLightHelper.tz != null && SQLightHelper.tz.inDaylightTime(dateObj)) {
            ret = ret + SQLightHelper.timeDST;
        }
        return ret;
    }

    // - Строка сообщения
    public void clearToast(String text, int duration) {
        // Every '(' and ')' is removed before the text is shown.
        text = text.replace("(", "");
        text = text.replace(")", "");
        ServiceGPS.myFunctions.showToast(text, duration);
    }

    public void aboutRate(View view) {
        // Opens the store address from the app_play string resource.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(myContext.getResources().getString(R.string.app_play)));
        myContext.startActivity(intent);
    }

    public void aboutSend(View view) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // The mailto address and subject come from resources, with the app name and version
        // appended to the subject.
        emailIntent.setData(Uri.parse("mailto:" + myContext.getResources().getString(R.string.app_email) + "?subject="
                + myContext.getResources().getString(R.string.app_subject) + " " + ServiceGPS.myFunctions.getAppName(true) + " " + ServiceGPS.myFunctions.getVersion(true)));
        // The chooser lets the user pick the mail app; its title is a fixed English text.
        myContext.startActivity(Intent.createChooser(emailIntent, "Send feedback"));
    }

    // - Вибрация
    public static void vibrate() {
        // Static, so it uses the static myContext; it vibrates once for 250 ms.
        Vibrator vibrator = (Vibrator) myContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(250);
    }

    // - Иконка сообщением
    public void setIcon(int notifyID, String mess) {
        // Posts (or updates) the notification with this id carrying mess, then removes it again if
        // mess is empty, which lets callers clear an icon by passing "".
        Resources res = myContext.getResources();
        // Devices below API 21 get the launcher mipmap; newer ones get the white drawable.
        int icon = (ServiceGPS.APIVersion < 21 ? R.mipmap.ic_launcher : R.drawable.ic_launcher_w);
        String contentTitle = res.getString(R.string.app_service);
        // The vibration pattern and the three-value int array are passed through to
        // setNotification unchanged.
        long[] pattern = {500, 250, 500};
        int[] color = {0x00ff00, 200, 1800};
        // setNotification's returned manager replaces the static field each time.
        manager = ServiceGPS.myFunctions.setNotification(notifyID, 1, icon, contentTitle, mess, true, pattern, color);
        // Снять иконку если сообщение пустое
        if (mess.length() == 0) {
            // The notification is posted before this cancel, so an empty text posts and removes it
            // in one call.
            manager.cancel(notifyID);
        }
    }

    // - push уведомление
    public void setIcon(int notifyID, String mess, Uri sound) {
        // Same as the two-argument setIcon but with a sound Uri; setAlert passes null when no
        // sound should play.
        Resources res = myContext.getResources();
        int icon = (ServiceGPS.APIVersion < 21 ? R.mipmap.ic_launcher : R.drawable.ic_launcher_w);
        String contentTitle = res.getString(R.string.app_service);
        long[] pattern = {500, 250, 500};
        int[] color = {0x00ff00, 200, 1800};
        // Identical setup to the overload above, with sound as the extra argument.
        manager = ServiceGPS.myFunctions.setNotification(notifyID, 1, icon, contentTitle, mess, true, pattern, color, sound);
        // Снять иконку если сообщение пустое
        if (mess.length() == 0) {
            manager.cancel(notifyID);
        }
    }

    // - Установить единственное событие на устройстве
    public void setAlert(int alertType, String alertName, String alertOper, int idOper, String recipient,
                         String from, String hard, long dateTime, boolean doSpeech) {
        // flag becomes the sound argument of the main setAlert: 1 when not speaking, 0 when the
        // text will be spoken, so a spoken alert neither rings nor vibrates.
        int flag = 0;
        if (!doSpeech) flag = 1;
        else {
            // Two queue entries per alert: the mess_speech text, then the alert text with HTML
            // removed.
            Operations.listSpeech.add(ServiceGPS.myFunctions.id2String(R.string.mess_speech));
            // The text is stripped of HTML before it is queued for speaking.
            String txt = ServiceGPS.myFunctions.stripHtml(alertOper);
            Operations.listSpeech.add(txt);
            // 0 - озвучивание готово
            if (Operations.voice == null || Operations.voice.status != 0) {
                // A new MyVoice starts the TTS engine; its onInit calls begin, which drains
                // listSpeech, so the two items just queued are spoken once the engine is ready.
                Operations.voice = new MyVoice();
            } else if (Operations.voice.handler != null) {
                // the speaking loop stops once the list is drained: wake it for the new text
                Operations.voice.handler.sendEmptyMessage(0);
            }
        }
        // Arguments are reordered for the main overload: dateTime before flag, and hard moved to
        // the end.
        setAlert(alertType, alertName, alertOper, idOper, recipient, from, dateTime, flag, hard);
    }

    /**
     * Merges the alert into ServiceGPS.myOptions.settingsAlerts, then posts its notification and
     * saves the list. A stored alert with the same type, operation text, recipient and name is
     * reused with its repeat count raised; otherwise a new alert gets a notification id next to
     * the ones in use.
     */
    public void setAlert(int alertType, String alertName, String alertOper, int idOper, String recipient,
                         String from, long dateTime, int sound, String hard) {
        // While scanning, min and max notify ids are tracked so a new alert can get an unused id.
        int repeat2 = 0;
        int minNotify = Integer.MAX_VALUE;
        int maxNotify = 0;
        int notifyId = 1;
        int pos = 0;
        MyAlert alert = null;
        // The scan breaks at the first match, so min and max cover only the alerts before it; they
        // are used only when there is no match, in which case the whole list has been seen.
        for (int i = 0; i < ServiceGPS.myOptions.settingsAlerts.size(); i++) {
            alert = ServiceGPS.myOptions.settingsAlerts.get(i);
            // recipient and alertName are dereferenced, so neither may be null.
            if (alert.type == alertType && alert.oper.equals(alertOper) && recipient.equals(alert.recipient) && alertName.equals(alert.name) && alertName.length() == alert.name.length()) {
                repeat2 = alert.repeat + 1;
                notifyId = alert.notify;
                pos = i;
                break;
            }
            // Updated after the match test, so a matching alert's own id is not counted.
            if (alert.notify > maxNotify) maxNotify = alert.notify;
            if (alert.notify < minNotify) minNotify = alert.notify;
        }
        // УЖЕ СУЩЕСТВУЕТ?
        if (repeat2 > 0) {
            // A match is recognised through repeat2 = alert.repeat + 1 being positive, which
            // relies on stored repeat counts being zero or more.
            alert.repeat = repeat2;
            alert.author = from;
            alert.date = dateTime;
            ServiceGPS.myOptions.settingsAlerts.set(pos, alert);
        }
        // НОВОЕ СОБЫТИЕ
        else {
            // Picks one below the smallest id when it is above 1, otherwise one above the largest,
            // and 1 for an empty list: ids {3, 4, 5} give 2, ids {1, 2} give 3.
            if (minNotify < Integer.MAX_VALUE && minNotify > 1) notifyId = minNotify - 1;
            else {
                // maxNotify is at least 1 here whenever the list held any alert with a positive
                // id.
                if (maxNotify > 0 && maxNotify < Integer.MAX_VALUE) notifyId = maxNotify + 1;
            }
            // A new alert is built from every argument, including the device string hard.
            MyAlert alertNew = new MyAlert(notifyId, alertType, alertName, alertOper, idOper, recipient, from, dateTime, hard);
            // Лимит
            while (ServiceGPS.myOptions.settingsAlerts.size() > (MAX_ALERTS - 1)) {
                // Index 0 is the oldest entry, because new alerts are appended at the end.
                try {
                    ServiceGPS.myOptions.settingsAlerts.remove(0);
                } catch (Exception e) {
                }
            }
            // After the trimming above, adding brings the list to at most MAX_ALERTS entries.
            ServiceGPS.myOptions.settingsAlerts.add(alertNew);
        }
        // Звук или вибрация
        Uri soundUri = null;
        // With sound requested, a screen that is off gets the default notification sound while a
        // screen that is on only vibrates; sound 0 gives neither.
        if (sound > 0 && !Options.screenOn) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else if (sound > 0) vibrate();
        // - Иконка со звучанием
        setIcon(notifyId, alertName, soundUri);
        // Вне зависимости от полученного результата пишем в настройки
        ServiceGPS.myOptions.saveSettingsAlerts();
        // Raised even when the alert only repeated, so readers of Options.changeAlerts refresh in
        // both cases.
        Options.changeAlerts = true;
    }

    // - Установить событие на устройстве
    public void setAlert(int alertType, String alertName, String alertOper, int idOper, String recipient) {
        // Short form: no author, the current time from mySQL.longGMT, sound on and no device
        // string.
        setAlert(alertType, alertName, alertOper, idOper, recipient, "", ServiceGPS.mySQL.longGMT(), 1, "");
    }

    public void setAlert(int alertType, String alertName, String alertOper, int idOper) {
        // Same defaults, with the recipient "0".
        setAlert(alertType, alertName, alertOper, idOper, "0", "", ServiceGPS.mySQL.longGMT(), 1, "");
    }

    // Поиск активных
    public boolean newAlerts(int alertType) {
        // True when an unread alert of this type exists for the current session.
        boolean ret = false;
        MyAlert alert;
        for (int i = 0; i < ServiceGPS.myOptions.settingsAlerts.size(); i++) {
            alert = ServiceGPS.myOptions.settingsAlerts.get(i);
            // События от других сессий не учитываем
            if ((alert.recipient.length() == 36 && ((ServiceGPS.myOptions.settingsUUID2.length() == 36 && !alert.recipient.equals(ServiceGPS.myOptions.settingsUUID2))
                    || ServiceGPS.myOptions.settingsUUID2.length() == 0))) continue;
            // The check above skips an alert whose recipient is 36 characters long when the stored
            // second UUID is empty, or is 36 characters long and differs; recipients of any other
            // length, such as "0", are counted.
            if (alert.type == alertType && !alert.read) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Counts alerts of the type, read or not, under the same session filter as newAlerts.
     */
    public int nAlerts(int alertType) {
        int ret = 0;
        MyAlert alert;
        for (int i = 0; i < ServiceGPS.myOptions.settingsAlerts.size(); i++) {
            alert = ServiceGPS.myOptions.settingsAlerts.get(i);
            // События от других сессий не учитываем
            if ((alert.recipient.length() == 36 && ((ServiceGPS.myOptions.settingsUUID2.length() == 36 && !alert.recipient.equals(ServiceGPS.myOptions.settingsUUID2))
                    || ServiceGPS.myOptions.settingsUUID2.length() == 0))) continue;
            // read is not checked here, unlike newAlerts.
            if (alert.type == alertType) {
                ret++;
            }
        }
        return ret;
    }

    // Количество не прочитанных сообщений
    public int nAlerts() {
        // Counts unread alerts of every type under the same session filter.
        int ret = 0;
        MyAlert alert = null;
        for (int i = 0; i < ServiceGPS.myOptions.settingsAlerts.size(); i++) {
            try {
                alert = ServiceGPS.myOptions.settingsAlerts.get(i);
                // События от других сессий не учитываем
                if ((alert.recipient.length() == 36 && ((ServiceGPS.myOptions.settingsUUID2.length() == 36 && !alert.recipient.equals(ServiceGPS.myOptions.settingsUUID2))
                        || ServiceGPS.myOptions.settingsUUID2.length() == 0))) continue;
                // An exception on any entry is swallowed and that entry is skipped, so the count
                // covers the entries that could be read.
                if (alert == null) {
                    continue;
                }
                if (!alert.read) {
                    ret++;
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

    // - Get alert
    public MyAlert getAlert(int notify) {
        // Returns the first alert with this notification id, or null when there is none or the
        // list is empty.
        MyAlert alert = null;
        for (int i = 0; i < ServiceGPS.myOptions.settingsAlerts.size(); i++) {
            alert = ServiceGPS.myOptions.settingsAlerts.get(i);
            if (alert.notify == notify) {
                break;
            }
            // Reset on every non-matching pass, so the last entry checked is not returned by
            // mistake.
            alert = null;
        }
        return alert;
    }

    // Удаление всех активных
    public boolean delAlerts(int alertType) {
        // Removes every alert of the given type in the current session. Each call removes at most
        // one entry and then calls itself to scan again from the start, so the recursion is as
        // deep as the number of alerts removed.
        boolean ret = false;
        MyAlert alert;
        boolean removed = false;
        // i advances only past entries that are kept; after a removal the loop breaks and the
        // recursive call restarts the scan.
        for (int i = 0; i < ServiceGPS.myOptions.settingsAlerts.size(); ) {
            alert = ServiceGPS.myOptions.settingsAlerts.get(i);
            // События от других сессий не учитываем
            if ((alert.recipient.length() == 36 && ((ServiceGPS.myOptions.settingsUUID2.length() == 36 && !alert.recipient.equals(ServiceGPS.myOptions.settingsUUID2))
                    || ServiceGPS.myOptions.settingsUUID2.length() == 0)) || alert.type != alertType) {
                // The session filter is the same as in newAlerts, with a type mismatch added.
                i++;
                continue;
            }
            try {
                ServiceGPS.myOptions.settingsAlerts.remove(i);
            } catch (Exception e) {
            }
            removed = true;
            break;
        }
        if (removed) {
            delAlerts(alertType);
        }
        // The result and the change flag are set whether or not anything was removed.
        ret = true;
        Options.changeAlerts = true;
        return ret;
    }

    // Отметка о том что прочитано
    public boolean readAlert(int notify) {
        // Marks the first alert with this notification id as read and returns true if one was
        // found, even when it was already read.
        boolean ret = false;
        MyAlert alert;
        for (int i = 0; i < ServiceGPS.myOptions.settingsAlerts.size(); i++) {
            alert = ServiceGPS.myOptions.settingsAlerts.get(i);

            // Alerts are matched by notification id alone, with no session filter.
            if (alert.notify != notify) continue;
            // The list is written back and changeAlerts raised only when the state actually
            // changes.
            if (!alert.read) {
                alert.read = true;
                ServiceGPS.myOptions.settingsAlerts.set(i, alert);
                Options.changeAlerts = true;
            }
            ret = true;
            break;
        }
        return ret;
    }

    // Ошибка 2 - Проверка сообщений (события)
    public boolean error2alerts(String data) {
        // Parses a server error reply of at least three lines: a status line, a line of bracketed
        // tags, and text blocks separated by blank lines that pair with the tags by position.
        // Returns false only when the reply starts with "ERROR 1". Fewer lines, or fewer blocks
        // than handled tags, throw.
        boolean ret = true;
        // add is a snapshot taken before the loop; tags appended to settingsAdd inside the loop do
        // not change it, and the recovery checks at the end compare against it.
        String add = ServiceGPS.myOptions.settingsAdd;
        // Carriage returns are dropped first so that "\n" and "\n\n" are the only separators.
        data = data.replaceAll("\r", "");
        // The limit of 3 keeps every line after the second in ss[2], blank-line separators
        // included.
        String[] ss = data.split("\n", 3);
        // Putting a comma after each ']' turns "[dsb][hof]" into "[dsb],[hof]," which splits into
        // "[dsb]" and "[hof]"; the trailing empty piece is dropped by split.
        String[] sb = ss[1].replaceAll("]", "],").split(",");
        // Blocks pair with tags by index: with tags "[dsb][hof]" and text "A\n\nB", block "A"
        // belongs to [dsb] and "B" to [hof].
        String[] sk = ss[2].split("\n\n");
        for (int i = 0; i < sb.length; i++) {
            String alertTitle = "";
            String msg = "";
            // A [dsb] tag raises its alert only if it was not already recorded; it is recorded so
            // the alert is raised once until the tag clears.
            if (sb[i].equals("[dsb]") && add.indexOf("[dsb]") < 0) {
                // Written to settingsAdd, not to the add snapshot.
                ServiceGPS.myOptions.settingsAdd += "[dsb]";
                alertTitle = ServiceGPS.myFunctions.id2String(R.string.alert_noapi);
                msg = sk[i].trim();
                if (msg.length() == 0)
                    msg = ServiceGPS.myFunctions.id2String(R.string.tip_server_off2);
            } else if (sb[i].equals("[aof]") && add.indexOf("[aof]") < 0 && ServiceGPS.myOptions.settingsUUID2.length() > 0) {
                // [aof] and [yof] are never added to settingsAdd here, so they raise their alert
                // again on every reply that carries them, unless the tag is already in
                // settingsAdd; both also need a stored second UUID.
                msg = sk[i].trim();
                if (msg.length() == 0)
                    msg = ServiceGPS.myFunctions.id2String(R.string.tip_server_blc1);
                // Raised directly with its own title, and msg is cleared below so the shared alert
                // at the end of the loop is not raised again.
                setAlert(MyAlert.ALERT_NOTIFY, ServiceGPS.myFunctions.id2String(R.string.tip_server_blc),
                        msg, 0, "0", ServiceGPS.myFunctions.id2String(R.string.mess_bot), ServiceGPS.mySQL.longGMT(), 1, "");
                // Будет отдельный алерт
                msg = "";
            } else if (sb[i].equals("[yof]") && add.indexOf("[yof]") < 0 && ServiceGPS.myOptions.settingsUUID2.length() > 0) {
                // An empty [yof] block gives the generic text; otherwise the block is read as
                // three space-separated parts A B C.
                String blk = sk[i].trim();
                if (blk.length() == 0)
                    msg = ServiceGPS.myFunctions.id2String(R.string.tip_server_blc1);
                else {
                    String msg2 = ServiceGPS.myFunctions.id2String(R.string.tip_server_ban);
                    // From "A B C", the third part fills %device% (or the unknown text when
                    // missing) and "A B" is parsed by string2long and formatted back into %date%.
                    String[] ss2 = blk.split(" ", 3);
                    if (ss2.length > 2 && ss2[2].length() != 0) {
                        msg2 = msg2.replace("%device%", ss2[2]);
                    } else {
                        msg2 = msg2.replace("%device%", ServiceGPS.myFunctions.id2String(R.string.error_unknown1));
                    }
                    // Parts one and two are rejoined with a space, or part one alone when the
                    // block has no second part.
                    blk = ss2[0] + (ss2.length > 1 ? " " + ss2[1] : "");
                    // The parsed time is formatted again by long2String before it fills %date%.
                    long ldate = ServiceGPS.mySQL.string2long(blk);
                    msg2 = msg2.replace("%date%", ServiceGPS.mySQL.long2String(ldate));
                    msg = msg2;
                }
                setAlert(MyAlert.ALERT_NOTIFY, ServiceGPS.myFunctions.id2String(R.string.alert_noauth),
                        msg, 0, "0", ServiceGPS.myFunctions.id2String(R.string.mess_bot), ServiceGPS.mySQL.longGMT(), 1, "");
                // Будет отдельный алерт
                msg = "";
            } else if (sb[i].equals("[hof]") && add.indexOf("[hof]") < 0) {
                // [hof] is recorded like [dsb]; its message appends the block text when one is
                // given.
                ServiceGPS.myOptions.settingsAdd += "[hof]";
                alertTitle = ServiceGPS.myFunctions.id2String(R.string.alert_nohard);
                String blk = sk[i].trim();
                if (blk.length() == 0)
                    msg = ServiceGPS.myFunctions.id2String(R.string.tip_server_blc1);
                else
                    msg = ServiceGPS.myFunctions.id2String(R.string.tip_server_blc2) + ": " + blk + ".";
            }
            // - Сформируем алерты
            if (msg.length() > 0) {
                // Shared alert for [dsb] and [hof]; the cases that raise their own alert leave msg
                // empty.
                setAlert(MyAlert.ALERT_NOTIFY, alertTitle, msg, 0, "0",
                        ServiceGPS.myFunctions.id2String(R.string.mess_bot), ServiceGPS.mySQL.longGMT(), 1, "");
            }
        }
        // Восстановление доступности
        if (ss[1].indexOf("[dsb]") < 0 && add.indexOf("[dsb]") >= 0) {
            // Recovery: a [dsb] recorded before this reply but absent from the current tag line is
            // removed from settingsAdd and an OK alert is raised.
            ServiceGPS.myOptions.settingsAdd = ServiceGPS.myOptions.settingsAdd.replace("[dsb]", "");
            // - Сформируем алерт
            setAlert(MyAlert.ALERT_NOTIFY, ServiceGPS.myFunctions.id2String(R.string.alert_okapi),
                    ServiceGPS.myFunctions.id2String(R.string.tip_normal), 0, "0",
                    ServiceGPS.myFunctions.id2String(R.string.mess_bot), ServiceGPS.mySQL.longGMT(), 1, "");
        }
        // Восстановление доступности
        if (ss[1].indexOf("[hof]") < 0 && add.indexOf("[hof]") >= 0) {
            // Same recovery for [hof], with its own title.
            ServiceGPS.myOptions.settingsAdd = ServiceGPS.myOptions.settingsAdd.replace("[hof]", "");
            // - Сформируем алерт
            setAlert(MyAlert.ALERT_NOTIFY, ServiceGPS.myFunctions.id2String(R.string.alert_okhard),
                    ServiceGPS.myFunctions.id2String(R.string.tip_normal), 0, "0",
                    ServiceGPS.myFunctions.id2String(R.string.mess_bot), ServiceGPS.mySQL.longGMT(), 1, "");
        }
        // substring(0, 7) needs at least seven characters, which the three-line parse above
        // already implies in practice.
        String s = data.substring(0, 7);
        // Only "ERROR 1" counts as failure; any other status, including other error numbers,
        // returns true.
        if (s.equals("ERROR 1")) ret = false;
        return ret;
    }

    // - Наименование браузера
    public String getBrowser() {
        // Fills the five slots of API_BROWSER; the result is the User-Agent that getURL sends.
        String ret = String.format(
                API_BROWSER,
                ServiceGPS.myFunctions.getVersion(true),
                ServiceGPS.myFunctions.getOSVersion(true),
                ServiceGPS.getCPUJNI(),
                ServiceGPS.getAppJNI(true),
                ServiceGPS.getAppJNI(false)
        );
        return ret;
    }

    // - Делаем запрос и получаем результат
    public ConnResult getURL(ConnResult cnr, Integer typeInformer) {
        // Without a filename the response body is returned as text in cnr.result.
        return getURL(cnr, typeInformer, "");
    }

    /**
     * Runs one HTTP request described by cnr and fills cnr.code, cnr.result or cnr.error; with a
     * filename the body is saved to that file instead. Every exception is caught, so the caller
     * must check cnr.error and cnr.code rather than expect a throw.
     */
    public ConnResult getURL(ConnResult cnr, Integer typeInformer, String filename) {
        HttpURLConnection urlConnection = null;
        // Соединение с API
        try {
            URL url;
            // GET sends the parameters in the query string; POST sends them in the body below.
            if (cnr.method.equals("GET")) {
                url = new URL(cnr.address + "?" + cnr.getParam(myContext, typeInformer));
            } else {
                url = new URL(cnr.address);
            }
            // openConnection does not connect yet; the request is sent at getOutputStream or
            // getResponseCode.
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(cnr.method);
            // 30 s for both connecting and each read.
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setRequestProperty("User-Agent", cnr.browser);
            urlConnection.setRequestProperty("Accept-Language", cnr.language);
            urlConnection.setRequestProperty("Date", cnr.date);
            // Redirects are followed, and caching is off so every call reaches the server.
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            // setDoOutput must come before getOutputStream, and for POST the body must be written
            // before getResponseCode is read.
            if (cnr.method.equals("POST")) {
                urlConnection.setDoOutput(true);
                // DataOutputStream.writeBytes writes only the low byte of each char, so the
                // parameter string is sent one byte per character.
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(cnr.getParam(myContext, typeInformer));
                wr.flush();
                wr.close();
            }
            // Stored before the body is read; for error codes getInputStream throws an
            // IOException, which the outer catch turns into cnr.error while the code is kept.
            cnr.code = urlConnection.getResponseCode();
            // An empty or null filename selects the text branch.
            if (filename == null || filename.length() == 0) {
                // Получаем результат
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                // An 8-character buffer on top of the already buffered stream; the body is decoded
                // as UTF-8.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"), 8);

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line ends, so each line is rejoined with "\r\n", the
                    // separator that beginEquals and error2alerts expect.
                    sb.append(line + "\r\n");
                }
                in.close();
                cnr.result = sb.toString();
                // Удаляем мусор
                if (cnr.result.length() >= 6 && cnr.result.substring(0, 6).equals("<br />")) {
                    // When the body starts with "<br />", everything up to and including its last
                    // "<br />" is dropped and only what follows is kept.
                    int pos = cnr.result.lastIndexOf("<br />");
                    if (pos >= 0) {
                        cnr.result = cnr.result.substring(pos + "<br />".length());
                    }
                }
                // Trimmed last, which also removes the final "\r\n" added by the loop.
                cnr.result = cnr.result.trim();
            } else {
                // File download branch: errors here are handled locally, so a failed file write
                // still returns the response code.
                FileOutputStream fos = null;
                try {
                    // An existing file is overwritten by the FileOutputStream, not appended to.
                    File file = new File(filename);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    fos = new FileOutputStream(file);
                    InputStream input = urlConnection.getInputStream();
                    // -1 when the reply gives no length.
                    int contentLength = urlConnection.getContentLength();
                    int bytesRead = 0;
                    byte[] data = new byte[1024];
                    int count;
                    // read returns -1 at the end of the stream; a zero-length read would also end
                    // the loop.
                    while ((count = input.read(data)) > 0) {
                        fos.write(data, 0, count);
                        bytesRead += count;
                    }
                    fos.close();
                    // Файл загружен не полностью (-1: the reply gave no length)
                    if (contentLength >= 0 && bytesRead != contentLength) {
                        // A short or overlong download is deleted, so a file left on disk has the
                        // announced length, or came from a reply that gave no length.
                        file.delete();
                    }
                } catch (IOException e) {
                    // The partial file is removed as well, and the error message replaces
                    // cnr.result as the outcome.
                    cnr.error = e.getMessage();
                    new File(filename).delete(); // a broken download is not kept as the file
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catches URL, connection and read errors; cnr.result keeps whatever it held before
            // the call.
            cnr.error = e.getMessage();
        } finally {
            // Закрываем соединение
            if (urlConnection != null) {
                // Runs on every path, including after errors.
                urlConnection.disconnect();
            }
        }
        return cnr;
    }

    // Сформировать сведения об аккаунте пользователя
    public String account2data(boolean andUUID) {
        // Builds "uuid2;5;login;password;email;expiry;about;sec" from the stored settings; with
        // andUUID false the text starts with ';' so field positions stay the same. The values are
        // not escaped, so a ';' inside any of them adds a field.
        String ret = "";
        if (andUUID) {
            ret += ServiceGPS.myOptions.settingsUUID2;
        }
        // USER_TYPE is always sent as the account type.
        ret += ";" + USER_TYPE;
        ret += ";" + ServiceGPS.myOptions.settingsLogin;
        ret += ";" + ServiceGPS.myOptions.settingsPassw;
        ret += ";" + ServiceGPS.myOptions.settingsEmail;
        ret += ";" + ServiceGPS.myOptions.settingsExpir;
        ret += ";" + ServiceGPS.myOptions.settingsAbout;
        ret += ";" + ServiceGPS.myOptions.settingsSec;
        return ret;
    }

    // - Картинку в сведение об аватаре для запроса
    public String image2data(String data, Bitmap bitmap) {
        // Appends the MIME type, the fixed file name and the Base64 JPEG to data, each after a
        // ';'.
        data += ";" + API_TYPEIMAGE;
        data += ";" + API_NAMEMAGE;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG quality 75; bitmap must not be null.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
        byte[] byte_arr = stream.toByteArray();
        // Base64.DEFAULT inserts line breaks into long output.
        String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
        data += ";" + image_str;
        return data;
    }

    // - Formate thumb2data для отправки аватара в сеть
    public String thumb2data(boolean andUUID2) {
        // Starts with the first UUID, or the second when andUUID2 is set, then adds type, file
        // name and settingsPhoto as stored.
        String ret = "";
        if (!andUUID2) {
            ret += ServiceGPS.myOptions.settingsUUID;
        } else {
            ret += ServiceGPS.myOptions.settingsUUID2;
        }
        ret += ";" + API_TYPEIMAGE;
        ret += ";" + API_NAMEMAGE;
        ret += ";" + ServiceGPS.myOptions.settingsPhoto;
        return ret;
    }

    // - getthumb2data
    public String getThumb2data(String UUID, boolean andDefault, String datatime) {
        // Gives "UUID;default;time" or "UUID;;time", so the time is always the third field.
        String ret = UUID;
        if (andDefault) ret += ";default";
        else ret += ";";
        ret += ";" + datatime;
        return ret;
    }

    // - progress to квант стоимости
    public int progress2qb(int progress, boolean isP0, double baseNumber, double deltaNumber, double maxNumber) {
        // Computes baseNumber * deltaNumber^progress, rounds it, then lowers it to a multiple of
        // ten when it lies in (0, maxNumber]. With base 1.875, delta 2 and progress 3: 15 becomes
        // 10. Values below 10 fall to 0, and values above maxNumber are returned unrounded.
        double max = baseNumber;
        int num = 0;
        // progress 0 gives 0 unless isP0 is set, in which case it gives the rounded base.
        if (progress != 0 || isP0) {
            for (int i = 0; i < progress; i++)
                max = max * deltaNumber;
            // Math.round rounds halves up: 7.5 becomes 8.
            num = (int) Math.round(max);
        }
        // Округление вниз до десятков
        if (num <= maxNumber && num > 0) {
            // Counts down one at a time until the last digit is 0 or num reaches 0: 37 goes
            // through 36 and on to 30.
            String ret;
            // Each pass checks the text of num before decrementing, so a number already ending in
            // 0 is kept.
            do {
                ret = Integer.toString(num);
            } while (!ret.substring(ret.length() - 1).equals("0") && --num > 0);
        }
        return num;
    }

    public int progress2q(int progress, boolean isP0, double baseNumber, double deltaNumber) {
        // Same growth as progress2qb without the rounding to tens; helpCircle uses base 1.875 and
        // delta 2, giving 4, 8, 15, 30 for progress 1 to 4.
        double max = baseNumber;
        int num = 0;
        if (progress != 0 || isP0) {
            for (int i = 0; i < progress; i++)
                max = max * deltaNumber;
            num = (int) Math.round(max);
        }
        return num;
    }

    // - Квант стоимости (баллов) to progress
    public int q2progress(int baseNumber, double baseSum, double deltaSum) {
        // Inverse of progress2q: counts how many multiplications by deltaSum take baseSum to at
        // least baseNumber. Base 15, sum 1.875, delta 2 goes 3.75, 7.5, 15 and returns 3. The loop
        // ends only when baseSum is positive and deltaSum is above 1, or baseSum already reaches
        // baseNumber, which returns 0.
        int num = 0;
        double dbase = baseNumber;
        double dzero = baseSum;
        // A strict less-than, so reaching baseNumber exactly stops the loop.
        while (dzero < dbase) {
            dzero *= deltaSum;
            num++;
        }
        return num;
    }

    // - progress в строку
    public String progress2s(int maxProgress, int progress, String oldText, String text1, String text2) {
        // progress 0 with existing text keeps oldText; below maxProgress gives "progress text1";
        // from maxProgress up gives the whole quotient with text2. With max 60, progress 90 gives
        // "1 text2".
        String ret = oldText;
        // This branch is intentionally empty: ret already holds oldText.
        if (progress == 0 && oldText.length() > 0) {
        } else if (progress < maxProgress) ret = Integer.toString(progress) + " " + text1;
        else ret = Integer.toString(progress / maxProgress) + " " + text2;
        return ret;
    }

    // - Префикс, если строка начинается с char2
    public String prefixIf(String char1, String char2, String txtToDigit, String spaceDel) {
        // Returns char1 + spaceDel + text when the text starts with char2, ignoring case, and
        // spaceDel + text otherwise. prefixIf("x", "ab", "abc", " ") gives "x abc"; prefixIf("x",
        // "ab", "zz", " ") gives " zz".
        String ret = txtToDigit;
        // Any missing argument, or a text shorter than char2, skips the prefix test; the text then
        // gets only spaceDel, or comes back unchanged when spaceDel is null.
        if (char1 == null || char1.length() <= 0 || char2 == null || char2.length() <= 0 || txtToDigit == null
                || spaceDel == null || txtToDigit.length() < char2.length()) {
            if (spaceDel != null) ret = spaceDel + txtToDigit;
        } else {
            // The length check above keeps this substring in range.
            if (txtToDigit.substring(0, char2.length()).equalsIgnoreCase(char2))
                ret = char1 + spaceDel + txtToDigit;
            else {
                if (spaceDel != null) ret = spaceDel + txtToDigit;
            }
        }
        return ret;
    }

    // - Сформировать состояние заявки
    public String getState(int state, boolean status, long stateFrom, long stateUntil, String stateReason) {
        // Builds the status text of a request from its state code, its status flag and its dates;
        // the label texts come from resources.
        String ret = "";
        // Read before the branches, even when it is not used.
        String[] ss = myContext.getResources().getStringArray(R.array.state_values);
        // status false means canceled, or blocked when a reason is given.
        if (!status) {
            // Отмена
            if (stateReason == null || stateReason.length() == 0) {
                // Cancel text is used when no reason is given.
                ret = myContext.getResources().getString(R.string.value_canceled);
            } else {
                // Блокировка
                ret = myContext.getResources().getString(R.string.value_blocked) + " (" + stateReason + ") " + myContext.getResources().getString(R.string.value_from);
                // The from-date follows the label; prefixIf adds its char1 to the label when the
                // formatted date starts with the given letters.
                ret += prefixIf("о", "ср", ServiceGPS.mySQL.long2one(stateFrom), " ");
            }
        } else {
            // The current time from mySQL.longGMT, compared with stateUntil, so both must use the
            // same time base.
            long nowLong = ServiceGPS.mySQL.longGMT();
            // Если заявка уже просрочена, то отдаем просрочку
            if (stateUntil > 0 && stateUntil < nowLong) {
                // A positive stateUntil in the past overrides every state code.
                ret = myContext.getResources().getString(R.string.value_expiration) + " " + myContext.getResources().getString(R.string.value_from);
                ret += prefixIf("о", "ср", ServiceGPS.mySQL.long2one(stateUntil), " ");
            } else {
                // Если публикация, то она же и подразумевается
                if (state == 20) {
                    // заявка будет публиковаться до...
                    ret = myContext.getResources().getString(R.string.value_published) + " " + myContext.getResources().getString(R.string.value_until) + " " + ServiceGPS.mySQL.long2one(stateUntil);
                } else {
                    // Codes map to positions in state_values with gaps: 20 and above use state -
                    // 6, 10 to 19 use state - 3, lower codes use themselves. Code 14 reads entry
                    // 11, code 21 reads entry 15; the array must be long enough for the highest
                    // code.
                    String p = null;
                    // Code 20 never reaches here, as it is handled by the published branch above.
                    if (state >= 20) p = ss[state - 6];
                    else if (state >= 10) p = ss[state - 3];
                    else p = ss[state];
                    ret = p;
                    // Codes 14 and above also show their from-date.
                    if (state >= 14) {
                        ret += " " + myContext.getResources().getString(R.string.value_from);
                        ret += prefixIf("о", "ср", ServiceGPS.mySQL.long2one(stateFrom), " ");
                    }
                }
            }
        }
        return ret;
    }

    // - Сообщение
    public void messageDialog(Context context, String to, String subject, String content, String to_uuid) {
        // Shows a send-message dialog whose Send button validates and queues the message without
        // closing the dialog on an error.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = layoutInflater.inflate(R.layout.dialog_message, null);
        EditText editSubject = view.findViewById(R.id.editSubject);
        // Prefills the subject only when one is given; the content field is prefilled the same way
        // below.
        if (subject != null && subject.length() > 0) editSubject.setText(subject);
        EditText editContent = view.findViewById(R.id.editContent);
        // The content field is null-checked before prefilling.
        if (editContent != null && content != null && content.length() > 0) editContent.setText(content);

        // The positive button gets a null listener here and the real one after show(), because a
        // listener given to the builder closes the dialog on every click.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ServiceGPS.myFunctions.id2String(R.string.mess_to_prefix) + " " + to).setPositiveButton(R.string.dialog_send,
                null).setCancelable(true);
        builder.setView(view);
        final AlertDialog alert = builder.create();
        // getButton returns the button only after show().
        alert.show();
        // This listener replaces the default one, so the dialog stays open until alert.dismiss().
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String subject = editSubject.getText().toString().trim();
                String content = editContent.getText().toString().trim();
                // The message goes to to_uuid when one is given, otherwise to the display name to.
                String messID = (to_uuid.length() > 0 ? to_uuid : to);
                // Both fields are required after trimming.
                if (subject.length() == 0 || content.length() == 0) {
                    ServiceGPS.myFunctions.showToast(R.string.error_all_oblig, 0);
                } else {
                    // messCounter.on() is true while a send is in progress; the user is told to
                    // wait and the dialog stays open.
                    if (ServiceGPS.messCounter.on()) {
                        ServiceGPS.myFunctions.showToast(R.string.tip_sending, 0);
                    } else {
                        // Добавить сообщение
                        if (!ServiceGPS.messCounter.activate(messID + ";" + ServiceGPS.myOptions.settingsUUID2 + ";" + subject + ";" + content)) {
                            // activate receives "target;uuid2;subject;content"; a false result
                            // shows an error and keeps the dialog.
                            ServiceGPS.myFunctions.showToast(R.string.error_oper, -1);
                        } else {
                            // Without internet the message is still accepted; only the toast
                            // differs.
                            if (!ServiceGPS.internet) {
                                ServiceGPS.myFunctions.showToast(R.string.tip_message1, -1);
                            } else {
                                ServiceGPS.myFunctions.showToast(R.string.mess_queue, -1);
                            }
                            // The dialog closes only after the message was accepted.
                            alert.dismiss();
                        }
                    }
                }
            }
        });
    }

    // - Проверить наличие thumb2data
    public boolean existThumb(String UUID, int type) {
        // True when "<cache>/<UUID>_<type>.jpg" exists and is not empty: UUID "abc" and type 1
        // check "abc_1.jpg". An empty UUID or cache directory gives false.
        boolean ret = false;
        if (UUID.length() > 0) {
            String dirTmp = ServiceGPS.myFunctions.externalCashDir(CASH_DIR_THUMB);
            if (dirTmp.length() > 0) {
                // The same file name pattern is used by delThumb and getThumb.
                String filename = dirTmp + "/" + UUID + "_" + type + Operations.THUMB_EXT;
                if (ServiceGPS.myFunctions.fileSize(filename) > 0) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    public boolean existThumb(String UUID) {
        // Type 1 is the default avatar type for the one-argument overloads.
        return existThumb(UUID, 1);
    }

    // - Удалить thumb2data с диска
    public boolean delThumb(String UUID, int type) {
        // Deletes both the .jpg and the .nth marker of this UUID and type; the result reflects
        // only the .jpg deletion.
        boolean ret = false;
        if (UUID.length() > 0) {
            String dirTmp = ServiceGPS.myFunctions.externalCashDir(CASH_DIR_THUMB);
            if (dirTmp.length() > 0) {
                String filename = dirTmp + "/" + UUID + "_" + type + Operations.THUMB_EXT;
                // The .jpg result is kept as the return value.
                ret = ServiceGPS.myFunctions.fileDel(filename);
                // The cache directory is looked up again for the marker file and its result is not
                // used.
                filename = ServiceGPS.myFunctions.externalCashDir(CASH_DIR_THUMB) + "/" + UUID + "_" + type + Operations.NOTHUMB_EXT;
                ServiceGPS.myFunctions.fileDel(filename);
            }
        }
        return ret;
    }

    public boolean delThumb(String UUID) {
        // Type 1 overload.
        return delThumb(UUID, 1);
    }

    // - Вернуть thumb2data с диска, если нет пометить на загрузку
    public Bitmap getThumb(String UUID, View view, int baseImageID, int skipImageID, int type) {
        // Returns the cached avatar for UUID and type, or the skipImageID resource when there is
        // none, and arranges a download when the cache is missing or older than THUMB_LIVE. A
        // fresh .nth marker suppresses downloads for that lifetime.
        Bitmap ret = null;
        if (UUID.length() > 0) {
            String dirTmp = ServiceGPS.myFunctions.externalCashDir(CASH_DIR_THUMB);
            if (dirTmp.length() > 0) {
                // - Кэш аватара вида UUID_type
                String filename = dirTmp + "/" + UUID + "_" + type + Operations.THUMB_EXT;
                // - Пометка о не найденном аватаре вида UUID_type
                String filenothumb = dirTmp + "/" + UUID + "_" + type + Operations.NOTHUMB_EXT;
                // load starts true, so a UUID with neither a .jpg nor a .nth file is always
                // requested.
                boolean load = true;
                String dtn = "";
                // A non-empty .jpg is shown even when stale; staleness only adds a download.
                if (ServiceGPS.myFunctions.fileSize(filename) > 0) {
                    ret = BitmapFactory.decodeFile(filename);
                    long tmillisec = ServiceGPS.myFunctions.fileDate(filename);
                    Date dateObj = new Date();
                    long tlong = dateObj.getTime();
                    // File age in ms, from the file time to now.
                    long ttl = tlong - tmillisec;
                    // Older than five minutes: reuse it now, and pass the file's time as dtn with
                    // the request.
                    if (ttl > Operations.THUMB_LIVE) {
                        load = true;
                        // dtn holds the file's time formatted by long2GMT and goes into the third
                        // field of the thumbnail request.
                        dtn = ServiceGPS.myFunctions.long2GMT(tmillisec);
                    } else {
                        load = false;
                    }
                } else if (ServiceGPS.myFunctions.fileExists(filenothumb)) {
                    // A .nth file with no .jpg: while younger than THUMB_LIVE no request is made
                    // and the skip image is shown.
                    long tmillisec = ServiceGPS.myFunctions.fileDate(filenothumb);
                    Date dateObj = new Date();
                    long tlong = dateObj.getTime();
                    long ttl = tlong - tmillisec;
                    // A stale marker is rewritten empty and load stays true, so a new request goes
                    // out.
                    if (ttl > Operations.THUMB_LIVE) {
                        // Время хранения кэша устарело, но файл не помечаем на удаление, просто запишем пустоту
                        ServiceGPS.myFunctions.fileWrite(filenothumb, "");
                    } else {
                        // A fresh marker: no bitmap and no download.
                        ret = null;
                        load = false;
                    }
                }
                // Отправка на загрузку
                if (load || dtn.length() > 0) {
                    // Нет Интернета или заняты потоки API
                    if (!ServiceGPS.internet || ServiceGPS.workAPI >= ServiceGPS.MAX_WORK_API) {
                        // Queued in listThumbs when there is no internet or ServiceGPS.workAPI has
                        // reached MAX_WORK_API; the view and image ids travel with it so the
                        // queued entry can later update the same view.
                        MyLoadImage loadImage = new MyLoadImage(UUID, view, baseImageID, skipImageID, type);
                        listThumbs.add(loadImage);
                    } else {
                        // A final copy for the runnable, since dtn is reassigned above.
                        String dtn2 = dtn;
                        // The ThreadAPI is created on the main Looper and then run on a new
                        // background thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // FROM_API_GETTHUMB with "UUID;;time", so this request never asks
                                // for the default image.
                                ThreadAPI threadAPI = new ThreadAPI(myContext, FROM_API_GETTHUMB, getThumb2data(UUID, false, dtn2), view, baseImageID, skipImageID, type);
                                new Thread(threadAPI).start();
                            }
                        });
                    }
                }
            }
        }
        // Fallback for every case without a cached bitmap, including an empty UUID.
        if (ret == null)
            ret = BitmapFactory.decodeResource(myContext.getResources(), skipImageID);
        return ret;
    }

    public Bitmap getThumb(String UUID, View view, int baseImageID, int skipImageID) {
        return getThumb(UUID, view, baseImageID, skipImageID, 1);
    }

    // - Вернуть thumb2data с диска или null, если его нет (без doLoad ставится в очередь на загрузку)
    public Bitmap getThumb(String UUID, int type, boolean doLoad) {
        // Reads only the .jpg, ignoring its age and any .nth marker. doLoad false queues a
        // MyLoadImage, without a view, when the file is missing; doLoad true queues nothing.
        Bitmap ret = null;
        if (UUID.length() > 0) {
            String dirTmp = ServiceGPS.myFunctions.externalCashDir(CASH_DIR_THUMB);
            if (dirTmp.length() > 0) {
                // Same file naming as the other thumbnail methods.
                String filename = dirTmp + "/" + UUID + "_" + type + Operations.THUMB_EXT;
                if (ServiceGPS.myFunctions.fileSize(filename) > 0) {
                    ret = BitmapFactory.decodeFile(filename);
                } else {
                    ret = null;
                }
                // The inverted flag matches the overload's comment: without doLoad the missing
                // avatar is queued.
                if (!doLoad && ret == null) {
                    MyLoadImage loadImage = new MyLoadImage(UUID, null, 0, 0);
                    listThumbs.add(loadImage);
                }
            }
        }
        return ret;
    }

    // Отправить на загрузку аватарку
    public boolean loadThumb(String UUID, View view, int baseImageID, int skipImageID) {
        // Queues a MyLoadImage for the UUID unless one with the same UUID is already in
        // listThumbs; the return value stays false.
        boolean ret = false;
        if (UUID.length() > 0) {
            boolean queued = false;
            // The whole list is scanned even after a match.
            for (MyLoadImage image : listThumbs) if (image.UUID.equals(UUID)) queued = true;
            if (!queued) {
                MyLoadImage loadImage = new MyLoadImage(UUID, view, baseImageID, skipImageID);
                listThumbs.add(loadImage);
            }
        }
        return ret;
    }

    // - Получить состояние
    public String getUstate(String UUID, View view) {
        // Returns the cached state text of a user (or "") and requests a fresh copy when the file
        // is missing or older than THUMB_LIVE. Unlike getThumb, a stale file is still returned as
        // the current value.
        String ret = "";
        if (UUID.length() > 0) {
            String dirTmp = ServiceGPS.myFunctions.externalCashDir(CASH_DIR_THUMB);
            if (dirTmp.length() > 0) {
                // State files are named "<UUID>.ust" in the thumbnail directory, with no type
                // part.
                String filename = dirTmp + "/" + UUID + Operations.STATE_EXT;
                String tmpRet = "";
                boolean load = true;
                String dtn = "";
                // An empty or missing file leaves tmpRet "" and load true.
                if (ServiceGPS.myFunctions.fileSize(filename) > 0) {
                    // The stored text is read before its age is checked, so stale content is still
                    // returned below.
                    tmpRet = ServiceGPS.myFunctions.fileRead(filename);
                    long tmillisec = ServiceGPS.myFunctions.fileDate(filename);
                    Date dateObj = new Date();
                    long tlong = dateObj.getTime();
                    long ttl = tlong - tmillisec;
                    // Same five-minute lifetime as the avatars.
                    if (ttl > Operations.THUMB_LIVE) {
                        load = true;
                        dtn = ServiceGPS.myFunctions.long2GMT(tmillisec);
                    } else {
                        load = false;
                    }
                } else tmpRet = "";
                // Отправка на загрузку
                if (load || dtn.length() > 0) {
                    // Нет Интернета или заняты потоки API
                    if (!ServiceGPS.internet || ServiceGPS.workAPI >= ServiceGPS.MAX_WORK_API) {
                        // listUstates holds each UUID only once.
                        if (!listUstates.contains(UUID)) {
                            listUstates.add(UUID);
                        }
                    } else {
                        // The request runs on a new thread started from the main Looper, with type
                        // FROM_API_GETUSTATE and the bare UUID as data.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ThreadAPI threadAPI = new ThreadAPI(myContext, FROM_API_GETUSTATE, UUID, view, 0);
                                // This request turns off its counter through setUseCounter(false).
                                threadAPI.setUseCounter(false);
                                // A progress indicator is used only while UserDetailDialog.view is
                                // non-null.
                                if (UserDetailDialog.view != null) threadAPI.setProgress(true);
                                new Thread(threadAPI).start();
                            }
                        });
                    }
                }
                // Whatever was on disk, possibly stale or empty.
                ret = tmpRet;
            }
        }
        return ret;
    }

    // - transport на сообщение в сеть
    public String data2trans(String UUID_user, int trans_vehicle, int trans_mark, String model, int trans_kipp,
                             int trans_motor, float capacity, int year, int color, String im_trans_have,
                             String have_other) {
        // Joins the transport fields with ';' in a fixed order and appends the current time from
        // mySQL.date2String as the twelfth field; a ';' inside model or the text fields would add
        // fields.
        String ret = "";
        Date dateObj = new Date();
        // The date is taken at call time, not passed in.
        String mysqlDate = ServiceGPS.mySQL.date2String(dateObj);
        // UUID, vehicle type and mark come first, in that order.
        ret += UUID_user + ";" + trans_vehicle + ";" + trans_mark;
        ret += ";" + model + ";" + trans_kipp + ";" + trans_motor + ";" + capacity + ";" + year + ";" + color;
        ret += ";" + im_trans_have + ";" + have_other;
        // The time is the last field.
        ret += ";" + mysqlDate;
        return ret;
    }

    // - содержит "ids" string ids and data lines and return inserted or updated ids
    public String markers2db(String ids, String data, int state) {
        // Stores marker records into the markers table. ids and data pair by position: ids "5,0"
        // with data "A\r\n\r\nB" updates row 5 from A and inserts B. Returns the ids handled as a
        // comma list, such as "5,12".
        String ret = "";
        if (ids != null && ids.length() > 0 && data != null && data.length() > 0) {
            // Records are separated by a blank line.
            String[] sq = data.split("\r\n\r\n");
            String[] sids = ids.split(",");
            int maxq = sq.length;
            // Extra ids or extra records beyond the shorter list are ignored.
            if (sids.length < maxq) maxq = sids.length;
            for (int i = 0; i < maxq; i++) {
                String line = sq[i];
                // A non-numeric id throws NumberFormatException, which is not caught here.
                int currID = Integer.parseInt(sids[i]);
                if (line != null && line.length() > 0) {
                    // The limit of 30 keeps any further ';' inside the last field.
                    String[] fields = line.split(";", 30);
                    // hards заполнить
                    if (fields[2].length() == 0) fields[2] = ServiceGPS.getDeviceIdJNI();
                    // A positive id updates that row; 0 or a negative id inserts a new one.
                    if (currID > 0) {
                        // update
                        String query = ServiceGPS.mySQL.csv2update(fields, "sqlight_markers_add.sql", "markers", "uuid", "content", state, currID);
                        // An update's id is reported only when the query succeeds.
                        if (ServiceGPS.mySQL.queryTransaction(query)) {
                            if (ret.length() > 0) ret += ",";
                            ret += currID;
                        }
                    } else {
                        // insert
                        String query = ServiceGPS.mySQL.csv2insert(fields, "sqlight_markers_add.sql", "markers", "uuid", "content", state);
                        // The insert's returned id is appended whatever its value.
                        int retid = ServiceGPS.mySQL.queryLastInsert(query);
                        // Ids are comma-separated without spaces.
                        if (ret.length() > 0) ret += ",";
                        ret += retid;
                    }
                }
            }
        }
        return ret;
    }

    // - rMapPoints to db
    public boolean markersPoints2db(int currID, String data, int state) {
        // Writes route point records inside one transaction and returns true only when every
        // record was written. With currID > 0 each record updates that same row; otherwise each
        // record is inserted.
        boolean ret = false;
        if (data != null && data.length() > 0) {
            // Records are separated by a blank line, as in markers2db.
            String[] sq = data.split("\r\n\r\n");
            // The transaction is opened before the loop and closed after it in every case.
            ServiceGPS.mySQL.beginTransactionNA();
            for (int i = 0; i < sq.length; i++) {
                // Limited to 15 fields, so extra ';' stay in the last one.
                String[] ss = sq[i].trim().split(";", 15);
                // An empty third field is filled with the device id before the query is built.
                if (ss[2].length() == 0) ss[2] = ServiceGPS.getDeviceIdJNI();
                String ca = "";
                if (currID > 0) {
                    // The column range given to csv2update runs from uuid to state, narrower than
                    // the range markers2db uses.
                    ca = ServiceGPS.mySQL.csv2update(ss, "sqlight_markers_add.sql", "markers", "uuid", "state", state, currID);
                    ret = ServiceGPS.mySQL.query(ca);
                    // The first failure stops the loop with ret false.
                    if (!ret) break;
                } else {
                    ca = ServiceGPS.mySQL.csv2insert(ss, "sqlight_markers_add.sql", "markers", "uuid", "state", state);
                    ret = ServiceGPS.mySQL.query(ca);
                    if (!ret) break;
                }
                // Reached only after a successful query.
                ret = true;
            }
            // setTransactionNA is called only when all records succeeded; endTransaction runs
            // either way.
            if (ret) ServiceGPS.mySQL.setTransactionNA();
            // Closes the transaction opened above, whether or not it was marked.
            ServiceGPS.mySQL.endTransaction();
        }
        return ret;
    }

    // - Добавить пользователей to db in rUsers to db
    public int user2db(String data) {
        // Inserts or updates one user row from "uuid;...", matching by uuid; returns the row id,
        // the inserted id, or 0 when data is empty or the update fails.
        int ret = 0;
        if (data != null && data.length() > 0) {
            // At most 7 fields, so extra ';' stay in the last field.
            String[] ss = data.split(";", 7);
            // Проверка наличия
            int id = ServiceGPS.mySQL.getIntNA("SELECT _id FROM users WHERE uuid=" + DatabaseUtils.sqlEscapeString(ss[0]));
            // The uuid is escaped for the lookup query.
            if (id > 0) {
                String ca = ServiceGPS.mySQL.csv2update(ss, "sqlight_users_add.sql", "users", "uuid", "datestart", 0, id);
                // A failed update returns 0.
                if (ServiceGPS.mySQL.queryTransaction(ca)) ret = id;
            } else {
                String ca = ServiceGPS.mySQL.csv2insert(ss, "sqlight_users_add.sql", "users", "uuid", "datestart", 0);
                // The insert reports the id that queryLastInsert returns.
                ret = ServiceGPS.mySQL.queryLastInsert(ca);
            }
        }
        return ret;
    }

    // - Добавить transport2db в rTransport2db to db
    public int trans2db(String data, String dataHard, int typeTrans) {
        // Inserts or updates one transport row from a 13-field line (indices 0 to 12) and returns
        // its id. Fewer than 13 fields throw ArrayIndexOutOfBoundsException.
        int ret = 0;
        if (data != null && data.length() > 0) {
            String ca = "";
            // A missing device string is replaced by this device's id.
            if (dataHard == null || dataHard.length() == 0) {
                dataHard = ServiceGPS.getDeviceIdJNI();
            }
            // The limit of 13 keeps extra ';' inside field 12, the edit date.
            String[] ss = data.split(";", 13);
            // Дата изменения из данных, иначе текущая
            long dateEdit = 0;
            // Field 12, the edit date, is parsed when present; otherwise the current time is used.
            if (ss[12].trim().length() > 0) {
                dateEdit = ServiceGPS.mySQL.string2long(ss[12].trim());
            } else {
                // Текущий
                dateEdit = ServiceGPS.mySQL.now2long();
            }
            int id = 0;
            // Only a 36-character uuid is looked up; any other uuid always inserts a new row.
            if (ss[0].length() == 36) {
                id = ServiceGPS.mySQL.getIntNA("SELECT _id FROM trans WHERE uuid=" + DatabaseUtils.sqlEscapeString(ss[0]));
            }
            // Field 9 fills im_trans_have and field 10 fills have_other, in both statements.
            if (id > 0) {
                // Every text value is escaped through DatabaseUtils.sqlEscapeString; state and
                // dateedit are numbers.
                ca = "UPDATE trans" +
                        " SET uuid=" + DatabaseUtils.sqlEscapeString(ss[0]) +
                        ", hards=" + DatabaseUtils.sqlEscapeString(dataHard) +
                        ", state=" + typeTrans +
                        ", id_trans_vehicle=" + DatabaseUtils.sqlEscapeString(ss[1]) +
                        ", id_trans_mark=" + DatabaseUtils.sqlEscapeString(ss[2]) +
                        ", model=" + DatabaseUtils.sqlEscapeString(ss[3]) +
                        ", id_trans_kipp=" + DatabaseUtils.sqlEscapeString(ss[4]) +
                        ", id_trans_motor=" + DatabaseUtils.sqlEscapeString(ss[5]) +
                        ", capacity=" + DatabaseUtils.sqlEscapeString(ss[6]) +
                        ", year=" + DatabaseUtils.sqlEscapeString(ss[7]) +
                        ", id_trans_color=" + DatabaseUtils.sqlEscapeString(ss[8]) +
                        ", have_other=" + DatabaseUtils.sqlEscapeString(ss[10]) +
                        ", im_trans_have=" + DatabaseUtils.sqlEscapeString(ss[9]) +
                        ", images=" + DatabaseUtils.sqlEscapeString(ss[11]) +
                        ", dateedit=" + dateEdit +
                        " WHERE _id=" + id;
                // A failed update returns 0.
                if (ServiceGPS.mySQL.queryTransaction(ca)) ret = id;
            } else {
                // The column list order must match the VALUES order below.
                ca = "INSERT INTO trans" +
                        " (uuid, hards, state, id_trans_vehicle, id_trans_mark, model, id_trans_kipp, id_trans_motor, capacity, year, id_trans_color, have_other, im_trans_have, images, dateedit) " +
                        "VALUES (" + DatabaseUtils.sqlEscapeString(ss[0]) +
                        ", " + DatabaseUtils.sqlEscapeString(dataHard) +
                        ", " + typeTrans +
                        ", " + DatabaseUtils.sqlEscapeString(ss[1]) +
                        ", " + DatabaseUtils.sqlEscapeString(ss[2]) +
                        ", " + DatabaseUtils.sqlEscapeString(ss[3]) +
                        ", " + DatabaseUtils.sqlEscapeString(ss[4]) +
                        ", " + DatabaseUtils.sqlEscapeString(ss[5]) +
                        ", " + DatabaseUtils.sqlEscapeString(ss[6]) +
                        ", " + DatabaseUtils.sqlEscapeString(ss[7]) +
                        ", " + DatabaseUtils.sqlEscapeString(ss[8]) +
                        ", " + DatabaseUtils.sqlEscapeString(ss[10]) +
                        ", " + DatabaseUtils.sqlEscapeString(ss[9]) +
                        ", " + DatabaseUtils.sqlEscapeString(ss[11]) +
                        ", " + dateEdit + ")";
                // The insert returns the id given by queryLastInsert.
                ret = ServiceGPS.mySQL.queryLastInsert(ca);
            }
        }
        return ret;
    }

    // - Получить список пользователей с условием
    public Cursor userGet(String where) {
        // where is a raw SQL fragment, and an empty one returns all rows; callers must escape any
        // values they put in it. transGet, markerGet and messGet follow the same rule.
        if (where.length() > 0) where = " WHERE " + where;
        String s = "SELECT * FROM users" + where;
        return ServiceGPS.mySQL.getQuery(s);
    }

    // - Получить список транспорта
    public Cursor transGet(String where) {
        // Same pattern for the trans table.
        if (where.length() > 0) where = " WHERE " + where;
        String s = "SELECT * FROM trans" + where;
        return ServiceGPS.mySQL.getQuery(s);
    }

    // - Наименование транспорта для заявки
    public String transportName(int id, boolean param) {
        // Builds a display name such as "<vehicle> <mark> <model>" for a transport row; unknown
        // rows give the unknown text, and ids -1, -2 and -3 give fixed labels.
        String ret = ServiceGPS.myFunctions.id2String(R.string.value_unknown);
        // Positive ids are looked up in the database; 0 and other negative ids keep the unknown
        // text.
        if (id > 0) {
            try {
                Cursor c = transGet("_id=" + id);
                while (c.moveToNext()) {
                    String str = "";
                    try {
                        // Vehicle type 3 reads marks from hMarkAuto, 2 from hMarkMoto, 1 from
                        // hMarkVelo; other types get no mark part.
                        int id_trans_vehicle = c.getInt(c.getColumnIndex("id_trans_vehicle"));
                        int id_trans_mark = c.getInt(c.getColumnIndex("id_trans_mark"));
                        String tname = c.getString(c.getColumnIndex("model"));
                        // param adds the vehicle type name from the trans_vehicle array in front.
                        if (param) {
                            str = ServiceGPS.myFunctions.a2string(id_trans_vehicle, R.array.trans_vehicle) + " ";
                        }
                        // Vehicle 3 and mark 7 mapped to "M", with model "X" and param false,
                        // gives "M X".
                        if (id_trans_vehicle == 3) {
                            str += hMarkAuto.get(id_trans_mark) != null ? hMarkAuto.get(id_trans_mark) : ret;
                        } else if (id_trans_vehicle == 2) {
                            str += hMarkMoto.get(id_trans_mark) != null ? hMarkMoto.get(id_trans_mark) : ret;
                        } else if (id_trans_vehicle == 1) {
                            str += hMarkVelo.get(id_trans_mark) != null ? hMarkVelo.get(id_trans_mark) : ret;
                        }
                        // str is built from non-null pieces, so this null check does not change
                        // it.
                        if (str == null) str = ret;
                        // The model is appended only when present.
                        if (tname != null && tname.length() > 0) {
                            str += " " + tname;
                        }
                        ret = str;
                    } catch (Exception e) {
                    }
                }
                c.close();
            } catch (Exception e) {
            }
        } else if (id == -1) {
            // The negative ids map to the foot, public and scooter labels, in that order.
            ret = ServiceGPS.myFunctions.id2String(R.string.dialog_foot);
        } else if (id == -2) {
            ret = ServiceGPS.myFunctions.id2String(R.string.dialog_public);
        } else if (id == -3) {
            ret = ServiceGPS.myFunctions.id2String(R.string.dialog_scooter);
        }
        return ret;
    }

    // - Получить список точек с условием
    public Cursor markerGet(String where) {
        // Same raw-where pattern for the markers table.
        if (where.length() > 0) where = " WHERE " + where;
        String s = "SELECT * FROM markers" + where;
        return ServiceGPS.mySQL.getQuery(s);
    }

    // - Найти метку на карте
    public MyItem findMarker(int _id) {
        // Finds the cluster item whose tag equals the row _id as a string, or null; items whose
        // getTag throws are skipped.
        MyItem ret = null;
        MyItem item = null;
        for (int i = 0; i < mapItems.size(); i++) {
            try {
                item = mapItems.get(i);
                // Tags are compared as strings, so "7" matches _id 7.
                if (item.getTag().equals(String.valueOf(_id))) {
                    ret = item;
                    break;
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

    // - Найти свои
    public Marker findMarkerMy(int _id) {
        // Same lookup over the user's own markers; a Marker without a tag throws, and that entry
        // is skipped.
        Marker ret = null;
        Marker item = null;
        for (int i = 0; i < mapMarkersMy.size(); i++) {
            try {
                item = mapMarkersMy.get(i);
                if (item.getTag().equals(String.valueOf(_id))) {
                    ret = item;
                    break;
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

    // строки данных меток на карту
    public void marker2map(String ids, String data, boolean isMy) {
        // Draws several marker records, pairing ids and blank-line-separated records by position
        // as markers2db does.
        if (ids != null && ids.length() > 0 && data != null && data.length() > 0) {
            String[] sm = ids.split(",");
            String[] sq = data.split("\r\n\r\n");
            // Extra ids or extra records are ignored.
            int maxq = sq.length;
            if (sm.length < maxq) maxq = sm.length;
            for (int i = 0; i < maxq; i++) {
                // Integer.valueOf throws on a non-numeric id, which stops the loop.
                marker2map(Integer.valueOf(sm[i]), sq[i], isMy);
            }
        }
    }

    // id и строку на карту
    public void marker2map(int _id, String line, boolean isMy) {
        // Draws or updates one marker from its text record. Fields used: 3 (the value "0" is drawn
        // as inactive), 6 latitude, 7 longitude, 9 end date, 12 one-based help type, 16 snippet,
        // and 28, whose non-empty value skips the date test. Any error is swallowed, so a bad
        // record draws nothing.
        if (line != null && line.length() > 0) {
            // Up to 30 fields; a record with fewer than 29 throws at ss[28] for the user's own
            // markers, caught below only for the later steps.
            String[] ss = line.split(";", 30);
            // The end date text is parsed with string2long and compared with the current time from
            // longGMT.
            long datenow = ServiceGPS.mySQL.string2long(ss[9]);
            long nowLong = ServiceGPS.mySQL.longGMT();
            int marker = 0;
            // Other users' markers always use the active icon set and are never marked as expired.
            if (!isMy) {
                // The stored type is one-based: ss[12] "2" gives n 1 and the medicine icon; "1"
                // gives the default icon.
                marker = n2helpType(Integer.valueOf(ss[12]) - 1);
            } else {
                // Метка выключена или просрочена
                if (ss[3].equals("0") || (ss[28].length() == 0 && nowLong > datenow)) {
                    // не активная
                    marker = R.mipmap.marker_empty_my;
                    // Inactive own markers are remembered so expireMarkers skips them when it
                    // looks for the next expiry.
                    if (!myMarkerExpire.contains(String.valueOf(_id))) {
                        myMarkerExpire.add(String.valueOf(_id));
                    }
                } else {
                    // активная
                    marker = n2helpTypeMy(Integer.valueOf(ss[12]) - 1);
                    // An active marker leaves the expired list again.
                    if (myMarkerExpire.contains(String.valueOf(_id))) {
                        try {
                            myMarkerExpire.remove(String.valueOf(_id));
                        } catch (Exception e) {
                        }
                    }
                }
            }
            try {
                // The user's own markers are changed in place; other users' markers go through the
                // cluster manager.
                if (isMy) {
                    // Own markers are matched by their tag, which holds the row _id.
                    Marker item = findMarkerMy(_id);
                    if (item == null) {
                        // Добавляем
                        Location loc = new Location("");
                        // New markers go through MainActivity.addMarker with the type name as
                        // title and field 16 as snippet.
                        loc.setLatitude(Double.valueOf(ss[6]));
                        loc.setLongitude(Double.valueOf(ss[7]));
                        // The title is the help_type entry at the zero-based type index.
                        MainActivity.addMarker(ServiceGPS.myFunctions.a2string(Integer.valueOf(ss[12]) - 1, R.array.help_type), ss[16], loc, false, marker, String.valueOf(_id), isMy);
                    } else {
                        // Заменяем на новый, иначе не обновиться
                        item.setIcon(BitmapDescriptorFactory.fromResource(marker));
                        // Меняем местоположение
                        item.setPosition(new LatLng(Double.valueOf(ss[6]), Double.valueOf(ss[7])));
                        // The existing marker keeps its identity; only icon, position, title and
                        // snippet change.
                        item.setTitle(ServiceGPS.myFunctions.a2string(Integer.valueOf(ss[12]) - 1, R.array.help_type));
                        item.setSnippet(ss[16]);
                    }
                } else {
                    // Other users' markers are looked up in mapItems by tag.
                    MyItem item = findMarker(_id);
                    if (item == null) {
                        // Добавляем
                        Location loc = new Location("");
                        loc.setLatitude(Double.valueOf(ss[6]));
                        loc.setLongitude(Double.valueOf(ss[7]));
                        MainActivity.addMarker(ServiceGPS.myFunctions.a2string(Integer.valueOf(ss[12]) - 1, R.array.help_type), ss[16], loc, false, marker, String.valueOf(_id), isMy);
                    } else {
                        // Cluster items are replaced rather than edited, so a full MyItem is built
                        // to compare against the current one.
                        MarkerOptions markerOptions = new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(marker))
                                .position(new LatLng(Double.valueOf(ss[6]), Double.valueOf(ss[7])))
                                .title(ServiceGPS.myFunctions.a2string(Integer.valueOf(ss[12]) - 1, R.array.help_type))
                                .snippet(ss[16]);
                        // The icon resource is stored in the item so compare can take it into
                        // account.
                        MyItem item2 = new MyItem(markerOptions, String.valueOf(_id), marker);
                        // Так как масса меток, если новая не равна теекущей на карте, то только в этом случае заменим на новую
                        if (!item2.compare(item)) {
                            // Only a changed item is replaced, to avoid re-clustering for every
                            // unchanged marker.
                            MainActivity.mClusterManager.removeItem(item);
                            mapItems.remove(item);
                            // - Добавляем метку
                            MainActivity.mClusterManager.addItem(item2);
                            mapItems.add(item2);
                            // cluster() runs here and again below, so a replacement is clustered
                            // twice.
                            MainActivity.mClusterManager.cluster();
                        }
                    }
                    // Runs for every record of other users, changed or not.
                    MainActivity.mClusterManager.cluster();
                }
            } catch (Exception e) {
            }
        }
    }

    // - маркер из базы в текстовую строку
    public String markerDb2line(int _id) {
        // Returns the text record of the marker with this _id, or "" when there is no such row.
        String ret = "";
        // The id is concatenated into the where clause.
        Cursor c = markerGet("_id=" + _id);
        if (c != null) {
            if (c.moveToNext()) {
                ret = markerCursor2line(c);
            }
            c.close();
        }
        return ret;
    }

    // - маркер из базы в текстовую строку
    public String markerCursor2line(Cursor c) {
        // Turns the current cursor row into a text record, through a MyData built from the markers
        // template, with the fields from uuid to content.
        String ret = "";
        if (c != null) {
            // The same template file as the inserts and updates in markers2db.
            MyData dt = new MyData("sqlight_markers_add.sql", "_id", "state");
            dt.fromCursor(c);
            // The range from uuid to content is the same range markers2db writes.
            ret = dt.toLine("uuid", "content");
        }
        return ret;
    }

    public void markers2map(String where, boolean isMy) {
        // Without update, the updateMarkers flags are left alone.
        markers2map(where, isMy, false);
    }

    /**
     * Redraws every marker row matching where, recomputes the next expiry and optionally raises an
     * update flag. The work runs in a message on the main Looper, so it happens after the caller
     * returns, never during the call.
     */
    public void markers2map(String where, boolean isMy, boolean update) {
        // An anonymous Handler subclass whose handleMessage does all the work.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Queried inside the handler, so the rows reflect the database when the message
                // runs.
                Cursor c = markerGet(where);
                if (c != null) {
                    while (c.moveToNext()) {
                        try {
                            int id = c.getInt(c.getColumnIndex("_id"));
                            String line = markerCursor2line(c);
                            marker2map(id, line, isMy);
                        } catch (Exception e) {
                            e.getLocalizedMessage();
                        }
                    }
                    c.close();
                    // Called through ServiceGPS.myOperations, which may be a different instance
                    // from this one.
                    ServiceGPS.myOperations.expireMarkers(isMy);
                    // update true raises updateMyMarkers for own markers or updateMarkers for
                    // others; a null cursor raises neither.
                    if (isMy && update) {
                        Operations.updateMyMarkers = true;
                    } else if (!isMy && update) {
                        Operations.updateMarkers = true;
                    }
                }
            }
        };
        // A zero delay still queues the message behind whatever the main thread is already
        // handling.
        handler.sendEmptyMessageDelayed(0, 0);
    }

    // Проводим экспирацию
    public void actualMarkers() {
        // Removes other users' markers that are gone or expired from the map and redraws the rest;
        // acualiseExpire stops a second call from posting again before the first runnable has run.
        if (!acualiseExpire) {
            acualiseExpire = true;
            // Posted to the main Looper because it touches the cluster manager.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Удаляем с карты отсутствующие
                        long nowLong = ServiceGPS.mySQL.longGMT();
                        // Selects foreign markers: device string not ours, not linked to another
                        // marker (markers_uuid empty), not owned by the stored second UUID, and
                        // not yet expired. The inline "N=0 OR 'uuid'!=user_uuid" test matches
                        // every row when no second UUID is stored, since N is its length.
                        String ids = ServiceGPS.mySQL.getValues("markers", "_id", "(hards!='" + ServiceGPS.getDeviceIdJNI() + "' AND markers_uuid='' AND ("
                                + ServiceGPS.myOptions.settingsUUID2.length() + "=0 OR '" + ServiceGPS.myOptions.settingsUUID2 + "'!=user_uuid) AND dateend>" + nowLong + ")", ",");
                        // Every cluster item whose id is not in this list is removed from the map.
                        ServiceGPS.myOperations.delMarkersNo(ids);
                        // The redraw query has no dateend test, so expired rows are drawn as well.
                        ServiceGPS.myOperations.markers2map("hards!='" + ServiceGPS.getDeviceIdJNI() + "' AND markers_uuid='' AND ("
                                + ServiceGPS.myOptions.settingsUUID2.length() + "=0 OR '" + ServiceGPS.myOptions.settingsUUID2 + "'!=user_uuid)", false);
                    } catch (Exception e) {
                    } finally {
                        // Cleared before the posted markers2map runs, since that work is queued as
                        // its own message.
                        acualiseExpire = false;
                    }
                }
            });
        }
    }

    public void actualMyMarkers() {
        // Same guarded pattern for the user's own markers: those created on this device or owned
        // by the stored second UUID.
        if (!acualiseMyExpire) {
            acualiseMyExpire = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Удаляем с карты отсутствующие
                        String ids = ServiceGPS.mySQL.getValues("markers", "_id",
                                "(hards='" + ServiceGPS.getDeviceIdJNI() + "' OR (" + ServiceGPS.myOptions.settingsUUID2.length() + ">0 AND '" + ServiceGPS.myOptions.settingsUUID2
                                        + "'=user_uuid) AND markers_uuid='')", ",");
                        // delMarkersMyNo removes nothing when ids fails myFunctions.str, so an
                        // empty result keeps every own marker on the map.
                        ServiceGPS.myOperations.delMarkersMyNo(ids);
                        // No dateend test here, so expired own markers stay and marker2map draws
                        // them with the inactive icon. By SQL precedence, the markers_uuid='' test
                        // binds only to the user_uuid branch.
                        ServiceGPS.myOperations.markers2map("(hards='" + ServiceGPS.getDeviceIdJNI() + "' OR (" + ServiceGPS.myOptions.settingsUUID2.length() + ">0 AND '"
                                + ServiceGPS.myOptions.settingsUUID2 + "'=user_uuid) AND markers_uuid='')", true);
                    } catch (Exception e) {
                    } finally {
                        // Cleared once the posted query and deletions are done.
                        acualiseMyExpire = false;
                    }
                }
            });
        }
    }

    // Ищет минимальное время просрочки
    public void expireMarkers(boolean isMy) {
        // Ищем ближайший просрочку
        if (isMy) {
            // Свои точки
            String not = myMarkerExpire.toString();
            // ArrayList.toString gives "[3, 8]"; dropping the brackets gives "3, 8" for the NOT IN
            // list, and an empty list gives "" and no clause.
            not = not.substring(1, not.length() - 1);
            String notq = "";
            // Own markers already shown as expired are left out, so the search finds the next one
            // to expire.
            if (not.length() > 0) notq = " AND _id NOT IN (" + not + ")";
            // LIMIT 1 on ascending dateend returns the earliest end date.
            String s = "SELECT dateend FROM markers"
                    + " WHERE markers_uuid='' AND (hards='" + ServiceGPS.getDeviceIdJNI()
                    + "' OR (" + ServiceGPS.myOptions.settingsUUID2.length() + ">0 AND '" + ServiceGPS.myOptions.settingsUUID2 + "'=user_uuid))" + notq
                    + " ORDER BY dateend ASC LIMIT 1";
            // The earliest end date, with 0 meaning none found.
            long dateendLong = ServiceGPS.mySQL.getLongNA(s);
            // Updated only when the found date differs from the stored one; an unchanged date
            // keeps myMinExpireBefore as it was.
            if (dateendLong > 0 && dateendLong != myMinExpire) {
                myMinExpire = dateendLong;
                // With an expiry 20 minutes ahead, myMinExpireBefore is set 15 minutes ahead; when
                // less than five minutes remain, it becomes -1.
                if (myMinExpire - BEFORE_EXPIRE_MARKER > ServiceGPS.mySQL.longGMT()) {
                    myMinExpireBefore = myMinExpire - BEFORE_EXPIRE_MARKER;
                } else myMinExpireBefore = -1;
            } else if (dateendLong == 0) {
                // No candidate: both values become -1.
                myMinExpire = -1;
                myMinExpireBefore = -1;
            }
        } else {
            // Same search for other users' markers, with no exclusion list and no warning time.
            String s = "SELECT dateend FROM markers"
                    + " WHERE hards!='" + ServiceGPS.getDeviceIdJNI() + "' AND markers_uuid='' AND ("
                    + ServiceGPS.myOptions.settingsUUID2.length() + "=0 OR '" + ServiceGPS.myOptions.settingsUUID2 + "'!=user_uuid)"
                    + " ORDER BY dateend ASC LIMIT 1";
            // The earliest end date of other users' markers, with 0 meaning none.
            long dateendLong = ServiceGPS.mySQL.getLongNA(s);
            // Only minExpire is tracked for other users' markers.
            if (dateendLong > 0 && dateendLong != minExpire) {
                minExpire = dateendLong;
            } else if (dateendLong == 0) {
                // No other users' markers: -1.
                minExpire = -1;
            }
        }
    }

    // - Добавить новое сообщение в очередь
    public int insertMess(int trans, int state, String uuidParent, String uuidReceiver, boolean anonim, boolean unpublishOnDone, boolean toTop, double lat, double lng, int periodMins, String mess, boolean showError) {
        // Inserts a message row and returns its id. uuidParent, uuidReceiver and settingsUUID are
        // wrapped in quotes without escaping, so they must not contain a single quote; mess and
        // the sender name are escaped.
        int ret = 0;
        Date dateObj = new Date();
        String mysqlDate = ServiceGPS.mySQL.date2String(dateObj);
        // The sender name is the login unless the message is anonymous or no login is stored.
        String name = (ServiceGPS.myOptions.settingsLogin.length() > 0 && !anonim ? ServiceGPS.myOptions.settingsLogin : myContext.getResources().getString(R.string.mess_anonim));
        // The column list and the VALUES order must stay aligned; trans is written to the self
        // column.
        String s = "INSERT INTO mess"
                + " (state, parent_uuid, from_uuid, to_uuid, anonim, tied, top, lat, lon, period, content, lang, idedit, dateedit, from_name, self)"
                + " VALUES (" + state + ", '" + uuidParent + "', '" + ServiceGPS.myOptions.settingsUUID + "', '" + uuidReceiver + "', "
                + ServiceGPS.myFunctions.boolean2int(anonim) + ", "
                + ServiceGPS.myFunctions.boolean2int(unpublishOnDone) + ", "
                + ServiceGPS.myFunctions.boolean2int(toTop) + ", "
                + lat + ", " + lng + ", " + periodMins + ", "
                + DatabaseUtils.sqlEscapeString(mess) + ", '"
                + ServiceGPS.myFunctions.getLanguage(true) + "', "
                + 0 + ", '"
                + mysqlDate + "', "
                + DatabaseUtils.sqlEscapeString(name) + ", " + trans
                + ")";
        // showError chooses between mySQL's two insert helpers; both return the new id.
        if (showError) {
            ret = ServiceGPS.mySQL.queryLastInsert(s);
        } else {
            ret = ServiceGPS.mySQL.queryLastInsertNA(s);
        }
        return ret;
    }

    // - Сообщения по условию
    public Cursor messGet(String where) {
        // Raw-where query on the mess table; messGet1 and the two-argument messGet below use the
        // same rule.
        if (where.length() > 0) where = " WHERE " + where;
        String s = "SELECT * FROM mess" + where;
        return ServiceGPS.mySQL.getQuery(s);
    }

    // - Первое по дате сообщение по условию
    public Cursor messGet1(String where) {
        // Returns at most one row, the earliest dateedit.
        if (where.length() > 0) where = " WHERE " + where;
        // Ascending dateedit with LIMIT 1 selects the earliest row.
        String s = "SELECT * FROM mess" + where + " ORDER BY dateedit ASC LIMIT 1";
        return ServiceGPS.mySQL.getQuery(s);
    }

    /**
     * Selects only the given columns, or all of them when fields is empty.
     */
    public Cursor messGet(String fields, String where) {
        if (where.length() > 0) where = " WHERE " + where;
        // An empty column list selects every column.
        if (fields.length() == 0) fields = "*";
        String s = "SELECT " + fields + " FROM mess" + where;
        return ServiceGPS.mySQL.getQuery(s);
    }

    // - изменить значение int поля по условию uuid
    public void updateIntUuid(String tableName, String fieldName, int value, String uuid) {
        // Table, field and uuid go into the SQL as they are; the uuid is quoted but not escaped.
        String q = "UPDATE " + tableName + " SET " + fieldName + "=" + value + " WHERE uuid='" + uuid + "'";
        ServiceGPS.mySQL.queryTransaction(q);
    }

    // - изменить значение int поля по условию id
    public void updateIntId(String tableName, String fieldName, int value, int _id) {
        // Updates one int column of the row with this _id.
        String q = "UPDATE " + tableName + " SET " + fieldName + "=" + value + " WHERE _id=" + _id;
        ServiceGPS.mySQL.queryTransaction(q);
    }

    // - изменить значение int поля по списку id
    public void updateIntId(String tableName, String fieldName, int value, String ids) {
        // ids must be a comma-separated list of numbers.
        String q = "UPDATE " + tableName + " SET " + fieldName + "=" + value + " WHERE _id IN (" + ids + ")";
        ServiceGPS.mySQL.queryTransaction(q);
    }

    // - изменить значение string поля по условию id
    public void updateStrId(String tableName, String fieldName, String value, int _id) {
        // The value is escaped; the table and field names are not.
        String q = "UPDATE " + tableName + " SET " + fieldName + "=" + DatabaseUtils.sqlEscapeString(value) + " WHERE _id=" + _id;
        ServiceGPS.mySQL.queryTransaction(q);
    }

    // - изменить значение string полей по условию ids через строку values, массив ids
    public void updateStrIds(String tableName, String fieldName, String values, String ids) {
        // Writes values to rows by position: values "a\r\nb" with ids "4,9" set row 4 to "a" and
        // row 9 to "b". Each row is updated in its own queryTransaction call.
        if (values != null && ids != null && ids.length() > 0) {
            // Values are separated by "\r\n", ids by commas.
            String[] sq = values.split("\r\n");
            String[] sids = ids.split(",");
            int maxq = sids.length;
            // The shorter list decides how many rows are written.
            if (sq.length < maxq) maxq = sq.length;
            for (int i = 0; i < maxq; i++) {
                // The id is escaped as a string literal.
                String q = "UPDATE " + tableName + " SET " + fieldName + "=" + DatabaseUtils.sqlEscapeString(sq[i]) + " WHERE _id=" + DatabaseUtils.sqlEscapeString(sids[i]);
                ServiceGPS.mySQL.queryTransaction(q);
            }
        }
    }

    // - удалить запись по ID
    public void deleteId(String tableName, int _id) {
        // Deletes the row with this _id.
        String q = "DELETE FROM " + tableName + " WHERE _id=" + _id;
        ServiceGPS.mySQL.queryTransaction(q);
    }

    // - удалить запись по IDs
    public void deleteId(String tableName, String ids) {
        // ids must be a comma-separated list; it is not escaped.
        String q = "DELETE FROM " + tableName + " WHERE _id IN (" + ids + ")";
        ServiceGPS.mySQL.queryTransaction(q);
    }

    // - Вернуть слово
    public String firstWord(String text, String separates) {
        // separates is a regular expression for split: firstWord("ab cd", " ") gives "ab", and a
        // text that starts with a separator gives "".
        String ret = "";
        if (text != null && separates != null && separates.length() > 0) {
            // split drops trailing empty strings but keeps a leading one.
            String[] s = text.split(separates);
            ret = s[0];
        }
        return ret;
    }

    // - Получить UUID собеседника
    public String id2fromUUID(String id) {
        // Returns the from_uuid of the message row with this _id, or "" when there is none or the
        // query fails.
        String ret = "";
        try {
            // id is concatenated as it is.
            Cursor c = ServiceGPS.myOperations.messGet("`from_uuid`", "`_id`=" + id);
            while (c.moveToNext()) {
                ret = c.getString(c.getColumnIndex("from_uuid"));
                // Only the first row is read.
                break;
            }
            c.close();
        } catch (SQLiteException e) {
            // A database error is reported through mySQL.addAlert and "" is returned.
            ServiceGPS.mySQL.addAlert("SELECT", "1");
        }
        return ret;
    }

    // - id to uuid, постранично
    public String id2uuid(String aComments) {
        // Pages through the uuids of the given message ids, MAX_NCOMMENTS (10) at a time. With 25
        // ids the same text gives rows 0-9, then 10-19, then 20-24, and on the fourth call, since
        // 25 <= 25, starts again at rows 0-9. A different text starts at zero.
        String ret = "";
        // Прошлый текст совпал, возращаем следующие счетчики
        if (lastNcomments.equals(aComments)) {
            // Same text as before: keep paging from startNcomments.
            lastNcomments = aComments;
        } else {
            // A new list resets the page start.
            lastNcomments = aComments;
            startNcomments = 0;
        }
        try {
            // Rows come back in the query's order, not the order of aComments.
            Cursor c = ServiceGPS.myOperations.messGet("`uuid`", "`_id` IN (" + aComments + ")");
            // The total row count decides when paging wraps.
            int countRecord = c.getCount();
            // Once startNcomments has reached the row count, paging starts again at row 0.
            int skip = startNcomments;
            // Поехали следующие счетчики
            if (countRecord <= startNcomments) skip = 0;
            // n counts every row read, while nLast counts where the next page starts.
            int n = 0;
            int nLast = skip;
            String ret2 = "";
            while (c.moveToNext()) {
                String uuid = c.getString(c.getColumnIndex("uuid"));
                // Only rows in [skip, skip + 10) are returned, joined with ';'; the loop stops at
                // the first row past the page.
                if (n >= skip && n < (skip + MAX_NCOMMENTS)) {
                    if (ret2.length() > 0) ret2 += ";";
                    ret2 += uuid;
                    nLast++;
                } else if (n >= (skip + MAX_NCOMMENTS)) break;
                n++;
            }
            c.close();
            // Последний запрос
            if (lastNcomments.equals(aComments)) {
                // The next call continues from the row after this page.
                startNcomments = nLast;
            }
            ret = ret2;
        } catch (SQLiteException e) {
            ServiceGPS.mySQL.addAlert("SELECT", "1");
        }
        return ret;
    }

    // - uuid to id
    public String uuid2id(String uuids) {
        // Turns comma-separated message uuids into a comma list of their local _id values; unknown
        // uuids are left out and the order follows the query, not the input.
        String ret = "";
        // An empty input returns "" without a query.
        if (uuids.length() == 0) return ret;
        try {
            // "a,b" becomes "'a','b'"; the uuids are quoted but not escaped.
            uuids = "'" + uuids.replaceAll(",", "','") + "'";
            // One query for all the uuids.
            Cursor c = ServiceGPS.myOperations.messGet("`_id`", "`uuid` IN (" + uuids + ")");
            String ret2 = "";
            while (c.moveToNext()) {
                String id = c.getString(c.getColumnIndex("_id"));
                if (ret2.length() > 0) ret2 += ",";
                ret2 += id;
            }
            c.close();
            ret = ret2;
        } catch (SQLiteException e) {
            ServiceGPS.mySQL.addAlert("SELECT", "1");
        }
        return ret;
    }

    // - Записываем из запроса
    public void nComments2hash(String s) {
        // Parses "uuid1,uuid2;value1,value2" into hNcommentsUUIDs (keyed by uuid) and hNcomments
        // (keyed by local _id). "u1,u2;3,5" stores u1 to 3 and u2 to 5, and, if u1 and u2 are rows
        // 7 and 8, 7 to 3 and 8 to 5.
        if (s != null && s.length() > 0) {
            // Both parts are required and must be non-empty.
            String[] ss = s.split(";");
            if (ss.length > 1) {
                if (ss[0].length() > 0 && ss[1].length() > 0) {
                    // The uuids are kept before ss[0] is replaced by the ids.
                    String[] sku = ss[0].split(",");
                    // Ids come from uuid2id, in query order.
                    ss[0] = uuid2id(ss[0]);
                    String[] skk = ss[0].split(",");
                    String[] skv = ss[1].split(",");
                    int maxk = skv.length;
                    // One entry per value, so the uuid list must be at least as long as the value
                    // list.
                    for (int i = 0; i < maxk; i++) {
                        hNcommentsUUIDs.put(sku[i], skv[i]);
                    }
                    // Ids are paired with values only up to the shorter list, since unknown uuids
                    // have no id.
                    if (skk.length < maxk) maxk = skk.length;
                    for (int i = 0; i < maxk; i++) {
                        hNcomments.put(skk[i], skv[i]);
                    }
                }
            }
        }
    }

    // - Срок публикации
    public String n2expir(int progress) {
        // Turns a slider position into period text: 0 or 1 gives "< 1", 17 or more gives "> 15",
        // anything between gives progress - 1, so 5 gives "4".
        String ret = "";
        if (progress <= 1) ret = "< 1";
        else if (progress >= 17) ret = "> 15";
        else if (progress > 0) ret = "" + (progress - 1);
        return ret;
    }

    // - Срок публикации с учётом даты регистрации
    public int realExpir(int progress) {
        // Adds to progress the whole number of 365-day years since settingsRegDate, and caps the
        // sum at 17.
        long baseTime = ServiceGPS.myOptions.settingsRegDate;
        Date dateObj = new Date();
        long nowTime = dateObj.getTime();
        long diff = (nowTime - baseTime);
        // 31536000000 ms is 365 days; the division truncates, so 2.5 years counts as 2.
        long diffMonth = diff / 31536000000L; // a year of 365 days in ms
        // progress 3 for a registration 2.5 years ago gives 5.
        long returnMonth = progress + diffMonth; // Возвращаемое значение
        // The cap matches the top value that n2expir shows as "> 15".
        if (returnMonth > 17) return 17;
        else return (int) returnMonth;
    }

    // Установить сообщение об ошибке
    public boolean colorEdit(TextView text, String okText, String errorText, int ok, int error, boolean errorBol) {
        // Colors a status label and returns true only for the OK case, which also sets okText. The
        // error case shows okText cut before its first '(' and then the error text.
        boolean ret = false;
        try {
            // errorBol true means OK: the ok color and the plain ok text are set.
            if (errorBol) {
                text.setTextColor(myContext.getResources().getColor(ok));
                text.setText(okText);
                ret = true;
            } else {
                text.setTextColor(myContext.getResources().getColor(error));
                // With "Name (required)", pos is 5 and substring(0, 4) gives "Name"; the character
                // before '(', usually a space, is dropped and " " + errorText is added.
                int pos = okText.indexOf('(');
                // A '(' at index 0 makes substring(0, -1) throw; the catch then leaves the text
                // unchanged and returns false.
                text.setText((pos >= 0 ? okText.substring(0, pos - 1) : okText) + " " + errorText);
            }
        } catch (Exception e) {
        }
        return ret;
    }

    // - Отсортировать по значению
    private static HashMap sortByValues(HashMap map, String firstMess) {
        // Returns a LinkedHashMap in ascending value order (natural String order, case-sensitive),
        // with firstMess under key 0 first when given. If the map also has key 0, its own value
        // replaces firstMess but stays in the first position, since re-putting a key keeps a
        // LinkedHashMap's order.
        List list = new LinkedList(map.entrySet());
        // Values must be mutually Comparable; a null value throws here.
        Collections.sort(list, new Comparator() {
            public int compare(Object obj1, Object obj2) {
                return ((Comparable) ((Map.Entry) (obj1)).getValue())
                        .compareTo(((Map.Entry) (obj2)).getValue());
            }
        });
        HashMap sortedHashMap = new LinkedHashMap();
        // Key 0 is reserved for the header entry.
        if (firstMess != null && firstMess.length() > 0) sortedHashMap.put(0, firstMess);
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            sortedHashMap.put(entry.getKey(), entry.getValue());
        }
        return sortedHashMap;
    }

    // hash to linked
    public LinkedHashMap<Integer, String> hm2linked(HashMap<Integer, String> hm) {
        // Returns a copy of hm sorted by value, with the not-specified text at key 0 first.
        LinkedHashMap<Integer, String> llh = new LinkedHashMap<>();
        // The header text comes from the value_notspec resource.
        hm = sortByValues(hm, ServiceGPS.myFunctions.id2String(R.string.value_notspec));
        Set set = hm.entrySet();
        Iterator iterator = set.iterator();
        // Select value from HashMap
        while (iterator.hasNext()) {
            Map.Entry mentry = (Map.Entry) iterator.next();
            int key = (int) mentry.getKey();
            String value = (String) mentry.getValue();
            llh.put(key, value);
        }
        return llh;
    }

    // Массив в Int
    public int as2i(String[] array, String value) {
        // Returns the index of value in array, or 0 when absent, empty or null, so "absent" cannot
        // be told apart from a match at index 0. value must not be null.
        int ret = 0;
        if (array != null && array.length > 0) {
            for (int i = 0; i < array.length; i++) {
                // Returns at the first match.
                if (value.equals(array[i])) return i;
            }
        }
        return ret;
    }

    /**
     * Same lookup on a string-array resource.
     */
    public int as2i(int resID, String value) {
        int ret = 0;
        String[] array;
        array = myContext.getResources().getStringArray(resID);
        if (array != null && array.length > 0) {
            for (int i = 0; i < array.length; i++) {
                if (value.equals(array[i])) return i;
            }
        }
        return ret;
    }

    // Позиция ключа в отсортированном Hash
    public int hm2nKey(HashMap<Integer, String> hm, int key) {
        // Position of key in the value-sorted order, counting the header at 0. For {1: "B", 2:
        // "A"} the order is header, 2, 1, so key 1 gives 2. A missing key also gives 0.
        int count = 0;
        int ret = 0;
        // Sorted the same way as hm2linked, so positions match the list built from it.
        hm = sortByValues(hm, ServiceGPS.myFunctions.id2String(R.string.value_notspec));
        Set set = hm.entrySet();
        Iterator iterator = set.iterator();
        // Select value from HashMap
        while (iterator.hasNext()) {
            Map.Entry mentry = (Map.Entry) iterator.next();
            // Keys are unboxed for the comparison.
            if (((int) mentry.getKey()) == key) {
                ret = count;
                break;
            }
            count++;
        }
        return ret;
    }

    public String hm2key(HashMap<Integer, String> hm, int key) {
        // Returns the value stored under key, or "" when missing; key 0 gives the not-specified
        // text unless the map holds its own key 0.
        String ret = "";
        hm = sortByValues(hm, ServiceGPS.myFunctions.id2String(R.string.value_notspec));
        Set set = hm.entrySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry mentry = (Map.Entry) iterator.next();
            // A null key in the map would throw on unboxing.
            if ((int) mentry.getKey() == key) {
                ret = (String) mentry.getValue();
                break;
            }
        }
        return ret;
    }

    // Получить ключ из Linked hash
    public int linked2Id(Object object) {
        // Reads the integer key of a Map.Entry, such as a selected spinner item built from
        // hm2linked; null gives 0, and any other type throws ClassCastException at the cast.
        int ret = 0;
        Map.Entry entry = (Map.Entry) object;
        // Keys must be Integer for the cast to int.
        if (object != null && entry != null) ret = (int) entry.getKey();
        return ret;
    }

    // Получить массив ключей из HASH
    public ArrayList<String> hmKey2al(HashMap<Integer, String> hm) {
        // Keys as strings, in the HashMap's iteration order, which is unspecified.
        ArrayList<String> ret = new ArrayList<>();
        // The order is whatever the HashMap iteration gives.
        for (Map.Entry<Integer, String> entry : hm.entrySet()) {
            ret.add(String.valueOf(entry.getKey()));
        }
        return ret;
    }

    // Получить массив значений из HASH
    public ArrayList<String> hmVal2al(HashMap<Integer, String> hm) {
        ArrayList<String> ret = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : hm.entrySet()) {
            ret.add(String.valueOf(entry.getValue()));
        }
        return ret;
    }

    // Массив в строки массив
    public ArrayList<String> asVal2al(int resID) {
        ArrayList<String> ret = new ArrayList<>();
        // Copies the string-array resource in order.
        String[] array = myContext.getResources().getStringArray(resID);
        for (int i = 0; i < array.length; i++) {
            ret.add(array[i]);
        }
        return ret;
    }

    // Индексы массива в строки массив
    public ArrayList<String> asKey2al(int resID) {
        // Returns the indices "0" to "n-1" of the string-array resource, as strings.
        ArrayList<String> ret = new ArrayList<>();
        String[] array = myContext.getResources().getStringArray(resID);
        for (int i = 0; i < array.length; i++) {
            ret.add(String.valueOf(i));
        }
        return ret;
    }

    // - Добавляет строке обязательный
    public String addOblig(String in) {
        // Appends a newline and the unit_oblig resource text.
        String ret = in + "\n" + ServiceGPS.myFunctions.id2String(R.string.unit_oblig);
        return ret;
    }

    // - Добавляет TextView обязательный
    public void addOblig(TextView textView) {
        // Replaces the view's text with the marked text.
        String text = textView.getText().toString();
        String ret = addOblig(text);
        textView.setText(ret);
    }

    // - Удаляет обязательный из TextView
    public String delOblig(TextView in) {
        // Returns the view's text up to its first '(', trimmed, or the whole text when there is
        // none.
        String ret = in.getText().toString();
        // Only the first '(' counts.
        int pos = ret.indexOf("(");
        if (pos >= 0) {
            ret = ret.substring(0, pos).trim();
        }
        return ret;
    }

    // - Сформировать строку из текста и спинера
    public String textAndSpinner(TextView in, Spinner spinner) {
        // Joins the label text (cut before its first '(') and the selected spinner item with a
        // space; a null view or spinner gives "".
        String ret = "";
        if (in != null && spinner != null) {
            ret = in.getText().toString();
            int pos = ret.indexOf("(");
            if (pos >= 0) {
                ret = ret.substring(0, pos).trim();
            }
            if (ret.length() > 0) {
                ret += " ";
            }
            // getSelectedItem returns null when nothing is selected, which would throw here.
            ret += spinner.getSelectedItem().toString();
        }
        return ret;
    }

    // - Находится ли в перечне фрагментов
    public boolean classesInFragment(String classes) {
        // True when any fragment in MainActivity.fm has a class name equal to packageName + "." +
        // one of the comma-separated simple names; "A,B" checks both. Errors give false.
        boolean ret = false;
        // The prefix comes from getAppName(true) and must equal the fragments' Java package for a
        // match.
        String packageName = ServiceGPS.myFunctions.getAppName(true);
        if (classes != null && classes.length() > 0) {
            String[] s = classes.split(",");
            try {
                for (int i = 0; i < MainActivity.fm.getFragments().size(); i++) {
                    Fragment fragment = MainActivity.fm.getFragments().get(i);
                    String nameFragment = fragment.getClass().getName();
                    for (int g = 0; g < s.length; g++) {
                        // Exact comparison, so nested or renamed classes do not match.
                        if (nameFragment.equals(packageName + "." + s[g])) {
                            ret = true;
                            break;
                        }
                    }
                    if (ret) break;
                }
            } catch (Exception e) {
                // Any failure, such as fm not yet set, counts as not found.
                ret = false;
            }
        }
        return ret;
    }

    // - Наше ли это устройство
    public boolean hashMyHard(String hash) {
        // True when listHards holds an enabled entry with this hash; disabled entries do not
        // count.
        boolean ret = false;
        for (int i = 0; i < ServiceGPS.myOperations.listHards.size(); i++) {
            try {
                MyHard myHard = ServiceGPS.myOperations.listHards.get(i);
                String hashMy = myHard.hash;
                boolean isActive = myHard.enable;
                // Both the hash and the enabled flag must match.
                if (hashMy.equals(hash) && isActive) {
                    ret = true;
                    break;
                }
            } catch (Exception e) {

            }
        }
        return ret;
    }

    // - Наименование устройства
    public String hardName(String hash) {
        // Returns the stored name of the device with this hash, enabled or not, or the anonymous
        // text when it is unnamed or unknown.
        String ret = ServiceGPS.myFunctions.id2String(R.string.driver_anonim);
        for (int i = 0; i < ServiceGPS.myOperations.listHards.size(); i++) {
            try {
                MyHard myHard = ServiceGPS.myOperations.listHards.get(i);
                String hashMy = myHard.hash;
                String name = myHard.name;
                if (hashMy.equals(hash)) {
                    // An empty name keeps the anonymous text.
                    if (name.length() > 0) {
                        ret = name;
                    }
                    // The first entry with the hash decides.
                    break;
                }
            } catch (Exception e) {

            }
        }
        return ret;
    }

    // - Дельта дат в минутах
    public int dates2minutes(long date1, long date2) {
        // Absolute difference in whole minutes, truncated: 150000 ms gives 2.
        long delta = 0;
        if (date2 >= date1) delta = date2 - date1;
        else delta = date1 - date2;
        // Integer division drops any partial minute.
        delta = delta / 60 / 1000;
        return Integer.valueOf(String.valueOf(delta));
    }

    // - Оставшееся время в минутах
    public int during(long secondDate, int expirMins) {
        // Minutes from now until secondDate, minus expirMins; negative once that point has passed.
        // With secondDate 30 minutes ahead and expirMins 10, the result is 20.
        long datenow = new Date().getTime();
        long results = secondDate - datenow;
        // Переводим в минуты
        results = results / 1000 / 60;
        // Возвращаем сколько осталось времени
        int itog = (int) (results - expirMins);
        // The division truncates toward zero.
        return itog;
    }

    // - отображать ли метки
    public void markersShow(boolean isTrue) {
        // Shows or hides other users' markers through the cluster manager; mapItems is kept either
        // way, so they can be shown again.
        try {
            if (!isTrue) {
                // Hiding runs at once on the caller's thread.
                MainActivity.mClusterManager.clearItems();
                MainActivity.mClusterManager.cluster();
            } else {
                // Showing rebuilds the cluster manager from mapItems inside a message on the main
                // Looper.
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            MainActivity.mClusterManager.clearItems();
                            Iterator<MyItem> iterator = mapItems.iterator();
                            MyItem item = null;
                            while (iterator.hasNext()) {
                                item = iterator.next();
                                MainActivity.mClusterManager.addItem(item);
                            }
                            MainActivity.mClusterManager.cluster();
                        } catch (Exception e) {
                        }
                    }
                }.sendEmptyMessage(1);
            }
        } catch (Exception e) {
        }
    }

    // - отображать ли метки
    public void markersShowMy(boolean isTrue) {
        // Changes only visibility; the markers stay in mapMarkersMy and on the map.
        Iterator<Marker> iterator = mapMarkersMy.iterator();
        Marker item = null;
        while (iterator.hasNext()) {
            try {
                item = iterator.next();
                item.setVisible(isTrue);
            } catch (Exception e) {
                // The first error stops the loop, leaving later markers unchanged.
                break;
            }
        }
    }

    // - Есть ли метка в списке
    public boolean isMmarkersMy(String ids) {
        // True when any own marker's tag equals any of the comma-separated ids; an ids value that
        // fails myFunctions.str gives false.
        if (ServiceGPS.myFunctions.str(ids)) {
            String[] s = ids.split(",");
            int n = s.length;
            for (Marker item : mapMarkersMy) {
                for (int i = 0; i < n; i++) {
                    try {
                        // A marker whose getTag throws stops the inner loop for that marker only.
                        if (item.getTag().equals(s[i])) {
                            return true;
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        }
        return false;
    }

    // - Удалить метки по переданным
    public void delMarkersMy(String ids) {
        // Removes the own markers whose tags are in ids from the map, from mapMarkersMy and from
        // myMarkerExpire.
        if (ServiceGPS.myFunctions.str(ids)) {
            String[] s = ids.split(",");
            int n = s.length;
            Iterator<Marker> iterator = mapMarkersMy.iterator();
            Marker item = null;
            while (iterator.hasNext()) {
                item = iterator.next();
                for (int i = 0; i < n; i++) {
                    try {
                        if (item.getTag().equals(s[i])) {
                            item.remove();
                            // The iterator's remove keeps the loop valid while the list shrinks.
                            iterator.remove();
                            // Keeps the expired list in step with the map.
                            myMarkerExpire.remove(s[i]);
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        }
    }

    // - Удалить метки, кроме переданных
    public void delMarkersNo(String ids) {
        // Keeps only the cluster items whose tags are listed and removes the rest; an ids value
        // that fails myFunctions.str removes every item.
        String[] s = new String[0];
        // With no usable ids, s stays empty, so every item is removed.
        if (ServiceGPS.myFunctions.str(ids)) s = ids.split(",");
        int n = s.length;
        Iterator<MyItem> iterator = mapItems.iterator();
        MyItem item = null;
        while (iterator.hasNext()) {
            item = iterator.next();
            try {
                boolean noDel = true;
                for (int i = 0; i < n; i++) {
                    // An item is kept when its tag equals one of the listed ids.
                    if (item.getTag().equals(s[i])) {
                        noDel = false;
                        break;
                    }
                }
                if (noDel) {
                    // Each removal re-clusters at once.
                    MainActivity.mClusterManager.removeItem(item);
                    iterator.remove();
                    MainActivity.mClusterManager.cluster();
                }
            } catch (Exception e) {
            }
        }
    }

    // - Удалить свои метки, кроме переданных
    public void delMarkersMyNo(String ids) {
        // Like delMarkersNo for own markers, but an ids value that fails myFunctions.str removes
        // nothing.
        boolean noDel = true;
        // No usable ids means no own marker is removed.
        if (ServiceGPS.myFunctions.str(ids)) {
            String[] s = ids.split(",");
            int n = s.length;
            Iterator<Marker> iterator = mapMarkersMy.iterator();
            Marker item = null;
            while (iterator.hasNext()) {
                item = iterator.next();
                try {
                    noDel = true;
                    for (int i = 0; i < n; i++) {
                        if (item.getTag().equals(s[i])) {
                            noDel = false;
                            break;
                        }
                    }
                    if (noDel) {
                        item.remove();
                        iterator.remove();
                        // The expired list is updated with the removed marker's tag.
                        myMarkerExpire.remove(item.getTag());
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    // - отображать ли метки
    public int getFilters() {
        // 1 when settingsFilterHelp is set, else 0.
        return ServiceGPS.myOptions.settingsFilterHelp ? 1 : 0;
    }

    // - Формат отображения координат mode = 0 1.010203,3.020201
    public String coordsFormat(double lat, double lng, int mode) {
        // Formats a coordinate pair: modes 0 to 2 use myFunctions' degree formats; any other mode
        // gives zero-padded decimals, so 5.5, 37.25 gives "05.500000,37.250000".
        String ret = "";
        if (mode == 0) {
            ret = ServiceGPS.myFunctions.dec2grad(lat) + "," + ServiceGPS.myFunctions.dec2grad(lng);
        } else if (mode == 1) {
            ret = ServiceGPS.myFunctions.dec2grad1(lat) + "N " + ServiceGPS.myFunctions.dec2grad1(lng) + "E";
        } else if (mode == 2) {
            ret = "N" + ServiceGPS.myFunctions.dec2grad3(lat) + " E" + ServiceGPS.myFunctions.dec2grad3(lng);
        } else {
            // Width 9 with 6 decimals pads single-digit degrees with a leading zero; the comma is
            // replaced because the default locale may use it as the decimal mark.
            String s1 = String.format("%09.6f", lat).replace(",", ".");
            String s2 = String.format("%09.6f", lng).replace(",", ".");
            ret = s1 + "," + s2;
        }
        return ret;
    }

    // - Очистка данных
    public void cleaning() {
        // Runs the cleaning options chosen on CleaningFragment2, or the automatic cleaning
        // requested by the constructor through startCleaning1, and collects a summary for one
        // alert. The steps run in order: cached images, foreign markers and transport, then queued
        // tasks.
        String errmess = "";
        try {
            // Аватары и иные в кэше
            // The boxes are null in a process that never opened the cleaning screen (the automatic
            // cleaning after a change of server address).
            if (CleaningFragment2.checkAvatars != null && CleaningFragment2.checkAvatars.isChecked()) {
                // Every file in the thumbnail cache directory is removed.
                String dirTmp = ServiceGPS.myFunctions.externalCashDir(CASH_DIR_THUMB);
                if (dirTmp.length() > 0) {
                    // The number removed goes into the summary.
                    long countFile = ServiceGPS.myFunctions.folderClean(dirTmp);
                    errmess = myContext.getResources().getString(R.string.mess_delimages) + ": " + countFile + ".";
                }
            }
            // When startCleaning1 is set the checkbox is not read, thanks to the short-circuiting
            // ||; otherwise checkMarkers is read directly.
            if (ServiceGPS.startCleaning1 || CleaningFragment2.checkMarkers.isChecked()) {
                // sessionID is cleared before and after the deletions.
                sessionID = "";
                // Удаляем все чужие метки
                long del1 = ServiceGPS.mySQL.queryChangesNA("DELETE FROM markers WHERE (hards!='" + ServiceGPS.getDeviceIdJNI() + "' AND ("
                        + ServiceGPS.myOptions.settingsUUID2.length() + "=0 OR '" + ServiceGPS.myOptions.settingsUUID2 + "'!=user_uuid))");
                // The in-memory items and cluster are emptied to match the deleted rows.
                mapItems.clear();
                MainActivity.mClusterManager.clearItems();
                MainActivity.mClusterManager.cluster();
                // With no foreign markers left, minExpire becomes -1.
                expireMarkers(false);
                if (errmess.length() > 0) errmess += "\n";
                errmess += myContext.getResources().getString(R.string.mess_delmarkers) + ": " + del1 + ".";
                // Удаляем весь чужой транспорт
                ServiceGPS.mySQL.queryTransactionNA("DELETE FROM trans WHERE hards!='" + ServiceGPS.getDeviceIdJNI() + "' AND ("
                        + ServiceGPS.myOptions.settingsUUID2.length() + "=0 OR '" + ServiceGPS.myOptions.settingsUUID2 + "'!=user_uuid)");
                // Cleared again after the transport deletion.
                sessionID = "";
            }
            // Each running request counter is marked SAVE_STOPPED and then failed through error(),
            // and counted.
            if (CleaningFragment2.checkTasks != null && CleaningFragment2.checkTasks.isChecked()) {
                // retStop counts the counters that were stopped.
                long retStop = 0;
                // Every counter below is handled the same way; adding a counter means adding a
                // block here and, if wanted, a line in activeCounters.
                if (ServiceGPS.tokenFCMSetCounter.on()) {
                    ServiceGPS.tokenFCMSetCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.tokenFCMSetCounter.error();
                    retStop++;
                }
                if (ServiceGPS.stateCounter.on()) {
                    ServiceGPS.stateCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.stateCounter.error();
                    retStop++;
                }
                if (ServiceGPS.authCounter.on()) {
                    ServiceGPS.authCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.authCounter.error();
                    retStop++;
                }
                if (ServiceGPS.accountCounter.on()) {
                    ServiceGPS.accountCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.accountCounter.error();
                    retStop++;
                }
                if (ServiceGPS.sendCounter.on()) {
                    ServiceGPS.sendCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.sendCounter.error();
                    retStop++;
                }
                if (ServiceGPS.restCounter.on()) {
                    ServiceGPS.restCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.restCounter.error();
                    retStop++;
                }
                if (ServiceGPS.thumbCounter.on()) {
                    ServiceGPS.thumbCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.thumbCounter.error();
                    retStop++;
                }
                if (ServiceGPS.thumbDelCounter.on()) {
                    ServiceGPS.thumbDelCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.thumbDelCounter.error();
                    retStop++;
                }
                if (ServiceGPS.thumbLoadCounter.on()) {
                    ServiceGPS.thumbLoadCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.thumbLoadCounter.error();
                    retStop++;
                }
                if (ServiceGPS.hardCounter.on()) {
                    ServiceGPS.hardCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.hardCounter.error();
                    retStop++;
                }
                if (ServiceGPS.hardSetCounter.on()) {
                    ServiceGPS.hardSetCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.hardSetCounter.error();
                    retStop++;
                }
                if (ServiceGPS.messCounter.on()) {
                    ServiceGPS.messCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.messCounter.error();
                    retStop++;
                }
                if (ServiceGPS.transCounter.on()) {
                    ServiceGPS.transCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.transCounter.error();
                    retStop++;
                }
                if (ServiceGPS.transSetCounter.on()) {
                    ServiceGPS.transSetCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.transSetCounter.error();
                    retStop++;
                }
                if (ServiceGPS.markerCounter.on()) {
                    ServiceGPS.markerCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.markerCounter.error();
                    retStop++;
                }
                if (ServiceGPS.markerSetCounter.on()) {
                    ServiceGPS.markerSetCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.markerSetCounter.error();
                    retStop++;
                }
                if (ServiceGPS.markerDelCounter.on()) {
                    ServiceGPS.markerDelCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.markerDelCounter.error();
                    retStop++;
                }
                if (ServiceGPS.markerClnCounter.on()) {
                    ServiceGPS.markerClnCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.markerClnCounter.error();
                    retStop++;
                }
                if (ServiceGPS.aroundSetCounter.on()) {
                    ServiceGPS.aroundSetCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.aroundSetCounter.error();
                    retStop++;
                }
                if (ServiceGPS.aroundCounter.on()) {
                    ServiceGPS.aroundCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.aroundCounter.error();
                    retStop++;
                }
                if (ServiceGPS.statCounter.on()) {
                    ServiceGPS.statCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.statCounter.error();
                    retStop++;
                }
                if (ServiceGPS.stateUCounter.on()) {
                    ServiceGPS.stateUCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.stateUCounter.error();
                    retStop++;
                }
                if (ServiceGPS.fileCounter.on()) {
                    ServiceGPS.fileCounter.saved(ServiceGPS.SAVE_STOPPED);
                    ServiceGPS.fileCounter.error();
                    retStop++;
                }
                // The task count is added to the summary.
                if (errmess.length() > 0) errmess += "\n";
                errmess += myContext.getResources().getString(R.string.mess_deltasks) + ": " + retStop + ".";
            }
        } catch (Exception e) {
            // Any exception ends the remaining steps and adds the error text to what was collected
            // so far.
            errmess += myContext.getResources().getString(R.string.mess_cleanerr) + "!";
        }
        // The summary alert is shown only for a manual cleaning; an automatic one stays silent.
        if (errmess.length() != 0 && !ServiceGPS.startCleaning1) {
            ServiceGPS.myOperations.setAlert(MyAlert.ALERT_NOTIFY, ServiceGPS.myFunctions.id2String(R.string.mess_cleannok),
                    errmess, 0);
        }
        // Reset here, so the next call counts as manual; startCleaning is not changed here.
        ServiceGPS.startCleaning1 = false;
    }

    // - Установить картинку для boolean
    public boolean boolean2image(ImageView imageView, boolean status) {
        // Shows a tick for true or a minus for false and returns status unchanged, also when the
        // view is null and the error is swallowed.
        boolean ret = status;
        try {
            if (status) imageView.setImageResource(R.mipmap.ic_action_tick);
            else imageView.setImageResource(R.mipmap.ic_action_minus);
            imageView.invalidate();
        } catch (Exception e) {
        }
        return ret;
    }

    // - Сколько активных счетчиков
    public int activeCounters() {
        // Counts the request counters that report on().
        int ret = 0;
        if (ServiceGPS.tokenFCMSetCounter.on()) ret++;
        if (ServiceGPS.stateCounter.on()) ret++;
        if (ServiceGPS.authCounter.on()) ret++;
        if (ServiceGPS.accountCounter.on()) ret++;
        if (ServiceGPS.sendCounter.on()) ret++;
        if (ServiceGPS.restCounter.on()) ret++;
        if (ServiceGPS.thumbCounter.on()) ret++;
        if (ServiceGPS.thumbDelCounter.on()) ret++;
        if (ServiceGPS.thumbLoadCounter.on()) ret++;
        if (ServiceGPS.hardCounter.on()) ret++;
        if (ServiceGPS.hardSetCounter.on()) ret++;
        if (ServiceGPS.transCounter.on()) ret++;
        if (ServiceGPS.transSetCounter.on()) ret++;
        if (ServiceGPS.markerCounter.on()) ret++;
        if (ServiceGPS.markerSetCounter.on()) ret++;
        if (ServiceGPS.markerDelCounter.on()) ret++;
        if (ServiceGPS.markerClnCounter.on()) ret++;
        if (ServiceGPS.aroundSetCounter.on()) ret++;
        if (ServiceGPS.aroundCounter.on()) ret++;
        if (ServiceGPS.statCounter.on()) ret++;
        if (ServiceGPS.stateUCounter.on()) ret++;
        if (ServiceGPS.fileCounter.on()) ret++;
        return ret;
    }

    // - Проверяем шок
    public int shock2interval() {
        // Returns a level from 1 to 5, or 9 while resting: currRepose > 0 gives 9, otherwise with
        // the sensor on shockLast is compared with falling thresholds; 5 is the default.
        int ret = 5;
        // Integer maths: shockPeriod 300 gives p = 10, so the thresholds are 10000, 7500, 5000 and
        // 2500.
        long p = ServiceGPS.shockPeriod * 2 / 60;
        // Resting wins over any shock value.
        if (ServiceGPS.currRepose > 0) {
            ret = 9;
        } else if (ServiceGPS.enableSensor) {
            // shockLast 6000 with p 10 is above 5000 but not 7500, giving 3.
            if (ServiceGPS.shockLast > (p * 1000)) ret = 1;
            else if (ServiceGPS.shockLast > (p * 750)) ret = 2;
            else if (ServiceGPS.shockLast > (p * 500)) ret = 3;
            else if (ServiceGPS.shockLast > (p * 250)) ret = 4;
        }
        return ret;
    }

    // - Окружности помощи
    public void helpCircle(LatLng markerLatLng) {
        // The previous circle is removed first, so turning the filter off also clears it.
        if (MainActivity.mapCircle != null) MainActivity.mapCircle.remove();
        // Drawn only with a positive help radius and the circle filter on.
        if (ServiceGPS.myOptions.settingsHelpRadius > 0 && ServiceGPS.myOptions.settingsFilterCircle) {
            // Radius in metres from the slider: progress2q with base 1.875 and factor 2, times
            // 1000, so slider 2 gives 8 and 8000 m.
            MainActivity.circleOptions.radius(ServiceGPS.myOperations.progress2q(ServiceGPS.myOptions.settingsHelpRadius, false, 1.875, 2) * 1000);
            MainActivity.circleOptions.center(markerLatLng);
            // The fill below uses the same color with 0x25 alpha, about 15 % opacity.
            MainActivity.circleOptions.strokeColor(Color.parseColor("#e10d69"));
            // Полупрозрачный #e10d69
            MainActivity.circleOptions.fillColor(0x25e10d69);
            // A thin outline.
            MainActivity.circleOptions.strokeWidth(2);
            // ZINDEX_LOW keeps the circle under the markers.
            MainActivity.circleOptions.zIndex(MainActivity.ZINDEX_LOW);
            // Kept in MainActivity.mapCircle so the next call can remove it.
            MainActivity.mapCircle = MainActivity.mMap.addCircle(MainActivity.circleOptions);
        }
    }

    // - Делаем видимой зоны радиуса помощи
    public void showHelpRadius() {
        // Centres on the start marker and sets the zoom to 12 minus (radius - 1), so radius 3
        // gives 10. Each slider step doubles the circle radius, and each zoom level down halves
        // the map scale, so one step per level keeps the circle about the same size on screen.
        if (ServiceGPS.myOptions.settingsHelpRadius > 0) {
            // startMarker must already exist.
            LatLng markerOneLatLng = MainActivity.startMarker.getPosition();
            MainActivity.mMap.moveCamera(CameraUpdateFactory.newLatLng(markerOneLatLng));
            // 12 fits the smallest radius step.
            float newzoom = 12; // Базовый масштаб
            // Radius 1 keeps the base zoom.
            if (ServiceGPS.myOptions.settingsHelpRadius > 1) {
                newzoom = newzoom - (ServiceGPS.myOptions.settingsHelpRadius - 1);
            }
            // The camera zooms only when the level differs.
            if (MainActivity.mMap.getCameraPosition().zoom != newzoom)
                MainActivity.mMap.moveCamera(CameraUpdateFactory.zoomTo(newzoom));
        }
    }

    /**
     * Gives the UUID to every queued image that was created for this counter and has no UUID yet;
     * counters are matched by reference.
     */
    public static void UUIDimages(ServiceGPS.MyCounter counter, String UUID) {
        try {
            for (int i = 0; i < ServiceGPS.saveImages.size(); i++) {
                try {
                    MySaveImage mySaveImage = ServiceGPS.saveImages.get(i);
                    // Entries that already have a UUID keep it.
                    if (mySaveImage.counter == counter && mySaveImage.UUID.length() == 0) {
                        mySaveImage.UUID = UUID;
                        ServiceGPS.saveImages.set(i, mySaveImage);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    // - Есть ли хоть одна активная картинка
    public boolean activateImages() {
        // Starts fileCounter once if any queued image has a UUID, and returns whether it did.
        boolean ret = false;
        try {
            for (int i = 0; i < ServiceGPS.saveImages.size(); i++) {
                MySaveImage mySaveImage = ServiceGPS.saveImages.get(i);
                if (mySaveImage.UUID.length() > 0) {
                    // activate is called at most once per call, however many images qualify.
                    ServiceGPS.fileCounter.activate();
                    ret = true;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    // - Уменьшить картинку
    public Bitmap scaleImage(Context context, Uri uri, int maxSize) {
        // Decodes the image at uri and, if either side exceeds maxSize, halves it until the longer
        // side fits; returns null when it cannot be read.
        Bitmap ret = null;
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            ret = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (Exception e) {
            ret = null;
        }
        // A failed decode returns null before any scaling.
        if (ret == null) {
            return ret;
        }
        int height = ret.getHeight();
        int width = ret.getWidth();
        // --- Сжатия не надо ---
        if (height <= maxSize && width <= maxSize) {
            return ret;
        }
        // n is the power-of-two divisor: 4000 x 3000 with maxSize 1280 goes 4000, 2000, 1000, so n
        // = 4 and the result is 1000 x 750.
        int n = 1;
        float max = height;
        if (width > height) max = width;
        // The longer side decides the divisor.
        while (max > maxSize) {
            max = max / 2;
            n = n * 2;
        }
        // The full-size bitmap is decoded first and then scaled with filtering; integer division
        // drops remainders.
        ret = Bitmap.createScaledBitmap(ret, width / n, height / n, true);
        return ret;
    }

    // Иконка расширенных параметров
    public void iconItself() {
        // Sets the filter menu icon from the chosen way of travel; MainActivity.menu must already
        // exist.
        final MenuItem filteritself = MainActivity.menu.findItem(R.id.action_filter);
        // The negative values of settingsVehicleItself take priority over settingsIdVehicleItself.
        if (ServiceGPS.myOptions.settingsVehicleItself == -1) {
            filteritself.setIcon(myContext.getResources().getDrawable(R.mipmap.ic_action_user_w));
        } else if (ServiceGPS.myOptions.settingsVehicleItself == -2) {
            filteritself.setIcon(myContext.getResources().getDrawable(R.mipmap.ic_action_bus_w));
        } else if (ServiceGPS.myOptions.settingsVehicleItself == -3) {
            filteritself.setIcon(myContext.getResources().getDrawable(R.mipmap.ic_action_scooter_w));
        } else if (ServiceGPS.myOptions.settingsIdVehicleItself == 1) {
            filteritself.setIcon(myContext.getResources().getDrawable(R.mipmap.ic_action_bike_w));
        } else if (ServiceGPS.myOptions.settingsIdVehicleItself == 2) {
            filteritself.setIcon(myContext.getResources().getDrawable(R.mipmap.ic_action_moto_w));
        } else if (ServiceGPS.myOptions.settingsIdVehicleItself == 3) {
            filteritself.setIcon(myContext.getResources().getDrawable(R.mipmap.ic_action_car_w));
        } else {
            filteritself.setIcon(myContext.getResources().getDrawable(R.mipmap.ic_action_eye_open));
        }
    }

    // - Ограничение интервала сверху
    public int interval2min(int onStart) {
        // Caps the interval at 6: 4 stays 4, 9 becomes 6.
        int ret = onStart;
        // Values above 5 all become 6.
        if (onStart > 5) ret = 6;
        return ret;
    }

    // ------------------------- МАРКЕРЫ ПРОЧИЕ
    public int n2helpType(int n) {
        // Maps a zero-based help type to its icon: 1 to 9 get their own icons, and 0 or anything
        // else the default. marker2map passes the stored one-based type minus one.
        int marker = R.mipmap.marker_other;
        if (n == 1) marker = R.mipmap.marker_medicine;
        else if (n == 2) marker = R.mipmap.marker_pickup;
        else if (n == 3) marker = R.mipmap.marker_flat;
        else if (n == 4) marker = R.mipmap.marker_battery;
        else if (n == 5) marker = R.mipmap.marker_canister;
        else if (n == 6) marker = R.mipmap.marker_motor;
        else if (n == 7) marker = R.mipmap.marker_tow;
        else if (n == 8) marker = R.mipmap.marker_box;
        else if (n == 9) marker = R.mipmap.marker_flag;
        return marker;
    }

    // ------------------------- МАРКЕРЫ МОИ
    public int n2helpTypeMy(int n) {
        // The same mapping to the "_my" icon set used for the user's own active markers.
        int marker = R.mipmap.marker_other_my;
        if (n == 1) marker = R.mipmap.marker_medicine_my;
        else if (n == 2) marker = R.mipmap.marker_pickup_my;
        else if (n == 3) marker = R.mipmap.marker_flat_my;
        else if (n == 4) marker = R.mipmap.marker_battery_my;
        else if (n == 5) marker = R.mipmap.marker_canister_my;
        else if (n == 6) marker = R.mipmap.marker_motor_my;
        else if (n == 7) marker = R.mipmap.marker_tow_my;
        else if (n == 8) marker = R.mipmap.marker_box_my;
        else if (n == 9) marker = R.mipmap.marker_flag_my;
        return marker;
    }

    // - Озвучивание сообщений
    public static class MyVoice implements TextToSpeech.OnInitListener {

        /**
         * Created in begin; setAlert sends it a message to restart the loop.
         */
        private Handler handler = null;
        /**
         * Built with the static myContext when MyVoice is constructed; onInit runs later, when the
         * engine is ready.
         */
        public TextToSpeech tts = new TextToSpeech(myContext, this);
        // -1 - инициализация, 0 - готово, 1 - ошибка
        public int status = -1;
        /**
         * Optional dialog closed once speaking ends; set through setProgress.
         */
        private ProgressDialog progressDialog = null;
        /**
         * Only a non-empty message turns on the dialog handling.
         */
        private String progressMessage = "";

        /**
         * Called by the engine with the result of its setup; only SUCCESS leads to speaking.
         */
        @Override
        public void onInit(int initStatus) {
            // Any other result sets status 1, which makes begin's loop vibrate or close the dialog
            // instead of speaking.
            if (initStatus == TextToSpeech.SUCCESS) {
                String lang = "";
                // Проверка установленного языка
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // API 21 and up read the default voice's language, 18 to 20 the default
                    // language; older devices keep "" and always go through the selection below.
                    lang = tts.getDefaultVoice().getLocale().getLanguage();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // The language code from the default Locale.
                    lang = tts.getDefaultLanguage().getLanguage();
                }
                // The language is set only when the engine or the app is not already on "ru".
                if (!lang.equals("ru") || !ServiceGPS.myFunctions.getLanguage(true).equals("ru")) {
                    // Russian is chosen when the app uses it and the engine has it; otherwise US
                    // English.
                    if (ServiceGPS.myFunctions.getLanguage(true).equals("ru")
                            && tts.isLanguageAvailable(new Locale("ru")) == TextToSpeech.LANG_AVAILABLE) {
                        tts.setLanguage(new Locale("ru"));
                    } else {
                        tts.setLanguage(Locale.US);
                    }
                }
                // voiceSlow -1 follows the setting, and 1 always slows the rate to 0.75.
                if ((Operations.voiceSlow == -1 && ServiceGPS.myOptions.settingsSlowSpeech)
                        || (Operations.voiceSlow == 1)) {
                    // 0.75 of the normal rate.
                    tts.setSpeechRate(0.75f);
                }
                // status must be 0 before begin, because the loop speaks only in that state.
                status = 0;
                // Starts the loop that drains listSpeech.
                begin();
                // Updates the dialog's text once the engine is ready.
                if (progressDialog != null && progressMessage != null && progressMessage.length() > 0) {
                    try {
                        progressDialog.setMessage(progressMessage);
                    } catch (Exception e) {
                    }
                }
            } else {
                status = 1;
            }
        }

        /**
         * Returns this for chaining; it must be called before the loop runs out, or the dialog is
         * never closed.
         */
        public MyVoice setProgress(ProgressDialog progress, String mess) {
            progressDialog = progress;
            progressMessage = mess;
            return this;
        }

        /**
         * Empty texts are skipped.
         */
        private void say(String text) {
            // QUEUE_FLUSH drops anything still being spoken, but the loop only calls say while the
            // engine is idle.
            if (text.length() > 0) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }

        /**
         * Starts a self-rescheduling message loop that speaks one queued text at a time and, when
         * a dialog is set, closes it after the last text. Once the queue is empty and no dialog is
         * set, the loop stops until setAlert sends a new message.
         */
        public void begin() {
            // The no-argument Handler binds to the Looper of the thread that calls begin.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msgVoice) {
                    // Still starting up: check again in 500 ms.
                    if (status == -1) {
                        // Установитьь в очередь снова
                        handler.sendEmptyMessageDelayed(0, 500);
                    } else if (status == 0) {
                        // One text is taken only while the engine is idle.
                        if (!tts.isSpeaking() && listSpeech.size() > 0) {
                            // Removes from the front, so texts are spoken in the order they were
                            // queued.
                            String msg = listSpeech.remove(0);
                            say(msg);
                            // Установитьь в очередь снова
                            handler.sendEmptyMessageDelayed(0, 1000);
                        }
                        // A retry is scheduled while texts remain, so one pass can leave two
                        // pending messages.
                        if (listSpeech.size() > 0) {
                            // Установитьь в очередь снова
                            handler.sendEmptyMessageDelayed(0, 1000);
                        } else if (progressDialog != null && progressMessage != null && progressMessage.length() > 0) {
                            // Проверка готовности ядра
                            if (tts.isSpeaking()) {
                                // Waits for the last text to finish before closing the dialog.
                                handler.sendEmptyMessageDelayed(0, 500);
                            } else {
                                try {
                                    // Конец процедуры - отключаем прогресс
                                    progressDialog.cancel();
                                } catch (Exception e) {
                                }
                            }
                        }
                    } else {
                        // After a setup error, a dialog is closed once the engine is quiet;
                        // without a dialog each message vibrates instead.
                        if (progressDialog != null && progressMessage != null && progressMessage.length() > 0) {
                            // Проверка готовности ядра
                            if (tts.isSpeaking()) {
                                handler.sendEmptyMessageDelayed(0, 500);
                            } else {
                                try {
                                    // Конец процедуры - отключаем прогресс
                                    progressDialog.cancel();
                                } catch (Exception e) {
                                }
                            }
                        } else vibrate();
                    }
                }
            };
            // The first message is queued at once.
            handler.sendEmptyMessageDelayed(0, 0);
        }

        /**
         * Stops and releases the engine; after shutdown the instance cannot speak again.
         */
        public void cancel() {
            tts.stop();
            tts.shutdown();
            // Any status other than 0 makes setAlert build a new MyVoice next time.
            status = -1;
        }
    }

    // - Управление цветом текста (статусы)
    public class TextStates {
        /**
         * Inner class, so it can call the enclosing instance's colorEdit.
         */
        private TextView textView;
        private String sOk = "";
        private int okColor = 0;
        private int errorColor = 0;

        /**
         * Holds a label, its ok text and the two color resource ids, and switches the label
         * between the ok state and an error state.
         */
        TextStates(TextView _textView, int _sOk, int _okColor, int _errorColor) {
            textView = _textView;
            // The ok text is read once, when the object is built.
            sOk = myContext.getResources().getString(_sOk);
            okColor = _okColor;
            errorColor = _errorColor;
        }

        /**
         * 0 means no error; any other value is a string resource with the error text. Returns true
         * only in the ok case.
         */
        boolean setText(int resError) {
            boolean ret = false;
            // Returns colorEdit's result, true only for the ok state.
            if (resError == 0)
                ret = colorEdit(textView, sOk, "", okColor, errorColor, true);
            else ret = colorEdit(textView, sOk, myContext.getResources().getString(resError), okColor, errorColor, false);
            return ret;
        }

        /**
         * A null or empty error selects the ok state; any other text is shown after the ok text.
         */
        boolean setText(String error) {
            boolean ret = false;
            // Null and "" both mean ok.
            if (error == null || error.length() == 0) {
                ret = colorEdit(textView, sOk, "", okColor, errorColor, true);
            } else {
                ret = colorEdit(textView, sOk, error, okColor, errorColor, false);
            }
            return ret;
        }
    }

}
