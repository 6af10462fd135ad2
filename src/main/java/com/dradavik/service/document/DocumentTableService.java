/*
 * Hands every call on to BpmTableMapper unchanged and returns its result, so the document tables
 * are reached through the same mapper that serves bpm tables, with the table named per call. Table
 * names, column lists and value strings arrive as ready-made text, and this class adds no checks
 * of its own.
 */
package com.dradavik.service.document;

import com.dradavik.mapper.bpm.BpmTableMapper;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 公文表单数据表（D_、D_C_）服务
 */
@Service
public class DocumentTableService {
    @Autowired
    private BpmTableMapper bpmTableMapper;

    public int insertFormData(String tableName, String runId, String orgId) {
        return bpmTableMapper.insertFormData(tableName, runId, orgId);
    }

    /**
     * fields is one string naming the columns to read. The result is a single map for the given
     * org and run.
     */
    public Map<String, Object> getTableData(String fields, String tableName, String orgId, String runId) {
        return bpmTableMapper.getTableData(fields, tableName, orgId, runId);
    }

    public int insertFormDataKVList(String tableName, List<String> kList, List<String> vList) {
        return bpmTableMapper.insertFormDataKVList(tableName, kList, vList);
    }

    public int saveFormData(String tableName, String vk, String orgId, String runId) {
        return bpmTableMapper.saveFormData(tableName, vk, orgId, runId);
    }

    public int deleteChildTableData(String tableName, String orgId, String runId, List<String> uniqueIdList) {
        return bpmTableMapper.deleteChildTableData(tableName, orgId, runId, uniqueIdList);
    }

    public int isExistChildTable(String tableName, String orgId, String runId, String uniqueId) {
        return bpmTableMapper.isExistChildTable(tableName, orgId, runId, uniqueId);
    }

    public int updateChildTable(String tableName, String vk, String orgId, String runId, String uniqueId) {
        return bpmTableMapper.updateChildTable(tableName, vk, orgId, runId, uniqueId);
    }

    /**
     * Unlike insertFormDataKVList, the keys and values here arrive as two single strings rather
     * than as lists.
     */
    public int insertChildTable(String tableName, String klist, String vlist) {
        return bpmTableMapper.insertChildTable(tableName, klist, vlist);
    }

    public List<Map<String, String>> getAllFieldsChildTable(String tableName, String orgId, String runId) {
        return bpmTableMapper.getAllFieldsChildTable(tableName, orgId, runId);
    }
}
