/*
 * Gson-mapped isBackgroundRun flag; false until setBackgroundRun sets it, then printed by
 * toString.
 */
package com.valrolio.rtrivr2.util.bean;

import com.google.gson.annotations.SerializedName;

public class PhoneInfo {

    @SerializedName("isBackgroundRun")
    private boolean isBackgroundRun;

    public void setBackgroundRun(boolean backgroundRun) {
        isBackgroundRun = backgroundRun;
    }

    @Override
    public String toString() {
        return "PhoneInfo{" +
                "isBackgroundRun=" + isBackgroundRun +
                '}';
    }
}
