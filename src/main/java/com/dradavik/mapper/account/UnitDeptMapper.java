/*
 * Gives UnitDept records the generic tk.mybatis CRUD and example queries, with none added.
 */
package com.dradavik.mapper.account;

import com.dradavik.bean.account.UnitDept;

import tk.mybatis.mapper.common.Mapper;

public interface UnitDeptMapper extends Mapper<UnitDept> {
}
