/*
 * Holds one event as public fields: act, type, uuid, hard, a latitude and longitude, data, role
 * and parent, plus a counter that starts at zero. The four constructors differ only in which
 * fields the caller gives; each field not given gets 0 if numeric or an empty string if a string,
 * never null.
 */
package ru.eltero.android;

public class MyServerEvent {
    public int counter = 0;
    public String act;
    public int type;
    public String uuid;
    public String hard;
    public double lat;
    public double lon;
    public String data;
    public int role;
    public String parent;

    MyServerEvent(String act, int type, String uuid, String hard, double lat, double lon, String data) {
        this.act = act;
        this.type = type;
        this.uuid = uuid;
        this.hard = hard;
        this.lat = lat;
        this.lon = lon;
        this.data = data;
        this.role = 0;
        this.parent = "";
    }

    MyServerEvent(String act, int type, String uuid, String hard, double lat, double lon, String data, int role, String parent) {
        this.act = act;
        this.type = type;
        this.uuid = uuid;
        this.hard = hard;
        this.lat = lat;
        this.lon = lon;
        this.data = data;
        this.role = role;
        this.parent = parent;
    }

    MyServerEvent(String act, String uuid) {
        this.act = act;
        this.type = 0;
        this.uuid = uuid;
        this.hard = "";
        this.lat = 0;
        this.lon = 0;
        this.data = "";
        this.role = 0;
        this.parent = "";
    }

    MyServerEvent(String act, String uuid, String data) {
        this.act = act;
        this.type = 0;
        this.uuid = uuid;
        this.hard = "";
        this.lat = 0;
        this.lon = 0;
        this.data = data;
        this.role = 0;
        this.parent = "";
    }

    /**
     * No constructor sets counter, so it equals the number of incCounter calls made on this event.
     */
    void incCounter() {
        counter++;
    }
}
