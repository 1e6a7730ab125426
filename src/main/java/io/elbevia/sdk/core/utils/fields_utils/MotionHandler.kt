/*
 * Reads one-shot samples from the device's motion sensors as suspend calls. Each public getter
 * asks the SensorManager for a default sensor, registers a listener at UI rate and suspends until
 * a usable event arrives. It then resumes once and unregisters. A missing sensor resumes at once
 * with null, and every call gives up with null after 3000 ms. Cancellation, including that
 * timeout, removes the listener through invokeOnCancellation, while getDeviceHeading shares one
 * listener between two sensors and waits until both have reported.
 */
package io.elbevia.sdk.core.utils.fields_utils

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.elbevia.sdk.core.resources.WTLogger
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Holds one SensorManager taken from the context; each suspend call builds its own listener and
 * local state, so separate calls do not share readings.
 */
class MotionHandler(private val context: Context) {
    private val sensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * Unregistering by listener alone removes it from every sensor it was registered for, which is
     * how getDeviceHeading clears both of its registrations with one call.
     */
    internal fun unregisterListener(listener: SensorEventListener) {
        sensorManager.unregisterListener(listener)
    }

    private fun registerListener(
        listener: SensorEventListener,
        sensor: Sensor
    ) {
        // No Handler is passed, so the framework delivers the callbacks on the main thread's
        // looper.
        sensorManager.registerListener(
            listener, sensor,
            SensorManager.SENSOR_DELAY_UI
        )
    }


