/*
 * Gives BpmFlow records the generic tk.mybatis CRUD and example queries, with none added.
 */
package com.dradavik.mapper.bpm;

import com.dradavik.bean.bpm.BpmFlow;

import tk.mybatis.mapper.common.Mapper;

public interface BpmFlowMapper extends Mapper<BpmFlow> {
}
