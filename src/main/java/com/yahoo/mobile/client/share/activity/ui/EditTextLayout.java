/*
 * A vertical LinearLayout that inflates a label, an editable field and a separator line, and
 * reports edit sessions to a Listener. Gaining focus recolors the separator and starts a session.
 * The IME Done action ends it as committed, hides the keyboard and clears focus. A cancel from the
 * field restores the text last passed to setText and ends the session uncommitted. The label is
 * hidden while the field is empty and shown again once text appears.
 */
package com.yahoo.mobile.client.share.activity.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.util.Util;

public class EditTextLayout extends LinearLayout implements View.OnFocusChangeListener, TextView.OnEditorActionListener,
        CustomEditText.OnEditListener {

    public static interface Listener {
        void onEditModeStarted(View view);
        void onEditModeFinished(View view, boolean committed);
    }

    private CustomEditText mEditText;
    private View mSeparator;
    private TextView mLabel;
    private CharSequence mLastTextValue;

    private Listener mListener;

    public EditTextLayout(Context context) {
        this(context, null);
    }

    /**
     * Inflates the child layout into this view and binds it; the one-argument constructor also
     * reaches this path, but the three-argument constructor only calls the superclass.
     */
    public EditTextLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

        setOrientation(VERTICAL);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.account_edit_text_layout, this, true);
        bindChildViews();
    }

    @Override
    protected void onFinishInflate() {
        // Here child lookups follow super.onFinishInflate(); the other methods dereference these
        // fields and fail if a view id is missing from the layout.
        super.onFinishInflate();
        bindChildViews();
    }

    /**
     * Runs from both the two-argument constructor and onFinishInflate; being focusable in touch
     * mode lets this parent take focus when the field clears its own.
     */
    private void bindChildViews() {
        // Clear focus after tapping cancel/done on soft keyboard.
        setFocusableInTouchMode(true);

        mLabel = (TextView) findViewById(R.id.yahoo_account_edit_label);
        mEditText = (CustomEditText) findViewById(R.id.yahoo_account_edit_text);
        mEditText.setOnFocusChangeListener(this);
        mEditText.setOnEditListener(this);
        mEditText.setOnEditorActionListener(this);
        mSeparator = findViewById(R.id.yahoo_account_edit_text_separator);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == mEditText) {
            if (hasFocus) {
                mSeparator.setBackgroundColor(getResources().getColor(R.color.yahoo_account_edit_text_separator_color_selected));
                if (mListener != null) {
                    mListener.onEditModeStarted(EditTextLayout.this);
                }
            } else {
                mSeparator.setBackgroundColor(getResources().getColor(R.color.yahoo_account_edit_text_separator_color_not_selected));

                // Listener will be notified when IME actions are triggered
            }
        }
    }

    public EditTextLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLabel(CharSequence text) {
        mLabel.setText(text);
    }

    /**
     * Saves the value that onEditCancelled restores; this only hides the label, while showing it
     * again comes from onTextNonEmpty.
     */
    public void setText(CharSequence text)
    {
        mEditText.setText(text);
        mLastTextValue = text;
        if (Util.isEmpty(text)) {
            mLabel.setVisibility(INVISIBLE);
        }
    }

    public String getText()
    {
        return mEditText.getText().toString();
    }

    public void setHint(CharSequence hint)
    {
        mEditText.setHint(hint);
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Disabling hides the separator and zeroes the field's bottom padding; the enabled branch
        // changes neither of them back.
        if (enabled)
        {
            mEditText.setVisibility(View.VISIBLE);
            mEditText.setEnabled(true);
        }
        else
        {
            mSeparator.setVisibility(View.GONE);
            mEditText.setEnabled(false);
            mEditText.setPadding(mEditText.getPaddingLeft(), mEditText.getPaddingTop(), mEditText.getPaddingRight(), 0);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handledAction = false;
        // Only Done is consumed; returning false for any other action leaves it to the field's
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (mListener != null) {
                mListener.onEditModeFinished(this, true);
            }
            hideSoftKeyboard();
            handledAction = true;
        }
        return handledAction;
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        // Clearing focus triggers onFocusChange with hasFocus false, which sets the separator to
        // the not-selected color.
        mEditText.clearFocus();
    }

    @Override
    public void onEditCancelled() {
        // Reverts to the value saved by the last setText call, then reports the session as not
        // committed; focus and keyboard are left unchanged.
        mEditText.setText(mLastTextValue);
        if (mListener != null) {
            mListener.onEditModeFinished(this, false);
        }
    }

    @Override
    public void onTextEmpty() {
        mLabel.setVisibility(INVISIBLE);
    }

    @Override
    public void onTextNonEmpty() {
        mLabel.setVisibility(VISIBLE);
    }
}
