/*
 * Gives Unit records the generic tk.mybatis CRUD and example queries, with none added.
 */
package com.dradavik.mapper.account;

import com.dradavik.bean.account.Unit;

import tk.mybatis.mapper.common.Mapper;

public interface UnitMapper extends Mapper<Unit> {
}
