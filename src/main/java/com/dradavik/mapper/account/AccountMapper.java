/*
 * Gives Account the generic tk.mybatis CRUD methods and declares no custom queries.
 */
package com.dradavik.mapper.account;

import com.dradavik.bean.account.Account;

import tk.mybatis.mapper.common.Mapper;

public interface AccountMapper extends Mapper<Account> {
}
