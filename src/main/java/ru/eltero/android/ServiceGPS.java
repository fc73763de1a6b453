/*
 * Runs a long-lived foreground service that watches motion and light sensors, turns location
 * providers on and off, and sends background server requests through a set of shared static
 * MyCounter state machines. Two loops drive it. MyTimerTask runs every 4 s on a Timer thread: it
 * advances each counter's retry window, tracks bursts of motion, and decides when location updates
 * start or stop. The main-looper runnable then picks at most one pending job per pass and starts
 * it on a ThreadAPI thread. Work is requested by calling activate on a counter, and saved records
 * each state change. onCreate builds the shared static helpers and sets myStarted last, and both
 * loops do nothing until it has.
 */
package ru.eltero.android;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ServiceGPS extends Service implements SensorEventListener {

    /**
     * Action of the connectivity broadcast that onCreate registers MyReceiver for; each delivery
     * re-reads internet.
     */
    static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Created in onCreate and scheduled at a fixed TIMER_PERIOD rate with no initial delay;
     * onDestroy cancels both the timer and the task.
     */
    private MyTimerTask mMyTimerTask;
    private Timer mTimer;

    /**
     * Set to the service itself in onCreate and null before that. MyCounter, the location helpers
     * and every ThreadAPI launch read it for resources and context.
     */
    public static Context myContext;

    static {
        // Loads the native helper library before any native method below is called. A link error
        // is caught here, so class initialisation still completes.
        try{
            System.loadLibrary("utilsjni");
        }catch (UnsatisfiedLinkError e){
            e.getLocalizedMessage();
        }
    }

    /**
     * Called once at the start of onCreate, before the other native getters are used by the loops.
     */
    public static native int setInitJNI(Context context, int ver);

    /**
     * Native getters whose results are joined into API payloads and SQL text below. getDeviceJNI
     * goes into the token and rest payloads, and getDeviceIdJNI is compared with the hards column
     * of markers.
     */
    public static native String getAppJNI(boolean main);
    public static native String getOSJNI(boolean brand);
    public static native String getCPUJNI();
    public static native String getDeviceJNI();
    public static native String getDeviceIdJNI();
    public static native String getHashJNI(String data, int to);
    public static native String getSignJNI(String data, int cmd);
    public static native String getTestJNI();

    //=================================================================
    // Общее!
    //=================================================================
    public static int APIVersion = Build.VERSION.SDK_INT;  // Версия API

    /**
     * True only from the end of onCreate until onDestroy. Both the runnable and MyTimerTask return
     * early while it is false.
     */
    public static boolean myStarted = false;
    /**
     * Read by both loops. It is passed as modeOnline to startCounterAccount, so no request is
     * launched while it is false, and each timer tick counts offline time from it.
     */
    public static boolean internet = false;

    /**
     * The four shared helpers below are created in onCreate and read statically across the app and
     * by MyCounter. They stay null until the service has been created.
     */
    public static Functions myFunctions = null;
    public static Options myOptions = null;
    public static SQLightHelper mySQL = null;
    public static Operations myOperations = null;

    // ПРИЕМ (пр - приём)
    public static final int SAVE_UNDEFINED = 0; // не определено
    /**
     * Codes 1 to 5 form the in-progress cycle of a MyCounter. activate sets SENDING, enabled moves
     * REPEAT to SENDING and SENDING to WAIT, and startCounterAccount moves WAIT to DELIVERY when
     * it launches.
     */
    public static final int SAVE_EDITING = 1;   // редактирование
    public static final int SAVE_SAVED = 2;     // сохранено
    public static final int SAVE_REPEAT = 3;    // потток
    public static final int SAVE_SENDING = 4;   // отсылается
    public static final int SAVE_WAIT = 5;      // ждёт

    /**
     * Set by startCounterAccount at launch time. While a counter holds it, enabled() returns false
     * and startCounterAccount returns false, so a second request of the same kind is not started.
     */
    public static final int SAVE_DELIVERY = 6;  // до сервера

    // ПЕРЕДАЧА (пд - передача)
    public static final int SAVE_SERVER = 10;   // сервер (по логу)
    /**
     * Every code from here up is terminal. saved() treats any value >= SAVE_SERVER as finished and
     * switches the counter off, so new terminal codes must stay at or above 10.
     */
    public static final int SAVE_API = 11;      // API (по логу)
    public static final int SAVE_BAN = 12;      // запрещено (по логу)
    public static final int SAVE_INVALID = 13;  // неверные данные
    public static final int SAVE_ERROR = 14;    // ошибка
    public static final int SAVE_STOPPED = 15;  // приостановлено
    public static final int SAVE_SENT = 16;     // отослано (по логу)

    /**
     * Also terminal. sendCounter having reached it is the precondition for the avatar delete and
     * upload branches of the runnable.
     */
    public static final int SAVE_ACCEPTED = 20; // получено с сервера

    /**
     * countAPI cycles 1, 2, 3, 4, 0 with the timer ticks. The runnable dispatches only while
     * countAPI < 4. The tick that reaches 4 runs the location block. Setting countAPI to 3 marks
     * "nothing to do" and slows the runnable.
     */
    private static final int PERIOD_API = 4;    // периодов между приёмом API

    /**
     * Repost delays of the runnable: 25000 ms when noActivity, 5000 ms when the screen is off,
     * otherwise 1000 ms. After a pass that did work, or when a pass overlapped, each is halved.
     * For example, a busy pass with the screen on reposts after 500 ms.
     */
    public static final long    runnableDelayed = 1000;
    public static final long    runnableDelayed2 = 5000;
    public static final long    runnableDelayed3 = 25000;

    /**
     * Length of one timer tick. The tick counts elsewhere convert through it: sendPeriod 15 ticks
     * is 60 s, maxFCM 43200 ticks is 48 h, and locationMax 60 location steps of 5 ticks each is
     * about 20 minutes.
     */
    public static final int     TIMER_PERIOD = 4000; // 4 секунд
    public static final int     TIMER_REPEAT = 4;   // периодов для режима помех
    /**
     * A server event that could not activate markerCounter is put back in the queue after
     * incCounter. Once its counter exceeds 5 it is dropped.
     */
    public static final int     EVENT_REPEAT = 5;   // попыток получения события

    /**
     * Set for the length of one MyTimerTask run, so a run that overlaps an earlier one returns at
     * once.
     */
    private boolean workTimer = false;
    /**
     * Set while a runnable pass is dispatching. A call that finds it set only reposts at half
     * delay and does nothing else.
     */
    private boolean work = false;
    /**
     * timer1 counts every runnable call and timer2 every timer call, including calls that return
     * early.
     */
    public static int timer1 = 0;
    public static int timer2 = 0;

    /**
     * Bound to the main looper, so the runnable, the cleaning post and the location start all run
     * on the main thread, while MyTimerTask runs on the Timer thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One dispatch pass. After the guards, an if/else-if chain runs the first branch whose
     * condition holds, so each pass starts at most one job. Its order is the priority: cleaning,
     * FCM token, account state, queued thumbnails, user states, expired markers, server events and
     * load queues, then, only when online with counters running, the account, avatar, device,
     * message, transport, marker, area and statistics requests. Every path reposts the runnable.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {

            // Counted before any guard, so it also counts passes that only repost.
            timer1++;

            // A pass is still running, so only reschedule at the short delay.
            if (work) {
                if (myOptions.noActivity) {
                    handler.postDelayed(runnable, runnableDelayed3/2); // задержка потока
                } else
                if (!myOptions.screenOn) {
                    handler.postDelayed(runnable, runnableDelayed2/2); // задержка потока
                } else {
                    handler.postDelayed(runnable, runnableDelayed/2); // задержка потока 0,5 с
                }

                return;
            }
            // The service is not fully created, or is being torn down, so keep polling at the
            // normal pace.
            if (!myStarted) {
                if (myOptions.noActivity) {
                    handler.postDelayed(runnable, runnableDelayed3); // задержка потока
                } else
                if (!myOptions.screenOn) {
                     handler.postDelayed(runnable, runnableDelayed2); // задержка потока
                } else {
                     handler.postDelayed(runnable, runnableDelayed); // задержка потока 1,0 с
                }
                return;
            }
            // While the splash screen reports work, both loops pause. The runnable keeps polling
            // at the normal pace.
            if (SplashActivity.work) {
                if (myOptions.noActivity) {
                    handler.postDelayed(runnable, runnableDelayed3); // задержка потока
                } else
                if (!myOptions.screenOn) {
                    handler.postDelayed(runnable, runnableDelayed2); // задержка потока
                } else {
                    handler.postDelayed(runnable, runnableDelayed);
                }
                return;
            }

            // Cleared at the end of this pass. An exception thrown out of a branch is caught
            // below, so the flag is still reset.
            work = true; // поток работает

            // Dispatch happens only in the first four ticks of each five-tick cycle, and only when
            // motion has been seen (enableWork) or the light flag is up. enableLight is true on
            // devices without a light sensor and whenever the light sensor reads above zero.
            if ((countAPI < PERIOD_API) && (enableWork || enableLight)) {
                try {
                    // =======================================================
                    // ЧИСТКА БД (если требуется)
                    // =======================================================

                    if (startCleaning && !runCleaning) { // стартуем чистку
                        // Cleared before posting, so later passes do not queue a second cleaning.
                        // The posted runnable runs on the main thread after this pass returns.
                        startCleaning = false;

                        Looper mainLooper = Looper.getMainLooper();
                        new Handler(mainLooper).post(new Runnable() {
                            @Override
                            public void run() {
                                // runCleaning stays true for the whole cleaning() call. The marker
                                // branches test both flags, so they wait until cleaning is done.
                                runCleaning = true;
                                myOperations.cleaning();
                                runCleaning = false;
                            }
                        });
                    }
                    else
                    // =======================================================
                    // ТОКЕН FIREBASE-A
                    // =======================================================
                    if ((!myOptions.settingsTokenFCMsave) && ((myOptions.settingsTokenFCM == null) || (myOptions.settingsTokenFCM.length() == 0))) { // обновим токен
                        // getToken returns null until Firebase has produced a token. While the
                        // field stays null or empty this branch runs again on later passes and
                        // blocks the branches after it.
                        myOptions.settingsTokenFCM = FirebaseInstanceId.getInstance().getToken();
                    }
                    else
                    if ((!myOptions.settingsTokenFCMsave) && (!tokenFCMSetCounter.on()) && ((myOptions.settingsTokenFCM != null) && (myOptions.settingsTokenFCM.length() > 0))) {
                        // Токен не сохранён на сервере - запускаем передачу
                        tokenFCMSetCounter.activate();
                    }
                    else
                    if ((workAPI < MAX_WORK_API) && (tokenFCMSetCounter.enabled())) {
                        // Организуем передачу токенов на сервер
                        if (startCounterAccount(tokenFCMSetCounter, 0, "", 0, internet)) {
                            // Payload is "accountUUID;deviceJNI;token", joined with semicolons.
                            // Like the other launches here, the counter's previous thread is
                            // interrupted before this one starts.
                            tokenFCMSetCounter.thread(new ThreadAPI(myContext, Operations.TO_API_SETTOKENFCM,
                                    myOptions.settingsUUID2 + ";" + getDeviceJNI() + ";" + myOptions.settingsTokenFCM));
                        }
                        else if (tokenFCMSetCounter.nPeriod == -1) { // Счётчик остановлен!!!
                            // nPeriod is -1 only after startCounterAccount called error() because
                            // the 15-tick window ran out. Setting a terminal state switches the
                            // counter off until it is activated again.
                            tokenFCMSetCounter.saved(SAVE_STOPPED);
                        }
                    }
                    else
                    // =======================================================
                    // ПОЛУЧИМ/ПРОВЕРИМ ТЕКУЩЕЕ СОСТОЯНИЕ АККАУНТА
                    // =======================================================
                    if ((noInternetCounter > maxFCM) && (!stateCounter.on() && stateCounter.saved < SAVE_SERVER)) { // интернета давно нет
                        // Организуем получение состояния аккаунта
                        stateCounter.activate();
                    }
                    else
                    if ((workAPI < MAX_WORK_API) && (stateCounter.enabled())) {
                        // The branch above activates stateCounter once more than maxFCM offline
                        // ticks have passed (43200 × 4 s = 48 h). It does so only if the counter
                        // is idle and its last state is below SAVE_SERVER. onCreate also activates
                        // stateCounter once at start.
                        if (startCounterAccount(stateCounter, 0, "", 0, internet)) {
                            stateCounter.thread(new ThreadAPI(myContext, Operations.FROM_API_GETSTATE, myOptions.settingsUUID2));
                        }
                        else if (stateCounter.nPeriod == -1) { // Счётчик остановлен!!!
                            stateCounter.saved(SAVE_STOPPED);
                        }
                    }
                    else
                    // =======================================================
                    // API НЕ РАБОТАЕТ
                    // =======================================================
                    if (!enableAPI && authCounter.saved >= SAVE_SERVER) { // не работает API
                        // Shown when the API is switched off by "[dsb]" in settingsAdd while the
                        // auth counter has reached a terminal state.
                        myOperations.setAlert(MyAlert.ALERT_WARNING, myContext.getResources().getString(R.string.alert_noapi),
                                myContext.getResources().getString(R.string.tip_noapi), MyAlert.ALERT_TIP_MESSAGE);
                        // Resetting to SAVE_UNDEFINED (0, not terminal) makes the warning appear
                        // once, and again only after auth reaches a terminal state again.
                        authCounter.saved(SAVE_UNDEFINED);
                    }
                    else
                    if ((enableAPI && (myOperations.listThumbs.size() > 0)) && (workAPI < MAX_WORK_API)) {
                        // This branch does not consult enabled(): it runs whenever thumbnails are
                        // queued and startCounterAccount allows a launch, and it drains the queue
                        // through the handler below.
                        if (startCounterAccount(thumbLoadCounter, R.string.alert_warn_thumb_load, myFunctions.id2String(R.string.tip_timeout_oper), MyAlert.ALERT_TIP_MESSAGE, internet)) {
                            Looper mainLooper = Looper.getMainLooper();
                            // A one-off main-looper handler that takes one thumbnail per message
                            // and sends itself another message 250 ms later while the queue is not
                            // empty. It rechecks internet and the workAPI cap on each message.
                            new Handler(mainLooper) {
                                @Override
                                public void handleMessage(Message inputMessage) {
                                    if(((myOperations.listThumbs.size() > 0)) && (workAPI < MAX_WORK_API) && (internet)) {
                                        try {
                                            // Taken from the end of the list, so the most recently
                                            // queued thumbnail loads first.
                                            MyLoadImage myImage = myOperations.listThumbs.remove(myOperations.listThumbs.size()-1);
                                            if (myImage != null) {
                                                thumbLoadCounter.thread(new ThreadAPI(myContext, Operations.FROM_API_GETTHUMB,
                                                        myOperations.getThumb2data(myImage.UUID, false, ""), myImage.view, myImage.viewRes, myImage.viewDef, myImage.item));
                                                if (myOperations.listThumbs.size() > 0) {
                                                    // Spaces the loads 250 ms apart. The first message
                                                    // is sent with zero delay at the end of this block.
                                                    this.sendEmptyMessageDelayed(0, 250); // отложенный запуск
                                                }
                                            }
                                        } catch (Exception e) {
                                            //просто вылетим
                                        }
                                        // Marks the counter terminal after each item, which
                                        // switches it off and resets its window. The next runnable
                                        // pass calls startCounterAccount again, which starts a
                                        // fresh window.
                                        thumbLoadCounter.saved(SAVE_ACCEPTED);
                                    }
                                }
                            }.sendEmptyMessageDelayed(0,0);
                        }
                        else if (thumbLoadCounter.nPeriod == -1) { // Счётчик остановлен!!!
                            thumbLoadCounter.saved(SAVE_STOPPED);
                            // Once the window is exhausted, the remaining queued thumbnails are
                            // discarded.
                            myOperations.listThumbs.clear();
                        }
                    }
                    else
                    if ((enableAPI && (myOperations.listUstates.size() > 0)) && (workAPI < MAX_WORK_API)) {
                        if (startCounterAccount(stateUCounter, 0, null, 0, internet)) {
                            // Takes the newest queued UUID. The result goes to the view held by
                            // UserDetailDialog.
                            String vuuid = myOperations.listUstates.remove(myOperations.listUstates.size()-1);
                            stateUCounter.thread(new ThreadAPI(myContext, Operations.FROM_API_GETUSTATE, vuuid, UserDetailDialog.view ,0,0,0));
                        }
                        else if (stateUCounter.nPeriod == -1) { // Счётчик остановлен!!!
                            stateUCounter.saved(SAVE_STOPPED);
                        }
                    }
                    else
                    if (!startCleaning && !runCleaning && ((myOperations.myMinExpireBefore >= 0) && (myOperations.myMinExpireBefore < mySQL.longGMT()))) { // были метки с истекшим сроком жизни
                        // Runs when a stored expiry time has passed and no database cleaning is
                        // pending. For example, myMinExpireBefore = 1000 and longGMT() = 1500
                        // fires once.
                        String st;
                        // Reset to -1 so this alert fires once per recorded expiry.
                        myOperations.myMinExpireBefore = -1;

                        // The text form of myMarkerExpire loses its first and last characters. For
                        // example, "[3, 7]" becomes "3, 7", which is used as the NOT IN list to
                        // exclude those row ids. An empty result adds no clause.
                        st = myOperations.myMarkerExpire.toString();
                        st = st.substring(1,st.length()-1);
                        if (st.length() > 0)
                            st = " AND _id NOT IN ("+st+")";
                        // Picks the soonest-ending marker owned by this device (hards) or by the
                        // signed-in account. The account test is inlined as "length>0", so with an
                        // empty UUID only the device match counts.
                        String markerUUID = mySQL.getStringNA("SELECT uuid FROM markers WHERE(hards='"+getDeviceIdJNI()+"' OR ("+myOptions.settingsUUID2.length()+">0 AND '"
                                +myOptions.settingsUUID2+"'=user_uuid))"+st+" ORDER BY dateend ASC LIMIT 1");
                        if (markerUUID.length() > 0) {
                            // Создадим линк на марку
                            markerUUID = "<a href=\"" + markerUUID + "\">";
                            // The tip text is HTML: an anchor whose href is the marker UUID,
                            // followed by a second message string.
                            markerUUID += myContext.getResources().getString(R.string.tip_link_marker1);
                            markerUUID += "</a>";
                            markerUUID += " " + myContext.getResources().getString(R.string.tip_link_marker3);
                            myOperations.setAlert(MyAlert.ALERT_NOTIFY, myContext.getResources().getString(R.string.alert_marker_5),
                                    markerUUID, MyAlert.ALERT_TIP_MYMARKER, "");
                        }
                    }
                    else
                    if (!startCleaning && !runCleaning && (myOperations.listServerEvents.size() > 0) && (!markerCounter.on())) { // есть марки требующие обновления
                        // Processes one server event per pass, and only while markerCounter is
                        // idle and no cleaning is pending or running. Any exception drops the
                        // event that was taken.
                        try {
                            // FIFO: the oldest event is taken, and requeued events go to the end.
                            MyServerEvent serverEvent = myOperations.listServerEvents.remove(0);
                            double helpRadius;
                            String st ="";
                            // "[mrn]" means a new marker. It is fetched only if it has not expired
                            // and lies inside the user's help radius.
                            if (serverEvent.act.equals("[mrn]")) { // новые метки в пределах текущей дистанции
                                // ВЫПОЛНИТЬ ЗАДАНИЕ
                                long now = mySQL.longGMT();

                                // Compares the event's date text with now formatted by
                                // long2String0. This string comparison orders correctly only when
                                // both are in the same fixed-width format.
                                if (serverEvent.data.compareTo(mySQL.long2String0(now)) >= 0) { // ещё не истекло

                                    // progress2q turns the help-radius setting into kilometres.
                                    // Zero or less disables fetching new markers.
                                    helpRadius = myOperations.progress2q(myOptions.settingsHelpRadius, false, 1.875, 2.0); // Km
                                    if (helpRadius > 0){
                                        // getMyLocation(true) never returns null. It falls back to
                                        // the default coordinates when there is no usable fix.
                                        Location cur = getMyLocation(true);

                                        // geoDist is compared with radius*1000, so it returns
                                        // metres. For example, a 2 km radius accepts events up to
                                        // 2000 m away.
                                        if (myFunctions.geoDist(serverEvent.lon, serverEvent.lat, cur.getLongitude(), cur.getLatitude()) <= helpRadius*1000){
                                            // в пределах круга помощи, проверим выполение задания
                                            if (!markerCounter.activate(serverEvent.uuid+";"+serverEvent.hard)) {
                                                // activate fails while markerCounter is on or
                                                // SENDING. The event is then retried on a later
                                                // pass, up to EVENT_REPEAT times.
                                                serverEvent.incCounter();
                                                if (serverEvent.counter <= EVENT_REPEAT)
                                                    myOperations.listServerEvents.add(serverEvent);
                                            }
                                        }
                                    }
                                }
                            } else
                            if (serverEvent.act.equals("[mru]")) { // событие изменения данных
                                // "[mru]" means changed data. The owning device is looked up
                                // locally, with the UUID escaped by sqlEscapeString.
                                st=mySQL.getStringNA("SELECT hards FROM markers WHERE uuid="+DatabaseUtils.sqlEscapeString(serverEvent.uuid));
                                // The change came from another device, so the marker is refetched
                                // with "uuid;ownerDevice" as counter data. A change made by this
                                // device is dropped.
                                if ((st.length() > 0) && (!st.equals(getDeviceIdJNI()))) { // события на другом устройстве
                                    if (!markerCounter.activate(serverEvent.uuid+";"+st)){
                                        serverEvent.incCounter();
                                        if (serverEvent.counter <= EVENT_REPEAT)
                                            myOperations.listServerEvents.add(serverEvent);
                                    }
                                } else if (st.length() == 0) {
                                    // The marker is unknown locally, so the event is requeued as a
                                    // new-marker event without counting a retry. It is then
                                    // handled by the radius test.
                                    serverEvent.act = "[mrn]";
                                    myOperations.listServerEvents.add(serverEvent);
                                }
                            } else
                            if (serverEvent.act.equals("[mrd]")) { // событие удаление
                                // "[mrd]" means a deletion. Ownership is read before the DELETE,
                                // because afterwards the row no longer exists.
                                st=mySQL.getStringNA("SELECT hards FROM markers WHERE (hards='"+getDeviceIdJNI()+"' OR ("+myOptions.settingsUUID2.length()+">0 AND '"
                                        +myOptions.settingsUUID2+"'=user_uuid)) AND uuid="+DatabaseUtils.sqlEscapeString(serverEvent.uuid)+" LIMIT 1");
                                // queryTransaction reports success. Only then is one of the two
                                // refresh flags raised.
                                if (mySQL.queryTransaction("DELETE FROM markers WHERE uuid IN (" + DatabaseUtils.sqlEscapeString(serverEvent.uuid) + ")")) {
                                    if (st.length() > 0) { // Марка удалена и была моя!
                                        // The deleted marker belonged to this device or account,
                                        // so the user's own marker list refreshes.
                                        myOperations.updateMyMarkers = true;
                                        // Сейчас будет обновлено
                                    } else { // событие на сервере, удалим его на устройстве
                                        myOperations.updateMarkers = true;
                                        // Сейчас будет обновлено
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }
                    else
                    // =======================================================
                    // ПОЛУЧИМ ТРАНСПОРТ С МОДЕРАЦИИ
                    // =======================================================
                    if (((myOperations.listLoadTrans.size() > 0)) && (!transCounter.on())) { // есть транспорт с модерации
                        // One moderated transport UUID per pass. If transCounter cannot be
                        // activated, the UUID goes back to the end of the queue.
                        try {
                            String uuid = myOperations.listLoadTrans.remove(0);
                            if (!transCounter.activate(uuid)) {
                                myOperations.listLoadTrans.add(uuid);
                            }
                        } catch (Exception e) {
                            e.getLocalizedMessage();
                        }
                    }
                    else
                    // =======================================================
                    // ПОЛУЧИМ НОВУЮ АВАТАРКУ (в профиле)
                    // =======================================================
                    if (((myOperations.listLoadUsers.size() > 0)) && (!accountCounter.on())) { // есть люди с новыми аватарками
                        // One user UUID per pass. activate stores the UUID as accountCounter data,
                        // then getThumb is requested for it. On failure the UUID is requeued at
                        // the end.
                        try {
                            String uuid = myOperations.listLoadUsers.remove(0);
                            if (accountCounter.activate(uuid)) { // Организуем получение аватарки
                                myOperations.getThumb(uuid, null, 0, 0);
                            } else {
                                myOperations.listLoadUsers.add(uuid);
                            }
                        } catch (Exception e) {
                            e.getLocalizedMessage();
                        }
                    }
                    else
                    if ((enableAPI && (workAPI < MAX_WORK_API)) && (!fileCounter.on()) && (myOperations.activateImages())) {
                        // activateImages() decides whether this branch runs at all. If any queued
                        // image has a UUID, the progress bar is claimed once; the loop breaks
                        // after the first match.
                        for (int i=0; i < saveImages.size(); i++)
                            if (saveImages.get(i).UUID.length() > 0) {
                                // Claims the shared progress bar. saved() releases it when
                                // fileCounter reaches a terminal state.
                                fileCounter.setProgress(); // покажем индикатор
                                break;
                            }
                    }
                    else
                    if (!internet || (nCounters == 0)) { // нет интернета
                        // Offline, or no counter was on at the last timer tick: setting 3 makes
                        // the runnable repost at the full delay. The next tick moves countAPI to
                        // 4, which pauses dispatch for that tick.
                        countAPI = PERIOD_API-1;
                    } else {
                        // =======================================================
                        // ПОЛУЧИМ НОВЫЙ ПАРОЛЬ
                        // =======================================================
                        if ((enableAPI && (myOptions.settingsPassw2.length() > 0)) && (workAPI < MAX_WORK_API) && (authCounter.enabled())) {
                            // Password login runs only when a second password is stored. Payload
                            // "login;password".
                            if (startCounterAccount(authCounter, R.string.alert_warn_auth, myFunctions.id2String(R.string.tip_timeout_oper), MyAlert.ALERT_TIP_MESSAGE, internet)) {
                                authCounter.thread(new ThreadAPI(myContext, Operations.FROM_API_AUTH, myOptions.settingsLogin2+";"+myOptions.settingsPassw2));
                            }
                            else if (authCounter.nPeriod == -1) { // Счётчик остановлен!!!
                                // When its window runs out the stored password is cleared, so this
                                // branch does not start again by itself.
                                myOptions.settingsPassw2 = "";
                                authCounter.saved(SAVE_STOPPED);
                            }
                        }
                        else
                        // =======================================================
                        // ПОЛУЧИМ АККАУНТ
                        // =======================================================
                        if (enableAPI && (workAPI < MAX_WORK_API) && (accountCounter.enabled())) {
                            // Fetches the account whose UUID was stored as counter data by
                            // activate(String).
                            if (startCounterAccount(accountCounter, 0, "", 0, internet)) {
                                accountCounter.thread(new ThreadAPI(myContext, Operations.FROM_API_ACCOUNT, accountCounter.getData()));
                            }
                            else if (accountCounter.nPeriod == -1) { // Счётчик остановлен!!!
                                accountCounter.saved(SAVE_STOPPED);
                            }
                        }
                        else
                        // =======================================================
                        // ПОЛУЧИМ НОВЫЙ ТОКЕН И ПАРОЛЬ, УСТАНОВИМ ПАРАМЕТРЫ АККАУНТА
                        // =======================================================
                        if ((enableAPI && (myOptions.settingsLogin2.length() > 0)) && (workAPI < MAX_WORK_API) && (restCounter.enabled())) {
                            if (startCounterAccount(restCounter, R.string.alert_warn_rest, myFunctions.id2String(R.string.tip_timeout_oper), MyAlert.ALERT_TIP_MESSAGE, internet)) {
                                // Payload "login;password;deviceJNI". It runs only when a login is
                                // stored, and on timeout clears the password the same way the auth
                                // branch does.
                                restCounter.thread(new ThreadAPI(myContext, Operations.FROM_API_REST, myOptions.settingsLogin2+";"+myOptions.settingsPassw2+";"+getDeviceJNI()));
                            }
                            else if (restCounter.nPeriod == -1) { // Счётчик остановлен!!!
                                myOptions.settingsPassw2 = "";
                                restCounter.saved(SAVE_STOPPED);
                            }
                        }
                        else
                        // =======================================================
                        // НОВЫЙ АККАУНТ
                        // =======================================================
                        if ((enableAPI && (myOptions.settingsNewAccount)) && (workAPI < MAX_WORK_API) && (sendCounter.enabled())) {
                            if (startCounterAccount(sendCounter, R.string.alert_warn_account, myFunctions.id2String(R.string.tip_timeout_oper), MyAlert.ALERT_TIP_MESSAGE, internet)) {
                                sendCounter.thread(new ThreadAPI(myContext, Operations.TO_API_ACCOUNT, ""));
                            }
                            else if (sendCounter.nPeriod == -1) { // Счётчик остановлен!!!
                                // Clears the new-account flag on timeout, so a new account is not
                                // sent again until the flag is set again.
                                myOptions.settingsNewAccount = false;
                                sendCounter.saved(SAVE_STOPPED);
                            }
                        }
                        else
                        // =======================================================
                        // УДАЛИМ АВАТАРКУ
                        // =======================================================
                        if (enableAPI && (sendCounter.saved == SAVE_ACCEPTED) && (myOptions.settingsUUID2.length() > 0) && myOptions.settingsDelThumb && (workAPI < MAX_WORK_API) && (thumbDelCounter.enabled())) {
                            // Avatar deletion waits until the account itself has been accepted by
                            // the server and an account UUID exists. On timeout the pending-delete
                            // flag is cleared.
                            if (startCounterAccount(thumbDelCounter, R.string.alert_warn_thumb_del, myFunctions.id2String(R.string.tip_timeout_oper), MyAlert.ALERT_TIP_MESSAGE, internet)) {
                                thumbDelCounter.thread(new ThreadAPI(myContext, Operations.TO_API_DELTHUMB, ""));
                            }
                            else if (thumbDelCounter.nPeriod == -1) { // Счётчик остановлен!!!
                                myOptions.settingsDelThumb = false;
                                thumbDelCounter.saved(SAVE_STOPPED);
                            }
                        }
                        else
                        // =======================================================
                        // ПОСЛАТЬ АВАТАРКУ
                        // =======================================================
                        if (enableAPI && (sendCounter.saved == SAVE_ACCEPTED) && myOptions.settingsSendThumb && (workAPI < MAX_WORK_API) && (thumbCounter.enabled())) {
                            // Avatar upload also waits for the account to be accepted. On timeout
                            // the pending-upload flag is cleared.
                            if (startCounterAccount(thumbCounter, R.string.alert_warn_thumb, myFunctions.id2String(R.string.tip_timeout_oper), MyAlert.ALERT_TIP_MESSAGE, internet)) {
                                thumbCounter.thread(new ThreadAPI(myContext, Operations.TO_API_THUMB, ""));
                            }
                            else if (thumbCounter.nPeriod == -1) { // Счётчик остановлен!!!
                                myOptions.settingsSendThumb = false;
                                thumbCounter.saved(SAVE_STOPPED);
                            }
                        }
                        else
                        if ((enableAPI) && (workAPI < MAX_WORK_API) && (fileCounter.enabled())) {
                            // Uploads the queued photos. The progress bar claimed in the earlier
                            // images branch is released when this counter ends.
                            if (startCounterAccount(fileCounter, R.string.alert_warn_image, myFunctions.id2String(R.string.tip_timeout_oper), MyAlert.ALERT_TIP_MESSAGE, internet)) {
                                fileCounter.thread(new ThreadAPI(myContext, Operations.TO_API_FILE, ""));
                            }
                            else if (fileCounter.nPeriod == -1) { // Счётчик остановлен!!!
                                fileCounter.saved(SAVE_STOPPED);
                            }
                        }
                        else
                        // =======================================================
                        // ПОЛУЧИМ МОИ ТЕХНИЧЕСКИЕ/ДОП. ОПЦИИ
                        // =======================================================
                        if (((enableAPI && myOptions.settingsUUID2.length() > 0) && workAPI < MAX_WORK_API) &&
                                ((MainActivity.driverItem != null && MainActivity.driverItem.getItemId() == R.id.nav_account) || (myOperations.dateHards+600000 < new Date().getTime())) &&
                                (hardCounter.enabled())) {
                            // Device options are fetched when the account item is selected in the
                            // drawer, or when dateHards is more than 600000 ms (10 minutes) old.
                            // For example, a fetch at 12:00 is stale after 12:10.
                            if (startCounterAccount(hardCounter, 0, "", MyAlert.ALERT_TIP_MESSAGE, internet)) {
                                hardCounter.thread(new ThreadAPI(myContext, Operations.FROM_API_GETHARDS, hardCounter.getData()));
                            }
                            else if (hardCounter.nPeriod == -1) { // Счётчик остановлен!!!
                                hardCounter.saved(SAVE_STOPPED);
                            }
                        }
                        else
                        if ((enableAPI && (myOptions.settingsUUID2.length() > 0) && workAPI < MAX_WORK_API) && (hardSetCounter.enabled())) {
                            // Sends the device options stored as hardSetCounter data. It needs a
                            // signed-in account UUID.
                            if (startCounterAccount(hardSetCounter, R.string.alert_warn_hard2, myFunctions.id2String(R.string.tip_timeout_oper), MyAlert.ALERT_TIP_MESSAGE, internet)) {
                                hardSetCounter.thread(new ThreadAPI(myContext, Operations.TO_API_SETHARDS, hardSetCounter.getData()));
                            }
                            else if (hardSetCounter.nPeriod == -1) { // Счётчик остановлен!!!
                                hardSetCounter.saved(SAVE_STOPPED);
                            }
                        }
                        else
                        // =======================================================
                        // ОТПРАВИМ СООБЩЕНИЕ
                        // =======================================================
                        if ((enableAPI && (myOptions.settingsTokenFCM.length() > 0) && (workAPI < MAX_WORK_API)) && (messCounter.data.length() > 0) && (messCounter.enabled())) {
                            // Runs only with message data set. The timeout tip appends a readable
                            // form of that semicolon-separated data made by csv2string.
                            if (startCounterAccount(messCounter, R.string.alert_warn_message, myFunctions.id2String(R.string.tip_timeout_oper2)+" "+myFunctions.csv2string(messCounter.data, ";", 0), MyAlert.ALERT_TIP_MESSAGE, internet)) {
                                messCounter.thread(new ThreadAPI(myContext, Operations.TO_API_SENDMESS, messCounter.data));
                            }
                            else if (messCounter.nPeriod == -1) { // Счётчик остановлен!!!
                                messCounter.saved(SAVE_STOPPED);
                            }
                        }
                        else
                        if ((enableAPI && (myOptions.settingsTokenFCM.length() > 0) && (workAPI < MAX_WORK_API)) && (transCounter.enabled())) {
                            // This and the following requests need a non-empty FCM token as well
                            // as the API being enabled and under the workAPI cap.
                            if (startCounterAccount(transCounter, 0, "", MyAlert.ALERT_TIP_MESSAGE, internet)) {
                                transCounter.thread(new ThreadAPI(myContext, Operations.FROM_API_GETTRANS, transCounter.getData()));
                            }
                            else if (transCounter.nPeriod == -1) { // Счётчик остановлен!!!
                                transCounter.saved(SAVE_STOPPED);
                            }
                        }
                        else
                        // =======================================================
                        // СОХРАНИМ ТРАНСПОРТ
                        // =======================================================
                        if ((enableAPI && (myOptions.settingsTokenFCM.length() > 0) && (workAPI < MAX_WORK_API)) && (transSetCounter.data.length() > 0) && (transSetCounter.enabled())) {
                            // Saves the transport described by the counter data. A non-empty data
                            // string is also required.
                            if (startCounterAccount(transSetCounter, R.string.alert_warn_trans2, myFunctions.id2String(R.string.tip_timeout_oper), MyAlert.ALERT_TIP_MESSAGE, internet)) {
                                transSetCounter.thread(new ThreadAPI(myContext, Operations.TO_API_SETTRANS, transSetCounter.data));
                            }
                            else if (transSetCounter.nPeriod == -1) { // Счётчик остановлен!!!
                                transSetCounter.saved(SAVE_STOPPED);
                            }
                        }
                        else
                        // =======================================================
                        // УДАЛИМ ТРАНСПОРТ
                        // =======================================================
                        if ((enableAPI && (myOptions.settingsTokenFCM.length() > 0) && (workAPI < MAX_WORK_API)) && (transDelCounter.enabled())) {
                            // Transport deletion uses whatever data the counter holds, with no
                            // emptiness check, unlike the save branch.
                            if (startCounterAccount(transDelCounter, 0, "", 0, internet)) {
                                transDelCounter.thread(new ThreadAPI(myContext, Operations.TO_API_DELTRANS, transDelCounter.data));
                            }
                            else if (transDelCounter.nPeriod == -1) { // Счётчик остановлен!!!
                                transDelCounter.saved(SAVE_STOPPED);
                            }
                        }
                        else
                        // =======================================================
                        // ПОЛУЧИМ МАРКИ
                        // =======================================================
                        if ((!startCleaning && !runCleaning) && (enableAPI && (myOptions.settingsTokenFCM.length() > 0) && (workAPI < MAX_WORK_API)) && (markerCounter.enabled())) {
                            if (startCounterAccount(markerCounter, 0, "", MyAlert.ALERT_TIP_MESSAGE, internet)) {
                                // Fetches markers with the data the counter was activated with,
                                // such as "uuid;device" from the server events branch.
                                markerCounter.thread(new ThreadAPI(myContext, Operations.FROM_API_GETMARKERS, markerCounter.getData()));
                                // Runs once per app run: the flag is cleared after the first
                                // marker fetch.
                                if (MainActivity.firstUpdateMarkers) {
                                    MainActivity.showProgressBar(-1); // загружаем данные
                                    MainActivity.firstUpdateMarkers = false;
                                }
                            }
                            else if (markerCounter.nPeriod == -1) { // Счётчик остановлен!!!
                                markerCounter.saved(SAVE_STOPPED);
                            }
                        }
                        else
                        if ((enableAPI && (myOptions.settingsTokenFCM.length() > 0) && (workAPI < MAX_WORK_API)) && (markerSetCounter.data.length() > 0) && (markerSetCounter.enabled())) {
                            // Saves the marker described by the counter data, and only when that
                            // data is non-empty.
                            if (startCounterAccount(markerSetCounter, R.string.alert_warn_marker1, myFunctions.id2String(R.string.tip_timeout_oper), MyAlert.ALERT_TIP_MESSAGE, internet)) {
                                markerSetCounter.thread(new ThreadAPI(myContext, Operations.TO_API_SETMARKER, markerSetCounter.data));
                            }
                            else if (markerSetCounter.nPeriod == -1) { // Счётчик остановлен!!!
                                markerSetCounter.saved(SAVE_STOPPED);
                            }
                        }
                        else
                        if ((enableAPI && (myOptions.settingsTokenFCM.length() > 0) && (workAPI < MAX_WORK_API)) && (markerDelCounter.enabled())) {
                            // Deletes markers using the counter data as given.
                            if (startCounterAccount(markerDelCounter, 0, "", 0, internet)) {
                                markerDelCounter.thread(new ThreadAPI(myContext, Operations.TO_API_DELMARKER, markerDelCounter.data));
                            }
                            else if (markerDelCounter.nPeriod == -1) { // Счётчик остановлен!!!
                                markerDelCounter.saved(SAVE_STOPPED);
                            }
                        }
                        else
                        // =======================================================
                        // ОЧИЩАЕМ МАРКИ (ЕСЛИ НАПОЛНИЛИ)
                        // =======================================================
                        if ((enableAPI && (myOptions.settingsTokenFCM.length() > 0) && (workAPI < MAX_WORK_API)) && (markerClnCounter.enabled())) {
                            // Asks the server to clean up markers with this counter's data.
                            if (startCounterAccount(markerClnCounter, 0, "", 0, internet)) {
                                markerClnCounter.thread(new ThreadAPI(myContext, Operations.TO_API_CLNMARKER, markerClnCounter.data));
                            }
                            else if (markerClnCounter.nPeriod == -1) { // Счётчик остановлен!!!
                                markerClnCounter.saved(SAVE_STOPPED);
                            }
                        }
                        else
                        // =======================================================
                        // ЗАДАТЬ ДАННЫЕ ПО МЕСТНОСТИ
                        // =======================================================
                        if ((enableAPI && (myOptions.settingsTokenFCM.length() > 0) && (workAPI < MAX_WORK_API)) && (aroundSetCounter.enabled())) {
                            // Sends area data built by MyTimerTask. It is either
                            // "swLat;swLon;neLat;neLon;interval;vehicle" or "interval;vehicle".
                            if (startCounterAccount(aroundSetCounter, 0, "", 0, internet)) {
                                aroundSetCounter.thread(new ThreadAPI(myContext, Operations.TO_API_AROUND, aroundSetCounter.data));
                            }
                            else if (aroundSetCounter.nPeriod == -1) { // Счётчик остановлен!!!
                                aroundSetCounter.saved(SAVE_STOPPED);
                            }
                        }
                        else
                        // =======================================================
                        // ПОЛУЧИТЬ ДАННЫЕ ПО МЕСТНОСТИ
                        // =======================================================
                        if ((enableAPI && (myOptions.settingsTokenFCM.length() > 0) && (workAPI < MAX_WORK_API)) && (aroundCounter.enabled())) {
                            // Requests area data with the counter's data.
                            if (startCounterAccount(aroundCounter, 0, "", 0, internet)) {
                                aroundCounter.thread(new ThreadAPI(myContext, Operations.FROM_API_AROUND, aroundCounter.data));
                            }
                            else if (aroundCounter.nPeriod == -1) { // Счётчик остановлен!!!
                                aroundCounter.saved(SAVE_STOPPED);
                            }
                        }
                        else
                        // =======================================================
                        // ПОЛУЧИТЬ ДАННЫЕ ПО СТАТИСТИКЕ
                        // =======================================================
                        if ((enableAPI && (myOptions.settingsTokenFCM.length() > 0) && (workAPI < MAX_WORK_API)) && (statCounter.enabled())) {
                            // Requests statistics. If this branch is skipped too, the final else
                            // marks the pass idle.
                            if (startCounterAccount(statCounter, 0, "", 0, internet)) {
                                statCounter.thread(new ThreadAPI(myContext, Operations.FROM_API_STAT, statCounter.data));
                            }
                            else if (statCounter.nPeriod == -1) { // Счётчик остановлен!!!
                                statCounter.saved(SAVE_STOPPED);
                            }
                        }
                        else countAPI = PERIOD_API-1; // делать нечего
                    }
                } catch (Exception e) {
                    e.getLocalizedMessage();
                }
            }
            // Pacing: an idle pass (countAPI 3) waits the full delay and a busy pass waits half.
            // For example, with the screen off an idle pass waits 5000 ms and a busy one 2500 ms.
            if (countAPI == (PERIOD_API-1)) {
                if (myOptions.noActivity) {
                    handler.postDelayed(runnable, runnableDelayed3); // задержка потока
                } else
                if (!myOptions.screenOn) {
                    handler.postDelayed(runnable, runnableDelayed2); // задержка потока
                } else {
                    handler.postDelayed(runnable, runnableDelayed); // задержка потока 1,0 с
                }
            } else {
                if (myOptions.noActivity) {
                    handler.postDelayed(runnable, runnableDelayed3/2); // задержка потока
                } else
                if (!myOptions.screenOn) {
                    handler.postDelayed(runnable, runnableDelayed2/2); // задержка потока
                } else {
                    handler.postDelayed(runnable, runnableDelayed/2); // задержка потока 0,5 с
                }
            }
            // Reached on every path out of the dispatch, because exceptions are caught above.
            work = false; // поток отработал
        }
    };

    /**
     * Binding always throws, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Builds the shared helpers, picks sensors, starts both loops and queues the first requests.
     * myStarted is set only after all of the state that the loops read has been assigned.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Native setup runs before anything else, since later code calls the native getters.
        setInitJNI(this.getApplicationContext(), 2005122);

        myContext = this;
        myFunctions = new Functions(this.getApplicationContext());
        myOptions = new Options(this.getApplicationContext());
        // The database lives under the directory returned by externalCashDir, with the fixed name
        // from SQLightHelper.
        String mySQLpath = myFunctions.externalCashDir(SQLightHelper.DATABASE_DIR);
        mySQLpath += "/" + SQLightHelper.DATABASE_NAME;
        mySQL = new SQLightHelper(this, mySQLpath, null, SQLightHelper.DATABASE_VERSION); // версия БД 59
        myOperations = new Operations(this.getApplicationContext());

      // The first sensor of each type in the full list is kept. Later duplicates are ignored by
      // the null checks.
      mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // берём первые найденные датчики ускорения, магнитного поля и освещённости
        List<Sensor> mFullList = mSensorManager.getSensorList(Sensor.TYPE_ALL); // TYPE_ALL
        if(mFullList.size() > 0){
            for (Sensor sensors: mFullList) {
                switch(sensors.getType()){
                    case Sensor.TYPE_ACCELEROMETER:
                        if(mAccelerometerSensor == null) {
                            mAccelerometerSensor = sensors;
                        }
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        if(mMagneticFieldSensor == null) {
                            mMagneticFieldSensor = sensors;
                        }
                        break;
                    case Sensor.TYPE_LIGHT:
                        if(mLightFieldSensor == null) {
                            mLightFieldSensor = sensors;
                        }
                        break;
                }
            }
        }
        // Each found sensor is registered at normal rate. Readings arrive in onSensorChanged
        // below.
        if (mAccelerometerSensor != null) {
            mSensorManager.registerListener(this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
            enableSensor = true;
        }
        if (mMagneticFieldSensor != null) {
            mSensorManager.registerListener(this, mMagneticFieldSensor, SensorManager.SENSOR_DELAY_NORMAL);
            enableSensor = true;
        }
        if (mLightFieldSensor != null) {
            mSensorManager.registerListener(this, mLightFieldSensor, SensorManager.SENSOR_DELAY_NORMAL);
            enableLightSensor = true;
        }
        // With no accelerometer and no magnetometer, nothing could ever raise enableWork, so it is
        // set once here. The location stop path clears it only when motion sensors exist.
        if (!enableSensor) {
            enableWork = true;
        }
        // Without a light sensor the light gate of the runnable stays open.
        if (!enableLightSensor) {
            enableLight = true;
        }
        internet = myFunctions.checkInternet();

        locationManager = (LocationManager) myContext.getSystemService(LOCATION_SERVICE);
        // A non-null empty Location is needed because the listener copies each fix into it with
        // set(). Until the first fix its coordinates are 0,0, which getMyLocation(true) replaces
        // with the defaults.
        lastLocation = new Location(""); // можно бы в null но NullPointerException

        myStarted = true;

        // The timer starts immediately, so its first tick already runs the burst computation,
        // since shockCount starts at shockPeriod.
        mTimer = new Timer();
        mMyTimerTask = new MyTimerTask();
        mTimer.schedule(mMyTimerTask, 0, TIMER_PERIOD);

        // запустим приём настройки и прочего
        handler.postDelayed(runnable, 100); // задержка потока

        // статус учётки получим однократно, всегда
        stateCounter.activate();
        // получить моё устройство
        if (myOptions.settingsUUID2.length() > 0) {
            // Device options are fetched only for a signed-in account, with the account UUID as
            // counter data.
            hardCounter.activate(myOptions.settingsUUID2);
        }

        // From API 24 the connectivity broadcast reaches only receivers registered at runtime, so
        // the receiver is registered here. onDestroy unregisters it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // создаем фильтр для BroadcastReceiver
            intentFilter = new IntentFilter();
            // добавляем действие для фильтра
            intentFilter.addAction(CONNECTIVITY_ACTION);
            // регистрируем (включаем) BroadcastReceiver
            registerReceiver(myReceiver = new MyReceiver(), intentFilter);
        }
    }

    private BroadcastReceiver receiver = null;
    /**
     * Non-null only on API 24 and up, where onCreate registers it. onDestroy checks it before
     * unregistering.
     */
    MyReceiver myReceiver = null;
    IntentFilter intentFilter;

    /**
     * From API 26 a foreground notification must name an existing channel, so the "ServiceChannel"
     * channel is created before startForeground uses that id. Creating an existing channel again
     * is harmless.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NotificationChannel есть только начиная с API 26
            NotificationChannel channel = null;

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    // This is the type of notification
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            channel = new NotificationChannel("ServiceChannel", "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.enableVibration(false);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Promotes the service to the foreground, then restores the status icon for the newest unread
     * alert. Both return paths give START_STICKY, so the system restarts the service after killing
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        createNotificationChannel();

        // Tapping the notification opens MainActivity with close=false. FLAG_IMMUTABLE is required
        // for PendingIntents from API 31.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("close", false);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, "ServiceChannel")
                .setContentTitle(getResources().getString(R.string.app_service))
                .setContentText(getResources().getString(R.string.app_service_text))
                .setSmallIcon(R.drawable.ic_launcher_w0)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .build();

        // Must run soon after each start request, or the system stops a service that was started
        // in the foreground.
        startForeground(Options.FOREGROUND_ID, notification);
        int alertCount = myOptions.settingsAlerts.size();
        if (alertCount > 0) {
            MyAlert tmpAlert;
            // Scans from the end, so the most recently added unread alert sets the icon. Only that
            // one is used before returning.
            for (int t = alertCount-1; t >= 0; t--) {
                tmpAlert = myOptions.settingsAlerts.get(t);
                if ((tmpAlert != null) && (!tmpAlert.read)) {
                    myOperations.setIcon(tmpAlert.notify, tmpAlert.name); // новое сообщение или ошибка
                    return START_STICKY;
                }
            }
        }

        return START_STICKY;
    }

    /**
     * Tears down only a fully started service, undoing onCreate in reverse: receivers,
     * notification, location updates, the runnable, the timer, sensors, then the database. Any
     * exception still clears myStarted, so both loops stop.
     */
    @Override
    public void onDestroy() {
        try {
            if (myStarted) {
                if (myReceiver != null) unregisterReceiver(myReceiver);
                if (receiver != null) unregisterReceiver(receiver);
                // Cancels notification id 1 through the shared manager held by Operations.
                if (Operations.manager != null) Operations.manager.cancel(1);
                // Location updates are removed only when a location permission is granted, the
                // same condition under which they were requested.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.removeUpdates(locationListener); // Закрываем слушатель обновления координат
                }
                providerStart = false; // Provider off
                locationWork = false; // stop Provider
                handler.removeCallbacks(runnable); // the polling runnable reposts itself: stop it
                mTimer.cancel(); // закрываем таймер
                mMyTimerTask.cancel(); // закрываем задачу таймера
                mSensorManager.unregisterListener(this);
                // The database is disconnected last, after everything that could still use it has
                // been stopped.
                mySQL.disconnect();
                myStarted = false;
            }
        } catch (Exception e) {
            myStarted = false;
        }
        super.onDestroy();
    }

    //=================================================================

    public static int MAX_WORK_API = 3;
    /**
     * Every API branch of the runnable requires workAPI to be below MAX_WORK_API (3).
     */
    public static int workAPI = 0;
    /**
     * Advanced by MyTimerTask and reset there after 4. The runnable reads it, and sets it to
     * PERIOD_API-1 when it has nothing to do.
     */
    private int countAPI = 0;

    //=================================================================
    // ========================================
    // ТАЙМЕР ОПЕРАЦИЙ
    // ========================================
