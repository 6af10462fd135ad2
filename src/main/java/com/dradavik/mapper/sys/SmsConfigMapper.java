/*
 * Gives SmsConfig records the generic tk.mybatis CRUD and example queries, with none added.
 */
package com.dradavik.mapper.sys;

import com.dradavik.bean.sys.SmsConfig;

import tk.mybatis.mapper.common.Mapper;

public interface SmsConfigMapper extends Mapper<SmsConfig> {
}
