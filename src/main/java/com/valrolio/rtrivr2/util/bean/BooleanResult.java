/*
 * Gson-mapped response; result is a boxed Boolean, null when the key is absent.
 */
package com.valrolio.rtrivr2.util.bean;

import com.google.gson.annotations.SerializedName;

public class BooleanResult {

    @SerializedName("result")
    private Boolean result;

    public Boolean getResult() {
        return result;
    }

}
