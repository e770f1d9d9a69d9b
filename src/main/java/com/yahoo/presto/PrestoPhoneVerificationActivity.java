/*
 * Verifies a phone number with a code. On creation it asks the server to send a code for the
 * number passed from the previous screen. The resend link repeats that request, and Next submits
 * the typed code. Both calls are observables subscribed on a new thread and observed on the main
 * thread. A valid code opens the contacts screen with the conversation and finishes this one. A
 * failure shows an indefinite red snackbar, kept in errorSnackBar so the next request can dismiss
 * it.
 */
package com.yahoo.presto;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.androidadvance.topsnackbar.TSnackbar;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.networking.NetworkUtil;
import com.yahoo.presto.utils.AccountUtils;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PrestoPhoneVerificationActivity extends PrestoLoggedInActivity {

    private Button nextButton = null;
    private CoordinatorLayout snackBarLayout;
    /**
     * Holds only the most recently shown error snackbar. Each error replaces the reference, and
     * dismissErrorMessage acts on that one.
     */
    private TSnackbar errorSnackBar;
    private String phoneNumber = null;
    private TextView codeEditText = null;
    private PrestoConversation mPrestoConversation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presto_phone_verification);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        /* Get parameters from intent */
        Intent intent = getIntent();
        // The number exactly as typed on the previous screen, formatting included. It is sent with
        // both network calls.
        phoneNumber = intent.getStringExtra("phone_number");
        mPrestoConversation = intent.getParcelableExtra("conversation");

        /* Set up views */
        codeEditText = (TextView) findViewById(R.id.codeEditText);
        snackBarLayout = (CoordinatorLayout)findViewById(R.id.snackbarlocation);

        configureNextButton();
        configureResendButton();

        /* Get a verification code for this user */
        requestRegistrationCode();
    }

    private void configureNextButton() {
        nextButton = (Button)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateCode();
            }
        });
    }

    private void configureResendButton() {
        TextView resendTextView = (TextView)findViewById(R.id.resendTextView);
        resendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestRegistrationCode();
            }
        });
    }

    private void validateCode() {
        // Clears any earlier error first, so only the result of this attempt is shown.
        dismissErrorMessage();
        // The network call runs on a new thread and the result comes back on the main thread, so
        // the UI can be updated there. A network error shows the same message as an invalid code.
        NetworkUtil.phoneNumValidationCode(AccountUtils.getuserId(this), phoneNumber, codeEditText.getText().toString())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        showErrorMessage();
                    }

                    @Override
                    public void onNext(Boolean isCodeValid) {
                        // A false result shows the same error as a failed call.
                        if(isCodeValid) {
                            startContactsActivity();
                        }
                        else
                        {
                            showErrorMessage();
                        }
                    }
                });
    }

    private void requestRegistrationCode() {
        // Dismisses a previous error, such as a failed send, before the resend starts.
        dismissErrorMessage();
        // The result is ignored and an error shows a message, but the user gets no confirmation that
        // a code was sent.
        NetworkUtil.phoneNumRegistration(AccountUtils.getuserId(this), phoneNumber)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        errorSnackBar = TSnackbar.make(snackBarLayout, "We were unable to send a verification code. Tap resend to try again.", TSnackbar.LENGTH_INDEFINITE);
                        errorSnackBar.getView().setBackgroundColor(getResources().getColor(R.color.presto_red));
                        ((TextView)errorSnackBar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
                        // The message tells the user to tap resend, which is the link wired up in
                        // configureResendButton.
                        errorSnackBar.show();
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {

                    }
                });
    }

    private void startContactsActivity() {
        final Intent intent = new Intent(this, PrestoAddContactsActivity.class);
        intent.putExtra("conversation", mPrestoConversation);
        startActivity(intent);
        // Finishing keeps back from the contacts screen from returning to code entry.
        finish();
    }

    private void showErrorMessage() {
        errorSnackBar = TSnackbar.make(snackBarLayout, "We were unable to validate the code that you entered. Verify that the code is correct and try again.", TSnackbar.LENGTH_INDEFINITE);
        errorSnackBar.getView().setBackgroundColor(getResources().getColor(R.color.presto_red));
        ((TextView)errorSnackBar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
        errorSnackBar.show();
    }


    private void dismissErrorMessage() {
        // Dismisses only a snackbar that exists and is still on screen. Null before the first
        // error.
        if (errorSnackBar!=null && errorSnackBar.isShown()) {
            errorSnackBar.dismiss();
        }
    }
}
