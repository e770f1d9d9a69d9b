/*
 * Edits a group conversation passed in the "conversation" intent extra: lists its members
 * horizontally, tints the background from its theme and sets up the toolbar title and header
 * image. Adding members passes through a contacts-permission check to PrestoAddContactsActivity
 * under request code 20, and a returned result of 21 reloads the conversation and its members.
 * Leaving removes the user on the server and locally, then finishes with result 11. A rename is
 * saved when the name editor reports that the keyboard was dismissed. mPrestoConversation is the
 * state every step reads, and a reload replaces it.
 */
package com.yahoo.presto;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.yahoo.presto.adapters.PrestoGroupParticipantAdapter;
import com.yahoo.presto.customwidgets.PrestoConversationEditText;
import com.yahoo.presto.data.PrestoContact;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.networking.NetworkUtil;
import com.yahoo.presto.permission.PermissionManager;
import com.yahoo.presto.theme.Theme;
import com.yahoo.presto.theme.ThemeManager;
import com.yahoo.presto.utils.AccountUtils;
import com.yahoo.presto.utils.ConversationHelper;
import com.yahoo.presto.utils.I13nUtils;
import com.yahoo.presto.utils.PreferenceUtils;
import com.yahoo.squidi.DependencyInjectionService;

import java.util.List;

/**
 * <p>Activity responsible for displaying the group settings screen.</p>
 */

