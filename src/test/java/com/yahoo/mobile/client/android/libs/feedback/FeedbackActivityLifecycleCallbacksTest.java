/*
 * Registers FeedbackActivityLifecycleCallbacks on the Robolectric application with an options map,
 * then drives a plain Activity through its lifecycle to check what happens on resume and pause.
 * register() chooses between the floating button and shake detection, and shake() feeds
 * accelerometer readings straight to the registered sensor listeners. tearDown unregisters the
 * callbacks so a later test's activities are not handled by a second set.
 */
package com.yahoo.mobile.client.android.libs.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The callbacks the app registers: each resumed activity is attached to FeedbackManager, and the
 * floating button or a shake opens the feedback screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityLifecycleCallbacksTest {

    private Application mApplication;
    private FeedbackActivityLifecycleCallbacks mCallbacks;

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mApplication.unregisterActivityLifecycleCallbacks(mCallbacks);
    }

    @Test
    public void resumedActivityIsAttachedAndItsFloatingButtonOpensTheScreen() {
        register(true, false);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // After setup() resumes the activity, FeedbackManager must point at it and carry the key
        // given to register() as its product id.
        assertSame(activity, FeedbackManager.getInstance().getActivity());
        assertEquals("flurry-key", FeedbackManager.getInstance().getProductId());

        View button = activity.findViewById(R.id.feedback_round_button);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Advances the main looper past the double-tap timeout plus 50 ms, so any click handling
        // delayed by up to that timeout has run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserFeedbackActivity.class.getName(), started.getComponent().getClassName());

        controller.pause();
        // Pausing must remove the button from the activity's views.
        assertNull(activity.findViewById(R.id.feedback_round_button));
    }

    @Test
    public void shakeOpensTheScreenOnceWhileTheActivityIsResumed() {
        SensorManager sensors = (SensorManager) mApplication.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before register(), so it exists when the callbacks ask the
        // SensorManager for one.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        register(false, true);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertNull(controller.get().findViewById(R.id.feedback_round_button));

        // A resting reading, gravity alone on z at about 9.81 m/s², must not count as a shake.
        shake(sensors, 0f, 0f, SensorManager.GRAVITY_EARTH);
        assertNull(shadowOf(mApplication).getNextStartedActivity());

        // This reading has magnitude sqrt(20² + 25²) ≈ 32 m/s², over three times gravity, and must
        // open the screen; the start is read from the application and carries
        // FLAG_ACTIVITY_NEW_TASK, as a start from a non-activity context needs.
        shake(sensors, 0f, 20f, 25f);
        Intent started = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(UserFeedbackActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // A stronger reading of about 42 m/s² while still resumed opens nothing more: one screen
        // per resume.
        shake(sensors, 0f, 30f, 30f);
        assertNull(shadowOf(mApplication).getNextStartedActivity());

        controller.pause();
        // Pause and resume re-arm detection, so the next hard shake opens the screen again.
        controller.resume();
        shake(sensors, 0f, 0f, 80f);
        assertNotNull(shadowOf(mApplication).getNextStartedActivity());
        controller.pause();
    }

    private void register(boolean floatingButton, boolean shake) {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("ShowFloatingActionButton", floatingButton);
        options.put("EnableShakeNBake", shake);
        mCallbacks = new FeedbackActivityLifecycleCallbacks(mApplication, "flurry-key", options);
        mApplication.registerActivityLifecycleCallbacks(mCallbacks);
    }

    private static void shake(SensorManager sensors, float x, float y, float z) {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
    }
}
