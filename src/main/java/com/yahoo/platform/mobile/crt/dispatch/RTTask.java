package com.yahoo.platform.mobile.crt.dispatch;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.RTGroup;
import com.yahoo.platform.mobile.crt.RTObject;

import java.lang.ref.WeakReference;

/**
 * A unit of work bound to an {@link RTObject} and run by the {@link RTDispatcher}.
 */
public abstract class RTTask {

    /**
     * Weak, so a pending task does not keep its target alive; a collected target makes the task be
     * skipped.
     */
    public WeakReference<RTObject> mTarget;
    public RTDomain mDomain;
    public RTGroup mGroup;

    /**
     * initParams runs inside this constructor, before the subclass fields are initialized.
     */
    public RTTask(RTObject target, Object... para) {
        mTarget = new WeakReference<RTObject>(target);
        initParams(para);

        mDomain = null;
        mGroup = null;
    }

    /**
     * to initialize the task with the specified parameters
     *
     * @param para the parameters to initialize the task
     */
    protected void initParams(Object ... para) {
        // empty
    }

    /**
     * The text depends on mDomain, so it stays null until the task is dispatched.
     */
    @Override
    public String toString() {
        return "RTTask:@" + mDomain;
    }

    public abstract void run();
}
