/*
 * Gives UserPriv records the generic tk.mybatis CRUD and example queries, with none added.
 */
package com.dradavik.mapper.account;

import com.dradavik.bean.account.UserPriv;

import tk.mybatis.mapper.common.Mapper;

public interface UserPrivMapper extends Mapper<UserPriv> {
}
