/*
 * Menu persistence for the rest of the program: it counts, lists, inserts and updates sys_menu
 * rows and reads the mapper's next id value.
 */
package com.dradavik.service.sys;

import com.dradavik.bean.sys.SysMenu;
import com.dradavik.mapper.sys.SysMenuMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

@Service
public class SysMenuService {
    @Autowired
    private SysMenuMapper sysMenuMapper;

    public int getIncrementIdValue() {
        return sysMenuMapper.getIncrementIdValue();
    }

    /**
     * Returns how many menus the org has, so 0 means none. A null orgId leaves the probe empty,
     * and then all rows are counted.
     */
    public int sysMenuIsExist(String orgId) {
        SysMenu sysMenu = new SysMenu();
        sysMenu.setOrgId(orgId);
        return sysMenuMapper.selectCount(sysMenu);
    }

    public List<SysMenu> getMenuList(SysMenu sysMenu) {
        return sysMenuMapper.select(sysMenu);
    }

    public int insertSysMenu(SysMenu sysMenu) {
        return sysMenuMapper.insert(sysMenu);
    }

    public SysMenu selectOne(SysMenu sysMenu) {
        return sysMenuMapper.selectOne(sysMenu);
    }

    public int updateSysMenu(SysMenu sysMenu, Example example) {
        // Only non-null fields of sysMenu are written, to every row the Example matches.
        return sysMenuMapper.updateByExampleSelective(sysMenu, example);
    }
}
