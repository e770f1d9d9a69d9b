/*
 * Tests the feedback screen end to end: setUp resets the FeedbackManager singleton's options,
 * shows a plain activity split black and white, and attaches it with a product key, and
 * openScreen() starts UserFeedbackActivity from the intent the manager fires. Each test fills in
 * the screen, presses send, and reads the multipart submission StandInServer's feedback endpoint
 * received, found by its description text. Uploads and screenshot work finish off the test thread,
 * so the helpers poll with short sleeps and main-looper idling.
 */
package com.yahoo.mobile.client.android.libs.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.yahoo.mobile.client.android.snoopy.YIDCookie;
import com.yahoo.mobile.client.share.logging.Log;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.FeedbackReports;
import standin.StandInServer;

/**
 * The feedback screen from FeedbackManager.startFeedback(): the comment sent to the feedback
 * stand-in with the logs, or with the blurred screenshot, and the sender address it checks.
 */
@RunWith(RobolectricTestRunner.class)
public class UserFeedbackFragmentTest {

    private StandInServer mServer;
    private Activity mApp;

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start();
        // Log must be initialized with the application for its lines to appear in the logs.txt
        // part.
        Log.Initialize(RuntimeEnvironment.getApplication());
        // FeedbackManager is a singleton shared by all tests, so every option a test may change is
        // set back here.
        FeedbackManager manager = FeedbackManager.getInstance();
        manager.setIsDogfood(false);
        manager.setIncludeLogs(true);
        manager.setEnableScreenshot(false);
        manager.setUserList(null);
        manager.setTagList(null);
        manager.setSelectedUserId(null);

