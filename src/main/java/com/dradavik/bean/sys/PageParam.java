/*
 * Carries paging and search input: a page number, a page size, an order-by string, a search string
 * and the organisation.
 */
package com.dradavik.bean.sys;

public class PageParam {
    /**
     * Both paging values are boxed Integers that stay null when unset, and nothing here checks
     * that they are positive.
     */
    private Integer pageNumber;
    private Integer pageSize;
    private String orderBy;
    private String search;
    private String orgId;

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
