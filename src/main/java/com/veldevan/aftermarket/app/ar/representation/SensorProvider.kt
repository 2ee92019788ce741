/*
 * Keeps one shared 4x4 rotation matrix that subclasses write from sensor events and callers read
 * back as azimuth, pitch and roll. Subclasses fill sensorList before start() registers each entry,
 * and a lock guards the matrix between writer and reader.
 */
package com.veldevan.aftermarket.app.ar.representation

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * The device orientation from one or more sensors, read as Euler angles (azimuth, pitch, roll in
 * radians, as SensorManager.getOrientation gives them).
 */
abstract class SensorProvider(protected val sensorManager: SensorManager) : SensorEventListener {

    protected val sensorList = mutableListOf<Sensor>()
    /**
     * Starts as the identity, so angles read before the first sensor event come out as zeros.
     */
    protected val rotationMatrix = FloatArray(16).also { it[0] = 1f; it[5] = 1f; it[10] = 1f; it[15] = 1f }
    private val lock = Any()

    open fun start() {
        for (sensor in sensorList) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    open fun stop() {
        sensorManager.unregisterListener(this)
    }

    fun getEulerAngles(angles: FloatArray) {
        synchronized(lock) {
            SensorManager.getOrientation(rotationMatrix, angles)
        }
    }

    protected fun setRotationMatrix(matrix: FloatArray) {
        synchronized(lock) {
            // Copying under the same lock as getEulerAngles keeps a reader from seeing a matrix
            // half from one event and half from the next; matrix must hold at least 16 values.
            System.arraycopy(matrix, 0, rotationMatrix, 0, rotationMatrix.size)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
