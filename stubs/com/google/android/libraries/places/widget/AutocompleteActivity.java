/*
 * Stand-in for the Places SDK's AutocompleteActivity, the place search screen. Google's search
 * can't be reached here, so the user enters the place: its name, and its position as "lat,lng".
 * OK returns that place with RESULT_OK (read it with Autocomplete.getPlaceFromIntent); a position
 * it can't read returns RESULT_ERROR; a position outside the search's restriction is not offered
 * (the field says so and the screen stays); back returns RESULT_CANCELED.
 * Its views are built in code (tagged "name", "position" and "ok"), so it needs no resources.
 */
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    private EditText nameText;
    private EditText positionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        nameText = new EditText(this);
        nameText.setTag("name");
        nameText.setSingleLine(true);
        String hint = getIntent().getStringExtra(Autocomplete.EXTRA_HINT);
        nameText.setHint(hint != null && hint.length() > 0 ? hint : "Place");
        layout.addView(nameText);

        positionText = new EditText(this);
        positionText.setTag("position");
        positionText.setSingleLine(true);
        positionText.setInputType(InputType.TYPE_CLASS_TEXT);
        positionText.setHint("lat,lng");
        layout.addView(positionText);

        Button okButton = new Button(this);
        okButton.setTag("ok");
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick();
            }
        });
        layout.addView(okButton);

        setContentView(layout);
    }

    private void pick() {
        LatLng latLng = readPosition(positionText.getText().toString());
        if (latLng == null) {
            setResult(RESULT_ERROR);
            finish();
            return;
        }
        double[] area = getIntent().getDoubleArrayExtra(Autocomplete.EXTRA_AREA);
        if (area != null && !new LatLngBounds(new LatLng(area[0], area[1]), new LatLng(area[2], area[3])).contains(latLng)) {
            positionText.setError("Outside the search area");
            return;
        }
        Intent data = new Intent();
        data.putExtra(Autocomplete.EXTRA_NAME, nameText.getText().toString().trim());
        data.putExtra(Autocomplete.EXTRA_LAT, latLng.latitude);
        data.putExtra(Autocomplete.EXTRA_LNG, latLng.longitude);
        setResult(RESULT_OK, data);
        finish();
    }

    // "lat,lng" in degrees, or null when it is not two numbers in range
    private static LatLng readPosition(String text) {
        String[] parts = text.split(",");
        if (parts.length != 2) return null;
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) return null;
            return new LatLng(lat, lng);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
