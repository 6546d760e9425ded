/*
 * Gson fills state from the reply's state field; it stays null when the field is missing.
 */
package com.valrolio.rtrivr2.util.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the binding check (api/status/queryBinding): state is "bound" or "unbound".
 */
public class BoundStateResponse {

    @SerializedName("state")
    private String state;

    public String getState() {
        return state;
    }
}
