/*
 * Gives DocumentFlow records the generic tk.mybatis CRUD and example queries, with none added.
 */
package com.dradavik.mapper.document;

import com.dradavik.bean.document.DocumentFlow;

import tk.mybatis.mapper.common.Mapper;

public interface DocumentFlowMapper extends Mapper<DocumentFlow> {
}
