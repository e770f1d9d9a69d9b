package com.yahoo.platform.mobile.crt.dispatch;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.yahoo.platform.mobile.crt.RTDomain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * An <code>RTDispatcher</code> groups {@link RTTask}s into one {@link RTTaskQueue} per {@link RTDomain}
 * and runs each queue on a thread pool executor, so that the tasks of one domain are never executed
 * concurrently.
 * <p>
 * All scheduling is done on a dedicated handler thread. A queue waits in {@link #mWaitingList} until
 * the executor accepts it, and stays in {@link #mExecutingList} while its tasks are running.
 */
public class RTDispatcher {

    /**
     * RTDispatcher() use the default constructor to construct the {@link RTDispatcher}.
     */
    public RTDispatcher() {
        init();

        mExecutor = new RTExecutor(mAfterHandler);
    }

    /**
     * Construct an RTDispatcher whose executor is created with the given pool settings.
     *
     * @param corePool
     *            the core pool size of the executor
     * @param maxPool
     *            the number of threads allowed in addition to the core pool
     * @param keepAliveTime
     *            the keep alive time of idle threads
     * @param timeUint
     *            the unit of <code>keepAliveTime</code>
     */
    public RTDispatcher(int corePool, int maxPool, long keepAliveTime, TimeUnit timeUint) {
        init();
        mExecutor = new RTExecutor(corePool, maxPool, keepAliveTime, timeUint, mAfterHandler);
    }

    /**
     * Must run before the executor is created, because the executor needs mAfterHandler.
     */
    private void init() {
        mIsExecutorOverload = false;
        mAfterHandler = new AfterExecteHandler();

        mQueueMap = new HashMap<RTDomain, RTTaskQueue>();

        mWaitingList = new LinkedList<RTTaskQueue>();
        mExecutingList = new LinkedList<RTTaskQueue>();

        mDispatchThread = new HandlerThread("RTDispatcher");
        mDispatchThread.start();
        mDispatchHandler = new DispatcherHandler(mDispatchThread.getLooper());
    }

    /**
     * Associate the <code>task</code> with the <code>domain<code/>.
     *
     * @param task
     *            A {@link RTTask} to be associated with the domain and stored in.
     * @param domain
     *            A {@link RTDomain} indicate which queue the task should be stored in.
     */
    public void dispatch(RTDomain domain, RTTask task) {
        // A task whose target is already collected is dropped without being queued.
        if (task != null && task.mTarget != null && task.mTarget.get() != null) {
            // A ThreadDomain names a calling thread rather than a queue, so it is refused here.
            if (domain instanceof ThreadDomain) {
                Log.e(TAG, "dispatch() : dispatch on a wrong domain = " + domain);
                return;
            }
            task.mDomain = domain;
            submitTask(task);
        }
    }

    public void dispatchDelayed(RTDomain domain, RTTask task, long delayMillis) {
        if (task != null && task.mTarget != null && task.mTarget.get() != null) {
            if (domain instanceof ThreadDomain) {
                Log.e(TAG, "dispatchDelayed() : dispatch on a wrong domain = " + domain);
                return;
            }
            task.mDomain = domain;
            submitTaskDelayed(task, delayMillis);
        }
    }

    /**
     * Returns the domain of the running runnable, or creates a per-thread domain when none is set.
     */
    public static RTDomain getDomain() {
        RTDomain domain = sThreadDomain.get();
        if (domain == null) {
            domain = new ThreadDomain();
        }
        sThreadDomain.set(domain);
        return sThreadDomain.get();
    }

    /**
     * Called by {@link #dispatch(RTDomain, RTTask)}
     * to submit the task to the corresponding dispatch handler for later schedule.
     *
     * @param task the {@link RTTask} need to be executed.
     */
    private void submitTask(RTTask task) {
        // Scheduling always happens on the dispatch thread, whatever thread calls dispatch.
        Message msg = Message.obtain(mDispatchHandler, MESSAGE_TASK_SUBMIT, task);
        msg.sendToTarget();
    }

    private void submitTaskDelayed(RTTask task, long millis) {
        Message msg = new Message();
        msg.what = MESSAGE_TASK_SUBMIT;
        msg.obj = task;
        mDispatchHandler.sendMessageDelayed(msg, millis);
    }

    private RTTaskQueue queueTask(RTTask task) {
        RTTaskQueue taskQueue = mQueueMap.get(task.mDomain);
        if (taskQueue == null) {
            taskQueue = new RTTaskQueue(task.mDomain, task.mTarget.get());
            mQueueMap.put(task.mDomain, taskQueue);
        }
        taskQueue.addTask(task);
        return taskQueue;
    }

    /**
     * Runs on the dispatch thread only; the map and both lists are used without locks.
     */
    private void dispatchQueue() {
        while (!mIsExecutorOverload && mWaitingList.size() > 0) {
            RTTaskQueue taskQueue = mWaitingList.get(0);
            DispatchRunnable runnable = new DispatchRunnable(taskQueue);

            if (runnable.getTaskCount() > 0) {
                try {
                    // Throws RejectedExecutionException when the work queue of 5 is full and every
                    // thread is busy.
                    mExecutor.execute(runnable);
                } catch (RejectedExecutionException ex) {
                    // Further dispatching stops until a runnable completes, because onTaskExecute
                    // clears this flag.
                    mIsExecutorOverload = true;
                    // make the task push back to the queue
                    for (int i = runnable.mTaskList.size() - 1; i > -1; i--) {
                        taskQueue.addTask(0, runnable.mTaskList.get(i));
                    }
                    break;
                }
                // Only the head queue is moved after a successful execute, so a rejected queue
                // stays first in the waiting list.
                mExecutingList.add(mWaitingList.remove());
            } else {
                // An empty queue, or one whose object has been collected, is dropped from the map.
                mQueueMap.remove(mWaitingList.remove().mDomain);
            }
        }
    }

    private void onStartDispatch(Message msg) {
        RTTask task = (RTTask) msg.obj;
        if (task != null && task.mTarget.get() != null) {
            RTTaskQueue taskQueue = queueTask(task);
            // A queue sits in at most one list, so no two runnables of one domain ever run
            // concurrently.
            if (!mExecutingList.contains(taskQueue) && !mWaitingList.contains(taskQueue)) {
                mWaitingList.add(taskQueue);
            }
            dispatchQueue();
        }
    }

    private void onTaskExecute(Message msg) {
        mIsExecutorOverload = false;
        DispatchRunnable runnable = (DispatchRunnable) msg.obj;
        // When this removal succeeds the queue either goes back to waiting, if tasks arrived while
        // it ran, or leaves the map once it is empty.
        if (mExecutingList.remove(runnable.mTaskQueue)) {
            if (runnable.mTaskQueue.getSize() == 0) {
                mQueueMap.remove(runnable.mTaskQueue.mDomain);
            } else {
                mWaitingList.add(runnable.mTaskQueue);
            }
        }

        dispatchQueue();
    }

    private void onRemoveTask(Message msg) {
        RTTask task = (RTTask) msg.obj;
        if (task == null || task.mDomain == null) {
            return;
        }

        RTTaskQueue taskQueue = mQueueMap.get(task.mDomain);
        if (taskQueue != null) {
            if (taskQueue.remove(task)) {
                Log.d(TAG, "onRemoveTask() : remove task[" + task + "]@" + task.mDomain);
            } else {
                Log.d(TAG, "onRemoveTask() : the task is not in @" + task.mDomain);
            }
        } else {
            Log.d(TAG, "onRemoveTask() : no task queue @" + task.mDomain);
        }
    }

    private final static String TAG = "RTDispatcher";

    /**
     * the global dispatch handler
     */
    DispatcherHandler mDispatchHandler;

    /**
     * the thread for {@code mDispatchHandler}
     */
    HandlerThread mDispatchThread;

    private HashMap<RTDomain, RTTaskQueue> mQueueMap;

    private LinkedList<RTTaskQueue> mWaitingList;

    private LinkedList<RTTaskQueue> mExecutingList;

    /**
     * the thread pool executor to execute the task
     */
    private Executor        mExecutor;

    /**
     * the handler when a task is executed
     */
    private AfterExecteHandler mAfterHandler;

    /**
     * message type defined in the DispatchHandler
     */
    private static final int MESSAGE_TASK_SUBMIT = 1;

    private static final int MESSAGE_TASK_COMPLETED = 2;

    private static final int MESSAGE_TASK_REMBOVE = 3;

    /**
     * the flag to show whether the executor is overload
     */
    private boolean         mIsExecutorOverload;

    /**
     * the thread local to store the domain of the thread
     */
    private static ThreadLocal<RTDomain> sThreadDomain = new ThreadLocal<RTDomain>();

    /**
     * Posts a completed runnable back to the dispatch handler.
     */
    class AfterExecteHandler implements RTExecutor.RTIAfterExecute {
        @Override
        public void afterExecute(Runnable runnable) {
            // Called on a pool thread; the completion is handed over to the dispatch thread.
            Message msg = Message.obtain(mDispatchHandler, MESSAGE_TASK_COMPLETED, runnable);
            msg.sendToTarget();
        }
    }

    /**
     * Removes every deliverable task from the queue when it is built, so tasks added later wait
     * for the next run.
     */
    private static class DispatchRunnable implements Runnable {

        public DispatchRunnable(RTTaskQueue queue) {
            mTaskQueue = queue;
            mTaskList = new ArrayList<RTTask>(mTaskQueue.getSize());

            RTTask task = null;
            // take every task the queue still yields
            while ((task = mTaskQueue.nextTask()) != null) {
                mTaskList.add(task);
            }
        }

        public int getTaskCount() {
            return mTaskList.size();
        }

        @Override
        public void run() {
            RTDomain oldDomain = getDomain();
            // Domain code that calls getDomain during the run sees the queue's domain, not a
            // ThreadDomain.
            sThreadDomain.set(mTaskQueue.mDomain);

            RTTask task = null;
            for (int i = 0; i < mTaskList.size(); i++) {
                task = mTaskList.get(i);
                task.run();
                // The group is left after each task returns; if run throws, the remaining tasks
                // and leave calls are skipped.
                if(task.mGroup != null) {
                    task.mGroup.leave();
                }
            }

            // Restores the pool thread's own domain, because pool threads are reused.
            sThreadDomain.set(oldDomain);
        }

        RTTaskQueue mTaskQueue;
        List<RTTask> mTaskList;
    }

    private class DispatcherHandler extends Handler {

        public DispatcherHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_TASK_SUBMIT:
                    onStartDispatch(msg);
                    break;

                case MESSAGE_TASK_COMPLETED:
                    onTaskExecute(msg);
                    break;

                case MESSAGE_TASK_REMBOVE:
                    onRemoveTask(msg);
                    break;

                default:
                    Log.e(TAG, "DispatcherHandler: invalid message - " + msg.what);
            }
        }
    }

    private static class ThreadDomain extends RTDomain {
        public ThreadDomain() {
            // The domain is keyed by the thread's description string.
            super(Thread.currentThread().toString());
        }
    }
}
