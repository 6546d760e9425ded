/*
 * Gson maps the reply's success field into this class; a reply without that field leaves it false.
 */
package com.valrolio.rtrivr2.util.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the lost-tag inquiry (api/status/isLost): success is true when the tag is reported lost.
 */
public class ApiResponse {

    @SerializedName("success")
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
