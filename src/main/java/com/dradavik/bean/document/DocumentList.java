/*
 * Records one document run: a numeric id, the run id, its flow, title, creator and creation time,
 * a delete flag and the owning organisation.
 */
package com.dradavik.bean.document;

public class DocumentList {
    /**
     * A boxed Integer, null until set; runId is a separate string identifier.
     */
    private Integer id;
    private String runId;
    private String flowId;
    private String flowTitle;
    private String createUser;
    /**
     * Stored as text, so comparing two values compares strings, not instants.
     */
    private String createTime;
    /**
     * The flag is a string, and this class gives no meaning to its values.
     */
    private String delFlag;
    private String orgId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getFlowTitle() {
        return flowTitle;
    }

    public void setFlowTitle(String flowTitle) {
        this.flowTitle = flowTitle;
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

    public String getDelFlag() {
        return delFlag;
    }

    public void setDelFlag(String delFlag) {
        this.delFlag = delFlag;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
