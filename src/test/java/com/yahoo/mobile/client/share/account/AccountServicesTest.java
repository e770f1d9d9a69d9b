/*
 * Drives a signed-in account's service calls under Robolectric against the local test server; each
 * test signs in its own login through the signIn helper. Asynchronous listeners write their
 * outcome into the mResult array, with failures usually written as a "failed <code>" string.
 * awaitResult polls until slot 0 is non-null, so tests that wait twice set slot 0 back to null
 * first. Assertions then compare the listener's result with the server's side, read through
 * mServer.accounts and the recorded requests. They also compare it with the account the manager
 * now returns.
 */
package com.yahoo.mobile.client.share.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import com.yahoo.mobile.client.share.account.model.AccountInfoGroup;
import com.yahoo.mobile.client.share.account.model.LinkedAccount;
import com.yahoo.mobile.client.share.account.model.UserProfile;
import com.yahoo.mobile.client.share.accountmanager.IUpdateProfileImageListener;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * A signed-in account's calls to the sign-in stand-in's services: profile, linked accounts,
 * account info groups, legal links and pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest {

    private Application mApp;
    private StandInServer mServer;
    private AccountManager mAccountManager;
    /**
     * JUnit makes a new instance per test, so both slots start null; slot 0 takes whatever a
     * listener delivered, and slot 1 is never written and is only checked to be still null.
     */
    private final Object[] mResult = new Object[2];

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = StandInServer.start();
        TestAccounts.forgetSdk();
        mAccountManager = AccountManager.getInstance(mApp);
    }

    /**
     * Signs the login in with password pw and returns the manager's account for the resulting yid,
     * cast to AccountManager.Account for the methods the tests call on it.
     */
    private AccountManager.Account signIn(String login) throws Exception {
        return (AccountManager.Account) mAccountManager.getAccountSynchronized(
                TestAccounts.signIn(mAccountManager, login, "pw"));
    }

    @Test
    public void profileIsLoadedAtSignInAndTheNicknameSaved() throws Exception {
        AccountManager.Account account = signIn("profile");
        assertNotNull(account.getGUID());
        assertEquals("profile", account.getNickname());
        // The profile loaded at sign-in gives a GUID, a nickname equal to the login, and an image
        // URI under the profile image path.
        assertTrue(account.getImageUri().startsWith("https://ws.progrss.yahoo.com/progrss/v1/image/"));

        account.updateUserProfile(new UserProfile.Builder().setNickname("Pro").build(), new IAccountUpdateProfileListener() {
            @Override
            public void onSuccess() {
                mResult[0] = "saved";
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                mResult[0] = "failed " + errorCode;
            }
        });
        awaitResult();

        assertEquals("saved", mResult[0]);
        // The new nickname must reach both the server's record and the manager's copy of the
        // account.
        assertEquals("Pro", mServer.accounts.nickname("profile"));
        assertEquals("Pro", mAccountManager.getAccountSynchronized("profile").getNickname());
    }

    @Test
    public void uploadedPictureIsStoredAndLoadsBack() throws Exception {
        AccountManager.Account account = signIn("picture");
        // Kept so the check below can show that the upload changed the URI.
        String firstPicture = account.getImageUri();

        // Uploads a 200 by 100 bitmap; onSuccess receives the new image URL.
        account.updateProfileImage(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), new IUpdateProfileImageListener() {
            @Override
            public void onSuccess(String imageUrl) {
                mResult[0] = imageUrl;
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                mResult[0] = "failed " + errorCode;
            }
        });
        awaitResult();

        String uploaded = (String) mResult[0];
        assertTrue(uploaded, uploaded.startsWith("https://ws.progrss.yahoo.com/progrss/v1/image/"));
        assertFalse(uploaded.equals(firstPicture));
        assertEquals(uploaded, mAccountManager.getAccountSynchronized("picture").getImageUri());
        // Cleared before the second wait, or awaitResult would return at once on the URL still
        // stored there.
        mResult[0] = null;
        mAccountManager.getImageLoader().loadImage(uploaded, new IAccountImageLoaderListener() {
            @Override
            public void complete(Bitmap bitmap) {
                // A null bitmap is stored as "none", so slot 0 still turns non-null and the wait
                // ends.
                mResult[0] = bitmap == null ? "none" : bitmap;
            }
        });
        awaitResult();
        assertTrue(mResult[0] instanceof Bitmap);
    }

    @Test
    public void imageLoadDeliversTheProfilePictureOrNull() throws Exception {
        AccountManager.Account account = signIn("image");

        mAccountManager.getImageLoader().loadImage(account.getImageUri(), new IAccountImageLoaderListener() {
            @Override
            public void complete(Bitmap bitmap) {
                mResult[0] = bitmap == null ? "none" : bitmap;
            }
        });
        awaitResult();
        // The picture served for a new account decodes to a bitmap 64 pixels wide.
        assertEquals(64, ((Bitmap) mResult[0]).getWidth());

        mResult[0] = null;
        // A URL with no stored image behind it must complete with null, stored as "none".
        mAccountManager.getImageLoader().loadImage("https://ws.progrss.yahoo.com/progrss/v1/image/missing",
                new IAccountImageLoaderListener() {
                    @Override
                    public void complete(Bitmap bitmap) {
                        mResult[0] = bitmap == null ? "none" : bitmap;
                    }
                });
        awaitResult();
        assertEquals("none", mResult[0]);
    }

    @Test
    public void linkedAccountsAreListedAndUnlinked() throws Exception {
        final AccountManager.Account account = signIn("linked");
        // Links are added on the server after sign-in; one listener serves both the list calls and
        // the unlink call below.
        mServer.accounts.link("linked", "mailbox", "box@example.com");
        mServer.accounts.link("linked", "social", "friend@example.com");
        LinkedAccountsListener listener = new LinkedAccountsListener() {
            @Override
            public void onSuccess(String accountName, List<LinkedAccount> linkedAccountList) {
                mResult[0] = linkedAccountList;
            }

            @Override
            public void onFailure(int errCode) {
                mResult[0] = "failed " + errCode;
            }
        };

        account.requestLinkedAccounts(listener);
        awaitResult();
        @SuppressWarnings("unchecked")
        List<LinkedAccount> linked = (List<LinkedAccount>) mResult[0];
        assertEquals(2, linked.size());
        // Takes whichever linked account has getType 0, and the next line checks it is the mailbox
        // one, so the list order is not relied on.
        LinkedAccount mailbox = linked.get(0).getType() == 0 ? linked.get(0) : linked.get(1);
        assertEquals("box@example.com", mailbox.getEmail());

        mResult[0] = null;
        account.unlinkLinkedAccount(mailbox, listener);
        awaitResult();
        // The unlink callback already returns the one remaining account, and a fresh request
        // confirms the server kept the change.
        assertEquals(1, ((List<?>) mResult[0]).size());
        mResult[0] = null;
        account.requestLinkedAccounts(listener);
        awaitResult();
        assertEquals(1, ((List<?>) mResult[0]).size());
        // the unlink reaches the app as a local broadcast, relayed by the manifest receiver
        boolean relayed = false;
        // relayed becomes true if any broadcast has the unlinked action and the mailbox's email.
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            relayed |= "com.yahoo.android.account.unlinked".equals(intent.getAction())
                    && "box@example.com".equals(intent.getStringExtra("accountEmail"));
        }
        assertTrue(relayed);
    }

    @Test
    public void accountInfoRefreshesExpiredCookiesOnceAndRetries() throws Exception {
        AccountManager.Account account = signIn("info");
        String oldCookie = account.getYCookie();
        // The token is kept to find the refresh request, and the old cookie to show it was
        // replaced.
        String token = account.getToken();
        mServer.accounts.expireSessions("info");

        // The task is built for the account's yid and started with execute; its listener stores
        // the groups or a failed code.
        new FetchAccountInfoItemsTask.Builder(mApp).setYid(account.getYID()).setListener(new FetchAccountInfoItemsTask.Listener() {
            @Override
            public void onSuccess(List<AccountInfoGroup> items) {
                mResult[0] = items;
            }

            @Override
            public void onFailure(int code, String description) {
                mResult[0] = "failed " + code;
            }
        }).build().execute();
        awaitResult();

        @SuppressWarnings("unchecked")
        List<AccountInfoGroup> groups = (List<AccountInfoGroup>) mResult[0];
        // The first group's title and first item's description come from the server's data for
        // this login.
        assertEquals("Personal info", groups.get(0).getTitle());
        assertEquals("info", groups.get(0).getItems().get(0).getDescription());
        assertFalse(oldCookie.equals(((AccountManager.Account) mAccountManager.getAccountSynchronized("info")).getYCookie()));
        // one refresh with the token; the groups came with the new cookies
        int refreshes = 0;
        String lastGroupsCookie = null;
        for (StandInServer.Request request : mServer.received("login.yahoo.com")) {
            // Counts credentials requests whose body holds the token, while remembering the Cookie
            // header of the last groups request.
            refreshes += "/auth/2.0/credentials".equals(request.path)
                    && new String(request.body, "UTF-8").contains("\"token\":\"" + token) ? 1 : 0;
            lastGroupsCookie = "/account/nav/groups".equals(request.path) ? request.header("Cookie") : lastGroupsCookie;
        }
        assertEquals(1, refreshes);
        // Splitting on ; keeps only the old cookie's leading name=value, which must be absent from
        // the retried groups request.
        assertFalse(lastGroupsCookie.contains(oldCookie.split(";")[0]));
    }

    @Test
    public void accountInfoFailsWhenTheRefreshIsRefused() throws Exception {
        AccountManager.Account account = signIn("info-refused");
        mServer.accounts.expireSessions("info-refused");
        // With sessions expired and tokens revoked, the refresh is refused and the task must fail.
        mServer.accounts.revokeTokens("info-refused");

        new FetchAccountInfoItemsTask.Builder(mApp).setYid(account.getYID()).setListener(new FetchAccountInfoItemsTask.Listener() {
            @Override
            public void onSuccess(List<AccountInfoGroup> items) {
                mResult[0] = items;
            }

            @Override
            public void onFailure(int code, String description) {
                // The code is boxed as an Integer, so the assertion below compares it with 200
                // directly.
                mResult[0] = code;
            }
        }).build().execute();
        awaitResult();

        assertEquals(200, mResult[0]);
    }

    @Test
    public void legalLinksComeInTheDeviceLanguage() throws Exception {
        AccountManager.Account account = signIn("legal");

        new FetchLegalLinksTask.Builder(mApp).setYid(account.getYID()).setListener(new FetchLegalLinksTask.Listener() {
            @Override
            public void onSuccess(FetchLegalLinksTask.LegalLinks legalLinks) {
                mResult[0] = legalLinks;
            }

            @Override
            public void onFailure(int errorCode, String englishError) {
                mResult[0] = "failed " + errorCode;
            }
        }).build().execute();
        awaitResult();

        FetchLegalLinksTask.LegalLinks links = (FetchLegalLinksTask.LegalLinks) mResult[0];
        // Both links carry lang=en-US, which matches Robolectric's default locale.
        assertEquals("https://legalredirect.yahoo.com/utos?lang=en-US", links.termsLink);
        assertEquals("https://legalredirect.yahoo.com/privacy?lang=en-US", links.privacyLink);
        assertNull(mResult[1]);
    }

    /**
     * Polls through TestAccounts.await until mResult slot 0 is non-null; a caller that waits again
     * must clear that slot first.
     */
    private void awaitResult() throws Exception {
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mResult[0] != null;
            }
        });
    }
}
