/*
 * Adds an org listing and an org count to the sys_org_config CRUD mapper.
 */
package com.dradavik.mapper.sys;

import com.dradavik.bean.sys.SysOrgConfig;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Select;

import tk.mybatis.mapper.common.Mapper;

public interface SysOrgConfigMapper extends Mapper<SysOrgConfig> {
    /**
     * The LEFT JOIN keeps configs that have no unit row; for those, orgName is null.
     */
    @Select("SELECT c.org_id AS orgId, c.org_admin AS orgAdmin, u.org_name AS orgName FROM sys_org_config c LEFT JOIN unit u ON u.org_id = c.org_id")
    List<Map<String, String>> getOrgConfigLsit();

    /**
     * Counts all config rows, one per stored org config.
     */
    @Select("SELECT COUNT(*) FROM sys_org_config")
    int getOrgCount();
}
