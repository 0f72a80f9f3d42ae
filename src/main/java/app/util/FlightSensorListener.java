/*
 * Turns accelerometer, magnetometer and pressure events into three lines of cockpit-style text:
 * heading with compass point, runway numbers for the direction the camera faces, and pressure
 * altitude. The creator supplies the latest accelerometer and magnetometer vectors and their
 * one-element "seen" flags as arrays, and this listener fills them in place. The heading therefore
 * appears only after both sensors have reported at least once. After that, every event of any type
 * recomputes the heading.
 */
package app.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;

import java.util.Locale;

public final class FlightSensorListener implements SensorEventListener {
    public final float[] accelValues;
    public final TextView altitudeText;
    public final TextView headingText;
    public final boolean[] hasAccel;
    public final boolean[] hasMagnet;
    public final float[] magnetValues;
    public final float[] orientationAngles;
    public final float[] rotationMatrix;
    public final TextView runwayText;

    public FlightSensorListener(float[] accelValues, boolean[] hasAccel, float[] magnetValues, boolean[] hasMagnet, TextView altitudeText, float[] rotationMatrix, float[] orientationAngles, TextView headingText, TextView runwayText) {
        this.accelValues = accelValues;
        this.hasAccel = hasAccel;
        this.magnetValues = magnetValues;
        this.hasMagnet = hasMagnet;
        this.altitudeText = altitudeText;
        this.rotationMatrix = rotationMatrix;
        this.orientationAngles = orientationAngles;
        this.headingText = headingText;
        this.runwayText = runwayText;
    }

    @Override // android.hardware.SensorEventListener
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override // android.hardware.SensorEventListener
    public final void onSensorChanged(SensorEvent sensorEvent) {
        // Only the first three values are copied, and they overwrite the previous vector.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(sensorEvent.values, 0, this.accelValues, 0, 3);
            this.hasAccel[0] = true;
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(sensorEvent.values, 0, this.magnetValues, 0, 3);
            this.hasMagnet[0] = true;
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_PRESSURE) {
            float pressure = sensorEvent.values[0];
            // Pressure altitude against the standard atmosphere (1013.25 hPa)
            float altitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, pressure);
            // Altitude in metres is converted to feet with the factor 3.28084, so 1000 m prints as
            // 3281 ft.
            String format = String.format(Locale.US, "QNH %.1f hPa · 估算气压高度 %.0f m (%d ft)", pressure, altitude, Math.round(altitude * 3.28084f));
            this.altitudeText.setText(format);
        }
        if (this.hasAccel[0] && this.hasMagnet[0]) {
            float[] rotationMatrix = this.rotationMatrix;
            // getRotationMatrix returns false when the readings can't yield an orientation, and
            // the previous heading text then stays on screen.
            if (SensorManager.getRotationMatrix(rotationMatrix, null, this.accelValues, this.magnetValues)) {
                SensorManager.getOrientation(rotationMatrix, this.orientationAngles);
                // Azimuth in radians becomes 0–359 degrees. For example, −90° rounds to −90, and
                // adding 360 and taking mod 360 gives 270.
                int heading = (Math.round((float) Math.toDegrees(this.orientationAngles[0])) + 360) % 360;
                // The runway number is the heading divided by 10 and rounded. 270° gives 27 with
                // reverse 09; 0°–4° round to 0, which becomes 36 with reverse 18.
                int runway = Math.round(heading / 10.0f);
                if (runway == 0) {
                    runway = 36;
                }
                int reverseRunway = runway > 18 ? runway - 18 : runway + 18;
                // The sector index stays in 0–7: 350° gives (350 + 22) % 360 = 12, and 12 / 45 = 0
                // (north), while 23° gives 45 / 45 = 1 (northeast).
                String[] directions = {"正北 N", "东北 NE", "正东 E", "东南 SE", "正南 S", "西南 SW", "正西 W", "西北 NW"};
                // Shift by 22° so each 45° sector is centred on its compass point
                String direction = directions[(heading + 22) % 360 / 45];
                this.headingText.setText(String.format(Locale.US, "HDG %03d° · %s", heading, direction));
                this.runwayText.setText(String.format(Locale.US, "镜头正对方向对应跑道号：RWY %02d (反向 RWY %02d)", runway, reverseRunway));
            }
        }
    }
}
