/*
 * Carries an operation code (OPER_AVATAR or OPER_TEXT among the defined constants), its view, an
 * integer result, an extra integer result and a string; the four-argument constructor sets the
 * extra result rData to 0.
 */
package ru.eltero.android;

import android.view.View;

public class MyMessage {

    public static final int OPER_AVATAR = 1;
    public static final int OPER_TEXT = 10;

    public int oper;    // код операции avatar, text
    public View view;
    public int res;     // результат
    public int rData;   // дополнительный результат
    public String sData;

    MyMessage(int oper, View view, int res, String sData)
    {
        this.oper = oper;
        this.view = view;
        this.res = res;
        this.rData = 0;
        this.sData = sData;
    }

    MyMessage(int oper, View view, int res, String sData, int rData)
    {
        this.oper = oper;
        this.view = view;
        this.res = res;
        this.rData = rData;
        this.sData = sData;
    }
}
