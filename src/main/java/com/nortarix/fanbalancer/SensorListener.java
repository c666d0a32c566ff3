/*
 * Resamples linear-acceleration and uncalibrated-gyroscope events into 8192-entry rings on the
 * PhaseAnalyzer, one entry per millisecond. Each event fills the slots since the previous event
 * with its scaled value, under a lock on the ring's first array. A running drift total keeps the
 * slot count aligned with sensor time. analyzer must be set before startListening, since every
 * event dereferences it.
 */
package com.nortarix.fanbalancer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

final class SensorListener implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor gyroSensor;
    private Sensor linearAccelSensor;
    PhaseAnalyzer analyzer;
    private volatile boolean listening = false;

    SensorListener(Context context) {
        this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        this.gyroSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
        this.linearAccelSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
    }

    /**
     * The flag prevents registering twice; stopListening clears it and removes both sensors at
     * once.
     */
    final void startListening() {
        if(!listening) {
            listening = true;
            sensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, linearAccelSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    final void stopListening() {
        listening = false;
        sensorManager.unregisterListener(this);
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION && event.timestamp != 0L) {
            PhaseAnalyzer target = analyzer;
            long timestamp = event.timestamp;
            float valueY = event.values[1];
            float valueX = event.values[0];
            synchronized(target.ring2X) {
                // A gap over 0.5 s only resynchronizes outTime and writes nothing.
                if(timestamp - target.outTime > 500000000L) {
                    target.outTime = timestamp;
                } else {
                    // elapsed time in 1 ms slots, rounded to a 20 ms step and corrected for accumulated drift
                    int stride = (int) ((timestamp - target.outTime + 1.0E7D) / 2.0E7D) * 20;
                    // When the current and previous drift totals both pass -1 ms or +1 ms, one
                    // slot is removed or added. E.g. 21 ms elapsed gives (21e6+1e7)/2e7 = 1.55, so
                    // 20 slots, and adds 1 ms of drift; 9 ms gives 0 slots and adds 9 ms.
                    if (target.windowEnd < -1.0E6D && target.windowStart < -1.0E6D) {
                        --stride;
                    }
                    if (target.windowEnd > 1.0E6D && target.windowStart > 1.0E6D) {
                        ++stride;
                    }
                    target.windowEnd = target.windowStart;
                    // windowStart accumulates elapsed time minus the slots written, while
                    // windowEnd keeps its previous value.
                    target.windowStart = (long) (target.windowStart + (timestamp - target.outTime - stride * 1.0E6D));
                    double scaledY = valueY * target.focalScaleY;
                    double scaledX = valueX * target.focalScaleX;
                    // Sample-and-hold: all stride slots get this event's value, with the Y reading
                    // in ring2X and X in ring2Y.
                    for (int n = 0; n < stride; ++n) {
                        target.ring2X[(target.outIndex + n) % 8192] = scaledY;
                        target.ring2Y[(target.outIndex + n) % 8192] = scaledX;
                    }
                    target.outTime = timestamp;
                    target.outIndex += stride;
                    target.outIndex %= 8192;
                }
            }

        }

        // Gyroscope events follow the same rounding and drift rules through inTime, inTimeMark and
        // outTimeMark; X is scaled by pixelsPerMilliradianX and Y negated before scaling.
        if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE_UNCALIBRATED && event.timestamp != 0L) {
            PhaseAnalyzer target = analyzer;
            long timestamp = event.timestamp;
            double valueX = event.values[0];
            double valueY = event.values[1];
            synchronized(target.ringX) {
                if(timestamp - target.inTime > 500000000L) {
                    target.inTime = timestamp;
                } else {
                    int stride = (int) ((timestamp - target.inTime + 1.0E7D) / 2.0E7D) * 20;
                    if(target.outTimeMark < -1.0E6D && target.inTimeMark < -1.0E6D) {
                        --stride;
                    }
                    if(target.outTimeMark > 1.0E6D && target.inTimeMark > 1.0E6D) {
                        ++stride;
                    }
                    target.outTimeMark = target.inTimeMark;
                    target.inTimeMark = (long) (target.inTimeMark + (timestamp - target.inTime - stride * 1.0E6D));
                    double scaledX = valueX * target.pixelsPerMilliradianX;
                    double scaledY = -valueY * target.pixelsPerMilliradianY;
                    for (int n = 0; n < stride; ++n) {
                        target.ringX[(target.inIndex + n) % 8192] = scaledX;
                        target.ringY[(target.inIndex + n) % 8192] = scaledY;
                    }
                    target.inTime = timestamp;
                    target.inIndex += stride;
                    target.inIndex %= 8192;
                }
            }

        }

    }
}
