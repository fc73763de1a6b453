/*
 * Stand-in for the Places SDK's AutocompleteSupportFragment: the app only declares a field of this
 * type and never shows one, so it is an empty fragment.
 */
package com.google.android.libraries.places.widget;

import androidx.fragment.app.Fragment;

public class AutocompleteSupportFragment extends Fragment {
}
