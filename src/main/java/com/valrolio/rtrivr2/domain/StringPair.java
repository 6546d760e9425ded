/*
 * A mutable pair of strings with getters and setters. Both start as empty strings, not null, until
 * a setter stores something else.
 */
package com.valrolio.rtrivr2.domain;

public class StringPair {

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    String first = "";

    public void setFirst(String first) {
        this.first = first;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    String second = "";
}
