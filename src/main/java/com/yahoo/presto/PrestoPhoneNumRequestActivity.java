/*
 * Collects a phone number before verification. The Next button stays hidden until the formatted
 * edit text reports a valid number through phoneNumIsValid and phoneNumIsInvalid. Tapping it hands
 * the typed text and the conversation from the launching intent to the verification screen, then
 * finishes this one.
 */
package com.yahoo.presto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.yahoo.presto.customwidgets.PhoneNumFormattedEditText;
import com.yahoo.presto.data.PrestoConversation;

public class PrestoPhoneNumRequestActivity extends PrestoLoggedInActivity implements PhoneNumFormattedEditText.PhoneNumFormattedEditTextListener {

    private Button nextButton = null;
    private PhoneNumFormattedEditText editText = null;
    private PrestoConversation mPrestoConversation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presto_phone_num_request);

        // Asks for the soft keyboard to be shown as soon as the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        /* Get data from intent */
        mPrestoConversation = getIntent().getParcelableExtra("conversation");

        /* Set up layout */
        editText = (PhoneNumFormattedEditText)findViewById(R.id.verifyPhoneEditText);
        editText.setPhoneNumFormattedEditTextListener(this);
        configureNextButton();
    }

    /**
     * Configure button.
     */
    private void configureNextButton() {
        nextButton = (Button)findViewById(R.id.nextButton);
        // Starts hidden; only the phoneNumIsValid callback makes it visible.
        nextButton.setVisibility(View.INVISIBLE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPhoneVerificationActivity();
            }
        });
    }

    private void launchPhoneVerificationActivity() {
        final Intent intent = new Intent(this, PrestoPhoneVerificationActivity.class);
        // Passes the text as it appears in the field, including whatever formatting the edit text
        // applies.
        intent.putExtra("phone_number", editText.getText().toString());
        intent.putExtra("conversation",mPrestoConversation);
        startActivity(intent);
        // Finishing here means back from the verification screen does not return to number entry.
        finish();
    }

    @Override
    public void phoneNumIsValid() {
        nextButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void phoneNumIsInvalid() {
        nextButton.setVisibility(View.INVISIBLE);
    }
}
