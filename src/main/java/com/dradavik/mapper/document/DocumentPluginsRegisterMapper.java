/*
 * Gives DocumentPluginsRegister records the generic tk.mybatis CRUD and example queries, with none
 * added.
 */
package com.dradavik.mapper.document;

import com.dradavik.bean.document.DocumentPluginsRegister;

import tk.mybatis.mapper.common.Mapper;

public interface DocumentPluginsRegisterMapper extends Mapper<DocumentPluginsRegister> {
}
