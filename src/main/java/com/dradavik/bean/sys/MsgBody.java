/*
 * Packs one message: title, content, send time, an Account object, the sender's account id and
 * name, an extra field, a redirect URL and the organisation.
 */
package com.dradavik.bean.sys;

import com.dradavik.bean.account.Account;

public class MsgBody {
    private String title;
    private String content;
    private String sendTime;
    /**
     * Holds a reference to a whole Account object, while the sender is given only by id and name
     * strings.
     */
    private Account account;
    private String fromAccountId;
    /**
     * Spelled formUserName, and its accessors use the same spelling, so property-based mapping
     * must use it too.
     */
    private String formUserName;
    private String otherField;
    /**
     * Stored as text with no check that it is a valid URL.
     */
    private String redirectUrl;
    private String orgId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public String getFromAccountId() {
        return fromAccountId;
    }

    public void setFromAccountId(String fromAccountId) {
        this.fromAccountId = fromAccountId;
    }

    public String getFormUserName() {
        return formUserName;
    }

    public void setFormUserName(String formUserName) {
        this.formUserName = formUserName;
    }

    public String getOtherField() {
        return otherField;
    }

    public void setOtherField(String otherField) {
        this.otherField = otherField;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
