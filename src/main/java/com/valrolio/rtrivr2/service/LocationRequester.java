/*
 * Every listener callback runs on the constructor's Looper, and the one UpdateListener instance
 * serves whichever provider accepts the request. requestLocation returns nothing, so callers learn
 * the outcome only from EventBus posts. Those come from requestLocation itself when both providers
 * throw, or later from the listener. A disabled provider posts "request location disable"; every
 * other failure posts "request location fail"; success posts a LocationInfo with "request location
 * success".
 */
package com.valrolio.rtrivr2.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import com.valrolio.rtrivr2.util.BleSession;
import com.valrolio.rtrivr2.util.LocationInfo;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks once for a location, trying the network provider first and then GPS. Results arrive on the
 * EventBus: a LocationInfo on success, or a BleSession whose command-field text marks the
 * failure.
 */
public class LocationRequester {

    private Context context;

    private Looper looper;

    private LocationManager locationManager;

    private UpdateListener listener;

    public LocationRequester(Context context, Looper looper) {
        this.context = context;
        this.looper = looper;
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        listener = new UpdateListener();
    }

    /**
     * Recreates the manager and listener if they are null. If both providers throw, the failure is
     * posted as for a failed fix.
     */
    public void requestLocation() {
        if (locationManager == null) {
            locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        }

        if (listener == null) {
            listener = new UpdateListener();
        }

        // True once either provider accepts the request; it says nothing about whether a fix later
        // arrives.
        boolean isSuccess = false;

        try {
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, looper);
            isSuccess = true;
        } catch (SecurityException e) {
            String message = "fail to request location update, ignore SecurityException " + e;

        } catch (Exception e) {
            String message = "provider does not exist " + e.getMessage();

        }

        // Fall back to GPS when the network provider could not be used
        if (!isSuccess) {
            // GPS is asked only when the network request threw; an accepted network request that
            // never delivers a fix does not fall back.
            try {
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, looper);
                isSuccess = true;
            } catch (SecurityException e) {
                String message = "fail to request location update, ignore SecurityException " + e;

            } catch (Exception e) {
                String message = "provider does not exist " + e.getMessage();

            }

        }

        if (!isSuccess) {
            // This post is made before requestLocation returns.
            BleSession session = new BleSession();
            session.setCommand("request location fail");
            EventBus.getDefault().post(session);
        }
    }

    private class UpdateListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {

            if (location == null) {

                BleSession session = new BleSession();
                session.setCommand("request location fail");

                EventBus.getDefault().post(session);
                return;
            }

            // A fix at exactly latitude 0 and longitude 0 counts as a failure; 0.0, 10.5 passes
            // because both must be zero.
            if (location.getLatitude() == 0 && location.getLongitude() == 0) {

                BleSession session = new BleSession();
                session.setCommand("request location fail");

                EventBus.getDefault().post(session);
                return;
            }


            String message = "onLocationChanged getLongitude: " + location.getLongitude();

            // The Location object itself is passed on inside the LocationInfo.
            LocationInfo info = new LocationInfo();
            info.setCommand("request location success");
            info.setLocation(location);
            EventBus.getDefault().post(info);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

            // OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE post a failure; AVAILABLE and any other
            // status post nothing.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    BleSession session = new BleSession();
                    session.setCommand("request location fail");

                    EventBus.getDefault().post(session);
                    break;
            }

        }

        /**
         * Enabling a provider posts nothing and does not request a location again.
         */
        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

            // Uses its own command text, so subscribers can tell a switched-off provider from a
            // failed fix.
            BleSession session = new BleSession();
            session.setCommand("request location disable");

            EventBus.getDefault().post(session);

        }

    }

}
