/*
 * Runs SQL against per-form data tables whose names and columns are known only at run time. Table
 * names, column lists, SET lists and WHERE tails go in as text, and only plain values are bound.
 * Rows are keyed by ORG_ID plus RUN_ID, and child rows also by UNIQUE_ID. A form row is created by
 * insertFormData and later filled by saveFormData, whose vk must end with a comma so that ORG_ID
 * can follow, e.g. "F1='a',F2='b',". deleteChildTableData with a null uniqueIdList removes all of
 * the run's child rows.
 */
package com.dradavik.mapper.bpm;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 表单数据表的通用SQL：表名、字段与条件片段用${}，值用#{}
 */
public interface BpmTableMapper {
    /**
     * Returns the table name when it exists in the current schema and null when no row matches.
     * The argument is lower-cased before the comparison.
     */
    @Select("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = LOWER(#{tableName})")
    String isExistTable(@Param("tableName") String tableName);

    /**
     * Lists columns in table order. dataType is the full COLUMN_TYPE, such as varchar(50), which
     * is the form MODIFY COLUMN takes.
     */
    @Select("SELECT COLUMN_NAME AS columnName, COLUMN_TYPE AS dataType, COLUMN_COMMENT AS remark FROM information_schema.COLUMNS"
            + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = LOWER(#{tableName}) ORDER BY ORDINAL_POSITION")
    List<Map<String, String>> getTableColumn(@Param("tableName") String tableName);

    /**
     * MySQL MODIFY COLUMN redefines the whole column, so dataType must restate the current type
     * (for example the dataType from getTableColumn), or the column changes type along with its
     * comment.
     */
    @Update("ALTER TABLE ${tableName} MODIFY COLUMN `${column}` ${dataType} COMMENT #{comment}")
    int alterBpmTableFieldComment(@Param("tableName") String tableName, @Param("column") String column, @Param("dataType") String dataType, @Param("comment") String comment);

    /**
     * Returns every matching row of one run as a list, with column names as map keys.
     */
    @Select("SELECT ${fields} FROM ${tableName} WHERE ORG_ID = #{orgId} AND RUN_ID = #{runId}")
    List<Map<String, Object>> getTableDatas(@Param("fields") String fields, @Param("tableName") String tableName, @Param("orgId") String orgId, @Param("runId") String runId);

    /**
     * Single-row form of getTableDatas: null when the run has no row, and MyBatis raises an error
     * when more than one row matches.
     */
    @Select("SELECT ${fields} FROM ${tableName} WHERE ORG_ID = #{orgId} AND RUN_ID = #{runId}")
    Map<String, Object> getTableData(@Param("fields") String fields, @Param("tableName") String tableName, @Param("orgId") String orgId, @Param("runId") String runId);

    /**
     * vk以逗号结尾（"F1='a',F2='b',"），其后接ORG_ID的赋值
     */
    @Update("UPDATE ${tableName} SET ${vk} ORG_ID = #{orgId} WHERE ORG_ID = #{orgId} AND RUN_ID = #{runId}")
    int saveFormData(@Param("tableName") String tableName, @Param("vk") String vk, @Param("orgId") String orgId, @Param("runId") String runId);

    /**
     * Creates the empty row that saveFormData later updates; without it the update matches no row
     * and returns 0.
     */
    @Insert("INSERT INTO ${tableName} (RUN_ID, ORG_ID) VALUES (#{runId}, #{orgId})")
    int insertFormData(@Param("tableName") String tableName, @Param("runId") String runId, @Param("orgId") String orgId);

    /**
     * Here columnList is closed by the parenthesis, so it must not end with a comma, e.g. "F3
     * varchar(50),F4 text". createBpmTable instead needs a trailing comma so RUN_ID can follow,
     * and an empty list there gives a table with only ID, RUN_ID and ORG_ID.
     */
    @Update("ALTER TABLE ${tableName} ADD (${columnList})")
    void alterBpmTable(@Param("tableName") String tableName, @Param("columnList") String columnList);

    /**
     * columnList以逗号结尾，每张表单表另加ID、RUN_ID、ORG_ID
     */
    @Update("CREATE TABLE ${tableName} (ID int(11) NOT NULL AUTO_INCREMENT, ${columnList}"
            + " RUN_ID varchar(50) DEFAULT NULL, ORG_ID varchar(50) DEFAULT NULL, PRIMARY KEY (ID)) DEFAULT CHARSET=utf8mb4")
    void createBpmTable(@Param("tableName") String tableName, @Param("columnList") String columnList);

    /**
     * Both lists go in as text, so vlist must hold SQL literals that match klist position by
     * position, e.g. klist "A,B" with vlist "'1','2'".
     */
    @Insert("INSERT INTO ${tableName} (${klist}) VALUES (${vlist})")
    int insertChildTable(@Param("tableName") String tableName, @Param("klist") String klist, @Param("vlist") String vlist);

    /**
     * Column names from kList are pasted, while values from vList are bound. The two lists must
     * have equal length and the same order, since the first key pairs with the first value.
     */
    @Insert("<script>INSERT INTO ${tableName} <foreach collection='kList' item='k' open='(' separator=',' close=')'>${k}</foreach>"
            + " VALUES <foreach collection='vList' item='v' open='(' separator=',' close=')'>#{v}</foreach></script>")
    int insertFormDataKVList(@Param("tableName") String tableName, @Param("kList") List<String> kList, @Param("vList") List<String> vList);

    /**
     * Unlike saveFormData, vk here is followed directly by WHERE, so it must not end with a comma.
     */
    @Update("UPDATE ${tableName} SET ${vk} WHERE ORG_ID = #{orgId} AND RUN_ID = #{runId} AND UNIQUE_ID = #{uniqueId}")
    int updateChildTable(@Param("tableName") String tableName, @Param("vk") String vk, @Param("orgId") String orgId, @Param("runId") String runId, @Param("uniqueId") String uniqueId);

    /**
     * Removes the single child row of a run identified by UNIQUE_ID and returns the number of rows
     * deleted.
     */
    @Delete("DELETE FROM ${tableName} WHERE ORG_ID = #{orgId} AND RUN_ID = #{runId} AND UNIQUE_ID = #{uniqueId}")
    int deleteChildTable(@Param("tableName") String tableName, @Param("orgId") String orgId, @Param("runId") String runId, @Param("uniqueId") String uniqueId);

    /**
     * Clears every row of the org from the table. orgId comes before tableName here, the reverse
     * of the neighbouring methods.
     */
    @Delete("DELETE FROM ${tableName} WHERE ORG_ID = #{orgId}")
    int deleteBpmTableData(@Param("orgId") String orgId, @Param("tableName") String tableName);

    /**
     * Removes all child rows of one run, whatever their UNIQUE_ID.
     */
    @Delete("DELETE FROM ${tableName} WHERE ORG_ID = #{orgId} AND RUN_ID = #{runId}")
    int deleteAllChildTable(@Param("tableName") String tableName, @Param("orgId") String orgId, @Param("runId") String runId);

    /**
     * Rows come back ordered by the ID column.
     */
    @Select("SELECT ${fields} FROM ${tableName} WHERE ORG_ID = #{orgId} AND RUN_ID = #{runId} ORDER BY ID")
    List<Map<String, String>> getChildTable(@Param("fields") String fields, @Param("tableName") String tableName, @Param("orgId") String orgId, @Param("runId") String runId);

    /**
     * Same rows as getChildTable, but with every column.
     */
    @Select("SELECT * FROM ${tableName} WHERE ORG_ID = #{orgId} AND RUN_ID = #{runId} ORDER BY ID")
    List<Map<String, String>> getAllFieldsChildTable(@Param("tableName") String tableName, @Param("orgId") String orgId, @Param("runId") String runId);

    /**
     * Returns one child row by UNIQUE_ID, or null when none matches.
     */
    @Select("SELECT ${fields} FROM ${tableName} WHERE ORG_ID = #{orgId} AND RUN_ID = #{runId} AND UNIQUE_ID = #{uniqueId}")
    Map<String, String> getOneChildTable(@Param("fields") String fields, @Param("tableName") String tableName, @Param("orgId") String orgId, @Param("runId") String runId, @Param("uniqueId") String uniqueId);

    /**
     * Counts child rows with this UNIQUE_ID in the run; 0 means the row does not exist yet.
     */
    @Select("SELECT COUNT(*) FROM ${tableName} WHERE ORG_ID = #{orgId} AND RUN_ID = #{runId} AND UNIQUE_ID = #{uniqueId}")
    int isExistChildTable(@Param("tableName") String tableName, @Param("orgId") String orgId, @Param("runId") String runId, @Param("uniqueId") String uniqueId);

    /**
     * 删除该流程中UNIQUE_ID不在列表中的子表行
     */
    @Delete("<script>DELETE FROM ${tableName} WHERE ORG_ID = #{orgId} AND RUN_ID = #{runId}"
            + "<if test='uniqueIdList != null'><foreach collection='uniqueIdList' item='uniqueId' open=' AND UNIQUE_ID NOT IN (' separator=',' close=')'>"
            + "#{uniqueId}</foreach></if></script>")
    int deleteChildTableData(@Param("tableName") String tableName, @Param("orgId") String orgId, @Param("runId") String runId, @Param("uniqueIdList") List<String> uniqueIdList);

    /**
     * whereStr is pasted right after the ORG_ID condition, so it must be empty or continue the
     * clause, e.g. " AND F1 = 'x'".
     */
    @Select("SELECT ${fields} FROM ${tableName} WHERE ORG_ID = #{orgId} ${whereStr}")
    List<Map<String, Object>> getTableDataList(@Param("fields") String fields, @Param("tableName") String tableName, @Param("orgId") String orgId, @Param("whereStr") String whereStr);

    /**
     * 表单表TMP与流程实例B（bpm_list）关联查询
     */
    @Select("SELECT ${fields} FROM ${tableName} TMP, bpm_list B WHERE TMP.RUN_ID = B.run_id AND TMP.ORG_ID = B.org_id"
            + " AND B.org_id = #{orgId} AND B.flow_id = #{flowId} ${whereStr} AND IFNULL(B.attach, '') LIKE #{publicAttach} ORDER BY B.id")
    List<Map<String, Object>> queryBpmFormData(@Param("orgId") String orgId, @Param("fields") String fields, @Param("tableName") String tableName,
                                               @Param("whereStr") String whereStr, @Param("flowId") String flowId, @Param("publicAttach") String publicAttach);

    /**
     * Joins the form table with bpm_list on run id and org id, so form rows without a flow
     * instance drop out; queryBpmFormData above uses the same join. IFNULL turns a null attach
     * into an empty string, so publicAttach "%" matches every instance. search needs its own
     * wildcards, e.g. "%abc%", because it is used with LIKE on both title and run id.
     */
    @Select("SELECT B.run_id AS runId, B.flow_id AS flowId, B.flow_title AS flowTitle, B.create_user AS createUser, B.create_time AS createTime,"
            + " B.end_time AS endTime, B.status AS status FROM ${tableName} TMP, bpm_list B WHERE TMP.RUN_ID = B.run_id AND TMP.ORG_ID = B.org_id"
            + " AND B.org_id = #{orgId} AND B.flow_id = #{flowId} ${whereStr} AND IFNULL(B.attach, '') LIKE #{publicAttach}"
            + " AND (B.flow_title LIKE #{search} OR B.run_id LIKE #{search})")
    List<Map<String, String>> queryBpmListByFormData(@Param("orgId") String orgId, @Param("tableName") String tableName, @Param("whereStr") String whereStr,
                                                     @Param("search") String search, @Param("flowId") String flowId, @Param("publicAttach") String publicAttach);
}
