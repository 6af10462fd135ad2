/*
 * Holds one account record with its login-related fields and owning organisation. It is the entity
 * type of AccountMapper and can be Java-serialized.
 */
package com.dradavik.bean.account;

import java.io.Serializable;

public class Account implements Serializable {
    /**
     * Fixed at 1 so serialized instances stay readable after compatible field changes. Changing it
     * makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    private String accountId;
    /**
     * Stored and returned exactly as set; this class does no hashing or checking.
     */
    private String passWord;
    private String userPriv;
    private String notLogin;
    private String opFlag;
    private String headImg;
    private String orgId;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public String getUserPriv() {
        return userPriv;
    }

    public void setUserPriv(String userPriv) {
        this.userPriv = userPriv;
    }

    public String getNotLogin() {
        return notLogin;
    }

    public void setNotLogin(String notLogin) {
        this.notLogin = notLogin;
    }

    public String getOpFlag() {
        return opFlag;
    }

    public void setOpFlag(String opFlag) {
        this.opFlag = opFlag;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
