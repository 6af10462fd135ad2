/*
 * Gives Attach records the generic tk.mybatis CRUD and example queries, with none added.
 */
package com.dradavik.mapper.file;

import com.dradavik.bean.file.Attach;

import tk.mybatis.mapper.common.Mapper;

public interface AttachMapper extends Mapper<Attach> {
}
