/*
 * Error body from the server; Gson fills message from the message key, and it stays null when the
 * key is absent.
 */
package com.valrolio.rtrivr2.util.bean;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse {

    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
