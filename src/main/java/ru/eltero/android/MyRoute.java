/*
 * Holds one route record in public fields: a vehicle number, start and end coordinates, a
 * duration, a distance, a date and a route string, set by one of two constructors.
 */
package ru.eltero.android;

public class MyRoute {
    public int vehicle;
    public double lat1;
    public double lon1;
    public double lat2;
    public double lon2;
    public int duration;
    public long dist;
    public long date;
    public String route;

    MyRoute(int vehicle, double lat1, double lon1, double lat2, double lon2, int duration, long dist, long date) {
        this.vehicle=vehicle;
        this.lat1=lat1;
        this.lon1=lon1;
        this.lat2=lat2;
        this.lon2=lon2;
        this.duration=duration;
        this.dist=dist;
        this.date=date;
        // The shorter constructor gives route an empty string instead of null, so callers can use
        // string methods on it without a null check.
        this.route="";
    }
    MyRoute(int vehicle, double lat1, double lon1, double lat2, double lon2, int duration, long dist, long date, String route) {
        this.vehicle=vehicle;
        this.lat1=lat1;
        this.lon1=lon1;
        this.lat2=lat2;
        this.lon2=lon2;
        this.duration=duration;
        this.dist=dist;
        this.date=date;
        this.route=route;
    }
}
