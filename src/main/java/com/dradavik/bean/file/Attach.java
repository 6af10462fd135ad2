/*
 * Describes one stored attachment: its id, the uploaded file's old name, its new name and
 * extension, size, path, upload time, delete flag, module, uploading account and organisation.
 */
package com.dradavik.bean.file;

public class Attach {
    private String attachId;
    /**
     * oldName and newName are independent strings, and setting one never updates the other or
     * extName.
     */
    private String oldName;
    private String newName;
    private String extName;
    /**
     * A boxed Long, so sizes above the int range fit, and an unset size stays null rather than 0.
     */
    private Long fileSize;
    /**
     * Stored as given; this class neither joins it with newName nor checks it on disk.
     */
    private String path;
    private String upTime;
    /**
     * A string whose values this class leaves undefined.
     */
    private String delFlag;
    private String modules;
    private String createAccount;
    private String orgId;

    public String getAttachId() {
        return attachId;
    }

    public void setAttachId(String attachId) {
        this.attachId = attachId;
    }

    public String getOldName() {
        return oldName;
    }

    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    public String getExtName() {
        return extName;
    }

    public void setExtName(String extName) {
        this.extName = extName;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUpTime() {
        return upTime;
    }

    public void setUpTime(String upTime) {
        this.upTime = upTime;
    }

    public String getDelFlag() {
        return delFlag;
    }

    public void setDelFlag(String delFlag) {
        this.delFlag = delFlag;
    }

    public String getModules() {
        return modules;
    }

    public void setModules(String modules) {
        this.modules = modules;
    }

    public String getCreateAccount() {
        return createAccount;
    }

    public void setCreateAccount(String createAccount) {
        this.createAccount = createAccount;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
