/*
 * Holds one string value, null until it is set.
 */
package com.valrolio.rtrivr2.util.bean;

public class ValueBean {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
