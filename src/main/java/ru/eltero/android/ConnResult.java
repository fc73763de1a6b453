/*
 * Holds one request's header values, its payload (part, oper, item, data), an optional user and
 * the response code, error and result. getParam assembles the query string with the device id and
 * a signature. getSign builds the signature by joining fields in an aCode-dependent order and
 * handing the result to getSignJNI.
 */
package ru.eltero.android;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Date;

public class ConnResult {
    public String method = "GET";
    public String date = "";
    public String address;
    public String browser;
    public String language;
    public int code = 0;
    public String error = "";
    public String result = "";
    public String user;
    public String item;
    public String part;
    public String oper;
    public String data;
    public static int max;

    /**
     * The payload fields start empty so getSign and getParam never concatenate null for them. The
     * date is stamped once, here, so signature code 1 covers the construction time rather than the
     * send time.
     */
    ConnResult(String aAddr, String aBroSign, String aLangSign ) {
        user = "";
        item = "";
        part = "";
        oper = "";
        data = "";
        address = aAddr;
        browser = aBroSign;
        language = aLangSign;
        date = ServiceGPS.myFunctions.date2GMT(new Date());
    }

    /**
     * Same as the other constructor, except that it replaces the default GET method.
     */
    ConnResult(String aAddr, String aBroSign, String aLangSign, String aMethod ) {
        user = "";
        item = "";
        part = "";
        oper = "";
        data = "";
        address = aAddr;
        browser = aBroSign;
        language = aLangSign;
        method = aMethod;
        date = ServiceGPS.myFunctions.date2GMT(new Date());
    }

    public void SetData(String aPart, String aOper, String aData) {
        part = aPart;
        oper = aOper;
        data = aData;
    }

    public void SetData(String aPart, String aOper, String aData, String aItem) {
        part = aPart;
        oper = aOper;
        data = aData;
        item = aItem;
    }

    public void SetUser(String aUser) {
        user = aUser;
    }

    /**
     * aCode is unboxed, so passing a null code throws NullPointerException.
     */
    public void SetResult(Integer aCode, String aErr, String aResult) {
        code = aCode;
        error = aErr;
        result = aResult;
    }

    /**
     * Code 1 joins browser, the getAppName(false) value, the payload, date and device id. Codes 2
     * and 3 join the same five fields, and any other code passes an empty string to the JNI call.
     * aContext is not used.
     */
    public String getSign(Context aContext, Integer aCode) {
        String sign = "";
        String hard = ServiceGPS.getDeviceIdJNI();
        if( aCode == 1 ) {
            String sec = ServiceGPS.myFunctions.getAppName(false);
            sign = browser +","+ sec +","+ part +","+ oper +","+ item +","+data + "," + date +","+ hard;
        }
        if( aCode == 2 ) {
            sign = part +","+ oper +","+ item +","+ data +","+ hard;
        }
        if( aCode == 3 ) {
            sign = part +","+ oper +","+ item +","+ data +","+ hard;
        }
        sign = ServiceGPS.getSignJNI(sign, aCode);
        return sign;
    }

    public String getParam(Context aContext, Integer aCode) {
        String encodedData = "";
        try {
            // URLEncoder turns spaces into '+', so data "x y" is sent as data=x+y; if encoding
            // throws, data goes out empty.
            encodedData = URLEncoder.encode(data, "UTF-8");
        } catch (Exception ignored) {
        }
        String param = "";
        param = param.concat("part=").concat(part);
        param = param.concat("&oper=").concat(oper);
        param = param.concat("&item=").concat(item);
        param = param.concat("&data=").concat(encodedData);
        param = param.concat("&hard=").concat(ServiceGPS.getDeviceIdJNI());
        // user is appended unencoded, and only when it is non-empty.
        if( user.length() > 0 ) {
            param = param.concat("&user=").concat(user);
        }
        // The signature covers the raw data, not encodedData.
        param = param.concat("&sign=").concat(getSign(aContext, aCode));
        return param;
    }
}
