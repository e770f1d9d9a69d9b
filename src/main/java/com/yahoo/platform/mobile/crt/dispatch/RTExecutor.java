/*
 * Runs the dispatcher's queue runnables on a thread pool whose work queue holds at most five
 * runnables; once that queue and all threads are busy, a submission throws
 * RejectedExecutionException. After each runnable finishes, afterExecute passes it to the handler
 * given at construction.
 */
package com.yahoo.platform.mobile.crt.dispatch;

import android.os.Build;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool executor used by {@link RTDispatcher}. It uses a bounded work queue, throws
 * {@link RejectedExecutionException} when the pool is full and reports every finished runnable
 * to an {@link RTIAfterExecute} handler.
 */
class RTExecutor extends ThreadPoolExecutor {

    public RTExecutor(RTIAfterExecute handler) {
        // Core size is the capped CPU count (1 to 4) plus 6 extra threads, so 4 CPUs allow up to
        // 10 threads.
        this(CPUInfo.getCPUQuantity() * 1, 6, 60 * 60, TimeUnit.SECONDS, handler);
    }

    public RTExecutor(int corePool, int maxPool, long keepAliveTime, TimeUnit timeUint,
        RTIAfterExecute handler) {
        super(corePool, corePool + maxPool, keepAliveTime, timeUint, new LinkedBlockingQueue<Runnable>(
            10 / 2), new DispatcherRejectHandler());

        mIAfterExecute = handler;

        // allowCoreThreadTimeOut exists only from API 9.
        if (Build.VERSION.SDK_INT > 8) {
            allowCoreThreadTimeOut(true);
        }
    }

    interface RTIAfterExecute {
        void afterExecute(Runnable runnable);
    }

    @Override
    public void setCorePoolSize(int corePoolSize) {
        // The argument is scaled by CPU count: 2 on a 4-CPU device gives 8 core threads.
        super.setCorePoolSize(CPUInfo.getCPUQuantity() * corePoolSize);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if (mIAfterExecute != null) {
            mIAfterExecute.afterExecute(r);
        }
    }

    private RTIAfterExecute mIAfterExecute;

    private static class DispatcherRejectHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // Throwing lets the dispatcher catch the rejection, mark itself overloaded and push
            // the tasks back.
            throw new RejectedExecutionException("Task " + r.toString()
                + " rejected from "
                + executor.toString() + "@thread:" + Thread.currentThread().getName());
        }
    }
}
