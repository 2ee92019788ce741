/*
 * Wraps a float array, which the constructor keeps without copying it.
 */
package com.veldevan.mhub.models;

/**
 * 3x3 matrix, values row by row.
 */
public class Matrix {
	public float[] values;

	public Matrix(float[] values) {
		this.values = values;
	}

	/**
	 * Each vector becomes one row, so row1.x lands at index 3 and row2.z at index 8.
	 */
	public static Matrix getMatrixFromVectors(Vector row0, Vector row1, Vector row2) {
		return new Matrix(new float[]{row0.x, row0.y, row0.z,
				row1.x, row1.y, row1.z,
				row2.x, row2.y, row2.z});
	}
}
