/*
 * Applies the theme chosen by ThemeManager to every subclass before it is created. A value of 0
 * means no override, so the manifest theme stays.
 */
package com.yahoo.mobile.client.share.accountmanager.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.yahoo.mobile.client.share.account.ThemeManager;

/**
 * Base Activity for Account activities
 */

public class BaseAccountActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = ThemeManager.getTheme();
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
    }
}
