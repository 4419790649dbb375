/*
 * Cubic easing: each method maps elapsed time to a value from begin to begin+change, accelerating,
 * decelerating or both.
 */
package com.elrovel.customview.imageviewzoom.easing;

public class Cubic implements Easing {


	@Override
	public double easeIn(double time, double begin, double change, double duration) {
		double t;
		t  = time / duration;
		return change * (t ) * t * t + begin;	
	}

	@Override
	public double easeInOut(double time, double begin, double change, double duration) {
		double t;
		double t1;
		// Halfway, t is 1, so the second branch gives t1 = -1 and returns begin + change/2.
		t  = time / (duration/2);
		if (t  < 1) return (change/2)*t*t*t + begin;
		t1  = t -2;
		return (change/2)*(t1*t1*t1 + 2) + begin;	
	}

	@Override
	public double easeOut(double time, double begin, double change, double duration) {
		double t;
		t  = time / duration;
		t --;
		return (change)*(t*t*t + 1) + begin;	
	}
}
