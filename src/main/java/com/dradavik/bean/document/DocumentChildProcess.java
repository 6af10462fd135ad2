/*
 * Carries one dataMapping string; the class does not parse the mapping it holds.
 */
package com.dradavik.bean.document;

public class DocumentChildProcess {
    private String dataMapping;

    public String getDataMapping() {
        return dataMapping;
    }

    public void setDataMapping(String dataMapping) {
        this.dataMapping = dataMapping;
    }
}
