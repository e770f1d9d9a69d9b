/*
 * Shows a checklist of services that other apps offer to link with one account, and broadcasts the
 * services the user leaves checked. onCreate sends an ordered broadcast asking other apps to
 * describe their services. The inner receiver gets the merged answers and adds one checked row per
 * new service to the list, recording each row in the shared service map. When Done is pressed,
 * onClick walks that map, collects each checked row's tag mapped to the account name, broadcasts
 * them and finishes with RESULT_OK. The account is only looked up when the launching intent
 * carries a non-empty "account_yid"; without it Done just logs and returns.
 */
package com.yahoo.mobile.client.share.accountmanager.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.IAccount;
import com.yahoo.mobile.client.share.account.IAccountManager;
import com.yahoo.mobile.client.share.logging.Log;
import com.yahoo.mobile.client.share.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AccountServiceSelectActivity extends Activity implements View.OnClickListener {

    /**
     * View holding service select list.
     */
    private LinearLayout mServiceList;

    /**
     * Done Button
     */
    private Button mBtnDone;

    /**
     * Account Manager instance
     */
    private IAccountManager mAcctMgr;

    /**
     * The account the services will link to
     */
    private IAccount mAcct;

    /**
     * Service state map
     */
    private Map<String,View> mServiceViewMap = new HashMap<String, View>(5);


    /**
     * The NewApi suppression covers getActionBar, which is only reached behind the HONEYCOMB
     * version check below.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        //See if the config requires to hide the activity on pause
         if (getResources().getBoolean(R.bool.ACCOUNT_HIDE_ON_PAUSE)) {
              ColorDrawable lColorDrawable = new ColorDrawable(
                        getResources().getColor(R.color.account_background_dark));
              getWindow().setBackgroundDrawable(lColorDrawable);
        }

        // broadcast to other apps
        Intent lAskForServicesIntent = new Intent("com.yahoo.mobile.client.share.account.askforservices");
        // Only receivers holding the inter-app permission get this. Each can add to the empty
        // Bundle passed as initial extras, and AccountServicesResultReceiver then sees the merged
        // Bundle. With no scheduler given, that final receiver runs on the main thread. It
        // therefore cannot run before onCreate returns, so mServiceList is already set when rows
        // are added.
        sendOrderedBroadcast(lAskForServicesIntent, "com.yahoo.mobile.client.android.permissions.YAHOO_INTER_APP",
                new AccountServicesResultReceiver(), null, -1, null, new Bundle());

        setContentView(R.layout.account_service);

        mBtnDone = (Button) findViewById(R.id.account_btn_done);
        mBtnDone.setOnClickListener(this);

        mServiceList = (LinearLayout) findViewById(R.id.account_services_list);

        String lYID = this.getIntent().getStringExtra("account_yid");

        if (!Util.isEmpty(lYID)) {

            // get account manager instance
            mAcctMgr = AccountManager.getInstance(this.getApplicationContext());

            // get account
            mAcct = mAcctMgr.getAccountSynchronized(lYID);
            
            // The action bar is hidden only when the config flag is false and the platform has
            // getActionBar.
            if (!this.getResources().getBoolean(R.bool.account_config_showAccountServiceSelectActivityActionBar) 
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ActionBar lActionBar = getActionBar();
                if (lActionBar != null) {
                    lActionBar.hide();
                }
            }

         }
    }

    @Override
    public void onClick(View v) {
        // "Done" button is clicked
        if (v.getId() == mBtnDone.getId()) {
            // Without an account there is no name to link the services to, so nothing is broadcast
            // and the activity stays open.
            if (mAcct == null) {
                if (Log.sLogLevel <= 6) {
                    Log.e("AccountServiceSelectActivity",
                            "Really strange, the account name is null" );
                }
                return;
            }

            // get all selected services
            Bundle lSelectedServices = new Bundle();

            // go through all selected services
            for (View lView : mServiceViewMap.values()) {
                CheckBox lCheckBox = (CheckBox) lView.findViewById(R.id.account_service_item_checkbox);

                if (lCheckBox.isChecked()) {
                    // The key is the row tag and the value is the account name. For example, a
                    // checked row tagged "app_svc" adds {"app_svc": accountName}.
                    lSelectedServices.putString(
                            (String) lView.getTag(), // application Id, service Id in the format: appId_svcId
                            mAcct.getAccountName());
                }
            }

            // When nothing is checked, no broadcast is sent, but the activity still finishes with
            // RESULT_OK.
            if (!lSelectedServices.isEmpty()) {
                Intent lSelectedServiceBroadcastIntent = new Intent("com.yahoo.mobile.client.share.account.broadcastselected");
                lSelectedServiceBroadcastIntent.putExtras(lSelectedServices);

                // send broadcast to the listening applications
                sendBroadcast(lSelectedServiceBroadcastIntent, "com.yahoo.mobile.client.android.permissions.YAHOO_INTER_APP");
            }

            this.setResult(Activity.RESULT_OK);

            finish();
        }
    }

    /**
     * Expects, for each answering app, a key "<appId>_ids" with its service ids, plus
     * "<appId>_ser_<svc>" for the name and "<appId>_dec_<svc>" for the description.
     */
    class AccountServicesResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            // Passing true yields an empty Bundle when no app answered, so no rows are added.
            Bundle lResult = this.getResultExtras(true);

            for (String lKey : lResult.keySet()) {
                // The app id is the text before the first underscore, so every key must contain
                // one. Each key of the same app leads back to the same "_ids" list, and the map
                // check below stops that list from producing repeat rows.
                String lAppId = lKey.substring(0, lKey.indexOf('_'));

                //for each app, first is the list of services
                ArrayList<String> lServices = lResult.getStringArrayList(
                        lAppId + "_ids");

                //for each service, get name & description
                for (String lService : lServices) {

                    //First make sure that it is not in the list already
                    if (mServiceViewMap.containsKey(lService)) {
                        continue;
                    }

                    // The map entry is made only after this row is filled in, so a service already
                    // shown is never inflated twice.
                    View lServiceItem = getLayoutInflater().inflate(
                            R.layout.account_service_item, null);
                    TextView lServiceNameTextView = (TextView) lServiceItem
                            .findViewById(R.id.account_service_item_name);
                    TextView lServiceDescriptionTextView = (TextView) lServiceItem
                            .findViewById(R.id.account_service_item_description);
                    CheckBox lCheckBox = (CheckBox) lServiceItem
                            .findViewById(R.id.account_service_item_checkbox);

                    // used in AccountServiceSelectActivity#onClick()
                    lServiceItem.setTag(lAppId + "_" + lService);

                    lServiceNameTextView.setText(lResult.getString(
                            lAppId + "_ser_" + lService));
                    lServiceDescriptionTextView.setText(lResult.getString(
                            lAppId + "_dec_" + lService));

                    //mark which service is selected for future reference
                    lCheckBox.setChecked(true);

                    mServiceViewMap.put(lService, lServiceItem);

                    mServiceList.addView(lServiceItem);
                }
            }
        }
    }
}
