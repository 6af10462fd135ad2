/*
 * Bundles the inputs of an advanced query over a flow's table. It names the flow and organisation
 * and holds a publicAttach value, the result fields and the where conditions.
 */
package com.dradavik.bean.bpm;

import java.util.List;
import java.util.Map;

public class BpmAdvTableQueryParam {
    private String flowId;
    private String orgId;
    private String publicAttach;
    /**
     * Each map holds string keys and values for one entry. The setter stores the caller's list
     * itself, so later changes by the caller show through this object.
     */
    private List<Map<String, String>> resFields;
    private List<Map<String, String>> whereListMap;

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getPublicAttach() {
        return publicAttach;
    }

    public void setPublicAttach(String publicAttach) {
        this.publicAttach = publicAttach;
    }

    public List<Map<String, String>> getResFields() {
        return resFields;
    }

    public void setResFields(List<Map<String, String>> resFields) {
        this.resFields = resFields;
    }

    public List<Map<String, String>> getWhereListMap() {
        return whereListMap;
    }

    public void setWhereListMap(List<Map<String, String>> whereListMap) {
        this.whereListMap = whereListMap;
    }
}
