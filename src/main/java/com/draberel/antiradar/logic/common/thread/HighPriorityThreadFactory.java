/*
 * Creates threads at the highest priority, each named "HighPrio" plus a sequence number.
 */
package com.draberel.antiradar.logic.common.thread;

import java.util.concurrent.ThreadFactory;

public class HighPriorityThreadFactory implements ThreadFactory {

    /**
     * Static, so the numbering runs on across every instance of this factory.
     */
    private static int count = 1;

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setName("HighPrio " + count++);
        thread.setPriority(Thread.MAX_PRIORITY);
        return thread;
    }
}
