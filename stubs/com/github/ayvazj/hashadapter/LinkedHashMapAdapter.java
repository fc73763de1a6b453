// Stands in for com.github.ayvazj.hashadapter.LinkedHashMapAdapter (library not served by any registry here).
// Only what TransCar2/TransMoto2/TransVelo2 use: the (Context, layout, LinkedHashMap) constructor and the adapter's methods.
package com.github.ayvazj.hashadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An adapter over a map's entries in their insertion order. getItem gives the map's Map.Entry; each
 * row is the given layout, whose root TextView shows the entry's value.
 */
public class LinkedHashMapAdapter<K, V> extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int resource;
    private final List<Map.Entry<K, V>> entries;

    public LinkedHashMapAdapter(Context context, int resource, LinkedHashMap<K, V> data) {
        this.inflater = LayoutInflater.from(context);
        this.resource = resource;
        this.entries = new ArrayList<>(data.entrySet());
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Map.Entry<K, V> getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView : inflater.inflate(resource, parent, false));
        view.setText(String.valueOf(getItem(position).getValue()));
        return view;
    }
}
