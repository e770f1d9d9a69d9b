package com.flurry.android.impl.core.session;

import java.util.Timer;
import java.util.TimerTask;

/**
 * All state changes go through this object's monitor. The task's stopTimer also locks it.
 */
class FlurrySessionTimer {
    private       Timer         timer;
    private       EndSessionTask timerTask;

    /**
     * Kicks off new timer with timeout schedule for given time. Also cancels existing timer if needed.
     * @param aTimeToSchedule delay in milliseconds before the timer fires
     */
    public synchronized void startTimer(long aTimeToSchedule) {
        if (isTimerStarted()) {
            stopTimer();
        }

        // A fresh Timer is created on each start because a cancelled Timer rejects further
        // scheduling.
        timer = new Timer("FlurrySessionTimer");
        timerTask = new EndSessionTask();
        timer.schedule(timerTask, aTimeToSchedule);
    }

    /**
     * Stops timer if timer is not empty
     */
    public synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timerTask = null;
    }

    /**
     * @return true if timer is not null, false otherwise
     */
    public boolean isTimerStarted() {
        return timer != null;
    }

    /**
     * Task that is called when timer is fired. Issues FlurrySessionTimerEvent.
     */
    private class EndSessionTask extends TimerTask {

        @Override
        public void run() {
            // State is cleared before posting, so isTimerStarted reads false while the event is
            // handled. Cancelling from inside the task still lets this run finish.
            stopTimer();
            FlurrySessionTimerEvent timerEvent = new FlurrySessionTimerEvent();
            timerEvent.post();
        }
    }
}
