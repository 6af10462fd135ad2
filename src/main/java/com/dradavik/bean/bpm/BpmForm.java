/*
 * Holds one form's desktop and mobile markup, the name of its data table and its owning
 * organisation, keyed by formId.
 */
package com.dradavik.bean.bpm;

public class BpmForm {
    private String formId;
    /**
     * A plain string; nothing here checks that the named table exists.
     */
    private String tableName;
    /**
     * Desktop and mobile markup are separate fields, so changing one leaves the other untouched.
     */
    private String htmlCode;
    private String mobileHtmlCode;
    private String orgId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getHtmlCode() {
        return htmlCode;
    }

    public void setHtmlCode(String htmlCode) {
        this.htmlCode = htmlCode;
    }

    public String getMobileHtmlCode() {
        return mobileHtmlCode;
    }

    public void setMobileHtmlCode(String mobileHtmlCode) {
        this.mobileHtmlCode = mobileHtmlCode;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
