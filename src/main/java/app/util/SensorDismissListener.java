/*
 * Unregisters a FlightSensorListener from its SensorManager when the dialog it is attached to is
 * dismissed, so sensor updates stop together with the dialog.
 */
package app.util;

import android.content.DialogInterface;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Dismiss listener that unregisters a sensor listener when its dialog closes.
 */
public final class SensorDismissListener implements DialogInterface.OnDismissListener {

    /**
     * The sensor manager the listener is registered with.
     */
    public final SensorManager sensors;

    /**
     * The sensor listener to unregister.
     */
    public final SensorEventListener listener;

    /**
     * Constructs an instance of SensorDismissListener.
     *
     * @param sensors the sensor manager the listener is registered with.
     * @param listener the sensor listener to unregister.
     */
    public SensorDismissListener(SensorManager sensors, FlightSensorListener listener) {
        this.sensors = sensors;
        this.listener = listener;
    }

    /**
     * Unregisters the sensor listener.
     */
    @Override
    public final void onDismiss(DialogInterface dialog) {
        // This overload removes the listener from every sensor it was registered for, so one call
        // covers all its registrations.
        sensors.unregisterListener(listener);
    }
}
