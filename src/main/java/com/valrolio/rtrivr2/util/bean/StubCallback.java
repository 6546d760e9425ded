package com.valrolio.rtrivr2.util.bean;

/**
 * Callback with empty default handlers for a plain string result.
 * Subclasses override the methods they need.
 */
 public class StubCallback {

    public void onSuccess(String response) {

    }

    /**
     * Errors are ignored unless a subclass overrides this.
     */
    public void onError(String error) {

    }
}
