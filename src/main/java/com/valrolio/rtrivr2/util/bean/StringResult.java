/*
 * Gson-mapped response; result holds the string, or null when absent.
 */
package com.valrolio.rtrivr2.util.bean;

import com.google.gson.annotations.SerializedName;

public class StringResult {

    @SerializedName("result")
    private String result;

    public String getResult() {
        return result;
    }

}
