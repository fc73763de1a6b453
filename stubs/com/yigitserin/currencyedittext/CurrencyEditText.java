// Stands in for com.yigitserin.currencyedittext.CurrencyEditText (library not served by any registry here).
// Only what MarkerHelpFragment2 uses: the view inflated from XML, setDecimalDigits(int) and setLocale(Locale).
package com.yigitserin.currencyedittext;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.math.BigInteger;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * An amount field: the digits typed are shown with the locale's grouping of the whole part and its
 * decimal separator, with at most the given number of decimal digits, e.g. "1234.5" shows as
 * "1,234.5" in en-US and as "1 234,5" in ru-RU. Besides the locale's decimal separator a '.' is taken
 * as the decimal point too, unless the locale groups with '.'.
 */
public class CurrencyEditText extends EditText {

    private Locale locale = Locale.getDefault();
    private int decimalDigits = 2;
    private boolean formatting;

    public CurrencyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "inputType") == null) {
            setInputType(InputType.TYPE_CLASS_PHONE);
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                reformat(s);
            }
        });
    }

    public void setDecimalDigits(int decimalDigits) {
        this.decimalDigits = decimalDigits;
        reformat(getText());
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
        reformat(getText());
    }

    private void reformat(Editable s) {
        if (formatting || s == null) return;
        String formatted = format(s.toString());
        if (!formatted.contentEquals(s)) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            Selection.setSelection(s, s.length());
            formatting = false;
        }
    }

    private String format(String text) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
        char decimal = symbols.getDecimalSeparator();
        char grouping = symbols.getGroupingSeparator();

        StringBuilder whole = new StringBuilder();
        StringBuilder fraction = new StringBuilder();
        boolean point = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                if (!point) whole.append(c);
                else if (fraction.length() < decimalDigits) fraction.append(c);
            } else if (c == decimal || (c == '.' && grouping != '.')) {
                point = true;
            }
        }
        if (decimalDigits <= 0) point = false;
        if (whole.length() == 0 && !point) return "";

        NumberFormat wholeFormat = NumberFormat.getIntegerInstance(locale);
        wholeFormat.setGroupingUsed(true);
        String result = wholeFormat.format(whole.length() == 0 ? BigInteger.ZERO : new BigInteger(whole.toString()));
        if (point) result += decimal + fraction.toString();
        return result;
    }
}
