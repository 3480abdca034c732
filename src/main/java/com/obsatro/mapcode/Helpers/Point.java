/*
 * Holds an integer x,y pair, with a sentinel x value marking it undefined; clear resets x only,
 * leaving y.
 */
package com.obsatro.mapcode.Helpers;

public class Point {
	
	public int x, y;
    private static final int UNDEFINED = 361361361;
	public Point( int initx, int inity) {
		
		x=initx; y=inity;
	}
	
	public Point() {
		x = UNDEFINED; 
	}
	
	public void clear() {
	   x = UNDEFINED;
	}
	
	public boolean isDefined() {
	   return (x != UNDEFINED);
    }
	
	public String toString() {
		return x+","+y;
	}

}
