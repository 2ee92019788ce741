/*
 * A mutable 3D float vector with in-place rotations about the X, Y and Z axes, plus dot product,
 * cross product, length and normalization. Each rotation builds a Matrix from three row vectors
 * and multiplies this vector through multiplyVectorToMatrix. The result is then copied back into
 * this vector.
 */
package com.veldevan.mhub.models;

public class Vector {
	public float x;
	public float y;
	public float z;

	public Vector(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector() {

	}

	public Vector(Vector vector) {
		this.x = vector.x;
		this.y = vector.y;
		this.z = vector.z;
	}

	public Vector(Acceleration acceleration) {
		this.x = acceleration.x;
		this.y = acceleration.y;
		this.z = acceleration.z;
	}

	/**
	 * The angle is in radians, and the three vectors are the rows of the standard rotation matrix
	 * about X.
	 */
	public void rotateAroundXaxisWithAngle(double angle) {
		Vector newVector = null;
		Matrix rotationMatrix = Matrix.getMatrixFromVectors(new Vector(1f, 0f, 0f),
				new Vector(0f, (float) Math.cos(angle), (float) (Math.sin(angle) * -1)),
				new Vector(0f, (float) Math.sin(angle), (float) Math.cos(angle)));
		// A copy is multiplied, so the product is computed from unchanged inputs before the result
		// is written back into this vector.
		newVector = multiplyVectorToMatrix(new Vector(this), rotationMatrix);
		this.x = newVector.x;
		this.y = newVector.y;
		this.z = newVector.z;
	}

	public void rotateAroundYaxisWithAngle(double angle) {
		Vector newVector = null;
		Matrix rotationMatrix = Matrix.getMatrixFromVectors(new Vector((float) Math.cos(angle), 0f, (float) Math.sin(angle)),
				new Vector(0f, 1f, 0f),
				new Vector((float) (Math.sin(angle) * -1), 0f, (float) Math.cos(angle)));
		newVector = multiplyVectorToMatrix(new Vector(this), rotationMatrix);
		this.x = newVector.x;
		this.y = newVector.y;
		this.z = newVector.z;
	}

	public void rotateAroundZaxisWithAngle(double angle) {
		Vector newVector = null;
		Matrix rotationMatrix = Matrix.getMatrixFromVectors(new Vector((float) Math.cos(angle), (float) (Math.sin(angle) * -1), 0f),
				new Vector((float) Math.sin(angle), (float) Math.cos(angle), 0f),
				new Vector(0f, 0f, 1f));
		newVector = multiplyVectorToMatrix(new Vector(this), rotationMatrix);
		this.x = newVector.x;
		this.y = newVector.y;
		this.z = newVector.z;
	}

	public float getLength() {
		return magnitude(getVectorAsArray());
	}

	/**
	 * Sums the component products in double. Example: (1,2,3)·(4,5,6) = 4+10+18 = 32.
	 */
	public double dot(Vector vectorToMultiply) {
		double newX = this.x * vectorToMultiply.x;
		double newY = 0D;
		newY += this.y * vectorToMultiply.y;
		double newZ = 0D;
		newZ += this.z * vectorToMultiply.z;

		return newX + newY + newZ;
	}

	/**
	 * Follows the right-hand rule, so (1,0,0)×(0,1,0) = (0,0,1). Neither operand is changed.
	 */
	public Vector cross(Vector vectorToMultiply) {
		Vector output = new Vector();

		output.x = this.y * vectorToMultiply.z - this.z * vectorToMultiply.y;
		output.y = this.z * vectorToMultiply.x - this.x * vectorToMultiply.z;
		output.z = this.x * vectorToMultiply.y - this.y * vectorToMultiply.x;
		return output;
	}

	/**
	 * Scales this vector to length 1 in place. A zero vector gives non-finite components because
	 * the scale is 1/0.
	 */
	public void normalize() {
		float[] input = getVectorAsArray();
		float[] output = scalarMultiply(input, 1f / magnitude(getVectorAsArray()));
		this.x = output[0];
		this.y = output[1];
		this.z = output[2];
	}

	/**
	 * Multiplies the passed array in place and returns it. Callers pass a fresh array from
	 * getVectorAsArray.
	 */
	private static float[] scalarMultiply(float[] input, float scalar) {
		for (int i = 0; i < input.length; i++) {
			input[i] = input[i] * scalar;
		}
		return input;
	}

	private static float magnitude(float[] x) {
		float sum = x[0] * x[0] + x[1] * x[1] + x[2] * x[2];
		return (float) Math.sqrt(sum);
	}

	private float[] getVectorAsArray() {
		float[] output = {this.x, this.y, this.z};
		return output;
	}

	/**
	 * Reads m.values as a row-major 3×3 array, so each output component is one row dotted with v.
	 */
	private Vector multiplyVectorToMatrix(Vector v, Matrix m) {
		Vector output = new Vector();
		output.x = m.values[0] * v.x + m.values[1] * v.y + m.values[2] * v.z;
		output.y = m.values[3] * v.x + m.values[4] * v.y + m.values[5] * v.z;
		output.z = m.values[6] * v.x + m.values[7] * v.y + m.values[8] * v.z;
		return output;
	}
}
