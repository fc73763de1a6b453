/*
 * Bundles a bitmap with a ServiceGPS.MyCounter reference, an int item and a UUID string in public
 * fields; the three-argument constructor sets UUID to an empty string, not null.
 */
package ru.eltero.android;

import android.graphics.Bitmap;

public class MySaveImage {
    public ServiceGPS.MyCounter counter;
    public Bitmap image;
    public int item;
    public String UUID;

    MySaveImage(ServiceGPS.MyCounter counter, Bitmap image, int item) {
        this.UUID="";
        this.counter=counter;
        this.image=image;
        this.item=item;
    }
    MySaveImage(ServiceGPS.MyCounter counter, Bitmap image, int item, String UUID) {
        this.counter=counter;
        this.image=image;
        this.item=item;
        this.UUID=UUID;
    }
}
