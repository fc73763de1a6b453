// Stands in for com.tushar.multiselectspinner.MultiSelectSpinner (library not served by any registry here).
// Only what TransCar/TransMoto/TransVelo(2) and TransDetailDialog use: the (Context) and XML constructors, setItems,
// startIds, getSelectedIdsAsString1 and getSelectedItemsAsString.
package com.tushar.multiselectspinner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner for choosing several items. A click opens a list with a check box for each item; the
 * spinner shows the chosen names joined by ", ", or the default text when none is chosen.
 */
public class MultiSelectSpinner extends Spinner {

    private final ArrayAdapter<String> adapter;
    private List<String> names = new ArrayList<>();
    private List<String> ids = new ArrayList<>();
    private boolean[] selected = new boolean[0];
    private String defaultText = "";
    private String title = "";

    public MultiSelectSpinner(Context context) {
        this(context, null);
    }

    public MultiSelectSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, new ArrayList<String>());
        super.setAdapter(adapter);
    }

    /** names[i] is shown for ids[i]; nothing is chosen afterwards. */
    public void setItems(List<String> names, List<String> ids, String defaultText, String title) {
        this.names = new ArrayList<>(names);
        this.ids = new ArrayList<>(ids);
        this.defaultText = defaultText;
        this.title = title;
        this.selected = new boolean[names.size()];
        refresh();
    }

    /** Chooses the items whose ids are listed, comma separated; everything else is cleared. null or "" chooses none. */
    public void startIds(String csvIds) {
        selected = new boolean[names.size()];
        if (csvIds != null) {
            for (String id : csvIds.split(",")) {
                int i = ids.indexOf(id.trim());
                if (i >= 0) selected[i] = true;
            }
        }
        refresh();
    }

    /** The chosen ids joined by ",", or the default text when none is chosen. */
    public String getSelectedIdsAsString1() {
        String joined = join(ids, ",");
        return joined.length() == 0 ? defaultText : joined;
    }

    /** The chosen names joined by ", " ("" when none is chosen). */
    public String getSelectedItemsAsString() {
        return join(names, ", ");
    }

    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMultiChoiceItems(names.toArray(new String[0]), selected.clone(), new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        selected[which] = isChecked;
                        refresh();
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }

    private String join(List<String> values, String separator) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < selected.length; i++) {
            if (!selected[i]) continue;
            if (out.length() > 0) out.append(separator);
            out.append(values.get(i));
        }
        return out.toString();
    }

    /** Shows the chosen names, or the default text, as the spinner's one item. */
    private void refresh() {
        String chosen = getSelectedItemsAsString();
        adapter.clear();
        adapter.add(chosen.length() == 0 ? defaultText : chosen);
    }
}
