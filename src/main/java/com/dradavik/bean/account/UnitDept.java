/*
 * Describes one department by id, name, lead and owning organisation. Every field is a nullable
 * string set through plain accessors.
 */
package com.dradavik.bean.account;

public class UnitDept {
    private String deptId;
    private String deptName;
    /**
     * Spelled as it stands, and its getter and setter use the same spelling, so property-based
     * lookups must match it.
     */
    private String orgLeaveId;
    private String deptLead;
    private String orgId;

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getOrgLeaveId() {
        return orgLeaveId;
    }

    public void setOrgLeaveId(String orgLeaveId) {
        this.orgLeaveId = orgLeaveId;
    }

    public String getDeptLead() {
        return deptLead;
    }

    public void setDeptLead(String deptLead) {
        this.deptLead = deptLead;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
