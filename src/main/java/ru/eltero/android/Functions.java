package ru.eltero.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Helpers shared by the whole app through ServiceGPS.myFunctions (built once by the service with
 * the application context): texts and toasts, assets and files, dates, geometry, lookups,
 * notifications, dialogs, keyboard and clipboard.
 */
public class Functions {

    /** Mean earth radius in metres, used by geoDist, radius2bounds and bounds2radius alike. */
    public static final double EARTH_RADIUS = 6371000.0;

    /** Channel of the alert notifications (setNotification). */
    public static final String ALERT_CHANNEL_ID = "AlertChannel";

    /** Extra of the notification tap intent; SplashActivity reads this exact key. */
    public static final String EXTRA_NOTIFY_ID = "notivy_id";

    /** Format of the date texts sent to the server: GMT, as the server writes its own dates (read back by SQLightHelper.string2long2). */
    public static final String GMT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final Context myContext;

    public Functions(Context context) {
        myContext = context;
    }

    // =================================================================
    // Texts and toasts
    // =================================================================

    public String id2String(int resId) {
        return myContext.getResources().getString(resId);
    }

    public CharSequence id2Text(int resId) {
        return myContext.getResources().getText(resId);
    }

    /** The resource text as HTML source: styling tags of the resource are kept as tags. */
    public String id2Html(int resId) {
        CharSequence text = myContext.getResources().getText(resId);
        if (text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), Object.class).length > 0) {
            String html = Html.toHtml((Spanned) text);
            return html.replaceFirst("^\\s*<p[^>]*>", "").replaceFirst("</p>\\s*$", "");
        }
        return text.toString();
    }

    /**
     * mode: 0 (Toast.LENGTH_SHORT) short, 1 (Toast.LENGTH_LONG) long, -1 short in the middle of the
     * screen, -2 and 2 long in the middle. Any other value is a second string resource, shown on a
     * line after the first text in a long toast. Safe from any thread.
     */
    public void showToast(int resId, int mode) {
        String text = id2String(resId);
        if (mode > 2 || mode < -2) {
            try {
                text = text + "\n" + id2String(mode);
            } catch (Exception ignored) {
            }
            mode = Toast.LENGTH_LONG;
        }
        showToast(text, mode);
    }

    public void showToast(final String text, final int mode) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            makeToast(text, mode);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    makeToast(text, mode);
                }
            });
        }
    }

    /** A toast asked for by a worker thread (ThreadAPI): always posted to the main looper. */
    public void showToastLooper(final int resId, final int mode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showToast(resId, mode);
            }
        });
    }

    private void makeToast(String text, int mode) {
        int duration = (mode == 0 || mode == -1) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(myContext, text, duration);
        if (mode < 0 || mode == 2) toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /** Plain text of an HTML text (for speech). */
    public String stripHtml(String html) {
        if (html == null) return "";
        return spannedHtml(html).toString().trim();
    }

    public static Spanned spannedHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }

    /** The label texts for trimEdit/lenEdit: [0] shown when the field is right, [1] when it is not. */
    public String[] okAndWarn(int okResId, int warnResId) {
        return new String[]{id2String(okResId), id2String(warnResId)};
    }

    /**
     * Trims the field's text (writing it back when it changed) and checks its length, see lenEdit.
     */
    public boolean trimEdit(EditText edit, int minLen, String[] okWarn, int labelId, boolean required) {
        String text = edit.getText().toString();
        String trimmed = text.trim();
        if (!trimmed.equals(text)) edit.setText(trimmed);
        return checkEdit(edit, trimmed.length(), minLen, okWarn, labelId, required);
    }

    /**
     * Checks the field's length as typed: an empty field passes only when not required, a filled
     * one needs at least minLen characters (minLen 0: not blank). On failure the field shows the
     * warn text of okWarn as its error; labelId (0 = none) names a TextView of the same screen
     * that gets the ok text, or the warn text in red.
     */
    public boolean lenEdit(EditText edit, int minLen, String[] okWarn, int labelId, boolean required) {
        String text = edit.getText().toString();
        int len = minLen == 0 ? text.trim().length() : text.length();
        return checkEdit(edit, len, minLen, okWarn, labelId, required);
    }

    private boolean checkEdit(EditText edit, int len, int minLen, String[] okWarn, int labelId, boolean required) {
        boolean ok;
        if (len == 0) ok = !required;
        else ok = len >= minLen;
        TextView label = null;
        if (labelId != 0) {
            View v = edit.getRootView().findViewById(labelId);
            if (v instanceof TextView) label = (TextView) v;
        }
        if (ok) {
            edit.setError(null);
            if (label != null) {
                if (okWarn != null) label.setText(okWarn[0]);
                label.setTextColor(myContext.getResources().getColor(android.R.color.tab_indicator_text));
            }
        } else {
            if (okWarn != null) edit.setError(okWarn[1]);
            if (label != null) {
                if (okWarn != null) label.setText(okWarn[1]);
                label.setTextColor(myContext.getResources().getColor(R.color.red));
            }
        }
        return ok;
    }

    public boolean checkEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public boolean checkRegExp(String regExp, String text) {
        return text != null && text.matches(regExp);
    }

    /** Non-null and not empty. */
    public boolean str(String s) {
        return s != null && s.length() > 0;
    }

    /** The number in the text, 0 for an empty or bad text. */
    public int str2int(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * An amount typed with the locale's grouping and decimal separator ("1,234.5", "1 234,5") or
     * with a '.' as the decimal point; null when there is no number in it.
     */
    public Float str2float(String s) {
        if (s == null) return null;
        char dec = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        String t = s.replaceAll("[\\s\\u00A0\\u202F']", "");
        int lastComma = t.lastIndexOf(','), lastDot = t.lastIndexOf('.');
        char point;
        if (lastComma >= 0 && lastDot >= 0) point = lastComma > lastDot ? ',' : '.';
        else if (lastComma >= 0) point = dec == ',' ? ',' : 0;
        else point = '.';
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (Character.isDigit(c) || (c == '-' && b.length() == 0)) b.append(c);
            else if (c == point && t.lastIndexOf(point) == i) b.append('.');
        }
        try {
            return Float.valueOf(b.toString());
        } catch (Exception e) {
            return null;
        }
    }

    public String float2str(float value, int decimals) {
        return String.format(Locale.getDefault(), "%." + Math.max(0, decimals) + "f", value);
    }

    public int boolean2int(boolean b) {
        return b ? 1 : 0;
    }

    public int countChars(String s, char c) {
        int n = 0;
        if (s == null) return 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == c) n++;
        return n;
    }

    /** Word idx of the text split at sep; "" when there is none. */
    public String getWord(String s, String sep, int idx) {
        if (s == null || idx < 0) return "";
        String[] words = s.split(Pattern.quote(sep), -1);
        return idx < words.length ? words[idx] : "";
    }

    /** Field idx of a sep-separated line, without the quotes around it; "" when there is none. */
    public String csv2string(String s, String sep, int idx) {
        String field = getWord(s, sep, idx).trim();
        if (field.length() >= 2 && field.startsWith("\"") && field.endsWith("\""))
            field = field.substring(1, field.length() - 1).replace("\"\"", "\"");
        return field;
    }

    /** Item idx of a string array; "" when idx is out of range. */
    public String a2string(int idx, int arrayResId) {
        String[] items = myContext.getResources().getStringArray(arrayResId);
        if (idx < 0 || idx >= items.length) return "";
        return items[idx];
    }

    /** The value for key, null when the map has none. */
    public String hm2string(int key, HashMap<Integer, String> map) {
        if (map == null) return null;
        return map.get(key);
    }

    // =================================================================
    // The app and the device
    // =================================================================

    /** two = true: the two-letter language of the UI ("en", "ru"); false: the full tag ("en-US"). */
    public String getLanguage(boolean two) {
        Locale locale = myContext.getResources().getConfiguration().locale;
        if (locale == null) locale = Locale.getDefault();
        return two ? locale.getLanguage() : locale.toLanguageTag();
    }

    /** name = true: the version name, false: the version code. */
    public String getVersion(boolean name) {
        try {
            PackageInfo info = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0);
            if (name) {
                if (info.versionName != null) return info.versionName;
            } else if (info.versionCode != 0) return String.valueOf(info.versionCode);
        } catch (Exception ignored) {
        }
        return name ? BuildConfig.VERSION_NAME : String.valueOf(BuildConfig.VERSION_CODE);
    }

    /** pkg = true: the package name, false: the app's label. */
    public String getAppName(boolean pkg) {
        if (pkg) return myContext.getPackageName();
        try {
            return myContext.getApplicationInfo().loadLabel(myContext.getPackageManager()).toString();
        } catch (Exception e) {
            return id2String(R.string.app_name);
        }
    }

    /** release = true: the Android release ("15"), false: the API level. */
    public String getOSVersion(boolean release) {
        return release ? Build.VERSION.RELEASE : String.valueOf(Build.VERSION.SDK_INT);
    }

    public boolean checkInternet() {
        try {
            ConnectivityManager cm = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public float dp2px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, myContext.getResources().getDisplayMetrics());
    }

    public int generateViewId() {
        return View.generateViewId();
    }

    // =================================================================
    // Assets and files
    // =================================================================

    /** The whole asset as UTF-8 text; "" when it cannot be read. */
    public String getAssets(String name) {
        try (InputStream is = myContext.getAssets().open(name)) {
            return new String(readAll(is), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public boolean existAssets(String name) {
        try (InputStream is = myContext.getAssets().open(name)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] readAll(InputStream is) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * The folder sub inside the app's storage (external files dir, else the internal files dir),
     * made when missing; its path has no trailing '/' (callers add "/name"). "" when it cannot be
     * made.
     */
    public String externalCashDir(String sub) {
        File base = null;
        try {
            base = myContext.getExternalFilesDir(null);
        } catch (Exception ignored) {
        }
        if (base == null) base = myContext.getFilesDir();
        if (base == null) return "";
        File dir = (sub == null || sub.length() == 0) ? base : new File(base, sub);
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) return "";
        return dir.getAbsolutePath();
    }

    /** Size in bytes, 0 when there is no such file. */
    public long fileSize(String path) {
        File f = new File(path);
        return f.isFile() ? f.length() : 0;
    }

    /** Last change of the file in ms, 0 when there is none. */
    public long fileDate(String path) {
        File f = new File(path);
        return f.exists() ? f.lastModified() : 0;
    }

    public boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public boolean fileDel(String path) {
        if (path == null) return false;
        File f = new File(path);
        return f.exists() && f.delete();
    }

    /** The whole file as UTF-8 text; "" when it cannot be read. */
    public String fileRead(String path) {
        try (InputStream is = new FileInputStream(path)) {
            return new String(readAll(is), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** Writes the text over the file (an empty text leaves an empty file with a new date). */
    public boolean fileWrite(String path, String text) {
        try (FileOutputStream os = new FileOutputStream(path, false)) {
            os.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Number of files in the folder, also in its subfolders when deep. */
    public long folderCount(String path, boolean deep) {
        long n = 0;
        File[] files = new File(path).listFiles();
        if (files == null) return 0;
        for (File f : files) {
            if (f.isFile()) n++;
            else if (deep && f.isDirectory()) n += folderCount(f.getAbsolutePath(), true);
        }
        return n;
    }

    /** Deletes the files of the folder; returns how many were deleted. */
    public long folderClean(String path) {
        long n = 0;
        File[] files = new File(path).listFiles();
        if (files == null) return 0;
        for (File f : files) {
            if (f.isFile() && f.delete()) n++;
        }
        return n;
    }

    // =================================================================
    // Dates
    // =================================================================

    private static String gmt(Date date) {
        SimpleDateFormat f = new SimpleDateFormat(GMT_FORMAT, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(date);
    }

    /** The date as GMT text for the server (the request's Date). */
    public String date2GMT(Date date) {
        return gmt(date);
    }

    /** A time in ms (e.g. a file's date) as GMT text for the server. */
    public String long2GMT(long millis) {
        return gmt(new Date(millis));
    }

    /** Date and time for the user. */
    public String date2String(Date date) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(date) + " "
                + new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date);
    }

    /** The date by a SimpleDateFormat pattern, with ASCII digits ("yyyy" gives "2025"). */
    public String getDate(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public int date2calendar(Date date, int field) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(field);
    }

    public int long2calendar(long millis, int field) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(field);
    }

    /** Short text of a time: only "HH:mm" when it is today, else the date and "HH:mm". */
    public String longDate2StringNow(long millis) {
        Date date = new Date(millis);
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        Calendar now = Calendar.getInstance();
        if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
            return time;
        return DateFormat.getDateInstance(DateFormat.SHORT).format(date) + " " + time;
    }

    /** Full text of a time: the date in words and "HH:mm". */
    public String longDate2String2(long millis) {
        Date date = new Date(millis);
        return DateFormat.getDateInstance(DateFormat.LONG).format(date) + " "
                + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }

    // =================================================================
    // Geometry
    // =================================================================

    /** Great-circle distance in metres between (lon1, lat1) and (lon2, lat2), in degrees. */
    public double geoDist(double lon1, double lat1, double lon2, double lat2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /** The square around centre reaching radius metres north, south, east and west of it. */
    public LatLngBounds radius2bounds(LatLng centre, double radius) {
        double dLat = Math.toDegrees(radius / EARTH_RADIUS);
        double cos = Math.cos(Math.toRadians(centre.latitude));
        double dLng = cos < 1e-9 ? 180 : Math.min(180, Math.toDegrees(radius / (EARTH_RADIUS * cos)));
        double south = Math.max(-90, centre.latitude - dLat);
        double north = Math.min(90, centre.latitude + dLat);
        return new LatLngBounds(new LatLng(south, centre.longitude - dLng), new LatLng(north, centre.longitude + dLng));
    }

    /**
     * The radius in metres of the square around centre that holds the bounds: the farthest of the
     * bounds' four edges from centre, north-south along the meridian, east-west along centre's
     * parallel. radius2bounds(c, r) gives back r.
     */
    public double bounds2radius(LatLngBounds bounds, LatLng centre) {
        double north = Math.abs(bounds.northeast.latitude - centre.latitude);
        double south = Math.abs(centre.latitude - bounds.southwest.latitude);
        double east = bounds.northeast.longitude - centre.longitude;
        double west = centre.longitude - bounds.southwest.longitude;
        if (east < 0) east += 360;
        if (west < 0) west += 360;
        double rLat = Math.toRadians(Math.max(north, south)) * EARTH_RADIUS;
        double rLng = Math.toRadians(Math.max(east, west)) * EARTH_RADIUS * Math.cos(Math.toRadians(centre.latitude));
        return Math.max(rLat, rLng);
    }

    /** Degrees packed as D.MMSSss (1.010203 = 1° 01' 02.03"). */
    public String dec2grad(double value) {
        long[] d = dms(value, 100);
        return (value < 0 ? "-" : "") + d[0] + "." + two(d[1]) + two(d[2]) + two(d[3]);
    }

    /** Degrees, minutes and seconds: 55°45'07.4". */
    public String dec2grad1(double value) {
        long[] d = dms(value, 10);
        return (value < 0 ? "-" : "") + d[0] + "°" + two(d[1]) + "'" + two(d[2]) + "." + d[3] + "\"";
    }

    /** Degrees and decimal minutes: 55°45.123'. */
    public String dec2grad3(double value) {
        long thousandths = Math.round(Math.abs(value) * 60000.0);
        long deg = thousandths / 60000, min = (thousandths % 60000) / 1000, frac = thousandths % 1000;
        return (value < 0 ? "-" : "") + deg + "°" + two(min) + "." + String.format(Locale.US, "%03d", frac) + "'";
    }

    /** |value| as degrees, minutes, seconds and parts (1/parts) of a second, rounded. */
    private static long[] dms(double value, int parts) {
        long total = Math.round(Math.abs(value) * 3600.0 * parts);
        long deg = total / (3600L * parts);
        long rest = total % (3600L * parts);
        return new long[]{deg, rest / (60L * parts), (rest / parts) % 60, rest % parts};
    }

    private static String two(long n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    // =================================================================
    // Notifications
    // =================================================================

    public NotificationManager setNotification(int id, int number, int smallIcon, String title, String text,
                                               boolean autoCancel, long[] vibrate, int[] led) {
        return setNotification(id, number, smallIcon, title, text, autoCancel, vibrate, led, null);
    }

    /**
     * Posts (or replaces) notification id; led = {colour, on ms, off ms}. A tap opens
     * SplashActivity with the int extra "notivy_id" = id, which then shows that alert. An empty
     * text posts nothing (the caller cancels the id). Returns the NotificationManager.
     */
    public NotificationManager setNotification(int id, int number, int smallIcon, String title, String text,
                                               boolean autoCancel, long[] vibrate, int[] led, Uri sound) {
        NotificationManager manager = (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (text == null || text.length() == 0) return manager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(ALERT_CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(ALERT_CHANNEL_ID, id2String(R.string.app_service),
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (led != null && led.length > 0) {
                channel.enableLights(true);
                channel.setLightColor(led[0] | Color.BLACK);
            }
            if (vibrate != null) {
                channel.enableVibration(true);
                channel.setVibrationPattern(vibrate);
            }
            manager.createNotificationChannel(channel);
        }
        Intent intent = new Intent(myContext, SplashActivity.class);
        intent.putExtra(EXTRA_NOTIFY_ID, id);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(myContext, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(myContext, ALERT_CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setNumber(number)
                .setContentIntent(pendingIntent)
                .setAutoCancel(autoCancel);
        if (vibrate != null) builder.setVibrate(vibrate);
        if (led != null && led.length >= 3) builder.setLights(led[0] | Color.BLACK, led[1], led[2]);
        if (sound != null) builder.setSound(sound);
        manager.notify(id, builder.build());
        return manager;
    }

    // =================================================================
    // Dialogs
    // =================================================================

    /** Yes/No question; onYes runs on Yes, No just closes it. */
    public static void dialogYesNo(Context context, int titleResId, String message, DialogInterface.OnClickListener onYes) {
        new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onYes)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /** A message with one OK button. */
    public void dialogOk(Context context, int titleResId, String message) {
        new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /** A dialog around the view content, with the button positiveResId (runs onPositive) and Cancel. */
    public void dialogOper(Context context, int titleResId, int positiveResId, View content, DialogInterface.OnClickListener onPositive) {
        new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setView(content)
                .setPositiveButton(positiveResId, onPositive)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /** An indeterminate progress dialog with the message, not shown yet. */
    public ProgressDialog builderProgress(Context context, String message) {
        ProgressDialog progress = new ProgressDialog(context);
        progress.setIndeterminate(true);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(message);
        return progress;
    }

    // =================================================================
    // Keyboard and clipboard
    // =================================================================

    /** Shows (true) or hides (false) the soft keyboard of the main screen. */
    public void visibleKBD(boolean show) {
        InputMethodManager imm = (InputMethodManager) myContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        Activity activity = MainActivity.activity;
        View view = null;
        if (activity != null) {
            view = activity.getCurrentFocus();
            if (view == null) view = activity.getWindow().getDecorView();
        }
        if (show) {
            if (view != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void toClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) myContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText(getAppName(true), text));
    }
}
