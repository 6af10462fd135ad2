/*
 * Adds to the generic code_class CRUD one lookup of codes by org and module.
 */
package com.dradavik.mapper.sys;

import com.dradavik.bean.sys.CodeClass;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import tk.mybatis.mapper.common.Mapper;

public interface CodeClassMapper extends Mapper<CodeClass> {
    /**
     * Returns every code row of one module in the org, keyed codeClassId, module, codeName,
     * codeValue and orgId.
     */
    @Select("SELECT code_class_id AS codeClassId, module, code_name AS codeName, code_value AS codeValue, org_id AS orgId"
            + " FROM code_class WHERE org_id = #{orgId} AND module = #{module}")
    List<Map<String, Object>> getCodeClassByModule(@Param("orgId") String orgId, @Param("module") String module);
}
