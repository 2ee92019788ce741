/*
 * Feeds the base orientation provider from the rotation-vector sensor: each such event is turned
 * into a 4x4 rotation matrix and stored for getEulerAngles to read.
 */
package com.veldevan.aftermarket.app.ar.representation

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager

/**
 * Orientation from the rotation-vector sensor (which fuses gyroscope, accelerometer and compass).
 */
class GyroscopeAndRotationSensorProvider(sensorManager: SensorManager) : SensorProvider(sensorManager) {

    private val matrix = FloatArray(16)

    /**
     * A sensor the device lacks is not added; with no rotation-vector sensor the stored matrix
     * stays the identity.
     */
    init {
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let { sensorList.add(it) }
        sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let { sensorList.add(it) }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(matrix, event.values)
            setRotationMatrix(matrix)
        }
    }
}
