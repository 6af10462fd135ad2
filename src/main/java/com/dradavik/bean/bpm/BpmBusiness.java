/*
 * Holds a SQL string together with the id of the data source it targets and the owning
 * organisation.
 */
package com.dradavik.bean.bpm;

public class BpmBusiness {
    /**
     * Stored as given; nothing here checks or escapes it.
     */
    private String sqlStr;
    private String dbSourceId;
    private String orgId;

    public String getSqlStr() {
        return sqlStr;
    }

    public void setSqlStr(String sqlStr) {
        this.sqlStr = sqlStr;
    }

    public String getDbSourceId() {
        return dbSourceId;
    }

    public void setDbSourceId(String dbSourceId) {
        this.dbSourceId = dbSourceId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
