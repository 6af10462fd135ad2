/*
 * Describes one user privilege: an id, a display name, a privilege string, a sort position, a
 * remark and the owning organisation.
 */
package com.dradavik.bean.account;

public class UserPriv {
    private String userPrivId;
    private String userPrivName;
    /**
     * Held as one opaque string; this class does not parse or validate its contents.
     */
    private String userPrivStr;
    /**
     * A boxed Integer that stays null when no sort number was set. Unboxing it without a check
     * throws NullPointerException.
     */
    private Integer sortNo;
    private String remark;
    private String orgId;

    public String getUserPrivId() {
        return userPrivId;
    }

    public void setUserPrivId(String userPrivId) {
        this.userPrivId = userPrivId;
    }

    public String getUserPrivName() {
        return userPrivName;
    }

    public void setUserPrivName(String userPrivName) {
        this.userPrivName = userPrivName;
    }

    public String getUserPrivStr() {
        return userPrivStr;
    }

    public void setUserPrivStr(String userPrivStr) {
        this.userPrivStr = userPrivStr;
    }

    public Integer getSortNo() {
        return sortNo;
    }

    public void setSortNo(Integer sortNo) {
        this.sortNo = sortNo;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
