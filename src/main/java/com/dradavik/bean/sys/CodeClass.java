/*
 * Holds one code entry: its id, the module it belongs to, a code name, a code value and the owning
 * organisation.
 */
package com.dradavik.bean.sys;

public class CodeClass {
    private String codeClassId;
    private String module;
    /**
     * codeName and codeValue are separate strings, and the class enforces no uniqueness for either
     * within a module.
     */
    private String codeName;
    private String codeValue;
    private String orgId;

    public String getCodeClassId() {
        return codeClassId;
    }

    public void setCodeClassId(String codeClassId) {
        this.codeClassId = codeClassId;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getCodeName() {
        return codeName;
    }

    public void setCodeName(String codeName) {
        this.codeName = codeName;
    }

    public String getCodeValue() {
        return codeValue;
    }

    public void setCodeValue(String codeValue) {
        this.codeValue = codeValue;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
