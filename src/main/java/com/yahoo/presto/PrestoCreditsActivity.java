/*
 * Shows the app credits by loading the bundled AppCredits.html asset into the layout's WebView
 * when the activity is created.
 */
package com.yahoo.presto;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * <p>Activity responsible to Display credits of the app  </p>
 */

public class PrestoCreditsActivity extends AppCompatActivity {
    private WebView creditsWebview;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presto_credits);
        creditsWebview = (WebView) findViewById(R.id.creditsWebview);
        creditsWebview.loadUrl("file:///android_asset/AppCredits.html");
    }
}
