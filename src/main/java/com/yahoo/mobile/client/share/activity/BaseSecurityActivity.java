/*
 * A gate screen shown while the app is locked. It fills a title and description with the app name
 * and, when the security manager reports the app protected, launches the device-credential
 * confirmation under request 100. It finishes with RESULT_OK as soon as protection is found off:
 * on resume, on a button tap, or after a failed confirmation. A successful confirmation finishes
 * it with that result, and while protection stays on, back press shows a toast instead of leaving.
 */
package com.yahoo.mobile.client.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.accountmanager.activity.BaseAccountActivity;

public class BaseSecurityActivity extends BaseAccountActivity implements View.OnClickListener {
    private Toast mToast;
    private com.yahoo.mobile.client.share.account.SecurityManager mSecurityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yahoo_account_base_security);
        CharSequence name = AccountUtils.getApplicationName(this);
        ((TextView) (findViewById(R.id.base_security_title))).setText(getString(R.string.account_security_base_security_message, name));
        ((TextView) (findViewById(R.id.base_security_desc))).setText(getString(R.string.account_security_base_security_desc, name));
        findViewById(R.id.yahoo_account_security_button).setOnClickListener(this);
        AccountManager accountManager = (AccountManager) AccountManager.getInstance(this);
        mSecurityManager = accountManager.getSecurityManager();

        if (mSecurityManager.isAppProtected()) {
            // Launched straight from onCreate, so the credential prompt appears without the user
            // tapping the button.
            launchConfirmCredentialsActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If no lock is set, finish the activity.
        if (!mSecurityManager.isAppProtected()) {
            finish(RESULT_OK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                // resultCode is RESULT_OK in this branch, so the caller sees success.
                finish(resultCode);
            } else {
                // Check if app got protected; If its not, finish the activity with RESULT_OK
                if (!mSecurityManager.isAppProtected()) {
                    finish(RESULT_OK);
                }
            }
        } else {
            // Any other request code is passed to the superclass, and then the screen finishes
            // with that result code.
            super.onActivityResult(requestCode, resultCode, data);
            finish(resultCode);
        }
    }

    private void showToast() {
        // Created once and reused on later back presses.
        if (mToast == null) {
            mToast = Toast.makeText(this, R.string.account_security_authentication_required,
                    Toast.LENGTH_SHORT);
        }
        mToast.show();
    }

    /**
     * Private overload that sets the result before finishing, so each exit path reports a result
     * code.
     */
    private void finish(int resultCode) {
        setResult(resultCode);
        finish();
    }

    private void launchConfirmCredentialsActivity() {
        Intent intent = mSecurityManager.getConfirmDeviceCredentialIntent();
        startActivityForResult(intent, 100);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.yahoo_account_security_button) {
            if (mSecurityManager.isAppProtected()) {
                launchConfirmCredentialsActivity();
            } else {
                finish(RESULT_OK);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While protected, back press cannot leave the screen; the user must confirm credentials.
        if (!mSecurityManager.isAppProtected()) {
            super.onBackPressed();
        } else {
            showToast();
        }
    }
}
