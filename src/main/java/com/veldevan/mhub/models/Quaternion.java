/*
 * Represents a rotation as the quaternion components x, y, z and w. A quaternion can be built from
 * an axis and an angle, turned into a 3×3 Matrix, and rescaled to unit length. normalize and scale
 * return new objects and leave the receiver unchanged.
 */
package com.veldevan.mhub.models;

public class Quaternion {
	public double x;
	public double y;
	public double z;
	public double w;

	/**
	 * The angle is in radians. Example: axis (0,0,2) and angle π give (0,0,1,0) once the axis is
	 * scaled to length 1. The passed vector is not copied, so the caller's vector is itself
	 * normalized in place.
	 */
	public static Quaternion fromAxisAngle(Vector inputVector, double angle) {
		Vector vector = inputVector;
		vector.normalize();
		double halfAngle = (angle / 2d);
		double sinhalfAngle = Math.sin(halfAngle);
		double coshalfAngle = Math.cos(halfAngle);
		return new Quaternion((vector.x * sinhalfAngle), (vector.y * sinhalfAngle), (vector.z * sinhalfAngle), coshalfAngle);
	}

	public Quaternion(double x, double y, double z, double w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	public Matrix getRotationMatrix() {
		double x = this.x;
		double y = this.y;
		double z = this.z;
		double w = this.w;
		// Each vector is one row of the standard rotation matrix of a unit quaternion. The formula
		// assumes unit length, so a non-unit quaternion should be normalized first. Values are
		// narrowed to float.
		Vector xVector = new Vector((float) (1 - (2 * Math.pow(y, 2)) - (2 * Math.pow(z, 2))), (float) ((2 * x * y) - (2 * z * w)), (float) ((2 * x * z) + (2 * y * w)));
		Vector yVector = new Vector((float) ((2 * x * y) + (2 * z * w)), (float) (1 - (2 * Math.pow(x, 2)) - (2 * Math.pow(z, 2))), (float) ((2 * y * z) - (2 * x * w)));
		Vector zVector = new Vector((float) ((2 * x * z) - (2 * y * w)), (float) ((2 * y * z) + (2 * x * w)), (float) (1 - (2 * Math.pow(x, 2)) - (2 * Math.pow(y, 2))));
		return Matrix.getMatrixFromVectors(xVector, yVector, zVector);
	}

	private float[] getMatrixFromVectors(Vector a, Vector b, Vector c) {
		float[] output = {a.x, a.y, a.z,
				b.x, b.y, b.z,
				c.x, c.y, c.z};
		return output;
	}

	/**
	 * Divides by the magnitude, so a zero quaternion gives non-finite components.
	 */
	public Quaternion normalize() {
		double mag = getMagnitude();
		return scale(1 / mag);
	}

	public Quaternion scale(double constant) {
		return new Quaternion(x * constant, y * constant, z * constant, w * constant);
	}

	public double getMagnitudeSquared(){
		return x*x+y*y+z*z+w*w;
	}


	public double getMagnitude() {
		return Math.sqrt(getMagnitudeSquared());
	}

}
