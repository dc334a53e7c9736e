/*
 * Counts pending tasks: each enter adds one, each leave subtracts one, and notifyBlock runs
 * whenever a leave brings the count to exactly zero.
 */
package com.draberel.antiradar.logic.common;

public class DispatchGroup {

    public interface DispatchGroupNotify {
        void onNotify();
    }

    private int counter = 0;
    private DispatchGroupNotify notifyBlock;

    public void setNotifyBlock(DispatchGroupNotify notifyBlock) {
        this.notifyBlock = notifyBlock;
    }

    public void enter() {
        ++counter;
    }

    public void leave() {
        --counter;
        // Enter twice, leave twice: the count goes 1, 2, 1, 0, and only the second leave fires;
        // notifyBlock must be set by then.
        if (0 == counter) {
            notifyBlock.onNotify();
        }
    }
}
