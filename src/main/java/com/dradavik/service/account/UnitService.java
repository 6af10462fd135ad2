/*
 * Inserts and looks up Unit rows through the generic mapper.
 */
package com.dradavik.service.account;

import com.dradavik.bean.account.Unit;
import com.dradavik.mapper.account.UnitMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UnitService {
    @Autowired
    private UnitMapper unitMapper;

    public int insertUnit(Unit unit) {
        return unitMapper.insert(unit);
    }

    public Unit selectOne(Unit unit) {
        // Non-null fields of unit become equality conditions; the one matching row is returned, or
        // null.
        return unitMapper.selectOne(unit);
    }
}
