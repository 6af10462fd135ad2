/*
 * Pairs an organisation id with its name. Application sets only orgId on a new instance and passes
 * it to UnitService.selectOne.
 */
package com.dradavik.bean.account;

public class Unit {
    private String orgId;
    private String orgName;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
}
