/*
 * Holds one alert or message shown to the user, as a Serializable record of type, notification
 * kind, text fields, sender, recipient, time, read flag and device. str2int turns a type name into
 * one of the ALERT_TIP codes; the three constructors differ only in which of recipient, author,
 * date and device are given, and all start unread with repeat 0.
 */
package ru.eltero.android;

import java.io.Serializable;

// Параметры оповещения для user
public class MyAlert implements Serializable {
    /**
     * Two separate code sets whose values overlap: 1 is both ALERT_ERROR and ALERT_TIP_MESSAGE, so
     * a number alone does not tell which set it came from.
     */
    public static int ALERT_ERROR = 1, ALERT_WARNING = 2, ALERT_NOTIFY = 3, ALERT_MESSAGE = 4;
    public static int ALERT_TIP_MESSAGE = 1, ALERT_TIP_DEVICES = 2, ALERT_TIP_MYMARKER = 3, ALERT_TIP_MYCOMPLAIN = 4, ALERT_TIP_UPDATE = 10;
    public int type, notify;
    public String name,
                  oper;
    public int    idOper,                   //Маркер в сообщении
                  repeat;
    public String author,                   //Кто написал
                  recipient;                //Кому
    public long   date;                     //Дата записи
    public boolean read;
    public String  hard;                    //Мобильное устройство

    //Преобразование строкового типа в целевое значение
    public static int str2int(String type) {
        // Exact, case-sensitive name match; any unknown name, including "ALERT_TIP_MESSAGE", gives
        // ALERT_TIP_MESSAGE, and a null type throws NullPointerException.
        if (type.equals("ALERT_TIP_MYMARKER"))
            return ALERT_TIP_MYMARKER;
        else if (type.equals("ALERT_TIP_MYCOMPLAIN"))
            return ALERT_TIP_MYCOMPLAIN;
        else if (type.equals("ALERT_TIP_DEVICES"))
            return ALERT_TIP_DEVICES;
        else if (type.equals("ALERT_TIP_UPDATE"))
            return ALERT_TIP_UPDATE;
        else
            return ALERT_TIP_MESSAGE;
    }

    //Переписка
    MyAlert(int notify, int type, String name, String oper, int idOper) {
        this.type = type;
        this.notify = notify;
        this.oper = oper;
        this.name = name;
        this.idOper = idOper;
        this.repeat = 0;
        this.author = "";
        this.recipient = "0";
        this.date = ServiceGPS.mySQL.longGMT();
        this.read = false;
        this.hard = "";
    }

    //Сообщение
    MyAlert(int notify, int type, String name, String oper, int idOper, String recipient, String author, long date) {
        this.type = type;
        this.notify = notify;
        this.oper = oper;
        this.name = name;
        this.idOper = idOper;
        this.repeat = 0;
        this.author = author;
        this.recipient = recipient;
        this.date = date;
        this.read = false;
        this.hard = "";
    }

    //Сообщение с указанием устройства
    MyAlert(int notify, int type, String name, String oper, int idOper, String recipient, String author, long date, String hard) {
        this.type = type;
        this.notify = notify;
        this.oper = oper;
        this.name = name;
        this.idOper = idOper;
        this.repeat = 0;
        this.author = author;
        this.recipient = recipient;
        this.date = date;
        this.read = false;
        this.hard = hard;
    }

}
