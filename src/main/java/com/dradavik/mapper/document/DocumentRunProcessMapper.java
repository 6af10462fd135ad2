/*
 * Gives DocumentRunProcess records the generic tk.mybatis CRUD and example queries, with none
 * added.
 */
package com.dradavik.mapper.document;

import com.dradavik.bean.document.DocumentRunProcess;

import tk.mybatis.mapper.common.Mapper;

public interface DocumentRunProcessMapper extends Mapper<DocumentRunProcess> {
}
