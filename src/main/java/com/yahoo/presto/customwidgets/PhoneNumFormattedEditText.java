/*
 * Formats a phone number as the user types, using libphonenumber's AsYouTypeFormatter for the
 * device locale's country. After each edit the text watcher reformats the whole text from scratch
 * and replaces it when the result differs. The mFormatting flag stops that replace from starting
 * another pass, and the watcher then parses the text and tells the listener whether it is a valid
 * number.
 */
package com.yahoo.presto.customwidgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * A phone number field: formats the number as it is typed (for the device's country, or in
 * international form after a "+") and tells its listener after each change whether the number is
 * a valid one.
 */
public class PhoneNumFormattedEditText extends EditText {

    public interface PhoneNumFormattedEditTextListener {
        void phoneNumIsValid();

        void phoneNumIsInvalid();
    }

    private final String mRegion;
    private PhoneNumFormattedEditTextListener mListener;
    private boolean mFormatting;

    public PhoneNumFormattedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        String country = Locale.getDefault().getCountry();
        // The locale's country can be empty, and then "US" is used.
        mRegion = country == null || country.isEmpty() ? "US" : country;
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // s.replace fires afterTextChanged again inside this call; the flag makes that
                // nested call return at once, and validity is reported only by the outer call.
                if (!mFormatting) {
                    mFormatting = true;
                    String formatted = format(s.toString());
                    // Text that is already formatted is left alone, so no nested edit happens.
                    if (!formatted.equals(s.toString())) {
                        s.replace(0, s.length(), formatted);
                    }
                    mFormatting = false;
                    notifyValidity(s.toString());
                }
            }
        });
    }

    public void setPhoneNumFormattedEditTextListener(PhoneNumFormattedEditTextListener listener) {
        mListener = listener;
    }

    private String format(String text) {
        // A new formatter is made on each call, so the text is formatted again from its first
        // character.
        AsYouTypeFormatter formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(mRegion);
        String formatted = "";
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only digits, plus a "+" that comes before any digit, are fed in; spaces, dashes and
            // brackets from earlier formatting are dropped and produced again. For "(650) 2" the
            // digits 6, 5, 0 and 2 are fed. An empty text returns "".
            if (Character.isDigit(c) || (c == '+' && formatted.isEmpty())) {
                formatted = formatter.inputDigit(c);
            }
        }
        return formatted;
    }

    private void notifyValidity(String text) {
        if (mListener == null) {
            return;
        }
        boolean valid;
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            // Text that cannot be parsed, including empty text, throws NumberParseException and
            // counts as invalid.
            Phonenumber.PhoneNumber number = util.parse(text, mRegion);
            valid = util.isValidNumber(number);
        } catch (NumberParseException e) {
            valid = false;
        }
        if (valid) {
            mListener.phoneNumIsValid();
        } else {
            mListener.phoneNumIsInvalid();
        }
    }
}