public class PrestoGroupSettingsActivity
        extends PrestoLoggedInActivity
        implements PrestoConversationEditText.PrestoConversationEditTextListener {

    private static final String TAG = PrestoGroupSettingsActivity.class.getSimpleName();
    private Toolbar mToolbar;
    private PrestoConversation mPrestoConversation;
    private PrestoGroupParticipantAdapter groupParticipantAdapter;
    private PrestoConversationEditText groupNameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presto_group_settings);
        // Callers must supply this extra; the following setup calls methods on it and would fail
        // if it were null.
        mPrestoConversation = getIntent().getParcelableExtra("conversation");

        // The adapter starts empty; loadExistingParticipants fills it.
        groupParticipantAdapter = new PrestoGroupParticipantAdapter(this, null);
        // The returned view is not needed here; if the id is missing from the layout,
        // createRecyclerView skips setup instead of failing.
        createRecyclerView(groupParticipantAdapter, R.id.groupSettingsRecyclerView);

        // Must come after the conversation is read, because constructToolbar uses its header image
        // URL.
        constructToolbar();

        //Load existing group participants
        loadExistingParticipants(mPrestoConversation.getParticipants());

        applyTheme(mPrestoConversation.getThemeId());

        RelativeLayout addFriendsLayout = (RelativeLayout) findViewById(R.id.addMemberLayout);
        addFriendsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndPromptForContactsPermissions();
            }
        });

        RelativeLayout leaveGroupLayout = (RelativeLayout) findViewById(R.id.leaveGroupLayout);
        leaveGroupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLeaveGroupAlertDialog();
            }
        });

        groupNameEditText = (PrestoConversationEditText) findViewById(R.id.groupNameEditText);
        groupNameEditText.setConversationEditTextListener(this);

        // The name box is prefilled only when a title exists, so keyboardDismissedEvent compares
        // later edits against that title.
        if(mPrestoConversation.hasTitle()){
            groupNameEditText.setText(mPrestoConversation.getTitle());
        }

        I13nUtils.logScreen(this, I13nUtils.YI13N_GROUP_SETTINGS_SCREEN);

    }

    /**
     * Any missing link leaves the layout's own background: no theme id, an id the ThemeManager
     * does not know, or a theme without botBackgroundColor.
     */
    private void applyTheme(String themeId) {
        if(themeId != null) {
            ThemeManager mgr = DependencyInjectionService.getInstance(ThemeManager.class);
            Theme theme = mgr.get(themeId);
            if (theme != null) {
                Integer backgroundColor = theme.getMessageScreen().botBackgroundColor;
                if (backgroundColor != null) {
                    RelativeLayout participantsLayout = (RelativeLayout) findViewById(R.id.groupLayout);
                    participantsLayout.setBackgroundColor(backgroundColor);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 20 belongs to openAddContactActivity, and resultCode is not checked. Only an extra
        // "result" of 21 triggers a reload; a missing extra reads as 0, so nothing changes.
        switch(requestCode){
            case 20:
                if(data != null && data.getIntExtra("result", 0) == 21) {
                    // Replaces the held conversation with a fresh copy for the current user, so
                    // later leave and rename actions see the new member list.
                    mPrestoConversation = ConversationHelper.getConversationByYid(this, mPrestoConversation.getConversationId(), AccountUtils.getuserId(this));
                    loadExistingParticipants(mPrestoConversation.getParticipants());
                }
                break;
            default: break;
        }

    }

    /**
     * Three outcomes. On the first prompt, the flag is cleared before the check so the system
     * dialog is requested only once. After that, the stored contact status decides whether the
     * picker opens. Otherwise a toast explains that contacts are disabled.
     */
    private void checkAndPromptForContactsPermissions() {
        if(PreferenceUtils.shouldPromptContactsPermission()) {
            PreferenceUtils.setPromptContactsPermission(false);
            // Request code 1. If the permission is not yet granted, nothing opens now;
            // onRequestPermissionsResult goes on.
            if(PermissionManager.checkIfGrantedAndTakeAction(this, Manifest.permission.READ_CONTACTS, 1)) {
                AccountUtils.setContactStatus(true, this);
                openAddContactActivity();
            }
        }else if(AccountUtils.getContactStatus(this)) {
            openAddContactActivity();
        } else {
            Toast.makeText(this, R.string.contact_disabled_message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the check above. An empty grantResults means the request was
        // interrupted, and then nothing is stored.
        if (requestCode == 1 && grantResults.length > 0) {
            boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // Stores the outcome either way, so later taps take the stored-status branch without
            // prompting again.
            AccountUtils.setContactStatus(granted, this);
            if (granted) {
                openAddContactActivity();
            }
        }
    }

    public void openAddContactActivity(){
        Intent intent = new Intent(getApplicationContext(), PrestoAddContactsActivity.class);
        // Sends the current conversation and asks the picker not to load participants itself;
        // request code 20 routes the answer to onActivityResult.
        intent.putExtra("conversation", mPrestoConversation);
        intent.putExtra("load_participants", false);
        startActivityForResult(intent, 20);
    }

    public void showLeaveGroupAlertDialog(){
        //Dialog builder.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.leave_group_button_title);
        builder.setMessage(R.string.leave_group_confirmation);
        builder.setPositiveButton("Leave", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Context context = getApplicationContext();
                String userId = AccountUtils.getuserId(context);
                // The user is removed on the server first and the local copy deleted second, both
                // for the current account's id.
                NetworkUtil.removeUserFromConversation(mPrestoConversation.getConversationId(), userId);
                ConversationHelper.deleteConversationFromUser(context, userId, mPrestoConversation.getConversationId());
                Intent intent = new Intent();
                // Result 11 tells the calling screen that the user left, so it can drop the
                // conversation; finish closes settings at once.
                intent.putExtra("result", 11);
                setResult(RESULT_OK, intent);
                finish();                                }
        });
        // The empty handler is enough: the dialog dismisses itself and nothing else changes.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void constructToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.conversation_toolbar);
        setSupportActionBar(mToolbar);
        TextView toolbarTitle = (TextView) mToolbar.findViewById(R.id.titleTextView);
        toolbarTitle.setText(getResources().getString(R.string.group_settings));
        Typeface tf = Typeface.createFromAsset(getAssets(),
                "fonts/dosisBold.ttf");
        toolbarTitle.setTypeface(tf);
        // The header image loads only when a URL exists and matches Patterns.WEB_URL; otherwise
        // the toolbar keeps its layout default. DiskCacheStrategy.SOURCE caches the downloaded
        // source data on disk.
        if (mPrestoConversation.hasHeaderImageUrl() && Patterns.WEB_URL.matcher(mPrestoConversation.getHeaderImageUrl()).matches()) {
            ImageView backgroundImageView = (ImageView) mToolbar.findViewById(R.id.backgroundImageView);
            Glide.with(backgroundImageView.getContext()).load(mPrestoConversation.getHeaderImageUrl()).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(backgroundImageView);
        }
    }

    private RecyclerView createRecyclerView(RecyclerView.Adapter adapter, int recyclerViewID) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Members are listed side by side, so the list scrolls horizontally.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        RecyclerView recyclerView = (RecyclerView) findViewById(recyclerViewID);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }

        return recyclerView;
    }

    public void loadExistingParticipants(List<String> participants){

        // A null or empty list leaves the adapter untouched rather than cleared, so the members
        // already shown stay.
        if(participants != null && participants.size() > 0){
            groupParticipantAdapter.removeAllContacts();

            // Ids with no contact in the local database are skipped: for [a, b, c] where b is
            // unknown, only a and c are shown.
            for (String userId: participants) {
                PrestoContact prestoContact = DatabaseUtil.getConversationContact(this, userId);
                if(prestoContact != null){
                    groupParticipantAdapter.addContact(prestoContact);
                }
            }
        }

    }

    @Override
    public void keyboardDismissedEvent() {
        // Focus is cleared first so the name box stops editing before its text is read.
        groupNameEditText.clearFocus();
        String groupName = groupNameEditText.getText().toString();
        // A null title never equals the typed text, so any name entered for an untitled group
        // counts as a change and is saved for the current user.
        if(!groupName.equals(mPrestoConversation.getTitle())){
            Toast.makeText(this, "Group name has been changed", Toast.LENGTH_SHORT).show();
            mPrestoConversation.setTitle(groupName);
            ConversationHelper.updateConversation(this, mPrestoConversation, AccountUtils.getuserId(this));
        }
    }
}
