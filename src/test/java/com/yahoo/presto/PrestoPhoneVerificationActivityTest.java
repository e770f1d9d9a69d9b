/*
 * Checks that PrestoPhoneVerificationActivity sends a code for the phone number it is given,
 * refuses a wrong code and accepts the right one. The conversation is built locally with a fixed
 * id and is never created on the server. The test reads the code the server holds for the user and
 * number, and first enters a code certain to differ. It waits for the refusal message under the
 * snackbarlocation view, then enters the real code. It then waits for the screen to finish after
 * starting PrestoAddContactsActivity with the same conversation.
 */
package com.yahoo.presto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.yahoo.presto.data.PrestoConversation;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PrestoPhoneVerificationActivityTest {

    @Test
    public void theCodeSentToThePhoneLetsTheUserAddPeople() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final StandInServer server = StandInServer.start();
        final String yid = TestHost.signIn("phone-verifier");
        PrestoConversation chat = new PrestoConversation();
        chat.setConversationId("c-verify");
        chat.setUserId(yid);

        final PrestoPhoneVerificationActivity verify = Robolectric.buildActivity(PrestoPhoneVerificationActivity.class,
                new Intent(app, PrestoPhoneVerificationActivity.class).putExtra("phone_number", "+1 650-253-0000")
                        .putExtra("conversation", chat)).setup().get();
        TestHost.await("the code sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The code is looked up by the user and the number's digits alone, so "+1
                // 650-253-0000" is asked for as "16502530000".
                return server.app.verificationCode(yid, "16502530000") != null;
            }
        });
        String code = server.app.verificationCode(yid, "16502530000");
        final ViewGroup screen = (ViewGroup) verify.findViewById(R.id.snackbarlocation);
        EditText codeField = (EditText) verify.findViewById(R.id.codeEditText);

        // The wrong code is chosen to differ from the real one whatever it is: a real "111111"
        // gets "222222", and anything else gets "111111".
        codeField.setText(code.equals("111111") ? "222222" : "111111");
        verify.findViewById(R.id.nextButton).performClick();
        TestHost.await("the wrong code refused", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(screen, "We were unable to validate the code");
            }
        });
        // A refused code must keep the user on the screen.
        assertFalse(verify.isFinishing());

        codeField.setText(code);
        verify.findViewById(R.id.nextButton).performClick();
        TestHost.await("the right code taken", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return verify.isFinishing();
            }
        });
        Intent add = shadowOf(verify).getNextStartedActivity();
        assertEquals(PrestoAddContactsActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("c-verify", ((PrestoConversation) add.getParcelableExtra("conversation")).getConversationId());
    }

    /**
     * Searches the view tree depth first for a TextView whose text starts with the given text, and
     * reports whether that view is on screen. A match that is not shown gives false for that
     * branch only, so the search goes on through its siblings. A view that is neither a matching
     * TextView nor a group gives false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
