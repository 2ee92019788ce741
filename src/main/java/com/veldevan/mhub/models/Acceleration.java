package com.veldevan.mhub.models;

/**
 * One accelerometer reading (x, y, z).
 */
public class Acceleration {
	public float x;
	public float y;
	public float z;
}
