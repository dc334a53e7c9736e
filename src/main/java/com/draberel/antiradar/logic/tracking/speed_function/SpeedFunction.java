/*
 * Base type for a rule that maps a speed to a numeric result.
 */
package com.draberel.antiradar.logic.tracking.speed_function;

public abstract class SpeedFunction
{
	public abstract double resultForSpeed(double speed);
}
