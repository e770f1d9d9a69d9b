/*
 * Drives the launcher activity under Robolectric. One test pages through its two welcome pages,
 * presses the get-started button, completes the account SDK's web sign-in and waits until a
 * PrestoMainActivity start is recorded. The other test opens the activity with the account_switch
 * extra after an earlier sign-in, then checks that it stays open and starts no main screen.
 * Robolectric only records started activities, so the tests drain those records themselves.
 * TestHost.await keeps the main looper and the recorded services running while the sign-in
 * finishes on other threads.
 */
package com.yahoo.presto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.TestAccounts;
import com.yahoo.presto.utils.AccountUtils;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher: the welcome pages and "Get started" signing in through the account SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class PrestoSignInActivityTest {

    @Test
    public void getStartedSignsInAndOpensTheMainScreen() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        PrestoSignInActivity welcome = Robolectric.buildActivity(PrestoSignInActivity.class).setup().get();
        // Runs the posts queued during setup, so the pager and radio group show the first page
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pages = (ViewPager) welcome.findViewById(R.id.signinViewPager);
        assertEquals(2, pages.getAdapter().getCount());
        pages.setCurrentItem(1);
        // The radio group must follow the pager: moving to the second page checks the second
        // button.
        assertEquals(R.id.radioBtnTwo, ((RadioGroup) welcome.findViewById(R.id.signinRadioGroup)).getCheckedRadioButtonId());

        welcome.findViewById(R.id.signinGetStartedButton).performClick();
        // The click's recorded activity start is the SDK's sign-in flow, which TestAccounts
        // finishes with a form posted for these credentials.
        TestAccounts.completeWebSignIn(shadowOf(welcome).getNextStartedActivity(),
                TestAccounts.postSignInForm("welcome", "secret"));
        // A one-element array lets the anonymous Callable store the intent it finds, since
        // captured locals must be effectively final.
        final Intent[] main = new Intent[1];
        TestHost.await("the main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next;
                // Drains the application's recorded starts and skips other activities until the
                // main screen appears; starts recorded later are read on the next poll.
                while (main[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null) {
                    if (PrestoMainActivity.class.getName().equals(next.getComponent().getClassName())) {
                        main[0] = next;
                    }
                }
                return main[0] != null;
            }
        });
        // The account the SDK made active must also be stored as the app's last active user.
        String yid = AccountManager.getInstance(app).getCurrentActiveAccount();
        assertEquals(yid, AccountUtils.getLastActiveUserYID(app));
        assertTrue(welcome.isFinishing());
        // The main screen's intent must carry presto:source set to signing.
        assertEquals("signing", main[0].getStringExtra("presto:source"));
    }

    @Test
    public void anAccountSwitchSignsInAgainAndOpensNoMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Signs in first, so an account already exists when the switch flow opens the screen.
        TestHost.signIn("switcher");
        PrestoSignInActivity welcome = Robolectric.buildActivity(PrestoSignInActivity.class,
                new Intent(app, PrestoSignInActivity.class).putExtra("account_switch", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The screen stays open on a switch.
        assertFalse(welcome.isFinishing());
        Intent next;
        // Checks every recorded start; none may be the main screen, and an empty queue passes.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            assertNotEquals(PrestoMainActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
