/*
 * Receives the device push token and incoming push messages and applies them to shared static
 * state in ServiceGPS and Options. A new token is stored in Options, with settingsTokenFCMsave
 * cleared. A message's add command edits bracketed markers in settingsAdd, raises the logout flag,
 * deletes cached avatar files, activates counters or queues server events in
 * myOperations.listServerEvents. After that, unless the command queued an event, a message
 * carrying type goes to setAlert with an alert level the command may have raised and a speech flag
 * taken from settings.
 */
package ru.eltero.android;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseAfriendService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Empty tokens are ignored, so the stored token is only replaced by a non-empty one.
        if (token.isEmpty()==false) sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        // Only the static fields change; no network call happens in this method.
        Options.settingsTokenFCM = token;
        Options.settingsTokenFCMsave = false;
    }

    @Override
    public void onMessageReceived(RemoteMessage msg)
    {
        // A message without data entries is dropped before any command or alert handling.
        if (msg.getData().size()==0) return;
        // Commands may raise this to ALERT_WARNING or ALERT_MESSAGE; it only matters if the type
        // block below runs.
        int nAlertdState = MyAlert.ALERT_NOTIFY;
        try
        {
            // Event commands clear this so that the same message does not also produce an alert.
            boolean bType = true;
            // Commands are skipped entirely while myOptions is null.
            if (msg.getData().containsKey("add") && ServiceGPS.myOptions!=null)
            {
                String sAdd = msg.getData().get("add").trim();
                if (sAdd.equals("[enb]"))
                {
                    // String.replace removes every copy of the marker.
                    ServiceGPS.myOptions.settingsAdd = ServiceGPS.myOptions.settingsAdd.replace("[dsb]","");
                }
                else if (sAdd.equals("[dsb]"))
                {
                    nAlertdState = MyAlert.ALERT_WARNING;
                    // Removing and then appending leaves exactly one copy at the end, so a[dsb]b
                    // becomes ab[dsb], and repeating the command changes nothing.
                    ServiceGPS.myOptions.settingsAdd = ServiceGPS.myOptions.settingsAdd.replace("[dsb]","")+"[dsb]";
                }
                else if (sAdd.equals("[aof]"))
                {
                    // Logout is requested only when settingsUUID2 is non-empty; settingsLastLogin
                    // is set from settingsLogin2 before runLogout is raised.
                    if (ServiceGPS.myOptions.settingsUUID2.length()>0)
                    {
                        nAlertdState = MyAlert.ALERT_WARNING;
                        // выйти и повторить авторизацию
                        ServiceGPS.myOptions.settingsLastLogin = ServiceGPS.myOptions.settingsLogin2;
                        ServiceGPS.runLogout = true;
                    }
                }
                else if (sAdd.equals("[yof]"))
                {
                    // The [yet] marker is removed whether or not a logout follows.
                    ServiceGPS.myOptions.settingsAdd = ServiceGPS.myOptions.settingsAdd.replace("[yet]","");
                    if (ServiceGPS.myOptions.settingsUUID2.length()>0)
                    {
                        nAlertdState = MyAlert.ALERT_WARNING;
                        // выйти и повторить авторизацию
                        ServiceGPS.myOptions.settingsLastLogin = ServiceGPS.myOptions.settingsLogin2;
                        ServiceGPS.runLogout = true;
                    }
                }
                else if (sAdd.equals("[yon]"))
                {
                    ServiceGPS.myOptions.settingsAdd = ServiceGPS.myOptions.settingsAdd.replace("[yet]","");
                }
                else if (sAdd.equals("[yet]"))
                {
                    nAlertdState = MyAlert.ALERT_WARNING;
                    ServiceGPS.myOptions.settingsAdd = ServiceGPS.myOptions.settingsAdd.replace("[yet]","")+"[yet]";
                }
                else if (sAdd.equals("[acc]"))
                {
                    if (ServiceGPS.myOptions.settingsUUID2.length()>0)
                    {
                        // удалить аватар
                        String sFileName = ServiceGPS.myFunctions.externalCashDir("thumbs")+"/"+ServiceGPS.myOptions.settingsUUID2+"_1.nth";
                        ServiceGPS.myFunctions.fileDel(sFileName);

                        ServiceGPS.accountCounter.activate();
                    }
                }
                else if (sAdd.equals("[avd]"))
                {
                    if (ServiceGPS.myOptions.settingsUUID2.length()>0)
                    {
                        // удалить аватар
                        String sFileName = ServiceGPS.myFunctions.externalCashDir("thumbs")+"/"+ServiceGPS.myOptions.settingsUUID2+"_1.jpg";
                        ServiceGPS.myFunctions.fileDel(sFileName);
                        Options.changeAvatar = true;
                    }
                }
                else if (sAdd.equals("[hof]"))
                {
                    nAlertdState = MyAlert.ALERT_WARNING;
                    // [hof] keeps one [hof] marker and, when settingsUUID2 is non-empty, also
                    // requests a logout; [hon] removes the marker.
                    ServiceGPS.myOptions.settingsAdd = ServiceGPS.myOptions.settingsAdd.replace("[hof]","")+"[hof]";
                    if (ServiceGPS.myOptions.settingsUUID2.length()>0)
                    {
                        //  выйти и повторить авторизацию
                        ServiceGPS.myOptions.settingsLastLogin = ServiceGPS.myOptions.settingsLogin2;
                        ServiceGPS.runLogout = true;
                    }
                }
                else if (sAdd.equals("[hon]"))
                {
                    ServiceGPS.myOptions.settingsAdd = ServiceGPS.myOptions.settingsAdd.replace("[hof]","");
                }
                else if (sAdd.equals("[trl]")) {
                    ServiceGPS.transCounter.activate(";");
                }
                else if (sAdd.equals("[mml]"))
                {
                    // активировать счётчик маркеров
                    ServiceGPS.markerCounter.activate();
                }
                else if (sAdd.equals("[mmc]"))
                {
                    nAlertdState = MyAlert.ALERT_WARNING;
                }
                else if (sAdd.equals("[mfu]")) nAlertdState = MyAlert.ALERT_MESSAGE;
                else if (sAdd.equals("[mrn]")) {
                    bType = false;
                    // одно новое событие
                    String sMessage = msg.getData().get("message");
                    if (sMessage.length()>0)
                    {
                        String[] item = sMessage.split(";",8);
                        // The event is queued only when there are exactly 8 parts and item[2]
                        // differs from this device's id, so events from this device are skipped.
                        // Parts 0 and 6 must parse as integers and parts 3 and 4 as doubles, or
                        // NumberFormatException ends processing.
                        if (item.length==8 && !item[2].equals(ServiceGPS.getDeviceIdJNI()))
                        {
                            ServiceGPS.myOperations.listServerEvents.add(new MyServerEvent(
                                    sAdd,
                                    Integer.valueOf(item[0]),
                                    item[1],
                                    item[2],
                                    Double.valueOf(item[3]),
                                    Double.valueOf(item[4]),
                                    item[5],
                                    Integer.valueOf(item[6]),
                                    item[7])
                            );
                        }
                    }
                }
                else if (sAdd.equals("[mru]"))
                {
                    bType = false;
                    // новые события
                    String sMessage = msg.getData().get("message");
                    if (sMessage.length()>0)
                    {
                        String[] item = sMessage.split(";",8);
                        // Unlike [mrn], no device-id check is made.
                        if (item.length==8)
                        {
                            ServiceGPS.myOperations.listServerEvents.add(new MyServerEvent(
                                    sAdd,
                                    Integer.valueOf(item[0]),
                                    item[1],
                                    item[2],
                                    Double.valueOf(item[3]),
                                    Double.valueOf(item[4]),
                                    item[5],
                                    Integer.valueOf(item[6]),
                                    item[7])
                            );
                        }
                    }
                }
                // удаленное событие
                else if (sAdd.equals("[mrd]"))
                {
                    String sMessage = msg.getData().get("message");
                    // Only a message of exactly 36 characters is queued; any other length leaves
                    // bType true, so a type field still produces an alert.
                    if (sMessage.length()==36)
                    {
                        bType = false;
                        ServiceGPS.myOperations.listServerEvents.add(new MyServerEvent(
                                sAdd, sMessage)
                        );
                    }
                }
            }
            // Also reached when there is no add key or when myOptions is null.
            if (bType && msg.getData().containsKey("type"))
            {
                int nAlertType = MyAlert.str2int(msg.getData().get("type"));
                String sRecipient = msg.getData().get("recipient");
                String sTitle = msg.getData().get("title");
                String sMessage = msg.getData().get("message");
                String sAuthor = msg.getData().get("author");
                String sHard = msg.getData().get("hard");
                // getSentTime gives the send time in milliseconds, and zone2GMT converts it before
                // it is passed to setAlert.
                long nDate = msg.getSentTime();
                if (ServiceGPS.myOperations != null && ServiceGPS.mySQL != null) {
                    boolean bSpeech = false;
                    // Speech is on with setting 2 only while ServiceGPS.currRepose is 0, and with
                    // setting 1 only while the screen is off; 0 or any other value never speaks.
                    if (ServiceGPS.myOptions.settingsSpeechAlerts > 0) {
                        if (ServiceGPS.myOptions.settingsSpeechAlerts == 2 && ServiceGPS.currRepose == 0L)
                            bSpeech = true;
                        else if (ServiceGPS.myOptions.settingsSpeechAlerts == 1 && Options.screenOn == false)
                            bSpeech = true;
                    }
                    ServiceGPS.myOperations.setAlert(nAlertdState, sTitle, sMessage, nAlertType, sRecipient, sAuthor, sHard,
                        ServiceGPS.mySQL.zone2GMT(nDate), bSpeech);
                    // Alerts of type ALERT_TIP_DEVICES also activate hardCounter for the current
                    // settingsUUID2.
                    if (nAlertType == MyAlert.ALERT_TIP_DEVICES) {
                        ServiceGPS.hardCounter.activate(ServiceGPS.myOptions.settingsUUID2);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure ends processing (logged), and commands applied before it stay applied.
            Log.w(TAG, "push message not handled", ex);
        }
    }
}
