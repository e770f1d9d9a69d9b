/*
 * An EditText that reports three events to one optional listener: empty or non-empty text after
 * each change, and a back-key release while the field has focus.
 */
package com.yahoo.mobile.client.share.activity.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An edit field that reports the back key while editing (a cancelled edit) and whether its text
 * is empty.
 */
public class CustomEditText extends EditText {

    /** Edit events of the field */
    public interface OnEditListener {
        void onEditCancelled();

        void onTextEmpty();

        void onTextNonEmpty();
    }

    private OnEditListener mOnEditListener;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, not only when emptiness flips, so the listener may get
                // the same event many times in a row. With no listener set, nothing happens.
                if (mOnEditListener != null) {
                    if (s.length() == 0) {
                        mOnEditListener.onTextEmpty();
                    } else {
                        mOnEditListener.onTextNonEmpty();
                    }
                }
            }
        });
    }

    public void setOnEditListener(OnEditListener listener) {
        mOnEditListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key-up of back counts, so one press reports once. The event is still passed to
        // the superclass, and its result is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && hasFocus()
                && mOnEditListener != null) {
            mOnEditListener.onEditCancelled();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
