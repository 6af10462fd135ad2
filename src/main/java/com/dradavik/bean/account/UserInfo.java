/*
 * Carries a user's profile data keyed by accountId, linking the user to a department, a lead and
 * an organisation. Like Account, it is Java-serializable.
 */
package com.dradavik.bean.account;

import java.io.Serializable;

public class UserInfo implements Serializable {
    /**
     * Fixed version id for Java serialization. Keep it unchanged unless old serialized instances
     * should be rejected.
     */
    private static final long serialVersionUID = 1L;
    private String accountId;
    private String userName;
    private String deptId;
    private String leadId;
    private String leadLeave;
    /**
     * A boxed Integer, so an unset sort number is null rather than 0. Code that unboxes it must
     * handle that case.
     */
    private Integer sortNo;
    private String orgId;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getLeadId() {
        return leadId;
    }

    public void setLeadId(String leadId) {
        this.leadId = leadId;
    }

    public String getLeadLeave() {
        return leadLeave;
    }

    public void setLeadLeave(String leadLeave) {
        this.leadLeave = leadLeave;
    }

    public Integer getSortNo() {
        return sortNo;
    }

    public void setSortNo(Integer sortNo) {
        this.sortNo = sortNo;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
