package com.valrolio.rtrivr2.util;

import android.location.Location;

/**
 * EventBus event that carries a location fix to the service. The command text travels in message
 * ("request location success").
 */
public class LocationInfo {
    private String message;
    private Location location;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
