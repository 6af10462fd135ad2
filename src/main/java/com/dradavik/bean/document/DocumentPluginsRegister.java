/*
 * Registers one plugin by id, naming a package, a class and a method, along with a status and an
 * owning organisation.
 */
package com.dradavik.bean.document;

public class DocumentPluginsRegister {
    private String pluginsId;
    /**
     * The package, class and method names are separate strings, and nothing here checks that they
     * resolve to real code.
     */
    private String packName;
    private String className;
    private String method;
    /**
     * Held as a string whose allowed values this class does not define.
     */
    private String status;
    private String orgId;

    public String getPluginsId() {
        return pluginsId;
    }

    public void setPluginsId(String pluginsId) {
        this.pluginsId = pluginsId;
    }

    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
