/*
 * Decides whether recent speed samples have reached a reference speed, judged on a sliding window
 * of samples. Each sample from isTestSpeedDone is queued, and once the queue holds at least the
 * required count, its mean is compared with the reference. When the mean falls short, the oldest
 * sample is dropped so the window stays at the required size. clear resets the window for a new
 * test.
 */
package com.draberel.antiradar.logic.tracking;

import java.util.ArrayDeque;

public class TestSpeed
{
    /**
     * Oldest sample at the head, newest at the tail.
     */
    private final ArrayDeque<Double> mTestSpeedQueue = new ArrayDeque<Double>();
    private final int mEnougeValuesCountForTest;
    private final double mEthalonSpeed;

    public TestSpeed(int enougeValuesCountForTest, double ethalonSpeed)
    {
        this.mEnougeValuesCountForTest = enougeValuesCountForTest;
        this.mEthalonSpeed = ethalonSpeed;
    }

    private boolean isEnougeForTestSpeed()
    {
        return mTestSpeedQueue != null && mTestSpeedQueue.size() >= this.mEnougeValuesCountForTest;
    }

    /**
     * Plain arithmetic mean of the held samples. An empty queue returns 0.0 instead of dividing by
     * zero.
     */
    public double getAverageSpeed()
    {
        if ((mTestSpeedQueue == null) || (mTestSpeedQueue.size() == 0))
        {
            return 0.0;
        }

        double result = 0.0;

        for (double speed : mTestSpeedQueue)
        {
            result += speed;
        }

        result /= mTestSpeedQueue.size();

        return result;
    }

    /**
     * Example with a count of 3 and a reference of 20: samples 10, 20 and 25 give a mean of 18.33,
     * so 10 is dropped. Adding 30 then gives a mean of 25, so the method returns true. A true
     * result leaves the queue untrimmed until clear is called.
     */
    public boolean isTestSpeedDone(double speed)
    {
        mTestSpeedQueue.add(speed);

        if (isEnougeForTestSpeed())
        {
            double avgSpeed = getAverageSpeed();
            if (avgSpeed >= mEthalonSpeed)
            {
                return true;
            }

            mTestSpeedQueue.poll();
        }
        return false;
    }

    public void clear()
    {
        mTestSpeedQueue.clear();
    }
}
