/*
 * Holds one menu record with a numeric id, a separate string sysMenuId, a sysMenuLeave string and
 * the owning organisation.
 */
package com.dradavik.bean.sys;

public class SysMenu {
    /**
     * A boxed Integer kept apart from sysMenuId, so each record has two identifiers of different
     * types.
     */
    private Integer id;
    private String sysMenuId;
    private String sysMenuLeave;
    private String orgId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getSysMenuId() {
        return sysMenuId;
    }

    public void setSysMenuId(String sysMenuId) {
        this.sysMenuId = sysMenuId;
    }

    public String getSysMenuLeave() {
        return sysMenuLeave;
    }

    public void setSysMenuLeave(String sysMenuLeave) {
        this.sysMenuLeave = sysMenuLeave;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