        // The app's screen: black on its left half, white on its right.
        mApp = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout content = new LinearLayout(mApp);
        // Width 0 with weight 1 on each block splits the screen into equal halves, giving a sharp
        // black-to-white edge at its centre for the screenshot checks.
        content.addView(block(Color.BLACK), new LinearLayout.LayoutParams(0, -1, 1));
        content.addView(block(Color.WHITE), new LinearLayout.LayoutParams(0, -1, 1));
        mApp.setContentView(content);
        // This key comes back as the submission's product field.
        manager.attachActivity(mApp, false, "feedback-test-key");
    }

    @Test
    public void commentIsSentWithTheLogsAndTheScreenCloses() throws Exception {
        Activity screen = openScreen();
        // Logged after the screen opened, so finding it in logs.txt shows the logs are gathered at
        // send time.
        Log.i("FeedbackTest", "before the feedback");
        ((EditText) screen.findViewById(R.id.comments)).setText("The bots answer fast");
        screen.findViewById(R.id.feedback_send_button).performClick();
        assertTrue(screen.isFinishing());

        FeedbackReports.Submission sent = awaitFeedback("The bots answer fast");
        assertEquals("feedback-test-key", sent.text("product"));
        assertEquals(Build.VERSION.RELEASE, sent.text("platform"));
        assertEquals("1.0 (1)", sent.text("version"));
        // With no sender chosen, the email field reads Anonymous.
        assertEquals("Anonymous", sent.text("email"));
        assertTrue(sent.text("logs.txt"), sent.text("logs.txt").contains("I/FeedbackTest: before the feedback"));
        assertNull(sent.part("screenshot.png"));
        // The upload carries the cached B cookie as its cookie.
        assertEquals("B=" + YIDCookie.getCachedBcookie(), sent.cookie);
        assertEquals("Thank you for your feedback!", awaitToast());
    }

    @Test
    public void blurredScreenshotIsSentWithoutLogsWhenTheAppTurnsThemOff() throws Exception {
        FeedbackManager.getInstance().setIncludeLogs(false);
        FeedbackManager.getInstance().setEnableScreenshot(true);
        Activity screen = openScreen();
        // With logs turned off, the option to include system info is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.includeSystemInfo).getVisibility());

        // Runs 150 ms of main-looper work so the screenshot preview is set before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        ImageView preview = (ImageView) screen.findViewById(R.id.screenshot);
        Bitmap shot = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        int edge = shot.getWidth() / 2;
        int y = shot.getHeight() / 2;
        // 30 px either side of the centre must keep the app's own black and white, so the preview
        // is an unblurred copy of the screen.
        assertEquals(Color.BLACK, shot.getPixel(edge - 30, y));
        assertEquals(Color.WHITE, shot.getPixel(edge + 30, y));

        ((SwitchCompat) screen.findViewById(R.id.blurScreenshot).findViewById(R.id.settings_toggle)).setChecked(true);
        Bitmap blurred = shot;
        // Polls up to 200 times, 10 ms apart, until the preview holds a different bitmap object,
        // the one the blur produced.
        for (int i = 0; i < 200 && blurred == shot; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            blurred = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        }
        int grey = blurred.getPixel(edge, y);
        // At the edge the blur mixes black and white, so the red channel must sit strictly between
        // 40 and 215 rather than at 0 or 255.
        assertTrue(Integer.toHexString(grey), Color.red(grey) > 40 && Color.red(grey) < 215);
        // The unblurred bitmap must be unchanged, so the blur wrote into a new one.
        assertEquals(Color.BLACK, shot.getPixel(edge - 30, y));

        ((EditText) screen.findViewById(R.id.comments)).setText("Look at this");
        screen.findViewById(R.id.feedback_send_button).performClick();

        FeedbackReports.Submission sent = awaitFeedback("Look at this");
        assertNull(sent.part("logs.txt"));
        FeedbackReports.Part png = sent.part("screenshot.png");
        assertEquals("image/png", png.contentType);
        Bitmap received = android.graphics.BitmapFactory.decodeByteArray(png.body, 0, png.body.length);
        // PNG is lossless, so the received image must match the blurred preview in width and in
        // the edge pixel, showing the blurred image was sent.
        assertEquals(blurred.getWidth(), received.getWidth());
        assertEquals(grey, received.getPixel(edge, y));
    }

    @Test
    public void typedSenderMustBeAValidAddress() throws Exception {
        Activity screen = openScreen();
        Spinner from = (Spinner) screen.findViewById(R.id.by_id);
        // The last spinner entry reveals a field for a typed address.
        from.setSelection(from.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        EditText address = (EditText) screen.findViewById(R.id.etEmailId);
        assertEquals(View.VISIBLE, address.getVisibility());
        ((EditText) screen.findViewById(R.id.comments)).setText("From me");

        int before = mServer.feedback.received().size();
        screen.findViewById(R.id.feedback_send_button).performClick();
        // An empty address is refused with a toast, and the screen stays open.
        assertEquals("Please enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        address.setText("me@example.com");
        address.clearFocus();
        screen.findViewById(R.id.feedback_send_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("me@example.com", awaitFeedback("From me").text("email"));
        // Exactly one submission more than before, so the refused send uploaded nothing.
        assertEquals(before + 1, mServer.feedback.received().size());
    }

    /** Starts the screen as the app's settings do, and shows it. */
    private Activity openScreen() {
        FeedbackManager.getInstance().startFeedback();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(UserFeedbackActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is passed on so the screen gets whatever the manager put in it.
        Activity screen = Robolectric.buildActivity(UserFeedbackActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private View block(int color) {
        View view = new View(mApp);
        view.setBackgroundColor(color);
        return view;
    }

    /**
     * Polls about 5 s, 500 rounds of 10 ms, for an upload whose description part matches, then
     * fails.
     */
    private FeedbackReports.Submission awaitFeedback(String description) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            List<FeedbackReports.Submission> received = mServer.feedback.received();
            for (FeedbackReports.Submission submission : received) {
                if (description.equals(submission.text("description"))) {
                    return submission;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No feedback \"" + description + "\" received");
    }

    private String awaitToast() throws InterruptedException {
        // Waits up to 5 s for any toast, idling the main looper each round; returns null if none
        // appeared.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
