package com.yahoo.platform.mobile.crt.dispatch;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.RTObject;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * The class <code>RTTaskQueue</code> is a concrete class to be used for the dispatcher.
 */
class RTTaskQueue {

    public RTDomain mDomain;

    /**
     * Construct an RTTaskQueue with a specified RTObject <code>rtObject</code>.
     *
     * @param rtObject
     *            an RTObject to be executed in the thread.
     */
    RTTaskQueue(RTDomain domain, RTObject rtObject) {
        mDomain = domain;
        mRTObject = new WeakReference<RTObject>(rtObject);
        mTaskList = new LinkedList<RTTask>();
    }

    /**
     * Get the size of the TaskQueue.
     *
     * @return Current Size of the TaskQueue
     */
    public int getSize() {
        return mTaskList.size();
    }

    /**
     * Append a task to the end of the queue.
     *
     * @param task
     *            A RTTask object to be added to the RTTaskQueue.
     */
    public void addTask(RTTask task) {
        mTaskList.add(task);
    }

    /**
     * Used to put rejected tasks back at the head of the queue.
     */
    public void addTask(int location, RTTask task) {
        mTaskList.add(location, task);
    }

    /**
     * Has no effect on a task already taken by a running runnable.
     */
    public boolean remove(RTTask task) {
        return mTaskList.remove(task);
    }

    /**
     * Returns null when the owning object has been collected or the queue is empty; tasks whose
     * target was collected are discarded on the way.
     */
    public RTTask nextTask() {
        RTTask task = null;
        if (mRTObject.get() != null) {
            do {
                if (mTaskList.size() <= 0) {
                    task = null;
                    break;
                }
                task = mTaskList.remove(0);
            } while (task != null && task.mTarget.get() == null);
        }
        return task;
    }

    /**
     * The RTObject the queue belongs to; no task is handed out once it has been collected.
     */
    private WeakReference<RTObject> mRTObject;

    /**
     * The RTTaskQueue stored the tasks of an object in a LinkedList.
     */
    private List<RTTask> mTaskList;
}
