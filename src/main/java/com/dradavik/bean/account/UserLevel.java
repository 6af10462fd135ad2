/*
 * Names one user level by id within an organisation. All three fields are strings with plain
 * accessors.
 */
package com.dradavik.bean.account;

public class UserLevel {
    /**
     * Each field stays null until its setter runs, so a fresh instance is entirely null.
     */
    private String levelId;
    private String levelName;
    private String orgId;

    public String getLevelId() {
        return levelId;
    }

    public void setLevelId(String levelId) {
        this.levelId = levelId;
    }

    public String getLevelName() {
        return levelName;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
