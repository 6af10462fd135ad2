/*
 * Gives DocumentProcess records the generic tk.mybatis CRUD and example queries, with none added.
 */
package com.dradavik.mapper.document;

import com.dradavik.bean.document.DocumentProcess;

import tk.mybatis.mapper.common.Mapper;

public interface DocumentProcessMapper extends Mapper<DocumentProcess> {
}
