/*
 * Mutable int counter that starts at zero. advanceByDelta accepts negative deltas, and both it and
 * increment wrap on int overflow.
 */
package com.draberel.antiradar.logic.database.tree;

public class IntegerCounter {
    public IntegerCounter() {
        this.count = 0;
    }

    public int getCount() {
        return count;
    }

    public void increment() {
        count ++;
    }

    public void advanceByDelta(int delta) {
        count += delta;
    }

    private int count;
}
