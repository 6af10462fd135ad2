/*
 * Wraps a single hideField string with a getter and setter.
 */
package com.dradavik.bean.bpm;

public class BpmProcess {
    private String hideField;

    public String getHideField() {
        return hideField;
    }

    public void setHideField(String hideField) {
        this.hideField = hideField;
    }
}
