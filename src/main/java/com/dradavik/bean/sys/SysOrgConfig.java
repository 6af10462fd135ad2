/*
 * Pairs an organisation id with its orgAdmin value. At startup, Application loads the full list
 * into SysRunConfig and passes its size to SysTools.isRegist.
 */
package com.dradavik.bean.sys;

public class SysOrgConfig {
    private String orgId;
    private String orgAdmin;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgAdmin() {
        return orgAdmin;
    }

    public void setOrgAdmin(String orgAdmin) {
        this.orgAdmin = orgAdmin;
    }
}
