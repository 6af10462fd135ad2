/*
 * Holds one organisation's mustChecked setting as a string alongside its orgId, with plain
 * accessors.
 */
package com.dradavik.bean.sys;

public class SmsConfig {
    private String mustChecked;
    private String orgId;

    public String getMustChecked() {
        return mustChecked;
    }

    public void setMustChecked(String mustChecked) {
        this.mustChecked = mustChecked;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
