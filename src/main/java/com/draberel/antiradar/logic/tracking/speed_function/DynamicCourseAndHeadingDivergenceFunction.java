/*
 * Returns the divergence value 11.25 for every speed, whether below, inside or above the 60–150
 * band.
 */
package com.draberel.antiradar.logic.tracking.speed_function;

public class DynamicCourseAndHeadingDivergenceFunction extends SpeedFunction
{
	@Override
	public double resultForSpeed(double speed) {
		if(speed <= 60.0) return 11.25;
		if (speed >= 150.0) return 11.25;
		return (speed-60.0)*0.0+11.25;
	}
}
