package com.draberel.antiradar.logic.database;

/**
 * Callback taking two double arrays.
 */
@FunctionalInterface
public interface DoubleArrayBiConsumer {

    /**
     * Performs this operation on the given arguments.
     *
     * @param t the first input argument
     * @param u the second input argument
     */
    void accept(double[] t, double[] u);

}
