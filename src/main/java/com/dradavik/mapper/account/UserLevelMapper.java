/*
 * Gives UserLevel records the generic tk.mybatis CRUD and example queries, with none added.
 */
package com.dradavik.mapper.account;

import com.dradavik.bean.account.UserLevel;

import tk.mybatis.mapper.common.Mapper;

public interface UserLevelMapper extends Mapper<UserLevel> {
}
