/*
 * A speed function that ignores the speed and returns the constant given to its constructor.
 */
package com.draberel.antiradar.logic.tracking.speed_function;

public class StaticSpeedFunction extends SpeedFunction
{
	public StaticSpeedFunction(double value)
	{
		this.value = value;
	}

	public double getValue()
	{
		return value;
	}
	
	@Override
	public double resultForSpeed(double speed) {
		return value;
	}

	double value;
}
