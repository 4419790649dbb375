/*
 * Easing curves: each method maps elapsed time, start value, total change and duration to an
 * interpolated value.
 */
package com.elrovel.customview.imageviewzoom.easing;

public interface Easing {
	public double easeInOut(double time, double begin, double change, double duration);
	public double easeOut(double time, double begin, double change, double duration);
	public double easeIn(double time, double begin, double change, double duration);

}
