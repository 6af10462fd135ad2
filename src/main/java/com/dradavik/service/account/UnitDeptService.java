/*
 * Looks up and inserts UnitDept rows, and finds a department's parent.
 */
package com.dradavik.service.account;

import com.dradavik.bean.account.UnitDept;
import com.dradavik.mapper.account.UnitDeptMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UnitDeptService {
    @Autowired
    private UnitDeptMapper unitDeptMapper;

    public UnitDept selectOneUnitDept(UnitDept unitDept) {
        return unitDeptMapper.selectOne(unitDept);
    }

    /**
     * 上级部门：其deptId为该部门的orgLeaveId
     */
    public UnitDept getPartentUnitDept(String orgId, String deptId) {
        UnitDept unitDept = new UnitDept();
        unitDept.setOrgId(orgId);
        unitDept.setDeptId(deptId);
        // The department's orgLeaveId names its parent. For example, department D2 with orgLeaveId
        // D1 leads to the D1 row.
        unitDept = unitDeptMapper.selectOne(unitDept);
        UnitDept parentUnitDept = new UnitDept();
        parentUnitDept.setOrgId(orgId);
        // The parent is searched for in the same org as the child.
        parentUnitDept.setDeptId(unitDept.getOrgLeaveId());
        return unitDeptMapper.selectOne(parentUnitDept);
    }

    public int insertUnitDept(UnitDept unitDept) {
        return unitDeptMapper.insert(unitDept);
    }
}
