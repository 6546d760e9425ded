/*
 * Wraps a DeviceLocation list under JSON key positions; toString prints it via the list's own
 * toString.
 */
package com.valrolio.rtrivr2.util.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Positions {

    @SerializedName("positions")
    private List<DeviceLocation> positions;

    public void setPositions(List<DeviceLocation> positions) {
        this.positions = positions;
    }

    @Override
    public String toString() {
        return "Positions{" +
                "positions=" + positions +
                '}';
    }
}
