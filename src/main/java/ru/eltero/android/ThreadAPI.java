/*
 * Carries out one exchange with the app's HTTP API, chosen by an operation code, and applies the
 * reply to shared state: the static settings, request counters and lists reached through
 * ServiceGPS, the local database tables, and the open screens. A caller builds an instance with
 * the operation and a text payload, optionally with a target view or a progress-bar flag, and then
 * runs it. run() takes the one matching branch, sends the request through
 * ServiceGPS.myOperations.getURL, and reads the HTTP code and reply text. Most branches record the
 * outcome on their own counter with saved(...), and screen changes are posted to the main looper
 * rather than made directly.
 */
package ru.eltero.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Date;

/**
 * Instances are single-use. Every constructor adds one to ServiceGPS.workAPI, and only the last
 * step of run() takes it back. An instance that is built but never run leaves the count raised,
 * and running one twice lowers it twice; the clamp at zero only stops it going negative. An
 * exception that escapes a branch leaves run() before that step.
 */
public class ThreadAPI implements Runnable{
    /**
     * Read only to get string resources for alert texts in some branches. The constructors store
     * it as given.
     */
    private Context myContext;
    /**
     * The request payload. Most branches send it unchanged through SetData, but several also split
     * it on ';' and index the parts. Those operations need enough parts, for example two for
     * FROM_API_CHECK and four for TO_API_SENDMESS, or an ArrayIndexOutOfBoundsException leaves
     * run().
     */
    private String myData;
    /**
     * myOper picks the branch in run() by equality with the ServiceGPS.myOperations codes. myID is
     * read only by FROM_API_GETTHUMB, where it is the image item number both in the request and in
     * the cache file name. It stays 0 unless a constructor sets it.
     */
    private int myOper, myID=0;
    /**
     * Optional target view. FROM_API_GETTHUMB forwards it in the UI message, while
     * FROM_API_GETUSTATE only tests it for null to decide whether to show the fetched state.
     */
    private View view=null;
    /**
     * What these two integers mean depends on the constructor: an image and a fallback image, a
     * tag with 0, or a close resource and a tag. Only FROM_API_GETTHUMB reads them, and it sends
     * no UI message when viewRes is 0.
     */
    private int viewRes=0, viewDef=0;
    /**
     * When true, run() ends with MainActivity.showProgressBar(-1). That call pairs with the +1
     * that only the boolean constructor makes.
     */
    private boolean prBar=false;
    /**
     * Read only by FROM_API_GETUSTATE. When false, that branch stores nothing on stateUCounter,
     * and after a code-0 reply it queues the payload in listUstates instead of calling
     * reActivate().
     */
    private boolean useCounter=true;

    /**
     * A plain request tied to an item id. The id matters only for FROM_API_GETTHUMB, which uses it
     * in the request and in the cache file name.
     */
    public ThreadAPI(Context cntx, int oper, String data, int itemID) {
        ServiceGPS.workAPI ++;
        this.myID=itemID;
        myOper = oper;
        myData = data;
        myContext = cntx;
    }

    /**
     * A plain request with myID left at 0, no view and no progress bar.
     */
    public ThreadAPI(Context cntx, int oper, String data) {
        ServiceGPS.workAPI ++;
        myOper = oper;
        myData = data;
        myContext = cntx;
    }

    /**
     * For image downloads. cv receives the result through the UI message, resImage is stored as
     * viewRes and must be non-zero for that message to be sent, and errorImage is stored as
     * viewDef.
     */
    public ThreadAPI(Context cntx, int oper, String data, View cv, int resImage, int errorImage, int itemID) {
        ServiceGPS.workAPI ++;
        this.myID=itemID;
        myOper = oper;
        myData = data;
        myContext = cntx;
        view=cv;
        viewRes=resImage;
        viewDef=errorImage;
    }

    /**
     * Stores tag in viewRes and 0 in viewDef. A non-zero tag is therefore enough for
     * FROM_API_GETTHUMB to post its message, and myID stays 0.
     */
    public ThreadAPI(Context cntx, int oper, String data, View cv, int tag) {
        ServiceGPS.workAPI ++;
        myOper = oper;
        myData = data;
        myContext = cntx;
        view=cv;
        viewRes=tag;
        viewDef=0;
    }

    /**
     * The same view form as above, but myID is fixed at 1. resClose goes to viewRes and tag goes
     * to viewDef.
     */
    public ThreadAPI(Context cntx, int oper, String data, View cv, int resClose, int tag) {
        ServiceGPS.workAPI ++;
        this.myID=1;
        myOper = oper;
        myData = data;
        myContext = cntx;
        view=cv;
        viewRes=resClose;
        viewDef=tag;
    }

    /**
     * The progress bar is raised at construction, not when run() starts, so it is already showing
     * while the instance waits to run. A thread that is never started leaves this +1 without its
     * -1.
     */
    public ThreadAPI(Context cntx, int oper, String data, boolean pbar) {
        ServiceGPS.workAPI ++;
        myOper = oper;
        myData = data;
        myContext = cntx;
        prBar=pbar;
        if(pbar)MainActivity.showProgressBar(1);
    }

    /**
     * Controls only whether run() makes the closing showProgressBar(-1) call; it never makes the
     * +1. Setting it true on an instance built without the boolean constructor therefore gives a
     * -1 with no matching +1. It must be set before run() reaches its end.
     */
    public void setProgress(boolean pBar){
        prBar=pBar;
    }
    /**
     * Must be called before run() starts to take effect; see the useCounter field.
     */
    public void setUseCounter(boolean val){
        useCounter=val;
    }

