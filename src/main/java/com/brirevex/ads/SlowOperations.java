package com.brirevex.ads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

/**
 * Runs work on one low-priority background thread. The thread is created on demand and quits once
 * ThreadTimeOut seconds pass beyond the latest scheduled run.
 */
class SlowOperations {

    private static Handler mHandler = null;
    private static HandlerThread mHandlerThread = null;
    private static long last_scheduled_event = 0;

    private static Object syncpoint = new Object();

    /**
     * Idle time in seconds, counted from the latest scheduled run.
     */
    private static final int ThreadTimeOut = 30;

    static void call(Runnable r)
    {
        call(r, 0, false);
    }

    /**
     * The delay is in seconds. With uniquecall, the same Runnable instance is not queued again
     * while it is still pending.
     */
    static void call(Runnable r, int delay, boolean uniquecall)
    {
        synchronized (syncpoint) {
            ensureThread();

            if (!uniquecall || !mHandler.hasMessages(OP_RUN, r)) {
                // set the last time that we scheduled a timeout event
                long when = updateTimeout(delay);

                // add the operation onto the message handler thread
                mHandler.sendMessageAtTime(mHandler.obtainMessage(OP_RUN, r), when);
            }
        }
    }

    private static void ensureThread()
    {
        synchronized (syncpoint) {
            // if the thread is not running, then create a new one
            if (mHandlerThread == null) {
                // construct a new operation handling thread
                mHandlerThread = new HandlerThread("Brirevex.SlowOperations", Process.THREAD_PRIORITY_DEFAULT + Process.THREAD_PRIORITY_LOWEST);
                mHandlerThread.setUncaughtExceptionHandler(Ads.mUncaughtExceptionHandler);
                // mark the thread as a daemon, so it doesn't survive the death of the application
                mHandlerThread.setDaemon(true);
                // start the operation handling thread
                mHandlerThread.start();
            }

            // A timeout nulls both fields together, so the handler is rebuilt here on the freshly
            // created thread.
            if (mHandler == null) {
                mHandler = new Handler(mHandlerThread.getLooper()) {
                    public void dispatchMessage(Message msg)
                    {
                        // An exception from a runnable is reported, and the looper keeps serving
                        // later messages.
                        try {
                            // if this is an operation to run, then just call it
                            switch (msg.what) {
                            case OP_RUN:
                                ((Runnable) msg.obj).run();
                                break;

                            // if idle timeout, then kill the thread
                            case OP_TIMEOUT:
                                // recheck the timeout scheduling as hold the mutex as we do for the thread removal
                                synchronized (syncpoint) {
                                    // if there are more messages, they must have slipped in after the decision
                                    // that we had to timed out. In this case, we will just ignore this timeout
                                    // operation
                                    if (hasMessages(OP_RUN)) {
                                        break;
                                    }
                                    // an idle timeout occurred, so let's kill the thread and release the resources
                                    mHandler.getLooper().quit();
                                    mHandler = null;
                                    mHandlerThread = null;
                                }
                                break;
                            }
                        } catch (Exception ex) {
                            Ads.reportException(ex);
                        }
                    }
                };
            }
        }
    }

    /**
     * Converts a delay in seconds to an absolute uptime in milliseconds. For example, a delay of 2
     * gives now + 2000.
     */
    private static long updateTimeout(long when)
    {
        // calculate the timeout point at this point in time
        long now = SystemClock.uptimeMillis();
        // add the timeout time in, and if this is beyond any known schedules, then we will need to
        // reschedule the global timeout
        when = now + (when * 1000);
        // Only a run later than any already scheduled moves the idle timeout. A run at now+5s,
        // when the last one was at now+10s, leaves the timeout at now+40s.
        if (when > last_scheduled_event) {
            // this will be the last scheduled timeout
            last_scheduled_event = when;
            // we should remove any prior timeouts, as they are all just going to be useless
            mHandler.removeMessages(OP_TIMEOUT);
            // add the timeout to the handler
            mHandler.sendEmptyMessageAtTime(OP_TIMEOUT, last_scheduled_event + (ThreadTimeOut * 1000));
        }
        return when;
    }

    private static final int OP_RUN = 0;
    private static final int OP_TIMEOUT = 1;
}
