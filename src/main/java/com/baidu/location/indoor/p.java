/*
 * Receives Android sensor events for its owner o and writes the readings into o's fields.
 * Accelerometer samples update o.q and drive a two-state flag o.n. Orientation samples fill o's
 * ring buffer P and o.r. Gyroscope samples are only forwarded. All three pass their values and
 * timestamp to a_2.a, with tags 1, 5 and 4, when o.k is set and a_2.b() returns true.
 */
package com.baidu.location.indoor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.baidu.location.indoor.mapversion.a_2;

class p implements SensorEventListener {
    final o a;

    p(o owner) {
        this.a = owner;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The type codes are the Sensor constants: 1 is TYPE_ACCELEROMETER, 3 is TYPE_ORIENTATION
        // and 4 is TYPE_GYROSCOPE.
        switch (event.sensor.getType()) {
            case 1: {
                float[] accel = (float[]) event.values.clone();
                a.q = ((float[]) accel.clone());

                if (a.k && a_2.b()) {
                    a_2.a(1, accel,
                            event.timestamp);
                }

                float[] smoothed = o.access$5900(a, accel[0], accel[1],
                        accel[2]);

                /**
                 * 加速度采样数达到20后才进行运动状态判定
                 */
                if (++a.v < 20) {
                    break;
                }
                // This is the squared length of the vector from o.access$5900, so the thresholds
                // below mean lengths of 2 and 0.1. The flag n has hysteresis: it rises to 1 above
                // 4.0, only drops back to 0 below 0.01, and keeps its state in between.
                float magnitude = smoothed[0] * smoothed[0]
                        + smoothed[1] * smoothed[1] + smoothed[2]
                        * smoothed[2];
                if (a.n == 0) {
                    if (magnitude > 4.0D) {
                        a.n = 1;
                    }
                    break;
                }
                if (magnitude < 0.01f) {
                    a.n = 0;
                }
                break;
            }
            case 3: {
                float[] gyro = (float[]) event.values.clone();
                if (a.k && a_2.b()) {
                    a_2.a(5, gyro,
                            event.timestamp);
                }

                /**
                 * 方向传感器数据写入环形缓冲区
                 */
                a.P[a.O] = gyro[0];
                // Only values[0], the azimuth, is buffered. O wraps to 0 on reaching N, so N must
                // not exceed P's length.
                a.O++;
                if (a.O == a.N) {
                    a.O = 0;
                }

                /**
                 * 采样数达到20后再做方向处理
                 */
                if (++a.w >= 20) {
                    // When o.i() returns false, the listener a.b is unregistered from sensor a.h,
                    // but this event's values are still stored below.
                    a.Q = a.i();
                    if (!a.Q) {
                        a.d.unregisterListener(a.b, a.h);
                    }

                    // r[0] is recomputed by o.access$4400 from its previous value, the new azimuth
                    // and the factor 0.7. r[1] and r[2] take the raw pitch and roll.
                    a.r[0] = o.access$4400(a,
                            a.r[0], gyro[0],
                            0.7D);
                    a.r[1] = gyro[1];
                    a.r[2] = gyro[2];
                }
                break;
            }
            case 4: {
                float[] gyroscope = (float[]) event.values.clone();
                if (a.k && a_2.b()) {
                    a_2.a(4, gyroscope,
                            event.timestamp);
                }
                break;
            }
            default:
                break;
        }
    }
}
