/*
 * Records one assignment of a flow step within a run: the run and process ids, the handling
 * account, the creator and creation time, a receive time, an operation flag, a status, a send id
 * and the owning organisation.
 */
package com.dradavik.bean.document;

public class DocumentRunProcess {
    /**
     * This record's own id, distinct from runId and processId, which carry the same names as the
     * ids in DocumentList and DocumentProcess.
     */
    private String runProcessId;
    private String runId;
    private String processId;
    private String accountId;
    private String createUser;
    /**
     * createTime and recTime are both strings, so no time arithmetic or ordering happens on them
     * here.
     */
    private String createTime;
    private String recTime;
    /**
     * opFlag and status are plain strings whose allowed values this class does not define.
     */
    private String opFlag;
    private String status;
    private String sendId;
    private String orgId;

    public String getRunProcessId() {
        return runProcessId;
    }

    public void setRunProcessId(String runProcessId) {
        this.runProcessId = runProcessId;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getRecTime() {
        return recTime;
    }

    public void setRecTime(String recTime) {
        this.recTime = recTime;
    }

    public String getOpFlag() {
        return opFlag;
    }

    public void setOpFlag(String opFlag) {
        this.opFlag = opFlag;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSendId() {
        return sendId;
    }

    public void setSendId(String sendId) {
        this.sendId = sendId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