    /**
     * When withTimeoutOrNull expires after 3000 ms, it cancels the suspension and returns null,
     * which also runs the invokeOnCancellation cleanup below.
     */
    private suspend fun getSensorData(
        sensorType: Int,
        name: String
    ): MotionDataField? = withTimeoutOrNull(3000) {
        suspendCancellableCoroutine { continuation ->
            val sensor = sensorManager.getDefaultSensor(sensorType)
            if (sensor == null) {
                WTLogger.instance.warning("$name Sensor is not available.")
                continuation.resume(null)
                return@suspendCancellableCoroutine
            }

            // Set before resuming so any later callback on this listener is ignored, since a
            // continuation must not be resumed twice.
            var isComputed = false

            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent?) {
                    if (!isComputed && event != null) {
                        // Destructuring takes values[0], values[1] and values[2], the three axis
                        // components for these sensors; any further entries are ignored.
                        val (x, y, z) = event.values
                        val motionDataField = MotionDataField(x, y, z)
                        // All-zero readings are skipped so a later event can be used
                        if (!motionDataField.isZeroValues()) {
                            isComputed = true
                            continuation.resume(motionDataField)
                            unregisterListener(this)
                        }
                    }

                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
            }

            registerListener(listener, sensor)

            // Runs when the timeout or the caller cancels before a usable event arrives, so the
            // listener does not stay registered.
            continuation.invokeOnCancellation {
                unregisterListener(listener)
            }
        }
    }

    /**
     * Each getter below follows the same wait-for-one-reading flow; the name string only labels
     * the warning logged when the device lacks that sensor.
     */
    suspend fun getAccelerometerData(): MotionDataField? =
        getSensorData(Sensor.TYPE_ACCELEROMETER, "Accelerometer")

    suspend fun getLinearAccelerometerData(): MotionDataField? =
        getSensorData(
            Sensor.TYPE_LINEAR_ACCELERATION,
            "Linear Accelerometer"
        )

    suspend fun getGravityData(): MotionDataField? =
        getSensorData(Sensor.TYPE_GRAVITY, "Gravity")

    suspend fun getGyroscopeData(): MotionDataField? =
        getSensorData(Sensor.TYPE_GYROSCOPE, "Gyroscope")

    suspend fun getMagnetometerData(): MotionDataField? =
        getSensorData(Sensor.TYPE_MAGNETIC_FIELD, "Magnetometer")

    suspend fun getAttitudeData(): MotionDataField? = withTimeoutOrNull(3000) {
        suspendCancellableCoroutine { continuation ->
            val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            if (sensor == null) {
                WTLogger.instance.warning("Rotation Vector Sensor is not available.")
                continuation.resume(null)
                return@suspendCancellableCoroutine
            }

            var isComputed = false

            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent?) {
                    if (!isComputed && event != null) {
                        // Unlike getSensorData, the first event is accepted even if every value is
                        // zero.
                        isComputed = true
                        // getRotationMatrixFromVector fills a 3x3 matrix from the rotation vector,
                        // and getOrientation then writes azimuth, pitch and roll in radians at
                        // indices 0, 1 and 2.
                        val rotationMatrix = FloatArray(9)
                        SensorManager.getRotationMatrixFromVector(
                            rotationMatrix,
                            event.values.clone()
                        )
                        val orientation = FloatArray(3)
                        SensorManager.getOrientation(rotationMatrix, orientation)
                        // Reversed into roll, pitch and azimuth as x, y and z; for example,
                        // orientation [0.5, -0.1, 1.2] becomes MotionDataField(1.2, -0.1, 0.5).
                        continuation.resume(
                            MotionDataField(
                                orientation[2],
                                orientation[1],
                                orientation[0]
                            )
                        )
                        unregisterListener(this)
                    }
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
            }

            registerListener(listener, sensor)

            continuation.invokeOnCancellation {
                unregisterListener(listener)
            }
        }
    }

    suspend fun getDeviceHeading(): Double? = withTimeoutOrNull(3000) {
        suspendCancellableCoroutine { continuation ->
            // Both the magnetometer and the accelerometer are needed
            val magnetometer =
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            val accelerometer =
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

            if (magnetometer == null || accelerometer == null) {
                WTLogger.instance.warning("Required sensors for heading are not available.")
                continuation.resume(null)
                return@suspendCancellableCoroutine
            }

            // Latest copy of each sensor's readings, cloned so the stored arrays do not depend on
            // the event object.
            var magnetometerData: FloatArray? = null
            var accelerometerData: FloatArray? = null
            var isComputed = false
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent?) {
                    if (isComputed || event == null) return

                    // Events from either sensor land here and update only their own slot; the
                    // elvis returns below keep waiting until both slots are filled.
                    when (event.sensor.type) {
                        Sensor.TYPE_ACCELEROMETER -> accelerometerData =
                            event.values.clone()

                        Sensor.TYPE_MAGNETIC_FIELD -> magnetometerData =
                            event.values.clone()
                    }

                    val magnetometer = magnetometerData ?: return
                    val accelerometer = accelerometerData ?: return

                    val rotationMatrix = FloatArray(9)
                    val orientation = FloatArray(3)

                    // getRotationMatrix returns false when it cannot build a matrix, for example
                    // when the gravity reading is near zero in free fall; that case ends the call
                    // with null instead of waiting for another event.
                    if (SensorManager.getRotationMatrix(
                            rotationMatrix,
                            null,
                            accelerometer,
                            magnetometer
                        ) == false
                    ) {
                        WTLogger.instance.warning("Failed to compute rotation matrix.")
                        isComputed = true
                        continuation.resume(null)
                        unregisterListener(this)
                        return
                    }

                    SensorManager.getOrientation(
                        rotationMatrix,
                        orientation
                    )

                    // Azimuth in radians lies in -π..π, so converting to degrees and adding 360 to
                    // negative values gives 0..360; for example, -π/2 gives -90 and then 270.
                    var azimuth =
                        orientation[0] * 180 / Math.PI

                    if (azimuth < 0) azimuth += 360
                    isComputed = true
                    continuation.resume(azimuth)
                    unregisterListener(this)
                }

                override fun onAccuracyChanged(
                    sensor: Sensor?,
                    accuracy: Int
                ) {
                }
            }
            // Both registrations share one listener, so the single unregisterListener(this) call
            // or the cancellation handler stops both.
            registerListener(listener, magnetometer)
            registerListener(listener, accelerometer)

            continuation.invokeOnCancellation {
                unregisterListener(listener)
            }
        }
    }

}
