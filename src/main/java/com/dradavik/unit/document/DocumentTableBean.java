/*
 * Name and xtype of one form element, as collected by DocumentTemplateUnit; both are null until
 * set.
 */
package com.dradavik.unit.document;

public class DocumentTableBean {
    private String name;
    private String xType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getxType() {
        return xType;
    }

    public void setxType(String xType) {
        this.xType = xType;
    }
}
