/*
 * Bundles a UUID, the view to fill, an image resource, a second resource passed as resError and an
 * item number; the four-argument constructor sets item to 1.
 */
package ru.eltero.android;

import android.view.View;

public class MyLoadImage {

    public String UUID;
    public View view;
    public int viewRes;
    public int viewDef;
    public int item;

    MyLoadImage(String sUUID, View view, int resImage, int resError)
    {
        this.UUID = sUUID;
        this.view = view;
        this.viewRes = resImage;
        this.viewDef = resError;
        this.item = 1;
    }

    MyLoadImage(String sUUID, View view, int resImage, int resError, int item)
    {
        this.UUID = sUUID;
        this.view = view;
        this.viewRes = resImage;
        this.viewDef = resError;
        this.item = item;
    }
}
