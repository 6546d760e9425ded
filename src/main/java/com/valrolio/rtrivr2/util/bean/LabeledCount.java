package com.valrolio.rtrivr2.util.bean;

public class LabeledCount {

    private String label;
    private int count;
    private boolean enabled;

    /**
     * Arguments come in the order count, label, enabled. All three stay mutable through setters.
     */
    public LabeledCount(int count, String label, boolean enabled) {
        this.count = count;
        this.label = label;
        this.enabled = enabled;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
