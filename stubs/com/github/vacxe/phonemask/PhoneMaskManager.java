// Stands in for com.github.vacxe.phonemask.PhoneMaskManager (library "com.github.vacxe:phonemask", not served by any
// registry here). Only what MarkerHelpFragment2 uses: withOnFocusChangeListener, withMask, withRegion, bindTo(EditText).
package com.github.vacxe.phonemask;

import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * Formats a phone field as region + mask, e.g. region "+7" and mask "(###)###-##-##" give
 * "+7(123)456-78-90". Each '#' takes one typed digit; the other mask characters are put in as the
 * digits reach them. The field gets the region when it takes focus empty, and is emptied when it
 * loses focus with no digits after the region.
 */
public class PhoneMaskManager {

    private static final char DIGIT = '#';

    private String mask = "";
    private String region = "";
    private View.OnFocusChangeListener onFocusChangeListener;

    public PhoneMaskManager withMask(String mask) {
        this.mask = mask;
        return this;
    }

    public PhoneMaskManager withRegion(String region) {
        this.region = region;
        return this;
    }

    public PhoneMaskManager withOnFocusChangeListener(View.OnFocusChangeListener listener) {
        this.onFocusChangeListener = listener;
        return this;
    }

    public PhoneMaskManager bindTo(final EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        editText.addTextChangedListener(new MaskWatcher());
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (editText.getText().length() == 0) editText.setText(region);
                } else if (digitsAfterRegion(editText.getText().toString()).length() == 0) {
                    editText.setText("");
                }
                if (onFocusChangeListener != null) onFocusChangeListener.onFocusChange(view, hasFocus);
            }
        });
        return this;
    }

    /** The digits after the region; a region that was partly erased counts as the region all the same. */
    private String digitsAfterRegion(String text) {
        // Skip the start of the text as far as it matches the region's characters in order.
        int start = 0;
        for (int r = 0; r < region.length() && start < text.length(); r++) {
            if (text.charAt(start) == region.charAt(r)) start++;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = start; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) digits.append(text.charAt(i));
        }
        return digits.toString();
    }

    /** region + mask filled with the digits; mask characters after the last digit follow only while typing, not while erasing. */
    private String format(String digits, boolean erasing) {
        StringBuilder out = new StringBuilder(region);
        int next = 0;
        for (int i = 0; i < mask.length(); i++) {
            char c = mask.charAt(i);
            if (c == DIGIT) {
                if (next == digits.length()) break;
                out.append(digits.charAt(next++));
            } else {
                if (next == digits.length() && erasing) break;
                out.append(c);
            }
        }
        return out.toString();
    }

    private class MaskWatcher implements TextWatcher {

        private boolean erasing;
        private boolean formatting;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            erasing = count > after;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (formatting || s.length() == 0) return;
            String formatted = format(digitsAfterRegion(s.toString()), erasing);
            if (!formatted.contentEquals(s)) {
                formatting = true;
                s.replace(0, s.length(), formatted);
                Selection.setSelection(s, s.length());
                formatting = false;
            }
        }
    }
}
