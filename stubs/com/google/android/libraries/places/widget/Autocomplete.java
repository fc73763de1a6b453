/*
 * Stand-in for the Places SDK's Autocomplete: builds the intent that opens the search screen (here
 * AutocompleteActivity, where the user enters a place's name and position) and reads the picked
 * place from its result. The stand-in's place always carries its name and position, whatever
 * fields were asked for.
 */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {

    static final String EXTRA_HINT = "places.hint";
    static final String EXTRA_AREA = "places.area";
    static final String EXTRA_NAME = "places.name";
    static final String EXTRA_LAT = "places.lat";
    static final String EXTRA_LNG = "places.lng";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_LAT, 0), intent.getDoubleExtra(EXTRA_LNG, 0));
        return new Place(intent.getStringExtra(EXTRA_NAME), latLng);
    }

    public static class IntentBuilder {

        private RectangularBounds locationRestriction;
        private String hint;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        /** Only a position inside these bounds can be picked. */
        public IntentBuilder setLocationRestriction(RectangularBounds bounds) {
            locationRestriction = bounds;
            return this;
        }

        /** The text shown in the empty name field. */
        public IntentBuilder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        public Intent build(Context context) {
            Intent intent = new Intent(context, AutocompleteActivity.class);
            intent.putExtra(EXTRA_HINT, hint);
            if (locationRestriction != null) {
                intent.putExtra(EXTRA_AREA, new double[]{
                        locationRestriction.getSouthwest().latitude, locationRestriction.getSouthwest().longitude,
                        locationRestriction.getNortheast().latitude, locationRestriction.getNortheast().longitude});
            }
            return intent;
        }
    }
}
