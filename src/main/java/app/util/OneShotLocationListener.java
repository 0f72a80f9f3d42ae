/*
 * Acts only on the first non-null location fix. It sets a one-element flag, unregisters itself
 * from the LocationManager, and starts a background thread running MainTask with that location and
 * 0. The creator supplies the flag array, so every listener built with the same array ignores
 * fixes after whichever of them fires first.
 */
package app.util;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import cn.com.seltelio.seltelio_app.MainActivity;

public final class OneShotLocationListener implements LocationListener {
    public final MainActivity activity;
    public final boolean[] fired;
    public final LocationManager locationManager;

    public OneShotLocationListener(MainActivity mainActivity, boolean[] fired, LocationManager locationManager) {
        this.activity = mainActivity;
        this.fired = fired;
        this.locationManager = locationManager;
    }

    @Override // android.location.LocationListener
    public final void onLocationChanged(Location location) {
        // Later callbacks, which can still arrive before removeUpdates takes effect, return here.
        if (this.fired[0] || location == null) {
            return;
        }
        this.fired[0] = true;
        // The flag is set before unregistering, so even a failed removeUpdates cannot start a
        // second task.
        try {
            this.locationManager.removeUpdates(this);
        } catch (Throwable ignored) {
        }
        new Thread(new MainTask(this.activity, location, 0), "SkyGallery-ReverseGeo").start();
    }

    @Override // android.location.LocationListener
    public final void onProviderDisabled(String provider) {
    }

    @Override // android.location.LocationListener
    public final void onProviderEnabled(String provider) {
    }

    @Override // android.location.LocationListener
    public final void onStatusChanged(String provider, int i, Bundle bundle) {
    }
}
