/*
 * Describes one map marker for the maps clustering utility, which reads position, title and
 * snippet through ClusterItem, while the icon descriptor and its number are carried alongside for
 * drawing. Items built from MarkerOptions also carry a tag.
 */
package ru.eltero.android;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;

// класс используемый в кластеризации для описания отдельного маркера
public class MyItem implements ClusterItem {

    private LatLng mPosition = null;    // позиция маркера
    private String tag = null;          // код маркера
    private String name = "";           // заголовок маркера
    private String snippet = "";        // примечание маркера
    private BitmapDescriptor icon;      // картинка
    private int nIcon;                  // номер картинки

    /**
     * This form leaves tag and icon null and nIcon at 0.
     */
    public MyItem(double lat, double lng, String title, String snippet) {
        mPosition = new LatLng(lat, lng);
        this.name = title;
        this.snippet = snippet;
    }

    public MyItem(MarkerOptions marker, String tag, int nIcon) {
        this.mPosition = marker.getPosition();
        this.name = marker.getTitle();
        this.icon = marker.getIcon();
        this.snippet = marker.getSnippet();
        this.tag = tag;
        this.nIcon = nIcon;
    }

    // сравнение маркера
    public boolean compare(MyItem other)
    {
        // Position, tag, title, snippet and icon number must all match; the BitmapDescriptor
        // itself is not compared, so nIcon stands for the picture.
        if (!mPosition.equals(other.getPosition())) return false;
        if (!tag.equals(other.getTag())) return false;
        if (!name.equals(other.getTitle())) return false;
        if (!snippet.equals(other.getSnippet())) return false;
        if (nIcon!=other.getNicon()) return false;
        return true;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getSnippet() {
        return snippet;
    }

    /**
     * Only the position changes, and compare and getPosition use the new value from then on.
     */
    public void setLatLng(LatLng latLng) {
        this.mPosition = latLng;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public int getNicon() {
        return nIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
