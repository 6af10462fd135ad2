/*
 * Gives DocumentForm records the generic tk.mybatis CRUD and example queries, with none added.
 */
package com.dradavik.mapper.document;

import com.dradavik.bean.document.DocumentForm;

import tk.mybatis.mapper.common.Mapper;

public interface DocumentFormMapper extends Mapper<DocumentForm> {
}
