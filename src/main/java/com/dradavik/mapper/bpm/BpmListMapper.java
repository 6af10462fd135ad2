/*
 * Gives BpmList records the generic tk.mybatis CRUD and example queries, with none added.
 */
package com.dradavik.mapper.bpm;

import com.dradavik.bean.bpm.BpmList;

import tk.mybatis.mapper.common.Mapper;

public interface BpmListMapper extends Mapper<BpmList> {
}
