package com.veldevan.aftermarket.models;

import java.io.Serializable;

/**
 * Serializable holder of duration, limit and maximum; Maximum starts at -1, which
 * Event.formattedMaxSpeed treats as absent.
 */
public class DriverBehaviourData  implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public int Duration;
	public float Limit;
	public float Maximum = -1;
}
