/*
 * Gives SysDbSource records the generic tk.mybatis CRUD and example queries, with none added.
 */
package com.dradavik.mapper.sys;

import com.dradavik.bean.sys.SysDbSource;

import tk.mybatis.mapper.common.Mapper;

public interface SysDbSourceMapper extends Mapper<SysDbSource> {
}
