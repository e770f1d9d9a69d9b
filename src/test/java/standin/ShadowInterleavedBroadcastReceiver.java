package standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * The host's part: Robolectric keeps one instance per manifest receiver (the system makes one per
 * broadcast) and gives an ordered broadcast its pending result when it is sent, a plain one when it
 * runs. So a plain broadcast that runs while an ordered one waits for the same receiver takes the
 * ordered one's result. Each delivery gets back its own: a plain one the result set just before it,
 * an ordered one the oldest ordered result not yet delivered. An ordered broadcast may be sent from
 * another thread while a delivery runs, so its result is only queued then: the delivery's own
 * result stays the one it finishes.
 */
@Implements(BroadcastReceiver.class)
public class ShadowInterleavedBroadcastReceiver extends ShadowBroadcastReceiver {

    @RealObject
    private BroadcastReceiver mReceiver;

    /**
     * Results set but not yet taken by a delivery, oldest first; ordered ones may be added from
     * other threads, so every access holds this list's lock.
     */
    private final LinkedList<BroadcastReceiver.PendingResult> mWaiting = new LinkedList<BroadcastReceiver.PendingResult>();

    @Implementation
    protected void setPendingResult(BroadcastReceiver.PendingResult result) {
        synchronized (mWaiting) {
            // A null result is not queued; a delivery that finds nothing waiting runs with none.
            if (result != null) {
                mWaiting.add(result);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        BroadcastReceiver.PendingResult own = null;
        synchronized (mWaiting) {
            // A plain result is set on the delivering thread just before its delivery, while ordered
            // ones may be set from any thread when sent: a waiting plain result is this delivery's.
            for (BroadcastReceiver.PendingResult waiting : mWaiting) {
                // The loop runs to the end, so of several plain results the newest wins.
                if (!isOrdered(waiting)) {
                    own = waiting;
                }
            }
            if (own == null && !mWaiting.isEmpty()) {
                own = mWaiting.getFirst();
            }
            // Removes only the taken result; with the list empty, own is null and nothing changes.
            mWaiting.remove(own);
        }
        // Set before super.onReceive so the receiver's own code sees this delivery's result.
        setField(own);
        super.onReceive(context, intent, abort);
    }

    private static boolean isOrdered(BroadcastReceiver.PendingResult result) {
        try {
            // Reads platform fields by their private names; if one is renamed, every delivery
            // fails with IllegalStateException.
            Field ordered = BroadcastReceiver.PendingResult.class.getDeclaredField("mOrderedHint");
            ordered.setAccessible(true);
            return ordered.getBoolean(result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setField(BroadcastReceiver.PendingResult result) {
        try {
            Field pending = BroadcastReceiver.class.getDeclaredField("mPendingResult");
            pending.setAccessible(true);
            pending.set(mReceiver, result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
