/*
 * Describes a database source by id, type, link, user name and password, scoped to an
 * organisation. BpmBusiness refers to such a source through its dbSourceId.
 */
package com.dradavik.bean.sys;

public class SysDbSource {
    private String dbSourceId;
    private String dbSourceType;
    /**
     * A single string; this class does not parse or check it.
     */
    private String dbLink;
    private String dbUserName;
    /**
     * Held as a plain field and returned by its getter exactly as stored.
     */
    private String dbPassWord;
    private String orgId;

    public String getDbSourceId() {
        return dbSourceId;
    }

    public void setDbSourceId(String dbSourceId) {
        this.dbSourceId = dbSourceId;
    }

    public String getDbSourceType() {
        return dbSourceType;
    }

    public void setDbSourceType(String dbSourceType) {
        this.dbSourceType = dbSourceType;
    }

    public String getDbLink() {
        return dbLink;
    }

    public void setDbLink(String dbLink) {
        this.dbLink = dbLink;
    }

    public String getDbUserName() {
        return dbUserName;
    }

    public void setDbUserName(String dbUserName) {
        this.dbUserName = dbUserName;
    }

    public String getDbPassWord() {
        return dbPassWord;
    }

    public void setDbPassWord(String dbPassWord) {
        this.dbPassWord = dbPassWord;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
