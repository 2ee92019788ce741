/*
 * Answers two device-capability questions through the sensor service and the package manager.
 */
package com.veldevan.aftermarket.utils

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.widget.Toast

import com.veldevan.aftermarket.R

object HardwareChecker {
    fun isGyroscopeAvailable(ctx: Context): Boolean {
        val sensorManager = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Returns true when the device has a default rotation-vector sensor; only that sensor type
        // is checked.
        val sensorList = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        return sensorList != null
    }

    fun checkCameraHardware(context: Context): Boolean {
        return when {
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) -> {
                true
            }
            else -> {
                // When the camera is missing, a long toast is shown before returning false.
                Toast.makeText(context, R.string.toast_dont_have_camera, Toast.LENGTH_LONG).show()
                false
            }
        }
    }
}
