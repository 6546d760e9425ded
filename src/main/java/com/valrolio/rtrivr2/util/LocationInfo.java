/*
 * A mutable event holding a command text and a Location. Both start as null and are filled by the
 * setters before the event is posted.
 */
package com.valrolio.rtrivr2.util;

import android.location.Location;

/**
 * EventBus event that carries a location fix to the service. The command text travels in command
 * ("request location success").
 */
public class LocationInfo {
    private String command;
    private Location location;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
