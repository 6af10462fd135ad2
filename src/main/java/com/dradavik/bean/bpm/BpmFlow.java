/*
 * Defines one process flow by id and name, links it to a form through formId, and carries a
 * document-number rule and an organisation.
 */
package com.dradavik.bean.bpm;

public class BpmFlow {
    private String flowId;
    private String flowName;
    /**
     * Refers to BpmForm.formId by value only; no object reference is held.
     */
    private String formId;
    /**
     * Kept as a raw string; this class does not interpret the rule.
     */
    private String docNumRule;
    private String orgId;

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getDocNumRule() {
        return docNumRule;
    }

    public void setDocNumRule(String docNumRule) {
        this.docNumRule = docNumRule;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
