/*
 * Gives DocumentList records the generic tk.mybatis CRUD and example queries, with none added.
 */
package com.dradavik.mapper.document;

import com.dradavik.bean.document.DocumentList;

import tk.mybatis.mapper.common.Mapper;

public interface DocumentListMapper extends Mapper<DocumentList> {
}
