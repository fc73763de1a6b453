/*
 * Stand-in for the Places SDK's AutocompleteActivityMode: how the search screen is shown. The
 * stand-in activity looks the same in every mode.
 */
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    OVERLAY
}
