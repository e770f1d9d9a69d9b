/*
 * Drives the account pager screen under Robolectric against a StandInServer, with accounts signed
 * in through TestAccounts beforehand. Each test seeds accounts, and sometimes server-side links or
 * a dropped network. It then opens the activity through open and finds an account's page view with
 * page. It waits, with awaitView or TestAccounts.await, until background work shows up in the
 * views, the server or the account store. Last, it checks the activity's result code and the
 * stored account state. setUp resets the SDK with forgetSdk and only then fetches AccountManager,
 * so each test reads the manager created after the reset.
 */
package com.yahoo.mobile.client.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.TestAccounts;
import com.yahoo.mobile.client.share.accountmanager.AccountErrors;
import com.yahoo.mobile.client.share.accountmanager.intent.ManageAccountsIntentBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * The manage-accounts pager screen: the accounts' pages with their details and linked accounts,
 * signing an account in again, the nickname and picture edits, removing and adding accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageAccountsActivityTest {

    private Application mApp;
    /**
     * Kept so tests can seed and read server-side state, such as linked accounts and saved
     * nicknames.
     */
    private StandInServer mServer;
    private AccountManager mAccounts;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = StandInServer.start();
        TestAccounts.forgetSdk();
        mAccounts = AccountManager.getInstance(mApp);
    }

    /**
     * Empties the application's queue of activities started for result before the screen exists.
     * Then setup runs create, start, post-create, resume and visible, so the fragments exist and
     * have views when the test inspects them.
     */
    private ManageAccountsActivity open(ManageAccountsIntentBuilder builder) {
        // the screens the sign-ins opened are behind
        while (shadowOf(mApp).getNextStartedActivityForResult() != null) {
            // The body does nothing: each check of the loop condition pops one recorded start,
            // until none is left.
            continue;
        }
        return Robolectric.buildActivity(ManageAccountsActivity.class, builder.build()).setup().get();
    }

    /** The view of the account's details (or avatar) page, or null while it is not made */
    private static View page(FragmentActivity screen, Class<? extends Fragment> type, String account) {
        // Returns the first fragment of the given class that has a view and whose "account_name"
        // argument equals the account. A missing key gives null from getString, which never equals
        // the account, so such a fragment is skipped.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null
                    && account.equals(fragment.getArguments().getString("account_name"))) {
                return fragment.getView();
            }
        }
        return null;
    }

    private static void awaitView(final View page, final int id) throws Exception {
        // Polls until a view with the id exists and is VISIBLE. A null from findViewById counts as
        // not ready yet, not as a failure.
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll measures and lays out the page at exactly 480 by 800 before looking up
                // the view, so the check runs against a freshly laid-out page.
                page.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                page.layout(0, 0, 480, 800);
                View view = page.findViewById(id);
                return view != null && view.getVisibility() == View.VISIBLE;
            }
        });
    }

    private static String text(View page, int id) {
        // The cast throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if no such view exists.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesShowTheAccountsAndASignedOutOneSignsInAgain() throws Exception {
        TestAccounts.signIn(mAccounts, "ma-other", "pw");
        // ma-active is signed in second, and the first assertion expects the pager to open on it.
        TestAccounts.signIn(mAccounts, "ma-active", "pw");
        // The link exists only on the server, so the test waits for the linked-account name view
        // before reading its text.
        mServer.accounts.link("ma-active", "mailbox", "ma-active@mail.example");
        mAccounts.signOut("ma-other", true, 1);

        final ManageAccountsActivity screen = open(new ManageAccountsIntentBuilder(mApp));

        assertEquals("ma-active", screen.mManageAccountViewPager.getCurrentAccount().getUserName());
        View active = page(screen, ManageAccountsDetailsFragment.class, "ma-active");
        assertEquals("ma-active", text(active, R.id.account_txt_name));
        awaitView(active, R.id.yahoo_account_linked_account_name);
        assertEquals("ma-active@mail.example", text(active, R.id.yahoo_account_linked_account_name));
        // the signed-out account's page offers to sign in again, which uses its token
        screen.onItemSelected("ma-other");
        // The page is looked up again after the selection, since the page has to be made before
        // page can return a view.
        View other = page(screen, ManageAccountsDetailsFragment.class, "ma-other");
        awaitView(other, R.id.yahoo_account_btn_signin);
        other.findViewById(R.id.yahoo_account_btn_signin).performClick();
        // The click does not finish the screen by itself in this test, so the test polls for
        // finishing and only then reads the result code and the logged-in state.
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(mAccounts.getAccountSynchronized("ma-other").isLoggedIn());
    }

    @Test
    public void nicknameIsSavedAndWithoutNetworkKept() throws Exception {
        TestAccounts.signIn(mAccounts, "ma-nick", "pw");
        ManageAccountsActivity screen = open(new ManageAccountsIntentBuilder(mApp));
        View details = page(screen, ManageAccountsDetailsFragment.class, "ma-nick");
        final EditText nickname = (EditText) details.findViewById(R.id.yahoo_account_edit_text);

        nickname.requestFocus();
        nickname.setText("Nick");
        // IME_ACTION_DONE on the focused field is what submits the nickname. The test then polls
        // the server until it holds "Nick".
        nickname.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Nick".equals(mServer.accounts.nickname("ma-nick"));
            }
        });
        // without network the change fails and the field goes back
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        nickname.requestFocus();
        nickname.setText("Nack");
        nickname.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Nick".equals(nickname.getText().toString());
            }
        });

        // The server and the local account both keep the first nickname. The latest dialog shows
        // the message AccountErrors gives for codeForServerError(500, 3).
        assertEquals("Nick", mServer.accounts.nickname("ma-nick"));
        assertEquals("Nick", mAccounts.getAccountSynchronized("ma-nick").getNickname());
        assertEquals(AccountErrors.getMessage(mApp, AccountErrors.codeForServerError(500, 3)), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.account_custom_dialog_message)).getText().toString());
    }

    @Test
    public void pictureTakenWithTheCameraIsUploaded() throws Exception {
        TestAccounts.signIn(mAccounts, "ma-avatar", "pw");
        // Read before the change so the wait can spot any new URI. A null before still works,
        // because equals is called on the new value.
        final String before = mAccounts.getAccountSynchronized("ma-avatar").getImageUri();
        // the device's camera app
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // The package manager now resolves ACTION_IMAGE_CAPTURE to this made-up camera activity,
        // so a query for a camera app finds one.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ManageAccountsActivity screen = open(new ManageAccountsIntentBuilder(mApp));

        // Tapping the avatar shows a chooser dialog. Its first item is expected to start the
        // capture intent, as the action assertion checks.
        page(screen, ManageAccountsAvatarFragment.class, "ma-avatar").findViewById(R.id.account_img_avatar).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(0);
        ShadowActivity.IntentForResult photo = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
        Bitmap taken = Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888);
        taken.eraseColor(Color.RED);
        // The result carries a 500 by 400 red bitmap under the "data" extra. The upload is then
        // awaited by polling the stored image URI until it changes.
        shadowOf(screen).receiveResult(photo.intent, Activity.RESULT_OK, new Intent().putExtra("data", taken));
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String now = mAccounts.getAccountSynchronized("ma-avatar").getImageUri();
                return now != null && !now.equals(before);
            }
        });

        assertNotEquals(before, mAccounts.getAccountSynchronized("ma-avatar").getImageUri());
    }

    @Test
    public void removingTheLastAccountDismissesTheScreen() throws Exception {
        // The yid that signIn returns is the key used here for both the page lookup and the
        // account store.
        final String yid = TestAccounts.signIn(mAccounts, "ma-remove", "pw");
        // The test expects this screen to finish with result code 1 once its only account is
        // removed.
        final ManageAccountsActivity screen = open(new ManageAccountsIntentBuilder(mApp).setDismissActivityWhenNoAccounts());
        View details = page(screen, ManageAccountsDetailsFragment.class, yid);
        awaitView(details, R.id.account_remove_link);

        details.findViewById(R.id.account_remove_link).performClick();
        // Button two of the custom confirmation dialog confirms the removal.
        ShadowDialog.getLatestDialog().findViewById(R.id.account_custom_dialog_button_two).performClick();
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });

        assertEquals(1, shadowOf(screen).getResultCode());
        // The account stays in the store after removal but reports not logged in.
        assertTrue(!mAccounts.getAccountSynchronized(yid).isLoggedIn());
    }

    @Test
    public void removingOneOfTwoAccountsShowsTheOther() throws Exception {
        final String yid = TestAccounts.signIn(mAccounts, "ma-goes", "pw");
        TestAccounts.signIn(mAccounts, "ma-stays", "pw");
        final ManageAccountsActivity screen = open(new ManageAccountsIntentBuilder(mApp));
        // the page after the active account's
        screen.onItemSelected(yid);
        // After the removal the test expects the pager to land on ma-stays, the account that
        // remains.
        View details = page(screen, ManageAccountsDetailsFragment.class, yid);
        awaitView(details, R.id.account_remove_link);

        details.findViewById(R.id.account_remove_link).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.account_custom_dialog_button_two).performClick();
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll lets 100 ms of virtual time pass on the main looper, so posts delayed
                // by up to that much run. The wait ends once no details page for ma-goes has a
                // view.
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                return page(screen, ManageAccountsDetailsFragment.class, yid) == null;
            }
        });

        // The screen was opened without setDismissActivityWhenNoAccounts and one account remains,
        // so it must stay open.
        assertFalse(screen.isFinishing());
        assertFalse(mAccounts.getAccountSynchronized(yid).isLoggedIn());
        assertEquals("ma-stays", screen.mManageAccountViewPager.getCurrentAccount().getUserName());
        assertEquals("ma-stays", text(page(screen, ManageAccountsDetailsFragment.class, "ma-stays"), R.id.account_txt_name));
    }

    @Test
    public void addAccountPageOpensTheWebSignInAndCreateTheSignUp() throws Exception {
        TestAccounts.signIn(mAccounts, "ma-add", "pw");
        ManageAccountsActivity screen = open(new ManageAccountsIntentBuilder(mApp));

        View add = null;
        // The loop keeps the last matching fragment. If none exists, add stays null and the click
        // below throws NullPointerException.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ManageAccountsAddAccountDetailsFragment) {
                add = fragment.getView();
            }
        }
        add.findViewById(R.id.yahoo_account_txt_add_account).performClick();
        // The sign-in start is popped before the second click, so each pop returns the start made
        // by the click just before it.
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        add.findViewById(R.id.yahoo_account_txt_create_account).performClick();
        ShadowActivity.IntentForResult signUp = shadowOf(screen).getNextStartedActivityForResult();

        assertEquals(921, signIn.requestCode);
        assertEquals(SignInWebActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(922, signUp.requestCode);
        assertEquals(SignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
        // Returning RESULT_OK with an account_yid from request 921 finishes the screen inside
        // receiveResult. That is why the assertions follow with no wait.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("account_yid", "ma-new"));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
