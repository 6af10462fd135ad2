/*
 * Reads MySQL's AUTO_INCREMENT value for sys_menu from information_schema, which is the id the
 * table's counter will hand out next.
 */
package com.dradavik.mapper.sys;

import com.dradavik.bean.sys.SysMenu;

import org.apache.ibatis.annotations.Select;

import tk.mybatis.mapper.common.Mapper;

public interface SysMenuMapper extends Mapper<SysMenu> {
    /**
     * 菜单表的下一个自增id
     */
    @Select("SELECT AUTO_INCREMENT FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'sys_menu'")
    int getIncrementIdValue();
}