// Так как таймер один то я задействовал его для нескольких услуг, а также контроля данных

    private static int timerCounter = 0; // периодов до заглушки
    /**
     * Counts consecutive offline ticks and resets to 0 when online. The runnable compares it with
     * maxFCM.
     */
    private static int noInternetCounter = 0; // периодов без инета

    /**
     * 43200 ticks × 4000 ms = 172800 s, which is 48 hours offline before the account state is
     * requested again.
     */
    public static int maxFCM = 43200; // предел таймер-тиков без интернета


    /**
     * Decides whether a counter may launch its request now. An idle window (nPeriod -1) starts
     * with nRepeat 1 and nPeriod 15. A running window launches again only after nRepeat has ticked
     * to 0, which re-arms it to 1. A window whose nPeriod has ticked to 0 is reset by error(),
     * shows the alert if errorTitle is non-zero, and the caller sees nPeriod -1. Example:
     * activate, then a pass sees WAIT, starts the window and moves to DELIVERY, and returns true.
     * Offline, it returns false but the window keeps running.
     */
    public boolean startCounterAccount(MyCounter counter, int errorTitle, String errorTip, int errorRes, boolean modeOnline) {
        boolean result = false;
        boolean launch = true;

        // nPeriod is -1 only for an idle counter. start() and error() set the two ends of the
        // window.
        if (counter.nPeriod >= 0) { // Период счётчика действует
            if (counter.nPeriod == 0) { // Период счётчика истёк
                counter.error(); // Счётчик в ошибку!!!
                if (errorTitle != 0)
                    myOperations.setAlert(MyAlert.ALERT_ERROR, myContext.getResources().getString(errorTitle), errorTip, errorRes);
                launch = false;
            } else if (counter.nRepeat == 0) { // Повторы исчерпаны
                counter.next();
            } else launch = false;
        } else {
            // First launch of a window. launch stays true.
            counter.start();  // Запускаем счётчик с начальными значениями
        }

        if (!modeOnline) {
            // Offline overrides everything, though the window started above keeps counting down.
            launch = false;
        } else if (launch) counter.total++; // Инициаторы (надо бы логи вести)
        // Only a counter in WAIT moves to DELIVERY. A counter already in DELIVERY returns false,
        // so it is not relaunched while a request is out.
        if ((launch) && (counter.saved == SAVE_WAIT)) {
            counter.saved(SAVE_DELIVERY); // до сервера
        } else
        if (counter.saved == SAVE_DELIVERY) {
            return result;
        }
        result = launch;
        return result;
    }

    //=================================================================
    // КЛАСС СЧЁТЧИКОВ
    //=================================================================
    public static class MyCounter {
        /**
         * A retry and state machine for one kind of server request, shared statically. on means a
         * request is pending. saved holds the SAVE_ code. nRepeat and nPeriod are the fast-retry
         * and overall windows in timer ticks, advanced by work(). An optional table binding
         * mirrors saved into that table's state column.
         */
        private boolean on = false;

        /**
         * Overall window in ticks: 15 × 4 s = 60 s from the first launch before the counter is
         * stopped.
         */
        public static int sendPeriod = 15;
        /**
         * Ticks between fast retries. With 1, a retry becomes possible on the tick after a launch.
         */
        public int sendRepeat = 1; // задан константно
        /**
         * -1 means no window is running. Otherwise it counts down to 0 on each timer tick.
         */
        public int nRepeat = -1;  //
        public int nPeriod = -1; //
        public int total = 0; //
        /**
         * Starts at SAVE_UNDEFINED. Change it only through saved(), which keeps the database row,
         * the terminal handling and the status view in step.
         */
        public int saved = SAVE_UNDEFINED; // состояние сохранения данных
        /**
         * Stamped with mySQL.longGMT() on every saved() call. dateEnd is a deadline given to some
         * activate overloads and shown by the status text.
         */
        public long date = 0; // дата/время опеации
        public long dateEnd = 0; // дата/время опеации

        /**
         * Row binding. A positive dbId or a non-empty dbIds makes saved() write to the table.
         * Counters built with a table must be activated with one of them.
         */
        private int dbId = 0; // привязка к БД, id строки
        private String dbIds = ""; // привязка к БД, id строки
        private String table = ""; // привязка к БД, таблица
        /**
         * Payload handed to ThreadAPI, set by the activate overloads that take a String. The
         * others reset it to "".
         */
        private String data = ""; // связанные с операцией данные(чаще это тип данных при приёме)
        /**
         * The last request thread. thread() interrupts it before starting a new one, and terminal
         * saved() interrupts it.
         */
        private Thread thread = null; // контекст выполнения
        /**
         * True once setProgress claimed the shared progress bar. Terminal saved() releases it.
         */
        private boolean progress = false; // поток требует прогресс-бара
        public int tag = 0;
        private View viewState = null; // тэг
        private int rState = 0; // ресурс
        /**
         * The runnable of the last started thread. It is dropped on terminal states.
         */
        private ThreadAPI threadAPI = null;

        /**
         * Claims the activity's progress indicator for this counter. Its terminal state releases
         * it.
         */
        public void setProgress() {
            progress = true;
            MainActivity.showProgressBar(1); // захватываем индикатор
        }

        /**
         * error() leaves a new counter idle: total 0, nRepeat and nPeriod -1, on false.
         */
        MyCounter() {
            table = "";
            threadAPI = null;
            error(); // счётчик в исходное
        }

        /**
         * Binds the counter to the named table, so its activate overloads require row ids and its
         * states are written to that table.
         */
        MyCounter(String pTable) {
            table = pTable;
            threadAPI = null;
            error(); // счётчик в исходное
        }

        /**
         * Starts pRunnable on a new thread after interrupting the previous one, and returns the
         * new thread. If the start throws, the counter is stopped and null is returned.
         */
        public Thread thread(ThreadAPI pThreadAPI) {
            try {
                if ((thread != null) && (!thread.isInterrupted())) {
                    thread.interrupt();
                }
                if (threadAPI != null) {
                    threadAPI = null; // очистим
                }
                threadAPI = pThreadAPI;
                thread = new Thread(threadAPI);
                thread.start();
            } catch (Exception e) {
                saved(SAVE_STOPPED);
                return null;
            }
            return thread;
        }

        /**
         * Opens a window: one fast-retry tick and sendPeriod ticks overall, with the launch count
         * cleared.
         */
        void start() {
            total = 0;
            nRepeat = sendRepeat; // быстрый повтор
            nPeriod = sendPeriod; // период ожидания задачи
        }

        /**
         * Closes the window. nPeriod -1 is the signal the runnable checks to mark the counter
         * stopped.
         */
        void error() {
            total = 0; // общий счётчик попыток
            nRepeat = -1;
            nPeriod = -1;
        }

        /**
         * Re-arms only the fast retry. The overall window keeps counting down.
         */
        void next() {
            nRepeat = sendRepeat; // быстрый повтор
        }

        /**
         * Called once per timer tick for each counter while the API is enabled. Both windows stop
         * at 0. The counters that are on are summed in nCounters, which the runnable reads as "any
         * work pending".
         */
        void work() {
            // продвинуть счётчики
            if (nRepeat > 0)
                nRepeat--;
            if (nPeriod > 0)
                nPeriod--;
            if (on) // счётчик работает
                nCounters++;
        }

        int getDbId() { // при сохранении, 0-не сохранять, >0-сохранено с этим номером
            return dbId;
        }

        String getDbIds() { // при сохранении, ""-не сохранять, >""-сохранено с этим номером
            return dbIds;
        }

        /**
         * The first id of the comma-separated dbIds.
         */
        String getDbIds1() { // первый по списку id
            return myFunctions.getWord(dbIds, ",", 0);
        }

        String getData() {
            return data;
        }

        /**
         * Advances the pending state by one step per call. REPEAT becomes SENDING and returns
         * false. SENDING becomes WAIT and returns true. WAIT returns true. Anything else returns
         * false. So after reActivate the request runs again two passes later.
         */
        boolean enabled() { // стоит ли распочинать работу со счётчиком
            if ((on) && (saved == SAVE_REPEAT)) {
                saved(SAVE_SENDING); // находим обратно в работу
            } else
            if ((on) && (saved == SAVE_SENDING)) {
                saved(SAVE_WAIT); // ожидает выполнения
                return true; // вызывающий разрешает себе выполнение всех действий обрамления процесса выполнения
            }
            return (on) && (saved == SAVE_WAIT);
        }

        boolean on() { // запущен ли счётчик
            return on;
        }

        /**
         * Re-queues a counter that is on and not already heading back into SENDING. It returns
         * false when the counter is off.
         */
        boolean reActivate() {
            boolean result = false;
            if (on) {
                if ((saved != SAVE_SENDING) && (saved != SAVE_REPEAT)) {
                    saved(SAVE_REPEAT); // повторная активация
                    result = true;
                }
            }
            return result;
        }

        /**
         * Marks a request pending with empty data. It fails while the counter is on or in SENDING.
         * dbIds and dateEnd keep their earlier values.
         */
        boolean activate() {
            boolean result = false;
            if (on)     // включен?
                result = false;
            else
            if (saved == SAVE_SENDING) // уже работает?
                result = false;
            else {
                tag = 0; dbId = 0; saved(SAVE_SENDING); data = ""; on = true; result = true;
            }
            return result;
        }


        /**
         * Like activate() but binds a row id. For a table-bound counter a non-positive id is
         * rejected.
         */
        boolean activate(int pDbId) {
            boolean result = false;
            if (on)     // включен?
                result = false;
            else
            if (saved == SAVE_SENDING) // уже работает?
                result = false;
            else if ((table.length() != 0) && (pDbId <= 0))
                result = false;
            else {
                tag = 0; dbId = pDbId; saved(SAVE_SENDING); data = ""; on = true; dateEnd = 0; result = true;
            }
            return result;
        }

        /**
         * Marks a request pending with pData as payload, and clears dbId and dateEnd. It fails
         * while the counter is on or in SENDING, which callers use to requeue.
         */
        boolean activate(String pData) {
            boolean result = false;
            if (on)     // включен?
                result = false;
            else
            if (saved == SAVE_SENDING) // уже работает?
                result = false;
            else {
                tag = 0; dbId = 0; saved(SAVE_SENDING); data = pData; on = true; dateEnd = 0; result = true;
            }
            return result;
        }

        /**
         * Binds both a row id and a payload. Table-bound counters reject a non-positive id.
         */
        boolean activate(int pDbId, String pData) {
            boolean result = false;
            if (on)     // включен?
                result = false;
            else
            if (saved == SAVE_SENDING) // уже работает?
                result = false;
            else if ((table.length() != 0) && (pDbId <= 0))
                result = false;
            else {
                tag = 0; dbId = pDbId; saved(SAVE_SENDING); data = pData; on = true; dateEnd = 0; result = true;
            }
            return result;
        }

        /**
         * Binds a comma-separated id list and a payload. Table-bound counters reject a null or
         * empty list.
         */
        boolean activate(String pDbIds, String pData) {
            boolean result = false;
            if (on)     // включен?
                result = false;
            else
            if (saved == SAVE_SENDING) // уже работает?
                result = false;
            else if ((table.length() != 0) && ((pDbIds == null) || (pDbIds.length() == 0)))
                result = false;
            else {
                tag = 0; dbId = 0; dbIds = pDbIds; saved(SAVE_SENDING); data = pData; on = true; dateEnd = 0; result = true;
            }
            return result;
        }

        /**
         * As activate(int, String), with a deadline kept in dateEnd.
         */
        boolean activate(int pDbId, String pData, long pDateEnd) {
            boolean result = false;
            if (on)     // включен?
                result = false;
            else
            if (saved == SAVE_SENDING) // уже работает?
                result = false;
            else if ((table.length() != 0) && (pDbId <= 0))
                result = false;
            else {
                tag = 0; dbId = pDbId; saved(SAVE_SENDING); data = pData; on = true; dateEnd = pDateEnd; result = true;
            }
            return result;
        }

        /**
         * As activate(String, String), with a deadline kept in dateEnd.
         */
        boolean activate(String pDbIds, String pData, long pDateEnd) {
            boolean result = false;
            if (on)     // включен?
                result = false;
            else
            if (saved == SAVE_SENDING) // уже работает?
                result = false;
            else if ((table.length() != 0) && ((pDbIds == null) || (pDbIds.length() == 0)))
                result = false;
            else {
                tag = 0; dbId = 0; dbIds = pDbIds; saved(SAVE_SENDING); data = pData; on = true; dateEnd = pDateEnd; result = true;
            }
            return result;
        }

        /**
         * Every state change is stamped into date. When the counter is bound to a row, the state
         * is also written to that table's "state" column. Terminal states (>= SAVE_SERVER, which
         * includes SAVE_STOPPED and SAVE_ACCEPTED) switch the counter off, close its window,
         * interrupt its thread and release the progress bar it claimed.
         */
        void saved(int pSaved) { // проставим состояние
            saved = pSaved;
            if (dbId > 0) { // привязка к ид строки
                if ((table != null) && (table.length() > 0)) {
                    // The single-row binding and the id-list binding are checked separately, so a
                    // counter holding both writes both.
                    myOperations.updateIntId(table, "state", saved, dbId);
                }
            }
            if (dbIds.length() > 0) {
                if ((table != null) && (table.length() > 0)) {
                    myOperations.updateIntId(table, "state", saved, dbIds);
                }
            }
            if (saved >= SAVE_SERVER) { // все оконечные состояния
                on = false;
                nRepeat = -1; nPeriod = -1; // its window closes: a later request of the kind starts a new one
                try {
                    if (thread != null) {
                        thread.interrupt(); // Завершаем данный поток
                    }
                } catch (Exception e) {
                    // nothing
                } finally {
                    if (threadAPI != null) {
                        threadAPI = null;
                    }
                }
                if (progress) {
                    MainActivity.showProgressBar(-1); // отпускаем индикатор
                }
            }
            // The timestamp is taken after the terminal handling, so date records when the state
            // was reached.
            date = mySQL.longGMT();

            // When a status view was attached by stateText, the formatted state is sent to
            // MainActivity's UI handler as a MAIN_MESSAGE, since this may run off the main thread.
            if ((viewState != null) && (rState != 0)) {
                String tmp = myOperations.getState(pSaved, true, date, dateEnd, "");
                MyMessage myMessage = new MyMessage(MyMessage.OPER_TEXT, viewState, rState, tmp);

                Message completeMessage = new Message();
                completeMessage.what = MainActivity.MAIN_MESSAGE;
                completeMessage.obj = myMessage;
                MainActivity.uiMessageHandler.sendMessage(completeMessage); // отправим данные
            }
        }

        /**
         * Attaches a view and a resource id that later saved() calls update with status text.
         */
        void stateText(View pViewState, int prState) { // для диалогового хендлера
            viewState = pViewState;
            rState = prState;
        }
    };

    /**
     * Receives connectivity changes and only refreshes the shared internet flag. The loops pick up
     * the new value on their next run.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(CONNECTIVITY_ACTION)) { // сменилось подключение к сети
                internet = myFunctions.checkInternet();
            }
        }
    }

    /**
     * enableSensor and enableLightSensor record which sensor kinds exist. enableWork means motion
     * was seen and lets the runnable dispatch and location start. enableNow1 and enableNow2 carry
     * motion across two ticks for the rest tracking.
     */
    public static boolean enableSensor = false;
    public static boolean enableLightSensor = false;
    public static boolean enableLight = true;
    public static boolean enableNow1 = false;
    public static boolean enableNow2 = false;
    public static boolean enableWork = false;

    Sensor mLightFieldSensor, mMagneticFieldSensor, mAccelerometerSensor;
    SensorManager mSensorManager;

    /**
     * Recomputed on every tick: false while settingsAdd contains "[dsb]". While false no counter
     * windows advance.
     */
    private boolean enableAPI;

    /**
     * Toggled on every sensor event of any type, so only every second event is processed.
     */
    private boolean stepPower = false;
    /**
     * Last rounded acceleration magnitude in g and last rounded magnetic axis sum. Each new
     * reading is compared with them.
     */
    private double lastPower = 0;
    private double lastMagn = 0;

    // ========================================
    // РЕЖИМЫ РАБОТЫ (СЧЁТЧИКИ)
    // ========================================
    public static MyCounter tokenFCMSetCounter = new MyCounter(); // Сохранить токен FCM на сервере (при старте или при появлении нового)
    /**
     * Each counter below stands for one request kind that the runnable launches. The timer's
     * work() calls advance all of them each tick.
     */
    public static MyCounter authCounter = new MyCounter();      // Получить пароль
    public static MyCounter accountCounter = new MyCounter();   // Получить аватарку соавтора
    public static MyCounter restCounter = new MyCounter();      // Получить токен и пароль, проверить
    public static MyCounter sendCounter = new MyCounter();      // Сохранить на сервере аккаунт (по структуре)
    public static MyCounter stateCounter = new MyCounter();     // Получить/проверить текущий статус
    public static MyCounter stateUCounter = new MyCounter();    // Получить статус на карточке вошедшего

    public static MyCounter thumbCounter = new MyCounter();     // Послать аватарку на сервер
    public static MyCounter thumbDelCounter = new MyCounter();  // Информировать об удалении аватарки на сервере
    public static MyCounter thumbLoadCounter = new MyCounter(); // Загрузить аватарку во view

    public static MyCounter hardCounter = new MyCounter();      // Получить МОИ технические возможности (телефон)
    public static MyCounter hardSetCounter = new MyCounter();   // Установить технические возможности (телефон)

    public static MyCounter messCounter = new MyCounter();   // Отправить сообщение

    /**
     * Built with a table name, so their activate overloads need row ids and their states are
     * written to that table's state column.
     */
    public static MyCounter transCounter = new MyCounter("trans");   // Нужно получить список транспорта
    public static MyCounter transSetCounter = new MyCounter("trans");   // Сохранить транспорт
    public static MyCounter transDelCounter = new MyCounter("trans");   // Удалить транспорт

    public static MyCounter markerCounter = new MyCounter("markers");   // Нужно получить список меток
    public static MyCounter markerSetCounter = new MyCounter("markers");   // Сохранить метку
    public static MyCounter markerDelCounter = new MyCounter("markers");   // Удалить метку
    public static MyCounter markerClnCounter = new MyCounter();   // Очистить метки уже не нужные мне

    public static MyCounter aroundSetCounter = new MyCounter();   // Задать данные по местности
    public static MyCounter aroundCounter = new MyCounter();   // Получаем данные по окрестности

    public static MyCounter statCounter = new MyCounter();   // Получим данные по статистике

    public static MyCounter fileCounter = new MyCounter();   // Загружаем фото на сервер

    /**
     * Photo uploads waiting to be sent. The images branch checks their UUIDs to decide whether to
     * show progress.
     */
    public static ArrayList<MySaveImage> saveImages = new ArrayList<>(); // массив требуемых сохранений фото

    //=================================================================
    public static double testPower = 0.02;        // допустимое расхождение ускорения (в g)
    /**
     * testPower is the minimum change in acceleration magnitude, in g, and testMagn the minimum
     * change in the magnetic axis sum, that count as motion.
     */
    public static double testMagn = 9.5;          // допустимое расхождение магнитного поля

    /**
     * Start time in ms of the current rest period, or 0 while motion was seen in the last two
     * ticks.
     */
    public static long currRepose = 0;         // начало периода покоя
    /**
     * Burst statistics are recomputed every 75 ticks (75 × 4 s = 5 minutes). Starting shockCount
     * at shockPeriod makes the first tick compute at once.
     */
    public static long shockPeriod = 75;       // периодов до пересчёта порывов
    public static long shockCurr = 0;          // текущий накопитель порывов
    public static long shockLast = 0;          // последний накопитель порывов
    public static long shockCount = shockPeriod;         // счётчик до сброса текущего накопителя порывов
    /**
     * Capped at 9. It is compared with the interval from shock2interval to decide when area data
     * is due, and reset to 0 after each send.
     */
    public static long shockInterval = 9;         // начальное значение счётчика люфта (помех)
    public static long shockLastInterval = 0;         // последнее вычисленное значение относительной амплитуды
    public static LatLng shockLastLatLng = new LatLng(0, 0); // место расчёта окрестности
    public static long around = -1;           // вычисленное значение относительной амплитуды
    /**
     * Decremented on each 5-minute computation down to -1. At 1 it forces area handling. Going
     * offline with it at 0 or above sets it to -1 and raises aroundNew.
     */
    public static int aroundAge = 2;           // срок годности данных по окрестности
    public static boolean aroundNew = false;
    //=================================================================

    private boolean enableAround = false;

    /**
     * locationWork is true while providers run. locationCounter counts location steps (every 5th
     * tick) since they started. locationMax is the step limit before stopping.
     */
    public static boolean locationWork = false;  // location работает и нужно по таймеру проверить выключение
    public static int locationCounter = 0;  // счётчик периодов после включения location
    public static int locationMax = 60; // количество периодов, сколько пользуется функциями GPS
    public static boolean providerStart = false; // провайдеры координат уже запущены

    /**
     * Set when the burst computation decides area data is due. A later tick with no computation
     * sends it and clears the flag.
     */
    private boolean prevAround = false;

    /**
     * Raised by the location listener. It makes the next location step stop updates when the
     * screen is off or a manual location is set, and is cleared only when providers start.
     */
    public static boolean locationChanged = false; // флаг получения новых координат

    //=================================================================
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Any reading whose change exceeds its threshold raises enableWork and enableNow1 and
        // counts one burst. The light sensor only sets enableLight from whether the reading is
        // above zero.
        stepPower = !stepPower;
        if (stepPower) return;

        // Получение данных с сенсора
        float[] values = event.values;
        double newP, currP, currPM;

        switch (event.sensor.getType()) { // датчик изменил значение

            case Sensor.TYPE_ACCELEROMETER: {
                // Magnitude of the acceleration vector in g. A phone at rest reads about 1.00.
                currP = Math.sqrt(Math.pow((values[0] / SensorManager.GRAVITY_EARTH), 2) +
                        Math.pow((values[1] / SensorManager.GRAVITY_EARTH), 2) +
                        Math.pow((values[2] / SensorManager.GRAVITY_EARTH), 2));
                // Rounded to two decimals through text, with a comma replaced by a dot for locales
                // that format decimals that way. For example, 1.0134 becomes "1.01", which parses
                // to 1.01.
                newP = Double.valueOf(String.format("%.2f", currP).replace(',', '.'));
                currPM = Math.abs(newP - lastPower);
                lastPower = newP;

                // For example, 1.00 followed by 1.03 differs by 0.03 > 0.02, which counts as
                // motion. 1.00 followed by 1.01 does not.
                if (currPM > testPower) {
                    enableWork = true;
                    enableNow1 = true;
                    shockCurr++;
                }
                break;
            }
            case Sensor.TYPE_MAGNETIC_FIELD: {

                // A plain sum of the three axes, not a magnitude. The change between processed
                // readings must exceed 9.5 to count as motion.
                currP = values[0];
                currP += values[1];
                currP += values[2];
                newP = Double.valueOf(String.format("%.2f", currP).replace(',', '.'));
                currPM = Math.abs(newP - lastMagn);
                lastMagn = newP;

                if (currPM > testMagn) {
                    enableWork = true;
                    enableNow1 = true;
                    shockCurr++;
                }
                break;
            }
            case Sensor.TYPE_LIGHT: {
                // Any positive light level opens the runnable's light gate. Zero closes it.
                if (values[0] > 0f) {
                    enableLight = true;
                } else enableLight = false;
                break;
            }
        }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        //
    }

    /**
     * One 4 s tick on the Timer thread. It tracks rest periods and motion bursts, plans area data,
     * counts offline time, advances countAPI and every counter window, and on every fifth tick
     * starts or stops location updates. Location requests are posted to the main looper because
     * this thread has none.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            timer2++;

            if (workTimer) {
                return;
            }
            if (!myStarted) {
                return;
            }
            if (SplashActivity.work) {
                return;
            }

            workTimer = true; // сработал таймер

            // =======================================================
            // СЧИТАЕМ ИНТЕРВАЛ ПО ПОРЫВАМ
            // =======================================================
            if ((enableNow1) || (enableNow2)) {
                // Motion in this tick or the previous one clears the rest start. The first still
                // tick after that records the time.
                currRepose = 0;
            } else // покой
            if (currRepose == 0) {
                currRepose = new Date().getTime();
            }

            // Shifts the motion flag, so motion keeps rest tracking off for two ticks.
            enableNow2 = enableNow1;
            enableNow1 = false;

            shockCount++;
            if (shockCount >= shockPeriod) { // пора считать данные
                shockCount = 0;
                shockInterval++; //
                // shockInterval grows by one per 5-minute computation, up to 9.
                if (shockInterval > 9) shockInterval = 9; // 9 - оптимум

                // shock2interval decides the target interval. Area handling is due when
                // shockInterval reaches it.
                int intervalMIN = myOperations.shock2interval();

                aroundAge--;
                if (aroundAge < (-1)) aroundAge = -1; // нижний предел

                // Area handling needs a help radius, a connection, no location run already started
                // for it, and an idle aroundSetCounter.
                if ((myOptions.settingsHelpRadius > 0) && (internet) && (!enableAround) && (!aroundSetCounter.on())) { // нужны действия по окрестности
                    Date currentDate = new Date();
                    // On entry, shockInterval is clamped to the target, so the test below holds
                    // whenever prevAround is false.
                    if ((!prevAround) && (shockInterval > intervalMIN)) shockInterval = intervalMIN;

                    if ((!prevAround) && ((shockInterval >= intervalMIN) || (aroundAge == 1))) {
                        // Location is switched on for area data only when the last fix is older
                        // than 75 × 2 × 5 × 1000 ms = 750000 ms (12.5 minutes).
                        if ((lastLocation == null) || ((lastLocation.getTime()+shockPeriod*2*5*1000) < currentDate.getTime())) {
                            // координаты давно не обновлялись
                            enableAround = true;
                        }
                        // Marks area data due. The next tick without a computation sends it.
                        prevAround = true;
                    }

                } else
                if (!internet) {
                    // Going offline expires area data once: age drops to -1 and aroundNew is
                    // raised.
                    if (aroundAge >= 0) {
                        aroundAge = -1;
                        aroundNew = true;
                    }
                }
                shockLast = shockCurr;
                shockCurr = 0;
                // A value above the target resets to 0, so the count starts again.
                if (shockInterval > intervalMIN) shockInterval = 0;
            } else if ((prevAround) && (!enableAround)) { // накоплений не было, отошлём данные по окрестности
                // Runs on the first non-computation tick after area data was marked due, once no
                // location run for it is still active.
                prevAround = false;
                int intervalMIN = myOperations.shock2interval();
                Date currentDate = new Date();
                // Accepts a fix younger than 75 × 2 × 10 × 1000 ms = 1500000 ms (25 minutes).
                // Otherwise getMyLocation(true) is used, which never returns null.
                Location location = defaultLocation(lastLocation, shockPeriod*2*10*1000);
                if ((location == null) || (location.getTime()+shockPeriod*2*10*1000 < currentDate.getTime())) {
                    location = getMyLocation(true);
                }
                // Coordinates of exactly 0,0 mean no usable position, and nothing is sent.
                if ((location.getLatitude() != 0) || (location.getLongitude() != 0)) {
                    LatLngBounds bounds = myFunctions.radius2bounds(new LatLng(location.getLatitude(), location.getLongitude()),
                            myOperations.progress2q(myOptions.settingsHelpRadius, false, 1.875, 2.0)*1000);
                    // Bounding box of the help-radius circle around the position, followed by the
                    // target interval.
                    String st = bounds.southwest.latitude+";"+bounds.southwest.longitude+";"
                            +bounds.northeast.latitude+";"+bounds.northeast.longitude+";"+intervalMIN;
                    if (location != null) {
                        double dist = myFunctions.geoDist(shockLastLatLng.longitude, shockLastLatLng.latitude,
                                location.getLongitude(), location.getLatitude());
                        double radius = myOperations.progress2q(myOptions.settingsHelpRadius, false, 1.875, 2.0); // Km
                        int vehicle;
                        // A negative settingsVehicleItself is sent as is. Otherwise the vehicle id
                        // is sent.
                        if (myOptions.settingsVehicleItself < 0) {
                            vehicle = myOptions.settingsVehicleItself;
                        } else {
                            vehicle = myOptions.settingsIdVehicleItself;
                        }
                        // Full bounds are sent only when the position is more than half the radius
                        // from shockLastLatLng. For example, a 2 km radius needs over 1000 m.
                        if (dist > radius*1000/2) { // ушли далеко - шлём границы окрестности
                            aroundSetCounter.activate(st+";"+vehicle);
                            shockInterval = 0;
                        } else {
                            // A short form "interval;vehicle" is sent when the position moved less
                            // than half the radius.
                            aroundSetCounter.activate(intervalMIN+";"+vehicle);
                            shockInterval = 0;
                        }
                        // A running average of minutes is updated when settingsAroundSav is 0 or
                        // falls on another day of the year. For example, average 10 with the count
                        // becoming 3 and minutes 16 gives (10·2+16)/3 = 12.
                        int day = myFunctions.date2calendar(currentDate, Calendar.DAY_OF_YEAR);
                        int minutes = myOperations.interval2min(intervalMIN);
                        if ((myOptions.settingsAroundSav == 0) || (myFunctions.long2calendar(myOptions.settingsAroundSav, Calendar.DAY_OF_YEAR) != day)) {
                            myOptions.settingsAroundCnt++;
                            myOptions.settingsAroundAvg = (myOptions.settingsAroundAvg * (myOptions.settingsAroundCnt - 1) + minutes) / myOptions.settingsAroundCnt;
                            if (((myOptions.settingsAroundCnt > 3) && (Math.round(myOptions.settingsAroundAvg) == minutes)) || (myOptions.settingsAroundCnt > 8)) {
                                // Set after activate, because activate resets tag to 0. It marks a
                                // stable interval: after more than 3 samples the rounded average
                                // matches, or after more than 8 samples.
                                aroundSetCounter.tag = intervalMIN;
                            }
                            myOptions.saveSettings();
                        }
                    }
                }
            }

            // The API switch is re-read from settings on every tick.
            if (myOptions.settingsAdd.indexOf("[dsb]") >= 0) enableAPI = false; else enableAPI = true;

            if (!internet) {
                noInternetCounter++;
            } else {
                noInternetCounter = 0;
            }

            // countAPI runs 1, 2, 3, 4 and then 5 becomes 0, so it takes each value once every
            // five ticks (20 s).
            countAPI++;
            if (countAPI > PERIOD_API)
                countAPI = 0;

            // Rebuilt by the work() calls below. When the API is disabled it stays 0, and the
            // runnable treats the pass as having nothing to do.
            nCounters = 0;   // число работающих счётчиков API
            if (enableAPI) { // нужно работать с API
                tokenFCMSetCounter.work();   // Нужно сохранить токен на сервере (при старте или при появлении нового)
                stateCounter.work();     // Нужно получичить/проверить текущий статус
                stateUCounter.work();    // Нужно получить/проверить статус у id
                authCounter.work();      // Нужно получить пароль
                accountCounter.work();   // Нужно получить аватарку соавтора
                sendCounter.work();      // Нужно сохранить на сервере аккаунт (по структуре)
                restCounter.work();      // Нужно проверить токен и пароль
                thumbCounter.work();     // Нужно послать аватарку на сервер
                thumbDelCounter.work();  // Нужно проинформировать об удалении аватарки на сервере
                thumbLoadCounter.work(); // Нужно загрузить аватарку в view
                hardCounter.work();      // Нужно получить МОИ технические возможности (телефон)
                hardSetCounter.work();   // ПОМЕНЯТЬ МОИ технические возможности (телефон)
                messCounter.work();      // Отсылается сообщение
                transCounter.work();     // Нужно получить список транспорта
                transSetCounter.work();  // Нужно сохранить транспорт
                transDelCounter.work();  // Нужно удалить транспорт

                markerCounter.work();   // Нужно получить список меток
                markerSetCounter.work();   // Нужно сохранить метку
                markerDelCounter.work();   // Нужно удалить метку
                markerClnCounter.work();   // Нужно очистить метки

                aroundSetCounter.work();   // Нужно сохранить данные по окрестности
                aroundCounter.work();   // Нужно получить данные по окрестности
                statCounter.work();   // Нужно получить статистику

                fileCounter.work();     // Загружаем фото на сервер
            }

            // каждый 5-й тик таймера
            if (countAPI == (PERIOD_API)) {

                // Decrements timerCounter while work is wanted. Starting from 0 it is at or below
                // 0, which allows a start with the screen off.
                timerCounter = runCounter(timerCounter, locationMax, enableWork || enableAround);
                // Location starts when motion or an area request wants it, a manual location is
                // not set (an area request overrides that), and providers are not already running.
                if ((!myOptions.settingsItSelf || enableAround) && (enableWork || enableAround) && (!locationWork) && (myOptions.screenOn || (timerCounter <= 0))) { // надо работать на перемещения
                    // requestLocationUpdates delivers callbacks on the calling thread's Looper,
                    // and the Timer thread has none, so the request is posted to the main thread.
                    Looper mainLooper = Looper.getMainLooper();
                    new Handler(mainLooper).post(new Runnable() {
                        @Override
                        public void run() {
                            boolean startTrack = false;

                            // Requested once per run. providerStart stays set until a stop clears
                            // it.
                            if (!providerStart) { // стартует 1 раз
                                if (ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                    // GPS: at most every 2000 ms and 2 m. Network: every 2000 ms
                                    // and 20 m. Each needs its permission and an enabled provider.
                                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                            2000,
                                            2,
                                            locationListener);
                                    startTrack = true;
                                }
                                if (ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                    // coarse - рассчитано на 10 раз больше метров
                                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                            2000,
                                            20,
                                            locationListener);
                                    startTrack = true;
                                }
                            }

                            // нужно запустить
                            if (startTrack) {
                                // Set only if at least one provider was registered. Otherwise the
                                // next location step tries again.
                                providerStart = true; // стартанули Provider
                                locationWork = true; // стартанули Provider
                                locationCounter = 0;
                                locationChanged = false;
                            }
                        }
                    });
                } else if (locationWork) { // остановить
                    // With the screen off the step count jumps to the limit, so the increment
                    // below stops updates on this same step.
                    if (!myOptions.screenOn) {
                        locationCounter = locationMax;
                    }
                    locationCounter++;
                    // Stop when a fix arrived, the step limit was passed (60 steps of 20 s, about
                    // 20 minutes), or a manual location no longer needs area data.
                    if ((locationChanged) || (locationCounter > locationMax) || (myOptions.settingsItSelf && !enableAround)) {
                        locationCounter = 0;
                        // With the screen on and no manual location, only the step count and
                        // enableAround are reset, and updates keep running.
                        if ((!myOptions.screenOn) || (myOptions.settingsItSelf)) {
                            if (((ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                                    (ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) &&
                                    (locationListener != null)) { // wait request
                                locationManager.removeUpdates(locationListener);
                            }
                            providerStart = false; // Provider off
                            locationWork = false; // stop Provider
                            // With motion sensors present, work waits for new motion. Without them
                            // enableWork stays true from onCreate.
                            if (enableSensor) enableWork = false;
                        }
                        enableAround = false;
                    }
                }
            }
            // Cleared only here. An exception thrown before this line would leave later runs
            // returning early.
            workTimer = false;
        }
    };
    //=================================================================


    public static int runCounter(int pCounter, int pTriger, boolean must) {

        // Returns pCounter minus 1 when must is true and pTriger is positive, otherwise pCounter
        // unchanged. For example, runCounter(0, 60, true) returns -1.
        int result = pCounter;
            if (must) {
                if (pTriger > 0) {
                    result--;
                }
            }

        return result;
    }

    //=================================================================

    public static double DEFAULT_LAT = 59.938842;
    /**
     * Fallback coordinates used by getMyLocation(true) when no position is known.
     */
    public static double DEFAULT_LON = 30.31575;

    /**
     * Returns pLocation when maxAgeMs > 0 and pLocation is newer than maxAgeMs. maxAgeMs is
     * added to getTime(), so it is in milliseconds. Otherwise it returns the newer of the last GPS
     * and network fixes that the permissions allow, or null when there is none.
     */
    public static Location defaultLocation(Location pLocation, long maxAgeMs) {
        Location tmpLocation = pLocation;
        Date currentDate = new Date();
        boolean remote = false;
        // A maxAgeMs of 0 or less always queries the providers, ignoring pLocation.
        if (maxAgeMs > 0) {
            remote = true;
        }
        if ((!remote) || (tmpLocation == null) || ((tmpLocation.getTime() + maxAgeMs) < currentDate.getTime())) {
            tmpLocation = null;
            Location tmpLastLocation = null;
            Location tmpLastCoarse = null;

            if ((locationManager != null) && (ContextCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                tmpLastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if ((locationManager != null) && (ContextCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                tmpLastCoarse = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if ((tmpLastLocation == null) && (tmpLastCoarse != null)) {
                return tmpLastCoarse;
            } else
            if ((tmpLastCoarse == null) && (tmpLastLocation != null)) {
                return tmpLastLocation;
            } else
            if ((tmpLastCoarse != null) && (tmpLastLocation != null)) {
                // On equal fix times the GPS fix wins.
                if (tmpLastLocation.getTime() >= tmpLastCoarse.getTime()) {
                    return tmpLastLocation;
                } else {
                    return tmpLastCoarse;
                }
            }
        } else {
            return tmpLocation;
        }
        return null;
    }

    /**
     * With a manual location set, it returns the stored coordinates, or the newest provider fix
     * when either coordinate is 0. Otherwise it returns the shared lastLocation object itself, not
     * a copy, so a later fix changes what the caller holds. forceLocation replaces null or 0,0
     * with the defaults, so the result is then never null.
     */
    public static Location getMyLocation(boolean forceLocation) {
        Location location;
        if (myOptions.settingsItSelf) {
            location = new Location("manual");
            location.setAccuracy(0f);
            // Both coordinates must be non-zero for the stored manual location to be used.
            if ((myOptions.settingsMyLat != 0) && (myOptions.settingsMyLon != 0)) {
                location.setLatitude(myOptions.settingsMyLat);
                location.setLongitude(myOptions.settingsMyLon);
            } else {
                location = defaultLocation(null, 0);
            }
        } else {
            location = lastLocation;
        }
        // For example, before the first fix lastLocation is 0,0, so getMyLocation(true) returns
        // the default coordinates.
        if ((forceLocation) && ((location == null) || ((location.getLatitude() == 0) && (location.getLongitude() == 0)))) {
            location = new Location("manual");
            location.setLatitude(DEFAULT_LAT);
            location.setLongitude(DEFAULT_LON);
            location.setAccuracy(0f);
        }
        return location;
    }

    // ================================================================
    // Трекинг - обработчик события обновления
    // ================================================================

    public static Location lastLocation = null;
    public static LocationManager locationManager = null;
    /**
     * Registered for GPS and network updates by MyTimerTask and removed by the stop path or
     * onDestroy. Callbacks run on the main thread.
     */
    public LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Copies the fix into the Location created in onCreate rather than replacing it, so it
            // relies on onCreate having run. The flag asks the next location step to stop updates.
            lastLocation.set(location); // только в переменную
            locationChanged = true; // по счётчику выключим
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    //=================================================================
    // ========================================
    // ВНУТРЕННИЕ ДАННЫЕ ТЕКУЩЕЙ СЕССИИ
    // ========================================

    public static boolean runLogout = false;   // нужно деавторизоваться...

    /**
     * The runnable clears startCleaning before posting cleaning and holds runCleaning during it.
     * The marker branches wait while either is set.
     */
    public static boolean startCleaning = false; // пора запускать чистку базы
    public static boolean startCleaning1 = false;
    public static boolean runCleaning = false; // чистка базы идёт
    // startCleaning && !runCleaning ==> myOperations.cleaning

    public static int nCounters = 0; // кол-во работающих счётчиков
    /**
     * nCounters is the number of counters that were on at the last timer tick. It is reset before
     * each tick's work() calls, and 0 makes the runnable treat the pass as idle.
     */
    public static String saveGeoCodeLat = ""; // данные по рабочим координатам
    public static String saveGeoCodeLon = ""; // данные по рабочим координатам
    public static String saveGeoCodeAdr = ""; // данные по рабочим координатам

    public static boolean mapReady = false;

    //=================================================================

}