    /**
     * Posts a status-text update for the registration form to the main looper, because the targets
     * are views. txt picks the field. "login" sets loginStates to txtLog. "email" sets txtEml on
     * the registration page and, when present, on the account page. Any other value changes
     * nothing. Callers pass 0 for both ids when the check does not return OK.
     */
    private void setText(String txt, int txtLog, int txtEml){
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable(){
            @Override
            public void run() {
                // Any exception raised by the update, such as one from a static view field that is
                // still null, is caught here. This keeps such a failure from escaping the posted
                // Runnable on the main thread.
                try {
                    if(txt.equals("login"))EnterRegFragment.loginStates.setText(txtLog);
                    else if(txt.equals("email")){
                        // the account page's e-mail is checked as the registration page's
                        if(AccountEditFragment.emailStates!=null)AccountEditFragment.emailStates.setText(txtEml);
                        EnterRegFragment.emailStates.setText(txtEml);
                    }
                }catch (Exception ignored){
                    try {
                        ignored.getLocalizedMessage();
                    }catch (Exception ignored1){}
                }
            }
        });

    }

    //экранируем кавычки в значении, подставляемом в SQL-строку
    private static String sqlValue(String value){
        // Doubles each single quote so the value can be placed inside '...' in a hand-built SQL
        // string, and returns null unchanged. Example: O'Hara becomes O''Hara, which SQLite reads
        // back as O'Hara. The map and marker branches below wrap uuids with it before querying.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public void run() {
        // The branches form one if/else chain on the operation code, so at most one runs. An
        // unknown code does nothing except the closing progress and counter steps. FROM_API_CHECK
        // asks the server about one registration field; it keeps no counter and raises no alert,
        // and only the hint text under the form changes.
        if(myOper == ServiceGPS.myOperations.FROM_API_CHECK){
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true), "GET");
            rslt.SetData("lgn", "chk", myData);
            rslt=ServiceGPS.myOperations.getURL(rslt,1);
            // The payload is split after the request has already been sent, so a payload without
            // ';' still costs a request before param[1] throws. Example: "user1;login" gives
            // param[1] equal to "login", which setText maps to the login hint.
            String[] param=myData.trim().split(";",2);
            if(rslt.code == 200) {
                if(rslt.result.length()>0){
                    // Only an exact "OK" after trimming shows the busy-login and used-email
                    // messages. An empty body, any other text, or any non-200 code passes 0 for
                    // both message ids.
                    if(rslt.result.trim().equals("OK")){
                        setText(param[1],R.string.reg_busy_login,R.string.reg_use_email);
                    }
                    else setText(param[1],0,0);
                }else setText(param[1],0,0);
            }else setText(param[1],0,0);
        }else if(myOper == ServiceGPS.myOperations.TO_API_SETTOKENFCM){
            // TO_API_SETTOKENFCM sends the payload under "hrd"/"tkn" and records the reply on
            // tokenFCMSetCounter. It raises no alerts.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true));
            rslt.SetData("hrd", "tkn", myData);
            rslt=ServiceGPS.myOperations.getURL(rslt,1);
            // The reply handling below is the pattern most branches repeat. On HTTP 200 the body
            // is tested for "ERROR 10", then "ERROR 20", then in many branches a broader "ERROR "
            // form, and only then is it taken as data. Each outcome stores one SAVE_ constant, and
            // error() is called on the counter after every 200 outcome. For other codes, 0 calls
            // reActivate() and the rest store SAVE_SERVER.
            if(rslt.code == 200) {
                if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 10")) ServiceGPS.tokenFCMSetCounter.saved(ServiceGPS.SAVE_INVALID); //без регистрации нельзя использовать все приложение
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 20")) ServiceGPS.tokenFCMSetCounter.saved(ServiceGPS.SAVE_ERROR); //ошибка сервера
                else if(rslt.result.equals("OK")) {
                    // Only a literal "OK" counts as accepted. The saved-token flag is set and
                    // persisted, and the app subscribes to the shared topic through Firebase Cloud
                    // Messaging. Any other non-error text stores SAVE_SERVER.
                    ServiceGPS.tokenFCMSetCounter.saved(ServiceGPS.SAVE_ACCEPTED);
                    ServiceGPS.myOptions.settingsTokenFCMsave=true;
                    ServiceGPS.myOptions.saveSettings();
                    FirebaseMessaging.getInstance().subscribeToTopic(ServiceGPS.myOperations.TOPIC_ALL);
                }
                else ServiceGPS.tokenFCMSetCounter.saved(ServiceGPS.SAVE_SERVER);
                // Called on every HTTP 200 path in this branch, acceptance included, and on none
                // of the non-200 paths.
                ServiceGPS.tokenFCMSetCounter.error();
            }else{
                // Code 0 is kept apart from real HTTP error codes: it calls reActivate() and
                // stores no result. Every other non-200 code stores SAVE_SERVER.
                if(rslt.code == 0){
                    ServiceGPS.tokenFCMSetCounter.reActivate();
                }
                else ServiceGPS.tokenFCMSetCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
            }
        }else if(myOper == ServiceGPS.myOperations.FROM_API_GETSTATE){
            // FROM_API_GETSTATE ignores myData and sends stateCounter.getData() instead, so the
            // request carries whatever data that counter last held.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true));
            rslt.SetData("lgn", "stt", ServiceGPS.stateCounter.getData());
            rslt=ServiceGPS.myOperations.getURL(rslt,1);
            if(rslt.code == 200) {
                if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 10")) ServiceGPS.stateCounter.saved(ServiceGPS.SAVE_INVALID); //без регистрации нельзя использовать все приложение
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 20")) ServiceGPS.stateCounter.saved(ServiceGPS.SAVE_ERROR); //ошибка сервера
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR ",1,3)) {
                    // A generic ERROR reply goes to error2alerts. A false return stores SAVE_API
                    // and a true one stores SAVE_BAN. In the true case a signed-in device, meaning
                    // one with a non-empty settingsUUID2, also gets runLogout set; the logout
                    // itself is left to whatever reads that flag.
                    if (!ServiceGPS.myOperations.error2alerts(rslt.result)) ServiceGPS.stateCounter.saved(ServiceGPS.SAVE_API); //параметры не верны, нужно обновить данные и повторить
                    else {
                        ServiceGPS.stateCounter.saved(ServiceGPS.SAVE_BAN); //другое устройство вошло под этим логином и более недоступно
                        if (ServiceGPS.myOptions.settingsUUID2.length() > 0) ServiceGPS.runLogout = true;
                    }
                }
                else {
                    // A plain reply is stored in settingsAdd after every "[acc]" tag is removed;
                    // for example, "x[acc]y" becomes "xy". This branch does not call saveSettings,
                    // so the value is not persisted here.
                    String accnt=rslt.result;
                    if (accnt.indexOf("[acc]") >= 0) accnt=accnt.replace("[acc]","");
                    ServiceGPS.myOptions.settingsAdd=accnt;
                    ServiceGPS.stateCounter.saved(ServiceGPS.SAVE_ACCEPTED);
                }
                ServiceGPS.stateCounter.error();
            }else{
                if(rslt.code == 0){
                    ServiceGPS.stateCounter.reActivate();
                }
                else ServiceGPS.stateCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
            }
        }else if(myOper == ServiceGPS.myOperations.FROM_API_ACCOUNT){
            // FROM_API_ACCOUNT fetches one account record for the payload. The reply is either
            // this device's own account or another user's record, and the uuid comparison below
            // tells the two apart.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true));
            rslt.SetData("lgn", "get", myData);
            rslt=ServiceGPS.myOperations.getURL(rslt,1);
            if(rslt.code == 200) {
                if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 10")) ServiceGPS.accountCounter.saved(ServiceGPS.SAVE_INVALID); //без регистрации нельзя использовать все приложение
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 20")) ServiceGPS.accountCounter.saved(ServiceGPS.SAVE_ERROR); //ошибка сервера
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR ",1,3)) {
                    if (!ServiceGPS.myOperations.error2alerts(rslt.result)) ServiceGPS.accountCounter.saved(ServiceGPS.SAVE_API); //параметры не верны, нужно обновить данные и повторить
                    else{
                        ServiceGPS.accountCounter.saved(ServiceGPS.SAVE_BAN); //другое устройство вошло под этим логином и более недоступно
                        if (ServiceGPS.myOptions.settingsUUID2.length()>0)ServiceGPS.runLogout=true;
                    }
                }
                else{
                    // A record has seven ';' fields with a 36-character uuid first, and the limit
                    // keeps any extra ';' inside the last field. The fields read are 0 uuid, 2
                    // login, 3 expiry as an integer, 4 about text, 5 registration date and 6
                    // e-mail. Example: a uuid followed by ";x;name;30;hi;d;e" gives settingsExpir
                    // 30. A non-numeric field 3 makes Integer.valueOf throw out of run().
                    String[] param = rslt.result.split(";", 7);
                    // param[0] is read before param.length is checked. split always returns at
                    // least one element, so checking in that order cannot throw.
                    if(param[0].length()==36 && param.length==7) {
                        // The record counts as the own account only when the device is signed in
                        // and the uuid equals settingsUUID2. Only then are the local account
                        // settings overwritten and saved.
                        if(ServiceGPS.myOptions.settingsUUID2.length()>0 && ServiceGPS.myOptions.settingsUUID2.equals(param[0])) {
                            ServiceGPS.myOptions.settingsLogin2 = param[2];
                            ServiceGPS.myOptions.settingsEmail = param[6];
                            ServiceGPS.myOptions.settingsExpir = (Integer.valueOf(param[3]));
                            ServiceGPS.myOptions.settingsAbout = param[4];
                            ServiceGPS.myOptions.settingsRegDate = ServiceGPS.mySQL.string2long(param[5]);
                            ServiceGPS.accountCounter.saved(ServiceGPS.SAVE_ACCEPTED); //аккаунт появился
                            ServiceGPS.myOptions.saveSettings();
                            //обновим пункт, если находимся на Аккаунт
                            if(MainActivity.driverItem!=null)
                                if (MainActivity.driverItem.getItemId() == R.id.nav_account && ServiceGPS.myOptions.settingsAccountPage==0) {
                                    // The values are only stored here. The page is rebuilt by
                                    // whatever later reads MainActivity.driverMenu and pageMenu.
                                    MainActivity.driverMenu = R.id.nav_account;
                                    MainActivity.pageMenu = 0;
                                }
                        }else{
                            // Any other valid record is handed to user2db. If its uuid is the one
                            // held in uuid_user_process, a ready toast appears; that field is not
                            // cleared here, so a later record with the same uuid toasts again.
                            ServiceGPS.myOperations.user2db(rslt.result);
                            if(param[0].equals(ServiceGPS.myOperations.uuid_user_process))ServiceGPS.myFunctions.showToastLooper(R.string.ready_info, 1);
                        }
                        // Both the own-account and other-user paths end as SAVE_ACCEPTED, so a
                        // record for someone else also counts as success. A malformed record
                        // stores SAVE_SERVER.
                        ServiceGPS.accountCounter.saved(ServiceGPS.SAVE_ACCEPTED); //аккаунт появился
                    }else ServiceGPS.accountCounter.saved(ServiceGPS.SAVE_SERVER); //другой ответ, не наш сервер
                }
                ServiceGPS.accountCounter.error();
            }else{
                if(rslt.code == 0) ServiceGPS.accountCounter.reActivate();
                else{
                    // Of the branches so far, only this fetch raises an alert on a non-zero HTTP
                    // error code; the token and state branches record SAVE_SERVER without one.
                    ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_account),
                            ServiceGPS.myFunctions.id2String(R.string.tip_server_error), 0);
                    ServiceGPS.accountCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
                }
            }
        }else if(myOper == ServiceGPS.myOperations.FROM_API_AUTH){
            // FROM_API_AUTH signs in with the payload sent under "lgn"/"ent". Every HTTP 200
            // outcome ends with the settings saved.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true));
            rslt.SetData("lgn", "ent", myData);
            rslt=ServiceGPS.myOperations.getURL(rslt,1);
            if(rslt.code == 200) {
                //запомненные логин и пароль сбрасываем в любом случае
                ServiceGPS.myOptions.settingsLogin2 = "";
                ServiceGPS.myOptions.settingsPassw2 = "";
                // Each error reply pairs an alert with its own tip string: tip_server_error1 for
                // ERROR 10, tip_server_error2 for ERROR 20, and tip_server_off1 for the generic
                // form.
                if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 10")) {
                    ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_error_auth),
                            ServiceGPS.myFunctions.id2String(R.string.tip_server_error1),
                            0);
                    ServiceGPS.authCounter.saved(ServiceGPS.SAVE_INVALID);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 20")) {
                    ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_error_auth),
                            ServiceGPS.myFunctions.id2String(R.string.tip_server_error2),
                            0);
                    ServiceGPS.authCounter.saved(ServiceGPS.SAVE_ERROR);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR ",1,3)) {
                    // Unlike the account, state and trans fetches, a SAVE_BAN here does not set
                    // runLogout. The generic-error alert is raised in both outcomes of
                    // error2alerts.
                    if (!ServiceGPS.myOperations.error2alerts(rslt.result)) ServiceGPS.authCounter.saved(ServiceGPS.SAVE_API); //параметры не верны, нужно обновить данные и повторить
                    else ServiceGPS.authCounter.saved(ServiceGPS.SAVE_BAN); //другое устройство вошло под этим логином и более недоступно
                    ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_error_auth),
                            ServiceGPS.myFunctions.id2String(R.string.tip_server_off1),
                            0);
                }
                else{
                    // A sign-in reply has ten fields with a 36-character uuid first, and the limit
                    // keeps any extra ';' inside the tenth. The fields read are 0 uuid, 2 login, 4
                    // e-mail, 5 expiry as an integer, 6 about text, 8 registration date, and 9
                    // extra text with an optional "[one]" tag. Fields 1, 3 and 7 are not read.
                    String[] param = rslt.result.split(";", 10);
                    if(param[0].length()==36 && param.length==10) {
                        // A new sign-in clears the saved-token flag and puts tokenFCMSetCounter
                        // back to SAVE_UNDEFINED before the new uuid is stored, so the token state
                        // is tied to the account now being set.
                        ServiceGPS.myOptions.settingsTokenFCMsave=false;
                        ServiceGPS.tokenFCMSetCounter.saved(ServiceGPS.SAVE_UNDEFINED);
                        ServiceGPS.myOptions.settingsUUID2 = param[0];
                        ServiceGPS.myOptions.settingsLogin2 = param[2];
                        ServiceGPS.myOptions.settingsEmail = param[4];
                        ServiceGPS.myOptions.settingsExpir = (Integer.valueOf(param[5]));
                        ServiceGPS.myOptions.settingsAbout = param[6];
                        ServiceGPS.myOptions.settingsRegDate = ServiceGPS.mySQL.string2long(param[8]);
                        ServiceGPS.authCounter.saved(ServiceGPS.SAVE_ACCEPTED); //аккаунт появился
                        // When authCounter.total is above 1, a notification alert linked to the
                        // account uuid is raised; otherwise a toast is shown. The same split is
                        // used for sendCounter in the account save.
                        if(ServiceGPS.authCounter.total>1) {
                            ServiceGPS.myOperations.setAlert(MyAlert.ALERT_NOTIFY,
                                    ServiceGPS.myFunctions.id2String(R.string.alert_auth),
                                    ServiceGPS.myFunctions.id2String(R.string.tip_saved_account),
                                    0, ServiceGPS.myOptions.settingsUUID2);
                        }else{
                            ServiceGPS.myFunctions.showToastLooper(R.string.alert_auth_ok, 1);
                        }

                        // Example: a field 9 of "[one]note" raises the warning, and settingsAdd
                        // becomes "note" below. A field without the tag raises nothing and is
                        // stored whole, and an empty field skips the test.
                        if(param[9].length()>0) {
                            if (param[9].indexOf("[one]")>=0)
                                ServiceGPS.myOperations.setAlert(MyAlert.ALERT_WARNING,
                                        ServiceGPS.myFunctions.id2String(R.string.alert_auth),
                                        ServiceGPS.myFunctions.id2String(R.string.tip_auth_normal1),
                                        0, ServiceGPS.myOptions.settingsUUID2);
                        }

                        // hardCounter.activate receives the uuid just stored in settingsUUID2, so
                        // the device list is requested for the new account.
                        ServiceGPS.hardCounter.activate(ServiceGPS.myOptions.settingsUUID2);
                        ServiceGPS.myOptions.settingsAdd=param[9].replace("[one]","");
                        //скроем клавиатуру, если она открыта
                        if (MainActivity.visibleKBD) ServiceGPS.myFunctions.visibleKBD(false);
                    }else{
                        // A 200 reply that is neither an error nor a valid ten-field record stores
                        // SAVE_SERVER and raises a tip_server_error0 alert.
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                ServiceGPS.myFunctions.id2String(R.string.alert_error_auth),
                                ServiceGPS.myFunctions.id2String(R.string.tip_server_error0),
                                0);
                        ServiceGPS.authCounter.saved(ServiceGPS.SAVE_SERVER);
                    }
                }
                ServiceGPS.authCounter.error();
                // One save after every 200 outcome persists the cleared login and password and, on
                // success, the new account fields together.
                ServiceGPS.myOptions.saveSettings();
            }else{
                if(rslt.code == 0) ServiceGPS.authCounter.reActivate();
                else{
                    ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_error_auth),
                            ServiceGPS.myFunctions.id2String(R.string.tip_server_error),
                            0);
                    ServiceGPS.authCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
                }
            }
        }else if(myOper == ServiceGPS.myOperations.FROM_API_REST){
            // FROM_API_REST asks for account recovery. A reply of "OK" means a message was sent,
            // and any other non-error text is shown as the password.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true));
            rslt.SetData("lgn", "rst", myData);
            rslt=ServiceGPS.myOperations.getURL(rslt,1);
            if(rslt.code == 200) {
                //запомненные логин и пароль сбрасываем в любом случае
                ServiceGPS.myOptions.settingsLogin2 = "";
                ServiceGPS.myOptions.settingsPassw2 = "";
                if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 10")) {
                    ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_error_rest),
                            ServiceGPS.myFunctions.id2String(R.string.tip_server_error1),
                            0);
                    ServiceGPS.restCounter.saved(ServiceGPS.SAVE_INVALID);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 20")) {
                    ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_error_rest),
                            ServiceGPS.myFunctions.id2String(R.string.tip_server_error2),
                            0);
                    ServiceGPS.restCounter.saved(ServiceGPS.SAVE_ERROR);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR ", 1, 3)) {
                    if (!ServiceGPS.myOperations.error2alerts(rslt.result)) ServiceGPS.restCounter.saved(ServiceGPS.SAVE_API); //параметры не верны, нужно обновить данные и повторить
                    else ServiceGPS.restCounter.saved(ServiceGPS.SAVE_BAN); //другое устройство вошло под этим логином и более недоступно
                    ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_error_rest),
                            ServiceGPS.myFunctions.id2String(R.string.tip_server_off1),
                            0);
                }
                else{
                    String[] param = rslt.result.split(";", 10);
                    // Example: the reply "abc123" is copied to the clipboard and shown as the
                    // alert text, followed by a space and abc123. Both cases store SAVE_ACCEPTED.
                    if(rslt.result.equals("OK")){
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_NOTIFY,
                                myContext.getResources().getString(R.string.alert_rest),
                                myContext.getResources().getString(R.string.alert_rest_send), 0);
                        ServiceGPS.restCounter.saved(ServiceGPS.SAVE_ACCEPTED); //письмо отправлено
                    }
                    else {
                        ServiceGPS.myFunctions.toClipboard(rslt.result);
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_NOTIFY,
                                myContext.getResources().getString(R.string.alert_rest),
                                myContext.getResources().getString(R.string.alert_rest_passw) + " " + rslt.result,
                                0);
                        ServiceGPS.restCounter.saved(ServiceGPS.SAVE_ACCEPTED); //пароль получен
                    }
                }
                ServiceGPS.restCounter.error();
                ServiceGPS.myOptions.saveSettings();
            }else{
                if(rslt.code == 0) ServiceGPS.restCounter.reActivate();
                else{
                    ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_error_rest),
                            ServiceGPS.myFunctions.id2String(R.string.tip_server_error),
                            0);
                    ServiceGPS.restCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
                }
            }
        }else if(myOper == ServiceGPS.myOperations.TO_API_ACCOUNT){
            // TO_API_ACCOUNT saves the account form and does not use myData. account2data(false)
            // builds the payload for a device with no signed-in uuid, and account2data(true)
            // builds it for one that has it.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true));
            if(ServiceGPS.myOptions.settingsUUID2.length()==0) rslt.SetData("lgn", "set", ServiceGPS.myOperations.account2data(false));
            else rslt.SetData("lgn", "set", ServiceGPS.myOperations.account2data(true));
            rslt=ServiceGPS.myOperations.getURL(rslt,1);
            if(rslt.code == 200) {
                // Any 200 reply clears settingsNewAccount, error replies included, and the save at
                // the end of the 200 path persists that change.
                ServiceGPS.myOptions.settingsNewAccount = false;
                // A 36-character reply is taken as a newly created uuid and stored in
                // settingsUUID, not in settingsUUID2, which holds the signed-in account. "OK"
                // means an existing account was updated.
                if(rslt.result.length()==36 || rslt.result.equals("OK")) {
                    ServiceGPS.sendCounter.saved(ServiceGPS.SAVE_ACCEPTED); //аккаунт появился
                    if(rslt.result.length()==36) {
                        ServiceGPS.myOptions.settingsUUID = rslt.result;
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_NOTIFY,
                                ServiceGPS.myFunctions.id2String(R.string.alert_saved_account1),
                                ServiceGPS.myFunctions.id2String(R.string.tip_saved_account1),
                                0);
                    }else {
                        if(ServiceGPS.sendCounter.total>1) {
                            ServiceGPS.myOperations.setAlert(MyAlert.ALERT_NOTIFY,
                                    ServiceGPS.myFunctions.id2String(R.string.alert_saved_account),
                                    ServiceGPS.myFunctions.id2String(R.string.tip_saved_account), 0, ServiceGPS.myOptions.settingsUUID2);
                        }else{
                            ServiceGPS.myFunctions.showToastLooper(R.string.alert_saved_account, 1);
                        }
                    }

                    //если на странице регистрации, то очистим всё и перейдем к входу
                    if(rslt.result.length()==36){
                        // Only after registration, and only while the registration page is shown:
                        // the pager moves to item 1, and both the stored form values and the
                        // visible fields are reset, on the main looper that owns the pager and
                        // the views. Any exception stops the reset where it occurred.
                        if(MainActivity.driverItem!=null)
                            if(MainActivity.driverItem.getItemId()==R.id.nav_registration){
                                new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
                                try{
                                    EnterFragment.viewPager.setCurrentItem(1);
                                    //сбрасываем конкретные параметры
                                    ServiceGPS.myOptions.settingsLogin="";
                                    ServiceGPS.myOptions.settingsPassw="";
                                    ServiceGPS.myOptions.settingsEmail="";
                                    ServiceGPS.myOptions.settingsAbout="";
                                    ServiceGPS.myOptions.settingsSec="";
                                    ServiceGPS.myOptions.settingsExpir=0;
                                    //сбрасываем в самом поле
                                    EnterRegFragment.textLogin.setText(R.string.reg_text_login);
                                    EnterRegFragment.textPassword.setText(R.string.reg_text_passw);
                                    EnterRegFragment.textEmail.setText(R.string.reg_text_email);
                                    EnterRegFragment.seekExpir.setProgress(0);
                                    ServiceGPS.myOptions.saveSettings();
                                }catch (Exception ignored){ignored.getLocalizedMessage();}
                                }});
                            }
                    }
                }else{
                    // The error replies here also raise alerts, with the same tip strings as
                    // sign-in. A SAVE_BAN sets runLogout only when the device is signed in, and
                    // the generic-error alert is raised in both outcomes.
                    if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 10")) {
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                ServiceGPS.myFunctions.id2String(R.string.alert_error_account),
                                ServiceGPS.myFunctions.id2String(R.string.tip_server_error1),
                                0);
                        ServiceGPS.sendCounter.saved(ServiceGPS.SAVE_INVALID);
                    }
                    else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 20")) {
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                ServiceGPS.myFunctions.id2String(R.string.alert_error_account),
                                ServiceGPS.myFunctions.id2String(R.string.tip_server_error2),
                                0);
                        ServiceGPS.sendCounter.saved(ServiceGPS.SAVE_ERROR);
                    }
                    else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR ", 1, 3)) {
                        if (!ServiceGPS.myOperations.error2alerts(rslt.result)) ServiceGPS.sendCounter.saved(ServiceGPS.SAVE_API); //параметры не верны, нужно обновить данные и повторить
                        else {
                            ServiceGPS.sendCounter.saved(ServiceGPS.SAVE_BAN); //другое устройство вошло под этим логином и более недоступно
                            if (ServiceGPS.myOptions.settingsUUID2.length()>0)ServiceGPS.runLogout=true;
                        }
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                ServiceGPS.myFunctions.id2String(R.string.alert_error_account),
                                ServiceGPS.myFunctions.id2String(R.string.tip_server_off1),
                                0);
                    }
                    else {
                        // Any other unexpected text stores SAVE_SERVER and raises an alert with
                        // the general server-error tip.
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                ServiceGPS.myFunctions.id2String(R.string.alert_error_account),
                                ServiceGPS.myFunctions.id2String(R.string.tip_server_error),
                                0);
                        ServiceGPS.sendCounter.saved(ServiceGPS.SAVE_SERVER);
                    }
                }
                ServiceGPS.sendCounter.error();
                ServiceGPS.myOptions.saveSettings();
            }else{
                if(rslt.code == 0) ServiceGPS.sendCounter.reActivate();
                else{
                    ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_error_account),
                            ServiceGPS.myFunctions.id2String(R.string.tip_server_error),
                            0);
                    ServiceGPS.sendCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
                }
            }
        }else if(myOper == ServiceGPS.myOperations.TO_API_SENDMESS){
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true));
            rslt.SetData("msg", "setmess", myData);
            // The payload is split before the request so that the failure alert on a non-200 code
            // can also use part 0. At least four parts are needed, and the limit keeps extra ';'
            // inside part 3. Example: "a;b;Hi;Text;more" gives the title "Hi" and the body
            // "Text;more".
            String[] param = myData.split(";", 4);
            rslt=ServiceGPS.myOperations.getURL(rslt,1);
            if(rslt.code == 200) {
                if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 10")) {
                    ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_error_message),
                            ServiceGPS.myFunctions.id2String(R.string.tip_server_error1),
                            0, ServiceGPS.myOptions.settingsUUID2);
                    ServiceGPS.messCounter.saved(ServiceGPS.SAVE_INVALID);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 20")) {
                    ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_error_message),
                            ServiceGPS.myFunctions.id2String(R.string.tip_server_error2),
                            0, ServiceGPS.myOptions.settingsUUID2);
                    ServiceGPS.messCounter.saved(ServiceGPS.SAVE_ERROR);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR ", 1, 3)) {
                    // A false error2alerts result stores SAVE_API without an alert. A true result
                    // raises an alert and sets runLogout without checking settingsUUID2, unlike
                    // the account fetch.
                    if (!ServiceGPS.myOperations.error2alerts(rslt.result)) {
                        ServiceGPS.messCounter.saved(ServiceGPS.SAVE_API); //параметры не верны, нужно обновить данные и повторить
                    }
                    else {
                        ServiceGPS.messCounter.saved(ServiceGPS.SAVE_BAN); //другое устройство вошло под этим логином и более недоступно
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                ServiceGPS.myFunctions.id2String(R.string.alert_error_message),
                                ServiceGPS.myFunctions.id2String(R.string.tip_server_off1),
                                0, ServiceGPS.myOptions.settingsUUID2);
                        ServiceGPS.runLogout=true;
                    }
                }
                else {
                    // On "OK", parts 2 and 3 of the payload become the title and body of a local
                    // ALERT_MESSAGE linked to the signed-in uuid.
                    if(rslt.result.equals("OK")) {
                        ServiceGPS.messCounter.saved(ServiceGPS.SAVE_ACCEPTED); //сообщение отправлено
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_MESSAGE,
                                param[2],
                                param[3],
                                0,ServiceGPS.myOptions.settingsUUID2);
                    }else {
                        // The failure text is built from the not-sent error string, a space, part
                        // 0 of the payload, a period with CRLF, and then the tip.
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                myContext.getResources().getString(R.string.alert_error_message),
                                myContext.getResources().getString(R.string.error_not_message)+" "+param[0]+".\r\n"+myContext.getResources().getString(R.string.tip_server_off0),
                                0, ServiceGPS.myOptions.settingsUUID2);
                        ServiceGPS.messCounter.saved(ServiceGPS.SAVE_SERVER);
                    }
                }
                ServiceGPS.messCounter.error();
            }else{
                if(rslt.code == 0) ServiceGPS.messCounter.reActivate();
                else{
                    ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_error_message),
                            myContext.getResources().getString(R.string.error_not_message)+" "+param[0]+".\r\n"+ServiceGPS.myFunctions.id2String(R.string.tip_server_off0),
                            0, ServiceGPS.myOptions.settingsUUID2);
                    ServiceGPS.messCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
                }
            }
        }else if(myOper == ServiceGPS.myOperations.FROM_API_GETTRANS){
            // FROM_API_GETTRANS loads trans records. A payload of exactly ";" asks for the full
            // list and enables pruning of rows missing from the reply. Any other payload needs a
            // second ';' part, which is passed to trans2db for each line.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true));
            rslt.SetData("trn", "get", myData);
            rslt=ServiceGPS.myOperations.getURL(rslt,1);
            if(rslt.code == 200) {
                if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 10")) {
                    // The ERROR 10 and ERROR 20 alerts appear only while the nav_transport item is
                    // selected, but the counter is updated either way.
                    if (MainActivity.driverItem != null)
                        if (MainActivity.driverItem.getItemId() == R.id.nav_transport) {
                            ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                    ServiceGPS.myFunctions.id2String(R.string.alert_error_trans),
                                    ServiceGPS.myFunctions.id2String(R.string.tip_server_error1),
                                    0, "");
                        }
                    ServiceGPS.transCounter.saved(ServiceGPS.SAVE_INVALID);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 20")) {
                    if (MainActivity.driverItem != null)
                        if (MainActivity.driverItem.getItemId() == R.id.nav_transport) {
                            ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                    ServiceGPS.myFunctions.id2String(R.string.alert_error_trans),
                                    ServiceGPS.myFunctions.id2String(R.string.tip_server_error2),
                                    0, "");
                        }
                    ServiceGPS.transCounter.saved(ServiceGPS.SAVE_ERROR);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR ", 1, 3)) {
                    if (!ServiceGPS.myOperations.error2alerts(rslt.result)) ServiceGPS.transCounter.saved(ServiceGPS.SAVE_API); //параметры не верны, нужно обновить данные и повторить
                    else {
                        ServiceGPS.transCounter.saved(ServiceGPS.SAVE_BAN); //другое устройство вошло под этим логином и более недоступно
                        if (ServiceGPS.myOptions.settingsUUID2.length()>0)ServiceGPS.runLogout=true;
                    }
                    // The generic-error alert appears only when signed in, whatever error2alerts
                    // returned.
                    if (ServiceGPS.myOptions.settingsUUID2.length() > 0) {
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                ServiceGPS.myFunctions.id2String(R.string.alert_error_trans),
                                ServiceGPS.myFunctions.id2String(R.string.alert_no_trans),
                                0);
                    }
                }
                else {
                    //заносим в БД транспорты
                    String[] strings = rslt.result.split("\n");
                    // One record per line. The length check is needed because "".split("\n")
                    // returns one empty element, so strings.length alone cannot show that the
                    // reply was empty.
                    if (rslt.result.length() > 0) {
                        if (strings.length > 0) {
                            //удаление исчезнувших транспортов
                            String keptIds="";
                            for (int r_cnt = 0; r_cnt < strings.length; r_cnt++) {
                                try {
                                    String subContent ="";
                                    // The payload is split again for every line, and with ";"
                                    // subContent stays empty. Example: "u;sub;x" gives "sub".
                                    if(!myData.equals(";"))subContent = myData.split(";",3)[1];
                                    // trans2db returns the local row id. Only ids above 0 are
                                    // kept, and only in full-list mode. Each line has its own try,
                                    // so a bad line is skipped instead of stopping the loop.
                                    int result = ServiceGPS.myOperations.trans2db(strings[r_cnt],subContent, ServiceGPS.SAVE_ACCEPTED);
                                    if (result > 0 && myData.equals(";")) {
                                        // keptIds grows as a comma list; for example, row ids 4
                                        // and then 9 give "4,9", which becomes the NOT IN set
                                        // below.
                                        if(keptIds.length()>0)keptIds=keptIds+",";
                                        keptIds=keptIds+result;
                                    }
                                }catch (Exception error){
                                    error.getLocalizedMessage();
                                }
                            }
                            if(keptIds.length()>0 && myData.equals(";")) {
                                // Deletes this device's or this account's trans rows whose ids did
                                // not come back in the reply. The account part is guarded in SQL
                                // by a literal length comparison: with no uuid it reads 0>0 and
                                // never matches. When no row was kept the delete is skipped, so a
                                // reply made only of unparsable lines leaves the old rows.
                                ServiceGPS.mySQL.queryTransactionNA("DELETE FROM trans WHERE (hards='" + ServiceGPS.getDeviceIdJNI() + "' OR " + ServiceGPS.myOptions.settingsUUID2.length() + ">0 AND uuid='" + ServiceGPS.myOptions.settingsUUID2 + "') AND _id NOT IN (" + keptIds + ")");
                            }
                            if(MainActivity.driverItem!=null)
                                if(MainActivity.driverItem.getItemId()==R.id.nav_transport) {
                                    try {
                                        // The adapter is notified only when readData() returns
                                        // true, and the notify is posted to the main looper
                                        // because the adapter belongs to the list view.
                                        if (TransFragment.readData()) {
                                            Handler uiHandler = new Handler(Looper.getMainLooper());
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        TransFragment.adapter.notifyDataSetChanged();
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            });
                                        }
                                    }catch (Exception ignored){}
                                }
                            // The success notification appears only when transCounter.total is
                            // above 1, and it does not depend on the open page.
                            if(ServiceGPS.transCounter.total>1) {
                                ServiceGPS.myOperations.setAlert(MyAlert.ALERT_NOTIFY,
                                        myContext.getResources().getString(R.string.alert_trans),
                                        myContext.getResources().getString(R.string.alert_ok_trans),
                                        0, "");
                            }
                            // If the payload starts with the uuid held in uuid_trans_process, that
                            // field is cleared and a ready toast shown. Payloads shorter than 36
                            // characters skip the test.
                            if(myData.length()>=36){
                                if(myData.substring(0,36).equals(ServiceGPS.myOperations.uuid_trans_process)){
                                    ServiceGPS.myOperations.uuid_trans_process="";
                                    ServiceGPS.myFunctions.showToastLooper(R.string.ready_info, 1);
                                }
                            }
                        }
                    }else if(myData.equals(";")){
                        // Here readData's return value is ignored and the adapter is notified
                        // regardless. Rows matched only by account uuid are not removed by this
                        // delete.
                        ServiceGPS.mySQL.queryTransactionNA("DELETE FROM trans WHERE hards='"+ServiceGPS.getDeviceIdJNI()+"'");//при пустом списке просто удалим аналогичные с нашим телефоном
                        if(MainActivity.driverItem!=null)
                            if(MainActivity.driverItem.getItemId()==R.id.nav_transport) {
                                try {
                                    TransFragment.readData();
                                    Handler uiHandler = new Handler(Looper.getMainLooper());
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                TransFragment.adapter.notifyDataSetChanged();
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    });
                                }catch (Exception ignored){}
                            }
                    }
                    // An empty reply to a single-item payload also ends as SAVE_ACCEPTED, with
                    // nothing changed locally.
                    ServiceGPS.transCounter.saved(ServiceGPS.SAVE_ACCEPTED); //транспорты обновлены
                }
                ServiceGPS.transCounter.error();
            }else{
                if(rslt.code == 0) ServiceGPS.transCounter.reActivate();
                else if(rslt.code == 304){
                    ServiceGPS.transCounter.saved(ServiceGPS.SAVE_ACCEPTED); //транспорты обновлены (дата изменений не менялась)
                    ServiceGPS.transCounter.error();
                }
                else {
                    // Other codes alert only on the nav_transport page, and unlike most branches
                    // they also call error().
                    if(MainActivity.driverItem!=null)
                        if(MainActivity.driverItem.getItemId()==R.id.nav_transport) {
                            ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                    ServiceGPS.myFunctions.id2String(R.string.alert_error_trans),
                                    ServiceGPS.myFunctions.id2String(R.string.tip_server_error),
                                    0, "");
                        }
                    ServiceGPS.transCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
                    ServiceGPS.transCounter.error();
                }
            }
        }else if(myOper == ServiceGPS.myOperations.TO_API_SETTRANS){
            // TO_API_SETTRANS sends one trans record and attaches the signed-in uuid through
            // SetUser.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true));
            rslt.SetData("trn", "set", myData);
            rslt.SetUser(ServiceGPS.myOptions.settingsUUID2);
            rslt=ServiceGPS.myOperations.getURL(rslt,1);
            if(rslt.code == 200) {
                if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 10")) {
                    // Error alerts for ERROR 10 and ERROR 20 show only on the nav_transport page.
                    // The ban alert and runLogout below apply on any page.
                    if (MainActivity.driverItem != null && MainActivity.driverItem.getItemId() == R.id.nav_transport) ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_error_trans2),
                            ServiceGPS.myFunctions.id2String(R.string.tip_server_error1),
                            0, ServiceGPS.myOptions.settingsUUID2);
                    ServiceGPS.transSetCounter.saved(ServiceGPS.SAVE_INVALID);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 20")) {
                    if (MainActivity.driverItem != null && MainActivity.driverItem.getItemId() == R.id.nav_transport) ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_error_trans2),
                            ServiceGPS.myFunctions.id2String(R.string.tip_server_error2),
                            0, ServiceGPS.myOptions.settingsUUID2);
                    ServiceGPS.transSetCounter.saved(ServiceGPS.SAVE_ERROR);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR ", 1, 3)) {
                    if (!ServiceGPS.myOperations.error2alerts(rslt.result)) ServiceGPS.transSetCounter.saved(ServiceGPS.SAVE_API); //параметры не верны, нужно обновить данные и повторить
                    else {
                        ServiceGPS.transSetCounter.saved(ServiceGPS.SAVE_BAN); //другое устройство вошло под этим логином и более недоступно
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                ServiceGPS.myFunctions.id2String(R.string.alert_error_trans2),
                                ServiceGPS.myFunctions.id2String(R.string.tip_server_off1),
                                0);
                        ServiceGPS.runLogout=true;
                    }
                }
                else {
                    // The accepted replies are "OK" for an existing record, or a 36-character uuid
                    // for a new one. A new uuid is written into the uuid column of the trans row
                    // whose id transSetCounter.getDbId() returns.
                    if(rslt.result.equals("OK") || rslt.result.length()==36) {
                        // TransCar.saveTrans is cleared only on acceptance, so rejected data stays
                        // there.
                        TransCar.saveTrans="";
                        if (rslt.result.length() == 36)
                            ServiceGPS.myOperations.updateStrId("trans", "uuid", rslt.result, ServiceGPS.transSetCounter.getDbId());
                        ServiceGPS.transSetCounter.saved(ServiceGPS.SAVE_ACCEPTED); //транспорт принят
                        // On the nav_transport page a toast is enough; elsewhere a notification
                        // alert is raised instead.
                        if (MainActivity.driverItem != null && MainActivity.driverItem.getItemId() == R.id.nav_transport) {
                            ServiceGPS.myFunctions.showToastLooper(R.string.alert_trans_ok, 1);
                        } else {
                            ServiceGPS.myOperations.setAlert(MyAlert.ALERT_NOTIFY,
                                    myContext.getResources().getString(R.string.alert_trans_ok),
                                    myContext.getResources().getString(R.string.tip_saved_trans),
                                    0, ServiceGPS.myOptions.settingsUUID2);
                        }
                        //загружаем изображения сейчас
                        final String primUUID;
                        // For "OK" the uuid is the first 36 characters of the payload. Such
                        // payloads must start with the record uuid and be at least that long, or
                        // substring throws.
                        if (rslt.result.length()==36)primUUID=rslt.result;
                        else primUUID=myData.substring(0,36);
                        // UUIDimages runs first with the delete counter and then with the set
                        // counter, both for the same uuid.
                        ServiceGPS.myOperations.UUIDimages(ServiceGPS.transDelCounter, primUUID);//удаляем
                        ServiceGPS.myOperations.UUIDimages(ServiceGPS.transSetCounter, primUUID);//загружаем
                    }else{
                        // A rejected record gives a toast on the nav_transport page and an alert
                        // elsewhere, and stores SAVE_SERVER either way.
                        if (MainActivity.driverItem!=null && MainActivity.driverItem.getItemId() == R.id.nav_transport){
                            ServiceGPS.myFunctions.showToastLooper(R.string.alert_error_trans2, 1);
                        }else {
                            ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                    myContext.getResources().getString(R.string.alert_error_trans2),
                                    myContext.getResources().getString(R.string.tip_server_error), 0, ServiceGPS.myOptions.settingsUUID2);
                        }
                        ServiceGPS.transSetCounter.saved(ServiceGPS.SAVE_SERVER);
                    }
                }
                ServiceGPS.transSetCounter.error();
            }else{
                if(rslt.code == 0) ServiceGPS.transSetCounter.reActivate();
                else{
                    if (MainActivity.driverItem!=null)
                        if (MainActivity.driverItem.getItemId() == R.id.nav_transport)
                            ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                    ServiceGPS.myFunctions.id2String(R.string.alert_error_trans2),
                                    ServiceGPS.myFunctions.id2String(R.string.tip_server_error),
                                    0, ServiceGPS.myOptions.settingsUUID2);
                    ServiceGPS.transSetCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
                }
            }
        }else if(myOper == ServiceGPS.myOperations.TO_API_DELTRANS){
            // TO_API_DELTRANS raises no alerts. Only an "OK" reply removes the local row, using
            // the id held by transDelCounter, and a ban sets runLogout regardless of sign-in.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true));
            rslt.SetData("trn", "del", myData);
            rslt.SetUser(ServiceGPS.myOptions.settingsUUID2);
            rslt=ServiceGPS.myOperations.getURL(rslt,1);
            if(rslt.code == 200) {
                if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 10")) {
                    ServiceGPS.transDelCounter.saved(ServiceGPS.SAVE_INVALID);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 20")) {
                    ServiceGPS.transDelCounter.saved(ServiceGPS.SAVE_ERROR);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR ", 1, 3)) {
                    if (!ServiceGPS.myOperations.error2alerts(rslt.result))
                        ServiceGPS.transDelCounter.saved(ServiceGPS.SAVE_API); //параметры не верны, нужно обновить данные и повторить
                    else {
                        ServiceGPS.transDelCounter.saved(ServiceGPS.SAVE_BAN); //другое устройство вошло под этим логином и более недоступно
                        ServiceGPS.runLogout = true;
                    }
                }
                else {
                    if(rslt.result.equals("OK")) {
                        ServiceGPS.transDelCounter.saved(ServiceGPS.SAVE_ACCEPTED); //транспорт удален
                        ServiceGPS.myOperations.deleteId("trans", ServiceGPS.transDelCounter.getDbId());
                    }
                    else ServiceGPS.transDelCounter.saved(ServiceGPS.SAVE_SERVER);
                }
                ServiceGPS.transDelCounter.error();
            }else{
                if(rslt.code == 0) ServiceGPS.transDelCounter.reActivate();
                else ServiceGPS.transDelCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
            }
        }else if(myOper == ServiceGPS.myOperations.FROM_API_GETMAP){
            // FROM_API_GETMAP loads map markers for the payload and keeps no counter. Its error
            // alerts appear only when settingsFilterHelp is on.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true));
            rslt.SetData("map", "get", myData);
            rslt=ServiceGPS.myOperations.getURL(rslt,1);
            if(rslt.code == 200) {
                if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 10")) {
                    if(ServiceGPS.myOptions.settingsFilterHelp)
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                ServiceGPS.myFunctions.id2String(R.string.alert_error_othermarkers),
                                ServiceGPS.myFunctions.id2String(R.string.tip_server_error1),
                                0, "");
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 20")) {
                    if(ServiceGPS.myOptions.settingsFilterHelp)
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                ServiceGPS.myFunctions.id2String(R.string.alert_error_othermarkers),
                                ServiceGPS.myFunctions.id2String(R.string.tip_server_error2),
                                0, "");
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR ", 1, 3)) {
                    // A true error2alerts result sets runLogout when signed in. The alert below
                    // needs both a uuid and settingsFilterHelp.
                    if (ServiceGPS.myOperations.error2alerts(rslt.result))
                        if (ServiceGPS.myOptions.settingsUUID2.length() > 0)ServiceGPS.runLogout = true;
                    if (ServiceGPS.myOptions.settingsUUID2.length() > 0 && ServiceGPS.myOptions.settingsFilterHelp)
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                ServiceGPS.myFunctions.id2String(R.string.alert_error_othermarkers),
                                ServiceGPS.myFunctions.id2String(R.string.alert_no_othermarkers),
                                0);
                }
                else {
                    // sessionID is set to "1" on any non-error 200 reply, even an empty one.
                    ServiceGPS.myOperations.sessionID="1";
                    if (rslt.result.length() > 0) {
                        // CRLF is first turned into LF so that blocks can be split on blank lines.
                        // Each block is "kind;data", and only kind "mrk" is handled. Example:
                        // "mrk;a;b\r\n\r\nxyz;c" gives the blocks "mrk;a;b" and "xyz;c", and the
                        // second is skipped.
                        String[] strings = rslt.result.replaceAll("\r\n", "\n").split("\n\n");
                        if (strings.length > 0) {
                            for (int r_cnt = 0; r_cnt < strings.length; r_cnt++) {
                                if(strings[r_cnt].length()>0) {
                                    try {
                                        String[] markers = strings[r_cnt].split(";", 2);
                                        if (markers.length == 2) {
                                            switch (markers[0]) {
                                                case "mrk": {//заносим в БД маркеры
                                                    // The local row id is looked up by the marker's
                                                    // first field, giving 0 when the row is absent, and
                                                    // passed to markers2db together with the full data.
                                                    int id=ServiceGPS.mySQL.getIntNA("SELECT _id FROM markers WHERE uuid='"+sqlValue(ServiceGPS.myOperations.firstWord(markers[1],";"))+"'");
                                                    ServiceGPS.myOperations.markers2db(String.valueOf(id), markers[1], ServiceGPS.SAVE_ACCEPTED); //маркер появился
                                                    //на мобилке проверяем наличие трансов
                                                    String[] fields = markers[1].split(";", 30);
                                                    if (!fields[2].equals(ServiceGPS.getDeviceIdJNI())) {
                                                        String uuidUser = fields[1];
                                                        String uuidTrans = fields[14];
                                                        // listLoadTrans keys have the form
                                                        // "transUuid;deviceId". A key is added only when it
                                                        // is not listed yet and no local trans row has that
                                                        // uuid.
                                                        if (uuidTrans.length() > 0) if (!ServiceGPS.myOperations.listLoadTrans.contains(uuidTrans+";"+fields[2])) {
                                                            if (ServiceGPS.mySQL.getIntNA("SELECT _id FROM trans WHERE uuid='" + sqlValue(uuidTrans) + "'") == 0) {//не был загружен
                                                                ServiceGPS.myOperations.listLoadTrans.add(uuidTrans+";"+fields[2]);
                                                            }
                                                        }
                                                        //на мобилке проверяем наличие пользователя помечающего
                                                        if (uuidUser.length() > 0) if (!ServiceGPS.myOperations.listLoadUsers.contains(uuidUser)) {
                                                            // Unknown users are listed once in listLoadUsers,
                                                            // and getThumb is requested for each of them.
                                                            if (ServiceGPS.mySQL.getIntNA("SELECT _id FROM users WHERE uuid='" + sqlValue(uuidUser) + "'") == 0) {//не был загружен, проверим изображение, если есть возможность
                                                                ServiceGPS.myOperations.listLoadUsers.add(uuidUser);
                                                                ServiceGPS.myOperations.getThumb(uuidUser,1, false);
                                                            }
                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }catch (Exception error){
                                        error.getLocalizedMessage();
                                    }
                                }
                            }
                            // Set after any non-empty reply is parsed, whether or not a block was
                            // stored.
                            ServiceGPS.myOperations.updateMarkers = true;
                        }
                    }
                }
            }
        }else if(myOper == ServiceGPS.myOperations.FROM_API_GETMARKERS){
            // FROM_API_GETMARKERS refreshes markers, and markerCounter.getData() selects the mode.
            // Data of one character or less means the device's own list, which is pruned
            // afterwards. Longer data means a query for one marker; from 36 characters up, its
            // first ';' field is that marker's uuid.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true));
            rslt.SetData("mrk", "get", myData);
            rslt=ServiceGPS.myOperations.getURL(rslt,1);
            if(rslt.code == 200) {
                if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 10")) {
                    ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_error_marker),
                            ServiceGPS.myFunctions.id2String(R.string.tip_server_error1),
                            0, "");
                    ServiceGPS.markerCounter.saved(ServiceGPS.SAVE_INVALID);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 20")) {
                    ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_error_marker),
                            ServiceGPS.myFunctions.id2String(R.string.tip_server_error2),
                            0, "");
                    ServiceGPS.markerCounter.saved(ServiceGPS.SAVE_ERROR);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR ", 1, 3)) {
                    if (!ServiceGPS.myOperations.error2alerts(rslt.result))
                        ServiceGPS.markerCounter.saved(ServiceGPS.SAVE_API); //параметры не верны, нужно обновить данные и повторить
                    else {
                        ServiceGPS.markerCounter.saved(ServiceGPS.SAVE_BAN); //другое устройство вошло под этим логином и более недоступно
                        if (ServiceGPS.myOptions.settingsUUID2.length() > 0) ServiceGPS.runLogout = true;
                    }
                    if (ServiceGPS.myOptions.settingsUUID2.length() > 0) {
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                ServiceGPS.myFunctions.id2String(R.string.alert_error_marker),
                                ServiceGPS.myFunctions.id2String(R.string.alert_no_marker),
                                0);
                    }
                }
                else {
                    // These blocks carry no kind prefix, unlike the map reply, and each block is
                    // passed whole to markers2db.
                    String[] strings = rslt.result.replaceAll("\r\n", "\n").split("\n\n");
                    if (rslt.result.length() > 0) {
                        if (strings.length > 0) {
                            String keptIds="";
                            int resMarkId=0;//если есть свои маркеры, то это признак, что уже нам маркер подгрузился и мы о новичке пока говорить не будем принудительно
                            for (int r_cnt = 0; r_cnt < strings.length; r_cnt++) {
                                try {
                                    // resMarkId is looked up before markers2db and overwritten for
                                    // every block. After the loop it therefore reflects only the
                                    // last block processed.
                                    resMarkId=ServiceGPS.mySQL.getIntNA("SELECT _id FROM markers WHERE uuid='"+sqlValue(ServiceGPS.myOperations.firstWord(strings[r_cnt],";"))+"'");
                                    String result = ServiceGPS.myOperations.markers2db(String.valueOf(resMarkId), strings[r_cnt], ServiceGPS.SAVE_ACCEPTED); //маркер появился
                                    // parseInt reads markers2db's result, and a non-number is
                                    // caught inside the block's try. Ids are collected, and trans
                                    // and users checked, only in own-list mode.
                                    if (Integer.parseInt(result) > 0 && ServiceGPS.markerCounter.getData().length() <= 1) {
                                        if(keptIds.length()>0)keptIds=keptIds+",";
                                        keptIds=keptIds+result;
                                        //на мобилке проверяем наличие трансов
                                        String[] fields=strings[r_cnt].split(";",20);
                                        String uuidUser=fields[1];
                                        String uuidTrans=fields[14];
                                        if(uuidTrans.length()>0)if(!ServiceGPS.myOperations.listLoadTrans.contains(uuidTrans+";"+fields[2])) {
                                            if (ServiceGPS.mySQL.getIntNA("SELECT _id FROM trans WHERE uuid='"+sqlValue(uuidTrans)+"'")==0){//не был загружен
                                                ServiceGPS.myOperations.listLoadTrans.add(uuidTrans+";"+fields[2]);
                                            }
                                        }
                                        //на мобилке проверяем наличие пользователя помечающего
                                        if(uuidUser.length()>0)if(!ServiceGPS.myOperations.listLoadUsers.contains(uuidUser)) {
                                            if (ServiceGPS.mySQL.getIntNA("SELECT _id FROM users WHERE uuid='"+sqlValue(uuidUser)+"'")==0){//не был загружен, а раз так, то проверим изображение, если есть возможность
                                                ServiceGPS.myOperations.listLoadUsers.add(uuidUser);
                                                ServiceGPS.myOperations.getThumb(uuidUser, 1, false);
                                            }
                                        }

                                    }
                                }catch (Exception error){
                                    error.getLocalizedMessage();
                                }
                            }

                            //удалим лишние маркеры. БД у нас по умолчанию хранит только посленней полученых маркеров
                            if (keptIds.length() > 0 && ServiceGPS.markerCounter.getData().length() <= 1) {
                                    // The same pruning as for trans: rows of this device or
                                    // account that are not in keptIds are deleted, with the same
                                    // literal guard on the uuid part. An empty keptIds skips the
                                    // delete.
                                    ServiceGPS.mySQL.queryTransactionNA("DELETE FROM markers WHERE _id NOT IN ("+keptIds+") AND (hards='" + ServiceGPS.getDeviceIdJNI() + "' OR (" + ServiceGPS.myOptions.settingsUUID2.length() + ">0 AND '"+ServiceGPS.myOptions.settingsUUID2+"'=user_uuid))");
                            }

                            // Query mode raises updateMarkers, and own-list mode raises
                            // updateMyMarkers.
                            if(ServiceGPS.markerCounter.getData().length()>1) {
                                ServiceGPS.myOperations.updateMarkers = true;
                            }else ServiceGPS.myOperations.updateMyMarkers=true;
                            // The marker panel reloads only when it is visible, its first point
                            // has the queried uuid, and MarkerHelpFragment2 is not being edited.
                            // Both reloads run on the main looper inside one try.
                            if(ServiceGPS.markerCounter.getData().length()>=36) {
                                //обновляем все описание выбранного маркера, если нужно
                                if(MainActivity.frameMarker !=null)
                                    if(MainActivity.frameMarker.getVisibility()==View.VISIBLE)
                                        if(MarkerHelpFragment.listPoints.get(0).getString("uuid").equals(ServiceGPS.myOperations.firstWord(ServiceGPS.markerCounter.getData(),";"))){
                                            if (!MarkerHelpFragment2.editing) {
                                                Handler uiHandler = new Handler(Looper.getMainLooper());
                                                uiHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            MarkerHelpFragment.markerHelpFragment.getData(MarkerHelpFragment.tag);
                                                            MarkerHelpFragment2.markerHelpFragment2.updateView();
                                                        }catch (Exception error){
                                                            error.getLocalizedMessage();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                            }
                            // Example: a query for a uuid that had no local row before this reply
                            // leaves resMarkId at 0. An alert with an HTML link to that uuid then
                            // announces it, tagged ALERT_TIP_MYMARKER.
                            if(ServiceGPS.markerCounter.getData().length()>1 && resMarkId==0){
                                String textLink=ServiceGPS.myFunctions.id2String(R.string.mess_newhelp1)+" "+
                                        "<a href=\""+ServiceGPS.myOperations.firstWord(ServiceGPS.markerCounter.getData(),";")+"\">"+
                                            myContext.getResources().getString(R.string.mess_newhelp2)+
                                        "</a>";
                                ServiceGPS.myOperations.setAlert(MyAlert.ALERT_NOTIFY,
                                        myContext.getResources().getString(R.string.alert_newhelp),
                                        textLink,
                                        MyAlert.ALERT_TIP_MYMARKER,"");
                            }
                        }
                    }else{//нет маркеров, удалим существующие. Они могли появится, когда карту выбранного уровня не закрывали, а перешли на другой уровень масштабирования
                        // The uuid condition uses the same literal length guard as the pruning
                        // above, so without a sign-in only this device's rows go.
                        ServiceGPS.mySQL.queryTransactionNA("DELETE FROM markers WHERE hards='" + ServiceGPS.getDeviceIdJNI() + "' OR (" + ServiceGPS.myOptions.settingsUUID2.length() + ">0 AND user_uuid='"+ServiceGPS.myOptions.settingsUUID2+"')");
                        ServiceGPS.myOperations.updateMyMarkers=true;
                    }

                    // Accepted is stored for every non-error 200, including replies where every
                    // block failed to parse.
                    ServiceGPS.markerCounter.saved(ServiceGPS.SAVE_ACCEPTED); //точки обновлены
                }
                ServiceGPS.markerCounter.error();
            }else{
                if(rslt.code == 0) ServiceGPS.markerCounter.reActivate();
                else {
                    ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_error_marker),
                            ServiceGPS.myFunctions.id2String(R.string.tip_server_error),
                            0, "");
                    ServiceGPS.markerCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
                    ServiceGPS.sendCounter.error();
                }
            }
        }else if(myOper == ServiceGPS.myOperations.TO_API_SETMARKER){
            // TO_API_SETMARKER sends by POST and attaches the signed-in uuid.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true), "POST");
            rslt.SetData("mrk", "set", myData);
            rslt.SetUser(ServiceGPS.myOptions.settingsUUID2);
            rslt=ServiceGPS.myOperations.getURL(rslt,1);
            if(rslt.code == 200) {
                if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 10")) {
                    ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_error_markers2),
                            ServiceGPS.myFunctions.id2String(R.string.tip_server_error1),
                            0, "");
                    ServiceGPS.markerSetCounter.saved(ServiceGPS.SAVE_INVALID);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 20")) {
                    ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_error_markers2),
                            ServiceGPS.myFunctions.id2String(R.string.tip_server_error2),
                            0, "");
                    ServiceGPS.markerSetCounter.saved(ServiceGPS.SAVE_ERROR);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR ", 1, 3)) {
                    // A ban raises an alert and sets runLogout whether or not the device is signed
                    // in.
                    if (!ServiceGPS.myOperations.error2alerts(rslt.result))
                        ServiceGPS.markerSetCounter.saved(ServiceGPS.SAVE_API); //параметры не верны, нужно обновить данные и повторить
                    else {
                        ServiceGPS.markerSetCounter.saved(ServiceGPS.SAVE_BAN); //другое устройство вошло под этим логином и более недоступно
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                ServiceGPS.myFunctions.id2String(R.string.alert_error_markers2),
                                ServiceGPS.myFunctions.id2String(R.string.tip_server_off1),
                                0);
                        ServiceGPS.runLogout=true;
                    }
                }
                else {
                    if(rslt.result.length() >= 36) {
                        // A reply of 36 or more characters is accepted, and updateStrIds applies
                        // it to the rows listed by markerSetCounter.getDbIds().
                        ServiceGPS.myOperations.updateStrIds("markers", "uuid", rslt.result, ServiceGPS.markerSetCounter.getDbIds());
                        ServiceGPS.markerSetCounter.saved(ServiceGPS.SAVE_ACCEPTED); //метка принята
                        // When the marker frame is not GONE a toast is enough. When it is GONE, an
                        // alert carries an HTML link to the saved marker's uuid, read back by the
                        // row id from getDbIds1().
                        if(MainActivity.frameMarker.getVisibility()!=View.GONE)ServiceGPS.myFunctions.showToastLooper(R.string.alert_marker_ok, 1);
                        else{
                            String textLink="<a href=\""+ServiceGPS.mySQL.getStringNA("SELECT uuid FROM markers WHERE _id="+ServiceGPS.markerSetCounter.getDbIds1())+"\">"+myContext.getResources().getString(R.string.tip_link_marker1)+"</a>";
                            textLink=textLink+" "+myContext.getResources().getString(R.string.tip_link_marker2);
                            ServiceGPS.myOperations.setAlert(MyAlert.ALERT_NOTIFY,
                                myContext.getResources().getString(R.string.alert_marker_ok),
                                    textLink,
                                MyAlert.ALERT_TIP_MYMARKER,"");
                        }

                        //загружаем изображения сейчас
                        // The reply lists the saved rows' UUIDs one per line, the marker's first.
                        final String primUUID=rslt.result.substring(0,36);
                        ServiceGPS.myOperations.UUIDimages(ServiceGPS.markerDelCounter, primUUID);//удаляем
                        ServiceGPS.myOperations.UUIDimages(ServiceGPS.markerSetCounter, primUUID);//загружаем
                    }
                    else{
                        // A shorter reply is rejected, and the same frame visibility test chooses
                        // between a toast and an alert.
                        if(MainActivity.frameMarker.getVisibility()!=View.GONE)ServiceGPS.myFunctions.showToastLooper(R.string.alert_error_markers2, 1);
                        else ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                myContext.getResources().getString(R.string.alert_error_markers2),
                                myContext.getResources().getString(R.string.tip_server_error),
                                0, "");
                        ServiceGPS.markerSetCounter.saved(ServiceGPS.SAVE_SERVER);
                    }
                }
                ServiceGPS.markerSetCounter.error();
            }else{
                if(rslt.code == 0) ServiceGPS.markerSetCounter.reActivate();
                else{
                    // On a non-zero error code the alert appears only while the marker frame is
                    // not GONE.
                    if(MainActivity.frameMarker.getVisibility()!=View.GONE)
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                ServiceGPS.myFunctions.id2String(R.string.alert_error_markers2),
                                ServiceGPS.myFunctions.id2String(R.string.tip_server_error),
                                0, "");
                    ServiceGPS.markerSetCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
                }
            }
        }else if(myOper == ServiceGPS.myOperations.TO_API_DELMARKER){
            // TO_API_DELMARKER raises no alerts, and a ban sets runLogout regardless of sign-in.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true));
            rslt.SetData("mrk", "del", myData);
            rslt.SetUser(ServiceGPS.myOptions.settingsUUID2);
            rslt=ServiceGPS.myOperations.getURL(rslt,1);
            if(rslt.code == 200) {
                if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 10")) {
                    ServiceGPS.markerDelCounter.saved(ServiceGPS.SAVE_INVALID);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 20")) {
                    ServiceGPS.markerDelCounter.saved(ServiceGPS.SAVE_ERROR);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR ", 1, 3)) {
                    if (!ServiceGPS.myOperations.error2alerts(rslt.result))
                        ServiceGPS.markerDelCounter.saved(ServiceGPS.SAVE_API); //параметры не верны, нужно обновить данные и повторить
                    else {
                        ServiceGPS.markerDelCounter.saved(ServiceGPS.SAVE_BAN); //другое устройство вошло под этим логином и более недоступно
                        ServiceGPS.runLogout = true;
                    }
                }
                else {
                    if(rslt.result.equals("OK")) {
                        // On "OK", the accepted state, the row delete and delMarkersMy run
                        // together on the main looper. The error() call below runs on this thread
                        // and may run before them, and any failure inside the posted block is
                        // dropped.
                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    ServiceGPS.markerDelCounter.saved(ServiceGPS.SAVE_ACCEPTED); //метка удалена
                                    ServiceGPS.myOperations.deleteId("markers", ServiceGPS.markerDelCounter.getDbId());
                                    ServiceGPS.myOperations.delMarkersMy(String.valueOf(ServiceGPS.markerDelCounter.getDbId()));
                                }catch (Exception error){
                                }
                            }
                        });
                    }
                    else ServiceGPS.markerDelCounter.saved(ServiceGPS.SAVE_SERVER);
                }
                ServiceGPS.markerDelCounter.error();
            }else{
                if(rslt.code == 0) ServiceGPS.markerDelCounter.reActivate();
                else ServiceGPS.markerDelCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
            }
        }else if(myOper == ServiceGPS.myOperations.TO_API_CLNMARKER){
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true));
            // TO_API_CLNMARKER sends the payload under "mrk"/"cln" and raises no alerts for
            // errors.
            rslt.SetData("mrk", "cln", myData);
            rslt=ServiceGPS.myOperations.getURL(rslt,1);
            if(rslt.code == 200) {
                if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 10")) {
                    ServiceGPS.markerClnCounter.saved(ServiceGPS.SAVE_INVALID);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 20")) {
                    ServiceGPS.markerClnCounter.saved(ServiceGPS.SAVE_ERROR);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR ", 1, 3)) {
                    if (!ServiceGPS.myOperations.error2alerts(rslt.result))
                        ServiceGPS.markerClnCounter.saved(ServiceGPS.SAVE_API); //параметры не верны, нужно обновить данные и повторить
                    else {
                        ServiceGPS.markerClnCounter.saved(ServiceGPS.SAVE_BAN); //другое устройство вошло под этим логином и более недоступно
                        ServiceGPS.runLogout = true;
                    }
                }
                else {
                    if(rslt.result.equals("OK")) {
                        // On "OK", markerClnCounter.getData() is split into at most five parts;
                        // part 0 replaces %marker% in the title text and part 4 follows on a new
                        // line. Example: "m1;a;b;c;text" gives the title with m1 and then "text".
                        // Fewer than five parts makes data[4] throw out of run().
                        String[] data=ServiceGPS.markerClnCounter.getData().split(";",5);
                        String title = ServiceGPS.myFunctions.id2Html(R.string.dialog_title_complain0).replace("%marker%",data[0])+"\n"+data[4];
                        // The alert is skipped when myOperations or mySQL is null, but the state
                        // is still stored as accepted.
                        if(ServiceGPS.myOperations!=null && ServiceGPS.mySQL!=null)
                            ServiceGPS.myOperations.setAlert(MyAlert.ALERT_NOTIFY, ServiceGPS.myFunctions.id2String(R.string.dialog_title_complain1), title, MyAlert.ALERT_TIP_MYMARKER);
                        ServiceGPS.markerClnCounter.saved(ServiceGPS.SAVE_ACCEPTED);
                    }
                    else ServiceGPS.markerClnCounter.saved(ServiceGPS.SAVE_SERVER);
                }
                ServiceGPS.markerClnCounter.error();
            }else{
                if(rslt.code == 0) ServiceGPS.markerClnCounter.reActivate();
                else ServiceGPS.markerClnCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
            }
        }else if(myOper == ServiceGPS.myOperations.FROM_API_GETHARDS){//выгрузить список устройств
            // FROM_API_GETHARDS loads the account's device list into myOperations.listHards.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true));
            rslt.SetData("hrd", "get", myData);
            rslt=ServiceGPS.myOperations.getURL(rslt,1);
            if(rslt.code == 200) {
                if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 10")) {
                    // The ERROR 10 and ERROR 20 alerts show only on the nav_account page, and the
                    // counter is updated either way.
                    if (MainActivity.driverItem != null)
                        if (MainActivity.driverItem.getItemId() == R.id.nav_account)
                            ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                    ServiceGPS.myFunctions.id2String(R.string.alert_error_hard),
                                    ServiceGPS.myFunctions.id2String(R.string.tip_server_error1),
                                    0, ServiceGPS.myOptions.settingsUUID2);
                    ServiceGPS.hardCounter.saved(ServiceGPS.SAVE_INVALID);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 20")) {
                    if (MainActivity.driverItem != null)
                        if (MainActivity.driverItem.getItemId() == R.id.nav_account)
                            ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                    ServiceGPS.myFunctions.id2String(R.string.alert_error_hard),
                                    ServiceGPS.myFunctions.id2String(R.string.tip_server_error2),
                                    0, ServiceGPS.myOptions.settingsUUID2);
                    ServiceGPS.hardCounter.saved(ServiceGPS.SAVE_ERROR);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR ", 1, 3)) {
                        if (!ServiceGPS.myOperations.error2alerts(rslt.result))
                            ServiceGPS.hardCounter.saved(ServiceGPS.SAVE_API); //параметры не верны, нужно обновить данные и повторить
                        else {
                            ServiceGPS.hardCounter.saved(ServiceGPS.SAVE_BAN); //другое устройство вошло под этим логином и более недоступно
                            if (ServiceGPS.myOptions.settingsUUID2.length() > 0) ServiceGPS.runLogout = true;
                        }
                        if (ServiceGPS.myOptions.settingsUUID2.length() > 0)
                            ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                    ServiceGPS.myFunctions.id2String(R.string.alert_error_hard),
                                    ServiceGPS.myFunctions.id2String(R.string.alert_no_hard),
                                    0);
                }
                else {
                    // The reply is four lines of ';'-separated columns: hashes, add dates, post
                    // times as longs, and states, where "1" means true. Example: "h1;h2\n d1;d2\n
                    // 100;200\n 1;0" gives two devices, the first with state true. With fewer than
                    // four lines the branch stores SAVE_SERVER, and the tip_server_error3 alert
                    // shows only on nav_account.
                    String[] strings = rslt.result.split("\n", 4);
                    if (rslt.result.length() > 0 && strings.length==4) {
                        String[] hashes=strings[0].trim().split(";");
                        String[] dateadd=strings[1].trim().split(";");
                        String[] datepost=strings[2].trim().split(";");
                        String[] states=strings[3].trim().split(";");
                        int count=hashes.length;
                        // The four columns must have the same count. When they do not, SAVE_SERVER
                        // is stored, and a tip_server_error0 alert shows only on nav_account.
                        if(dateadd.length==count && datepost.length==count && states.length==count){
                            ServiceGPS.hardCounter.saved(ServiceGPS.SAVE_ACCEPTED); //список устройств обновлены
                            // The list is cleared and dateHards is stamped with the current time
                            // in milliseconds before it is refilled. An item whose post time is
                            // not a number is skipped, so the list can end up shorter than count.
                            ServiceGPS.myOperations.listHards.clear();
                            ServiceGPS.myOperations.dateHards=new Date().getTime();
                            for (int r_cnt = 0; r_cnt < count; r_cnt++) {
                                try {
                                    MyHard myHard = new MyHard(hashes[r_cnt], dateadd[r_cnt], Long.valueOf(datepost[r_cnt]), (states[r_cnt].equals("1")));
                                    ServiceGPS.myOperations.listHards.add(myHard);
                                }catch (Exception error){
                                }
                            }
                            if (MainActivity.driverItem != null) {
                                if (MainActivity.driverItem.getItemId() == R.id.nav_account) {
                                    try{
                                        // The device page refreshes only when the account screen
                                        // holds exactly two fragments, AccountHardFragment.work is
                                        // true and readMess() returns true. The cast expects
                                        // fragment 1 to be that page, and any exception here is
                                        // dropped.
                                        if(AccountFragment.fragments!=null)
                                            if(AccountFragment.fragments.size()==2)
                                                if(AccountHardFragment.work)
                                                    if (((AccountHardFragment)AccountFragment.fragments.get(1)).readMess()){
                                                        Handler uiHandler = new Handler(Looper.getMainLooper());
                                                        uiHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try{
                                                                    AccountHardFragment fragment = (AccountHardFragment)AccountFragment.fragments.get(1);
                                                                    fragment.setTitle(true);
                                                                    fragment.adapter.notifyDataSetChanged();
                                                                }catch (Exception error){
                                                                    error.getLocalizedMessage();
                                                                }
                                                            }
                                                        });
                                                    }
                                    }catch (Exception ignored){}
                                    // The success notification needs both the nav_account page and
                                    // an hardCounter.total above 1.
                                    if(ServiceGPS.hardCounter.total>1) {
                                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_NOTIFY,
                                                myContext.getResources().getString(R.string.alert_hard),
                                                myContext.getResources().getString(R.string.alert_ok_hard),
                                                0, ServiceGPS.myOptions.settingsUUID2);
                                    }
                                }
                            }
                        }else{
                            ServiceGPS.hardCounter.saved(ServiceGPS.SAVE_SERVER);
                            if (MainActivity.driverItem != null)
                                if (MainActivity.driverItem.getItemId() == R.id.nav_account)
                                    ServiceGPS.myOperations.setAlert(MyAlert.ALERT_NOTIFY,
                                            myContext.getResources().getString(R.string.alert_error_hard),
                                            myContext.getResources().getString(R.string.tip_server_error0),
                                            0, ServiceGPS.myOptions.settingsUUID2);
                        }
                    }else{
                        ServiceGPS.hardCounter.saved(ServiceGPS.SAVE_SERVER);
                        if (MainActivity.driverItem != null)
                            if (MainActivity.driverItem.getItemId() == R.id.nav_account)
                                ServiceGPS.myOperations.setAlert(MyAlert.ALERT_NOTIFY,
                                        myContext.getResources().getString(R.string.alert_error_hard),
                                        myContext.getResources().getString(R.string.tip_server_error3),
                                        0, ServiceGPS.myOptions.settingsUUID2);
                    }
                }
                ServiceGPS.hardCounter.error();
            }else{
                if(rslt.code == 0) ServiceGPS.hardCounter.reActivate();
                else {
                    if (MainActivity.driverItem != null)
                        if (MainActivity.driverItem.getItemId() == R.id.nav_account)
                            ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                    ServiceGPS.myFunctions.id2String(R.string.alert_error_hard),
                                    ServiceGPS.myFunctions.id2String(R.string.tip_server_error),
                                    0, ServiceGPS.myOptions.settingsUUID2);
                    ServiceGPS.hardCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
                }
            }
        }else if(myOper == ServiceGPS.myOperations.TO_API_SETHARDS){//обновление настроек устройства
            // TO_API_SETHARDS sends device settings under "hrd"/"set". Alerts for ERROR 10 and
            // ERROR 20 appear only on nav_account, while a ban alerts and sets runLogout
            // everywhere.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true));
            rslt.SetData("hrd", "set", myData);
            rslt=ServiceGPS.myOperations.getURL(rslt,1);
            if(rslt.code == 200) {
                if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 10")) {
                    if (MainActivity.driverItem != null && MainActivity.driverItem.getItemId() == R.id.nav_account)
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                ServiceGPS.myFunctions.id2String(R.string.alert_error_hard2),
                                ServiceGPS.myFunctions.id2String(R.string.tip_server_error1),
                                0, ServiceGPS.myOptions.settingsUUID2);
                    ServiceGPS.hardSetCounter.saved(ServiceGPS.SAVE_INVALID);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 20")) {
                    if (MainActivity.driverItem != null && MainActivity.driverItem.getItemId() == R.id.nav_account)
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                ServiceGPS.myFunctions.id2String(R.string.alert_error_hard2),
                                ServiceGPS.myFunctions.id2String(R.string.tip_server_error2),
                                0, ServiceGPS.myOptions.settingsUUID2);
                    ServiceGPS.hardSetCounter.saved(ServiceGPS.SAVE_ERROR);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR ", 1, 3)) {
                    if (!ServiceGPS.myOperations.error2alerts(rslt.result))
                        ServiceGPS.hardSetCounter.saved(ServiceGPS.SAVE_API); //параметры не верны, нужно обновить данные и повторить
                    else {
                        ServiceGPS.hardSetCounter.saved(ServiceGPS.SAVE_BAN); //другое устройство вошло под этим логином и более недоступно
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                ServiceGPS.myFunctions.id2String(R.string.alert_error_hard2),
                                ServiceGPS.myFunctions.id2String(R.string.tip_server_off1),
                                0);
                        ServiceGPS.runLogout = true;
                    }
                }
                else {
                    if (rslt.result.equals("OK")) {
                        ServiceGPS.hardSetCounter.saved(4);
                        // On nav_account a toast confirms the save; elsewhere a notification alert
                        // does.
                        if (MainActivity.driverItem != null && MainActivity.driverItem.getItemId() == R.id.nav_account)
                            ServiceGPS.myFunctions.showToastLooper(R.string.alert_hard_ok, 1);
                        else ServiceGPS.myOperations.setAlert(MyAlert.ALERT_NOTIFY,
                                myContext.getResources().getString(R.string.alert_hard_ok),
                                myContext.getResources().getString(R.string.tip_saved_hard),
                                0, ServiceGPS.myOptions.settingsUUID2);
                        ServiceGPS.hardSetCounter.saved(ServiceGPS.SAVE_ACCEPTED); //настройки устройства обновлены
                    } else {
                        // A rejected reply gives a toast on nav_account and an alert elsewhere,
                        // and stores SAVE_SERVER.
                        if (MainActivity.driverItem != null && MainActivity.driverItem.getItemId() == R.id.nav_account)
                            ServiceGPS.myFunctions.showToastLooper(R.string.alert_error_hard2, 1);
                        else ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                myContext.getResources().getString(R.string.alert_error_hard2),
                                myContext.getResources().getString(R.string.tip_server_error),
                                0, ServiceGPS.myOptions.settingsUUID2);
                        ServiceGPS.hardSetCounter.saved(ServiceGPS.SAVE_SERVER);
                    }
                }
                ServiceGPS.hardSetCounter.error();
            }else{
                if(rslt.code == 0) ServiceGPS.hardSetCounter.reActivate();
                else {
                    if (MainActivity.driverItem != null)
                        if (MainActivity.driverItem.getItemId() == R.id.nav_account)
                            ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                    ServiceGPS.myFunctions.id2String(R.string.alert_error_hard2),
                                    ServiceGPS.myFunctions.id2String(R.string.tip_server_error),
                                    0, ServiceGPS.myOptions.settingsUUID2);
                    ServiceGPS.hardSetCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
                }
            }
        }else if(myOper == ServiceGPS.myOperations.TO_API_DELTHUMB && ServiceGPS.myOptions.settingsSendDelThumb){
            // TO_API_DELTHUMB uses the second API address and passes 3 to getURL, where other
            // branches pass 1. The payload comes from thumb2data, and myData is unused. The branch
            // runs only while settingsSendDelThumb is true; otherwise the chain moves on to the
            // later operation codes.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS2, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true), "GET");
            if(ServiceGPS.myOptions.settingsUUID2.length()==0) rslt.SetData("file", "del", ServiceGPS.myOperations.thumb2data(false), "1");
            else rslt.SetData("file", "del", ServiceGPS.myOperations.thumb2data(true), "1");
            rslt.SetUser(ServiceGPS.myOptions.settingsUUID2);
            rslt=ServiceGPS.myOperations.getURL(rslt, 3);
            if(rslt.code == 200) {
                // "OK" and "ABSENT" both complete the request: the pending flag is cleared and
                // saved. Any other 200 reply changes nothing, leaving settingsSendDelThumb true
                // and storing no result.
                if(rslt.result.trim().equals("OK") || rslt.result.trim().equals("ABSENT")) {
                    ServiceGPS.myOptions.settingsSendDelThumb=false;
                    ServiceGPS.thumbDelCounter.error();
                    ServiceGPS.myOptions.saveSettings();
                    ServiceGPS.thumbDelCounter.saved(ServiceGPS.SAVE_ACCEPTED); //аватар удален
                    if(ServiceGPS.myOptions.settingsUUID2.length()>0){ //свое удаленное лучше отразим немедленно
                        ServiceGPS.myOperations.delThumb(ServiceGPS.myOptions.settingsUUID2);
                        Options.changeAvatar=true;
                    }
                }
            }else{
                if(rslt.code == 0) ServiceGPS.thumbDelCounter.reActivate();
                else {
                    ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_error_thumb_del),
                            ServiceGPS.myFunctions.id2String(R.string.tip_server_error),
                            0, ServiceGPS.myOptions.settingsUUID2);
                    ServiceGPS.thumbDelCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
                }
            }
        }else if(myOper == ServiceGPS.myOperations.TO_API_THUMB){
            // TO_API_THUMB uploads the avatar by POST. Only a trimmed "OK" clears
            // settingsSendThumb and deletes the local file at mOutputFileUri, and any other 200
            // reply leaves both unchanged.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS2, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true), "POST");
            if(ServiceGPS.myOptions.settingsUUID2.length() == 0) rslt.SetData("file", "add", ServiceGPS.myOperations.thumb2data(false), "1");
            else rslt.SetData("file", "add", ServiceGPS.myOperations.thumb2data(true), "1");
            rslt.SetUser(ServiceGPS.myOptions.settingsUUID2);
            rslt=ServiceGPS.myOperations.getURL(rslt, 3);
            if(rslt.code == 200) {
                if(rslt.result.trim().equals("OK")) {
                    if(ServiceGPS.myOptions.mOutputFileUri!=null) ServiceGPS.myFunctions.fileDel(ServiceGPS.myOptions.mOutputFileUri.getPath());
                    ServiceGPS.myOptions.settingsSendThumb=false;
                    ServiceGPS.thumbCounter.error();
                    ServiceGPS.thumbCounter.saved(ServiceGPS.SAVE_ACCEPTED); //аватар передан
                    ServiceGPS.myOptions.saveSettings();
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //попробуем обновить именно вьюхи чтоб сразу видеть результат
                            ServiceGPS.myOptions.settingsPhoto = "";//обнулим, в разных листах иначе тоже обнулять
                            ServiceGPS.myOptions.saveSettings();
                            try {
                                if(EnterRegFragment.imageAvatar !=null) EnterRegFragment.imageAvatar.setImageResource(R.drawable.anonim0);
                            } catch (Exception ignored) {}
                            // loadThumb targets the image view in the navigation header, with the
                            // anonymous image as its default resource, and it runs only when
                            // signed in.
                            if(ServiceGPS.myOptions.settingsUUID2.length()>0)ServiceGPS.myOperations.loadThumb(ServiceGPS.myOptions.settingsUUID2, MainActivity.navHeaderView, R.id.imageView, R.drawable.anonim0);//попробуем загрузить в корень, оттуда все скопируется, если что
                        }
                    });
                }
            }else{
                if(rslt.code == 0) ServiceGPS.thumbCounter.reActivate();
                else {
                    ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                            ServiceGPS.myFunctions.id2String(R.string.alert_error_thumb),
                            ServiceGPS.myFunctions.id2String(R.string.tip_server_error),
                            0, ServiceGPS.myOptions.settingsUUID2);
                    ServiceGPS.thumbCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
                }
            }
        }else if(myOper == ServiceGPS.myOperations.FROM_API_GETTHUMB){
            // FROM_API_GETTHUMB downloads an image straight into the thumbs cache. Payload part 0
            // is the user uuid and myID is the item number; for example, "u1;x" with myID 2 gives
            // the file u1_2.jpg in that folder. If the cache folder path is empty, neither the
            // file name nor the user uuid is set.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS2, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true), "GET");
            rslt.SetData("image", "get", myData, String.valueOf(myID));
            String fileUnload = ServiceGPS.myFunctions.externalCashDir("thumbs");
            String userUUID="";
            if (fileUnload.length() > 0) {
                String[] data=myData.split(";",3);
                userUUID=data[0];
                fileUnload = fileUnload + "/" + data[0] + "_" + myID + ".jpg";
            }

            rslt=ServiceGPS.myOperations.getURL(rslt, 3, fileUnload);
            // A 404 is handled like a result: the stale image is deleted, the ".nth" file is
            // written (when there is a cache folder), and the view is still updated.
            if(rslt.code == 200 || rslt.code == 404) {
                if(rslt.code == 404 && fileUnload.length() > 0){ //изображение отсутствует
                    ServiceGPS.myFunctions.fileDel(fileUnload);
                    // Example: a path ending in u1_2.jpg becomes one ending in u1_2.nth, which is
                    // written as an empty file. The file-upload branch deletes that file after a
                    // successful send.
                    fileUnload=fileUnload.substring(0,fileUnload.length()-4)+".nth";
                    ServiceGPS.myFunctions.fileWrite(fileUnload, "");

                }
                // The view update goes through MainActivity.uiMessageHandler as a MAIN_MESSAGE
                // carrying a MyMessage, on a 404 as well. If the image belongs to the signed-in
                // user, Options.changeAvatar is raised.
                if(view!=null && viewRes!=0){
                    MyMessage message=new MyMessage(MyMessage.OPER_AVATAR, view, viewRes, fileUnload, viewDef);
                    Message msg = new Message();
                    msg.what = MainActivity.MAIN_MESSAGE;
                    msg.obj = message;
                    MainActivity.uiMessageHandler.sendMessage(msg);
                    if(userUUID.length()>0 && userUUID.equals(ServiceGPS.myOptions.settingsUUID2))
                        Options.changeAvatar=true;
                }
            }
        }else if(myOper == ServiceGPS.myOperations.TO_API_FILE){
            // TO_API_FILE sends at most one queued image per run, because the loop stops after the
            // first entry with a uuid whatever the outcome. Entries without a uuid are passed over
            // and stay in the queue.
            for(int rr_cnt=0; rr_cnt<ServiceGPS.saveImages.size(); rr_cnt++) {
                MySaveImage saveImage = ServiceGPS.saveImages.get(rr_cnt);
                if (saveImage.UUID.length()>0) {
                    ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS2, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true), "POST");
                    // A null image means a delete request with the bare uuid; otherwise image2data
                    // builds the upload. The entry's item number is the fourth SetData argument.
                    if(saveImage.image==null)rslt.SetData("file", "del", saveImage.UUID, String.valueOf(saveImage.item));
                    else rslt.SetData("file", "add", ServiceGPS.myOperations.image2data(saveImage.UUID,saveImage.image), String.valueOf(saveImage.item));
                    rslt.SetUser(ServiceGPS.myOptions.settingsUUID2);
                    rslt = ServiceGPS.myOperations.getURL(rslt, 3);
                    if (rslt.code == 200) {
                        // On "OK", the cached .nth and .jpg files for uuid_item are deleted and
                        // the entry leaves the queue. Removing during the loop is harmless because
                        // break follows right after.
                        if (rslt.result.trim().equals("OK")) {
                            String fileUnload = ServiceGPS.myFunctions.externalCashDir("thumbs") + "/" + ServiceGPS.saveImages.get(rr_cnt).UUID + "_" + ServiceGPS.saveImages.get(rr_cnt).item + ".nth";
                            ServiceGPS.myFunctions.fileDel(fileUnload);//удаляем оповестительный файл, он теперь не нужен
                            String imgFile = ServiceGPS.myFunctions.externalCashDir("thumbs") + "/" + ServiceGPS.saveImages.get(rr_cnt).UUID + "_" + ServiceGPS.saveImages.get(rr_cnt).item + ".jpg";
                            ServiceGPS.myFunctions.fileDel(imgFile);//удалим имеющееся там изображение, оно уже не нужно нам
                            ServiceGPS.fileCounter.error();
                            ServiceGPS.fileCounter.saved(ServiceGPS.SAVE_ACCEPTED); //файл передан
                            ServiceGPS.saveImages.remove(saveImage);
                        }
                    } else {
                        // Code 0 keeps the entry for a later run, while other codes raise an
                        // upload or delete alert and drop the entry. A 200 reply other than OK
                        // also keeps it.
                        if (rslt.code == 0) ServiceGPS.fileCounter.reActivate();
                        else {
                            if (saveImage.image != null) {
                                ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                        ServiceGPS.myFunctions.id2String(R.string.alert_error_image),
                                        ServiceGPS.myFunctions.id2String(R.string.tip_server_error),
                                        0, "");
                            } else {
                                ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR,
                                        ServiceGPS.myFunctions.id2String(R.string.alert_error_delimage),
                                        ServiceGPS.myFunctions.id2String(R.string.tip_server_error),
                                        0, "");
                            }
                            ServiceGPS.fileCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
                            ServiceGPS.saveImages.remove(saveImage);//удаляем устаревшие данные сразу
                        }
                    }
                    break;//за один проход обрабатываем одно изображение
                }
            }
        }else if(myOper == ServiceGPS.myOperations.FROM_API_GETUSTATE){
            // FROM_API_GETUSTATE fetches a user's online state into a .ust file named after the
            // payload in the thumbs cache. The payload is compared with the open user dialog's
            // uuid.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true), "GET");
            rslt.SetData("lgn", "onl", myData);
            String fileUnload = ServiceGPS.myFunctions.externalCashDir("thumbs");
            if (fileUnload.length() > 0) {
                fileUnload = fileUnload + "/" + myData+".ust";
            }
            rslt=ServiceGPS.myOperations.getURL(rslt,1,fileUnload);
            if (rslt.code == 200) {
                if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 10")) {
                    if(useCounter)ServiceGPS.stateUCounter.saved(ServiceGPS.SAVE_INVALID);
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 20")) {
                    if(useCounter)ServiceGPS.stateUCounter.saved(ServiceGPS.SAVE_ERROR);
                }
                else {
                    // The file is shown only when a view was given and the open user dialog
                    // belongs to this payload. It is read on this thread, and only the display is
                    // posted. Otherwise nothing is stored on the counter.
                    if((view!=null) && UserDetailDialog.myUUID.equals(myData)) {
                        //формируем список в зависимости от полученного ответа
                        final String myResult=ServiceGPS.myFunctions.fileRead(fileUnload);
                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UserDetailDialog.showState(myResult);
                                }catch (Exception ignored){

                                }
                            }
                        });
                        if (useCounter)ServiceGPS.stateUCounter.saved(ServiceGPS.SAVE_ACCEPTED); //принудительно загружено
                    }
                }
            }else{
                // With useCounter off, a code-0 reply adds the uuid to listUstates, at most once.
                if(rslt.code == 0) {
                    if(useCounter)ServiceGPS.stateUCounter.reActivate(); //последняя загрузка, таким образом не уходит в бесконечность
                    else {
                        if(!ServiceGPS.myOperations.listUstates.contains(myData))ServiceGPS.myOperations.listUstates.add(myData);//положим чтоб потом загрузить вручную список состояний
                    }
                }
                else if(useCounter)ServiceGPS.stateUCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
            }
        }else if(myOper == ServiceGPS.myOperations.TO_API_AROUND){
            // TO_API_AROUND sends a payload of up to 4 characters as an interval update ("upd")
            // and a longer one as a full area ("set"). The user uuid is attached only when
            // aroundSetCounter.tag is non-zero and the device is signed in.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true));
            if(myData.length()<=4)rslt.SetData("ard", "upd", myData);
            else rslt.SetData("ard", "set", myData);
            if(ServiceGPS.aroundSetCounter.tag!=0 && ServiceGPS.myOptions.settingsUUID2.length()>0) {
                rslt.SetUser(ServiceGPS.myOptions.settingsUUID2);
            }
            rslt=ServiceGPS.myOperations.getURL(rslt,1);
            if(rslt.code == 200) {
                if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 10")) {
                    ServiceGPS.aroundSetCounter.saved(ServiceGPS.SAVE_INVALID); //без регистрации нельзя использовать все приложение
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 20")) {
                    ServiceGPS.aroundSetCounter.saved(ServiceGPS.SAVE_ERROR); //ошибка сервера
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR ",1,3)) {
                    if (!ServiceGPS.myOperations.error2alerts(rslt.result)) ServiceGPS.aroundSetCounter.saved(ServiceGPS.SAVE_API); //параметры не верны, нужно обновить данные и повторить
                    else {
                        ServiceGPS.aroundSetCounter.saved(ServiceGPS.SAVE_BAN); //другое устройство вошло под этим логином и более недоступно
                        ServiceGPS.runLogout=true;
                    }
                }
                else {
                    if(rslt.result.equals("OK")){
                        if(myData.length()>4){
                            // A full payload has the form lat1;lng1;lat2;lng2;interval;..., and
                            // the stored point is the midpoint of the two corners. Example:
                            // 55.0;37.0;56.0;38.0;300 gives 55.5, 37.5 and an interval of 300. A
                            // non-numeric part throws out of run().
                            String[] data=myData.split(";",6);
                            double lat=(Double.valueOf(data[2])+Double.valueOf(data[0]))/2;
                            double lng=(Double.valueOf(data[3])+Double.valueOf(data[1]))/2;
                            ServiceGPS.shockLastLatLng = new LatLng(lat,lng);
                            ServiceGPS.shockLastInterval=Long.valueOf(data[4]);
                        }else{
                            // "interval;vehicle", or "0" when the help radius is off: the
                            // first part is the new interval.
                            String[] data=myData.split(";",2);
                            ServiceGPS.shockLastInterval=Long.valueOf(data[0]);//обновим интервал
                        }
                        // Both payload forms then store SAVE_ACCEPTED and reset the saved time,
                        // count and average, persisted in one save.
                        ServiceGPS.aroundSetCounter.saved(ServiceGPS.SAVE_ACCEPTED);
                        //сбросим данные для пересчета домашнего радиуса
                        ServiceGPS.myOptions.settingsAroundSav=new Date().getTime();
                        ServiceGPS.myOptions.settingsAroundCnt=0;
                        ServiceGPS.myOptions.settingsAroundAvg=0;
                        ServiceGPS.myOptions.saveSettings();
                    }
                    else ServiceGPS.aroundSetCounter.saved(ServiceGPS.SAVE_SERVER);
                }
                ServiceGPS.aroundSetCounter.error();
            }else{
                if(rslt.code == 0) {
                        ServiceGPS.aroundSetCounter.reActivate();
                }
                else {
                    ServiceGPS.aroundSetCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
                }
            }
        }else if(myOper == ServiceGPS.myOperations.FROM_API_AROUND){
            // FROM_API_AROUND reads a single number into ServiceGPS.around, so a non-empty reply
            // must be a plain integer for Long.valueOf.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true));
            rslt.SetData("ard", "get", myData);
            rslt=ServiceGPS.myOperations.getURL(rslt,1);
            if(rslt.code == 200) {
                if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 10")) {
                    ServiceGPS.aroundCounter.saved(ServiceGPS.SAVE_INVALID); //без регистрации нельзя использовать все приложение
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 20")) {
                    ServiceGPS.aroundCounter.saved(ServiceGPS.SAVE_ERROR); //ошибка сервера
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR ",1,3)) {
                    if (!ServiceGPS.myOperations.error2alerts(rslt.result)) ServiceGPS.aroundCounter.saved(ServiceGPS.SAVE_API); //параметры не верны, нужно обновить данные и повторить
                    else {
                        ServiceGPS.aroundCounter.saved(ServiceGPS.SAVE_BAN); //другое устройство вошло под этим логином и более недоступно
                        ServiceGPS.runLogout=true;
                    }
                }
                else {
                    if (rslt.result.length() > 0) {
                        ServiceGPS.around=Long.valueOf(rslt.result);
                        // aroundAge starts as half of shock2interval(). It is forced to 1 when the
                        // screen is on or when the half is below 1, and capped at 3 when the
                        // screen is off. Examples: a half of 2 with the screen off stays 2, a half
                        // of 5 becomes 3, and any value with the screen on becomes 1.
                        ServiceGPS.aroundAge=ServiceGPS.myOperations.shock2interval()/2;
                        if(ServiceGPS.aroundAge>=1) {
                            if (!Options.screenOn){
                                if(ServiceGPS.aroundAge>3) ServiceGPS.aroundAge=3;
                            }else ServiceGPS.aroundAge=1;
                        }
                        else ServiceGPS.aroundAge=1;
                        ServiceGPS.aroundCounter.saved(ServiceGPS.SAVE_ACCEPTED); //время получено
                    }else ServiceGPS.aroundCounter.saved(ServiceGPS.SAVE_SERVER);
                }
                ServiceGPS.aroundCounter.error();
            }else{
                if(rslt.code == 0) ServiceGPS.aroundCounter.reActivate();
                else ServiceGPS.aroundCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
            }
            // Raised after every outcome of this branch, failures and code 0 included.
            ServiceGPS.aroundNew=true;
        }else if(myOper == ServiceGPS.myOperations.FROM_API_STAT){
            // FROM_API_STAT stores the reply text in settingsStat and saves it. If the statistics
            // page is open, it redraws from that value on the main looper and shows a toast, and
            // any exception there is dropped.
            ConnResult rslt = new ConnResult(ServiceGPS.myOperations.API_ADDRESS, ServiceGPS.myOperations.getBrowser(), ServiceGPS.myFunctions.getLanguage(true));
            rslt.SetData("stt", "get", myData);
            rslt=ServiceGPS.myOperations.getURL(rslt,1);
            if(rslt.code == 200) {
                if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 10")) {
                    ServiceGPS.statCounter.saved(ServiceGPS.SAVE_INVALID); //без регистрации нельзя использовать все приложение
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR 20")) {
                    ServiceGPS.statCounter.saved(ServiceGPS.SAVE_ERROR); //ошибка сервера
                }
                else if(ServiceGPS.myOperations.beginEquals(rslt.result, "ERROR ",1,3)) {
                    if (!ServiceGPS.myOperations.error2alerts(rslt.result)) ServiceGPS.statCounter.saved(ServiceGPS.SAVE_API); //параметры не верны, нужно обновить данные и повторить
                    else {
                        ServiceGPS.statCounter.saved(ServiceGPS.SAVE_BAN); //другое устройство вошло под этим логином и более недоступно
                        ServiceGPS.runLogout=true;
                    }
                }
                else {
                    if(rslt.result.length() > 0) {
                        ServiceGPS.myOptions.settingsStat = rslt.result;
                        ServiceGPS.myOptions.saveSettings();
                        //обновим только если находимся на вкладке статистики
                        if(MainActivity.driverItem!=null)
                            if(MainActivity.driverItem.getItemId()==R.id.nav_stat){
                                Handler uiHandler = new Handler(Looper.getMainLooper());
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            StatFragment.showData();
                                            ServiceGPS.myFunctions.showToast(R.string.mess_update_stat, 1);
                                        }catch (Exception ignored){

                                        }
                                    }
                                });
                            }
                        ServiceGPS.statCounter.saved(ServiceGPS.SAVE_ACCEPTED);
                    }
                    else ServiceGPS.statCounter.saved(ServiceGPS.SAVE_SERVER);
                }
                ServiceGPS.statCounter.error();
            }else{
                if(rslt.code == 0) {
                    ServiceGPS.statCounter.reActivate();
                }
                else ServiceGPS.statCounter.saved(ServiceGPS.SAVE_SERVER); //нет подключения к серверу API
            }
        }

        // Pairs with the showProgressBar(1) from the boolean constructor. This and the workAPI
        // decrement are the only steps shared by every branch.
        if(prBar) MainActivity.showProgressBar(-1);
        //отметим что есть свободный поток
        ServiceGPS.workAPI --;
        // The clamp keeps the shared count from going below zero when instances are run more times
        // than they were built.
        if(ServiceGPS.workAPI<0) ServiceGPS.workAPI=0;
    }
}
