/*
 * Gives BpmForm records the generic tk.mybatis CRUD and example queries, with none added.
 */
package com.dradavik.mapper.bpm;

import com.dradavik.bean.bpm.BpmForm;

import tk.mybatis.mapper.common.Mapper;

public interface BpmFormMapper extends Mapper<BpmForm> {
}
