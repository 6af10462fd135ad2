/*
 * Describes one step of a document flow: its id, the flow it belongs to, and its name and type. It
 * also holds an operation rule, writer fields, child-table rights, a class and parameter run
 * before the step, autoUserModel, sPrcsAuto, and user, department and leave permission strings,
 * all scoped by orgId.
 */
package com.dradavik.bean.document;

public class DocumentProcess {
    private String processId;
    private String flowId;
    private String prcsName;
    private String prcsType;
    private String opRule;
    /**
     * Held as a single string with no parsing here.
     */
    private String writerField;
    private String childTablePriv;
    /**
     * Holds a class name as a string next to beforeParam. This bean neither loads the class nor
     * checks the name.
     */
    private String beforeClass;
    private String beforeParam;
    private String autoUserModel;
    /**
     * Its accessors are getsPrcsAuto and setsPrcsAuto, so JavaBeans introspection derives the
     * property name sPrcsAuto from them. Any mapping that refers to it must use that exact
     * spelling.
     */
    private String sPrcsAuto;
    /**
     * userPriv, deptPriv and leavePriv are separate strings, and this class neither combines nor
     * checks any of them.
     */
    private String userPriv;
    private String deptPriv;
    private String leavePriv;
    private String orgId;

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getPrcsName() {
        return prcsName;
    }

    public void setPrcsName(String prcsName) {
        this.prcsName = prcsName;
    }

    public String getPrcsType() {
        return prcsType;
    }

    public void setPrcsType(String prcsType) {
        this.prcsType = prcsType;
    }

    public String getOpRule() {
        return opRule;
    }

    public void setOpRule(String opRule) {
        this.opRule = opRule;
    }

    public String getWriterField() {
        return writerField;
    }

    public void setWriterField(String writerField) {
        this.writerField = writerField;
    }

    public String getChildTablePriv() {
        return childTablePriv;
    }

    public void setChildTablePriv(String childTablePriv) {
        this.childTablePriv = childTablePriv;
    }

    public String getBeforeClass() {
        return beforeClass;
    }

    public void setBeforeClass(String beforeClass) {
        this.beforeClass = beforeClass;
    }

    public String getBeforeParam() {
        return beforeParam;
    }

    public void setBeforeParam(String beforeParam) {
        this.beforeParam = beforeParam;
    }

    public String getAutoUserModel() {
        return autoUserModel;
    }

    public void setAutoUserModel(String autoUserModel) {
        this.autoUserModel = autoUserModel;
    }

    public String getsPrcsAuto() {
        return sPrcsAuto;
    }

    public void setsPrcsAuto(String sPrcsAuto) {
        this.sPrcsAuto = sPrcsAuto;
    }

    public String getUserPriv() {
        return userPriv;
    }

    public void setUserPriv(String userPriv) {
        this.userPriv = userPriv;
    }

    public String getDeptPriv() {
        return deptPriv;
    }

    public void setDeptPriv(String deptPriv) {
        this.deptPriv = deptPriv;
    }

    public String getLeavePriv() {
        return leavePriv;
    }

    public void setLeavePriv(String leavePriv) {
        this.leavePriv = leavePriv;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
