/*
 * Creates threads one step below normal priority, each named "LowPrio" plus a sequence number.
 */
package com.draberel.antiradar.logic.common.thread;

import java.util.concurrent.ThreadFactory;

public class LowPriorityThreadFactory implements ThreadFactory {

    /**
     * Static, so the numbering runs on across every instance of this factory.
     */
    private static int count = 1;

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setName("LowPrio " + count++);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    }
}
