/*
 * Resolves a workflow to the table that stores its form data, builds SQL select lists and filter
 * fragments from caller-supplied field and condition maps, and hands them to BpmTableMapper for
 * Excel export, paged listing and BI data. The three query builders do the same lookup first: the
 * flow by flowId and orgId, then its form by the flow's formId and orgId. They then name the table
 * "b_" plus the form's table name. Identifiers and values are passed through quoteIdentifier and
 * escapeLiteral before being concatenated into SQL text. The remaining methods forward table,
 * column, row and child-table operations to the mapper unchanged.
 */
package com.dradavik.service.bpm;

import com.dradavik.bean.bpm.BpmAdvTableQueryParam;
import com.dradavik.bean.bpm.BpmFlow;
import com.dradavik.bean.bpm.BpmForm;
import com.dradavik.bean.sys.PageParam;
import com.dradavik.mapper.bpm.BpmTableMapper;
import com.dradavik.unit.bpm.BpmTableBean;
import com.dradavik.unit.bpm.BpmTemplateUnit;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.annotations.Param;
import org.core136.common.utils.ExcelExportData;
import org.core136.common.utils.StrTools;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 工作流自定义表单审批流程表映射服务
 *
 */
@Service
public class BpmTableService {
    /**
     * Runs the statements against the per-form tables; table names, field lists and where
     * fragments reach it as plain strings.
     */
    @Autowired
    private BpmTableMapper bpmTableMapper;
    /**
     * Used only to find the flow record, whose formId leads to the form.
     */
    @Autowired
    private BpmFlowService bpmFlowService;
    /**
     * Gives the form record whose table name is prefixed with "b_" to name the data table.
     */
    @Autowired
    private BpmFormService bpmFormService;

    /**
     * Builds a select list from resFields and a filter from whereListMap, fetches rows through
     * queryBpmFormData and writes them as an xlsx file to the HTTP response. Header titles are
     * read from the same resFields entries, in the same order, as the column aliases.
     */
    public void queryExcel(HttpServletResponse response, BpmAdvTableQueryParam bpmAdvTableQueryParam) {
        BpmFlow bpmFlow = new BpmFlow();
        bpmFlow.setFlowId(bpmAdvTableQueryParam.getFlowId());
        bpmFlow.setOrgId(bpmAdvTableQueryParam.getOrgId());
        bpmFlow = bpmFlowService.selectOne(bpmFlow);
        BpmForm bpmForm = new BpmForm();
        bpmForm.setFormId(bpmFlow.getFormId());
        bpmForm.setOrgId(bpmAdvTableQueryParam.getOrgId());
        bpmForm = bpmFormService.selectOneBpmForm(bpmForm);
        //处理formId
        String tableName = "b_" + bpmForm.getTableName();
        List<Map<String, String>> resList = bpmAdvTableQueryParam.getResFields();
        String[] fieldArr = new String[resList.size()];
        for (int i = 0; i < resList.size(); i++) {
            Map<String, String> map = resList.get(i);
            // fieldName is trimmed here, so " amount " is treated like "amount".
            String field = map.get("fieldName").trim();
            // These five names are read from alias B after conversion by
            // StrTools.upperCharToUnderLine. Any other field is quoted as given, e.g.
            // {fieldName:"amount", title:"Amount"} becomes `amount` AS `Amount`.
            if (field.equals("id") || field.equals("runId") || field.equals("status") || field.equals("createTime") || field.equals("endTime")) {
                fieldArr[i] = "B." + StrTools.upperCharToUnderLine(field) + " AS " + quoteIdentifier(map.get("title"));
            } else {
                fieldArr[i] = quoteIdentifier(field) + " AS " + quoteIdentifier(map.get("title").trim());
            }
        }
        // Entries are joined with commas in resFields order; an empty resFields list yields an
        // empty string.
        String fields = StringUtils.join(fieldArr, ",");
        //处理服务器筛选条件
        List<Map<String, String>> whereListMap = bpmAdvTableQueryParam.getWhereListMap();
        // Starts empty, so an empty whereListMap adds no filter. Each condition is appended with a
        // leading " AND " and refers to its column through alias TMP.
        String whereStr = "";
        for (int i = 0; i < whereListMap.size(); i++) {
            Map<String, String> map = whereListMap.get(i);
            //"1":=;"2":>;"3":<;"4":>=;"5":<=;"6":!=;"7":%LIKE;"8":%LIKE%;"9":LIKE%;"10":is null
            whereStr = whereStr + " AND TMP." + quoteIdentifier(map.get("field"));
            // The value is escaped before it is wrapped in single quotes. For opt "10" it is
            // computed but not used, since IS NULL takes no operand.
            String value = escapeLiteral(map.get("value"));
            // Example: field "amount", opt "4", value "100" gives " AND TMP.`amount` >= '100'".
            // Opt "8" with value "O'Brien" on field "name" gives " AND TMP.`name` LIKE
            // '%O''Brien%'".
            if (map.get("opt").equals("1")) {
                whereStr = whereStr + "='" + value + "'";
            } else if (map.get("opt").equals("2")) {
                whereStr = whereStr + " > '" + value + "'";
            } else if (map.get("opt").equals("3")) {
                whereStr = whereStr + " < '" + value + "'";
            } else if (map.get("opt").equals("4")) {
                whereStr = whereStr + " >= '" + value + "'";
            } else if (map.get("opt").equals("5")) {
                whereStr = whereStr + " <= '" + value + "'";
            } else if (map.get("opt").equals("6")) {
                whereStr = whereStr + " != '" + value + "'";
            } else if (map.get("opt").equals("7")) {
                whereStr = whereStr + " LIKE '%" + value + "'";
            } else if (map.get("opt").equals("8")) {
                whereStr = whereStr + " LIKE '%" + value + "%'";
            } else if (map.get("opt").equals("9")) {
                whereStr = whereStr + " LIKE '" + value + "%'";
            } else if (map.get("opt").equals("10")) {
                whereStr = whereStr + " IS NULL";
            }
        }
        //查询出结果集
        List<Map<String, Object>> lists = queryBpmFormData(bpmAdvTableQueryParam.getOrgId(), fields, tableName, whereStr, bpmAdvTableQueryParam.getFlowId(), bpmAdvTableQueryParam.getPublicAttach());
        //导出表格的实例
        ExcelExportData excelExportData = new ExcelExportData();
        // Titles are trimmed for the header row, matching the trimmed aliases built in the else
        // branch above.
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < resList.size(); i++) {
            headers.add(resList.get(i).get("title").trim());
        }

        try {
            // The file name carries the current time in milliseconds, and the flow's name is
            // passed alongside the headers and rows. An IOException is only printed, so the caller
            // gets no sign that the export failed.
            excelExportData.export(response, "工作流查询结果_" + System.currentTimeMillis() + ".xlsx", bpmFlow.getFlowName(), headers, lists);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow, form and filter handling as queryExcel, but with no select list. Paging and the
     * keyword search from PageParam are left to the overload of queryBpmListByFormData that takes
     * a PageParam.
     */
    public PageInfo<Map<String, String>> queryBpmList(PageParam pageParam, BpmAdvTableQueryParam bpmAdvTableQueryParam) {
        BpmFlow bpmFlow = new BpmFlow();
        bpmFlow.setFlowId(bpmAdvTableQueryParam.getFlowId());
        bpmFlow.setOrgId(bpmAdvTableQueryParam.getOrgId());
        bpmFlow = bpmFlowService.selectOne(bpmFlow);
        BpmForm bpmForm = new BpmForm();
        bpmForm.setFormId(bpmFlow.getFormId());
        bpmForm.setOrgId(bpmAdvTableQueryParam.getOrgId());
        bpmForm = bpmFormService.selectOneBpmForm(bpmForm);
        //处理formId
        String tableName = "b_" + bpmForm.getTableName();
        //处理服务器筛选条件
        List<Map<String, String>> whereListMap = bpmAdvTableQueryParam.getWhereListMap();
        String whereStr = "";
        for (int i = 0; i < whereListMap.size(); i++) {
            Map<String, String> map = whereListMap.get(i);
            //"1":=;"2":>;"3":<;"4":>=;"5":<=;"6":!=;"7":%LIKE;"8":%LIKE%;"9":LIKE%;"10":is null
            whereStr = whereStr + " AND TMP." + quoteIdentifier(map.get("field"));
            String value = escapeLiteral(map.get("value"));
            if (map.get("opt").equals("1")) {
                whereStr = whereStr + "='" + value + "'";
            } else if (map.get("opt").equals("2")) {
                whereStr = whereStr + " > '" + value + "'";
            } else if (map.get("opt").equals("3")) {
                whereStr = whereStr + " < '" + value + "'";
            } else if (map.get("opt").equals("4")) {
                whereStr = whereStr + " >= '" + value + "'";
            } else if (map.get("opt").equals("5")) {
                whereStr = whereStr + " <= '" + value + "'";
            } else if (map.get("opt").equals("6")) {
                whereStr = whereStr + " != '" + value + "'";
            } else if (map.get("opt").equals("7")) {
                whereStr = whereStr + " LIKE '%" + value + "'";
            } else if (map.get("opt").equals("8")) {
                whereStr = whereStr + " LIKE '%" + value + "%'";
            } else if (map.get("opt").equals("9")) {
                whereStr = whereStr + " LIKE '" + value + "%'";
            } else if (map.get("opt").equals("10")) {
                whereStr = whereStr + " IS NULL";
            }
        }
        // The where fragment built above goes to the mapper unchanged; orgId and search come from
        // pageParam rather than from the query parameter.
        return this.queryBpmListByFormData(pageParam, tableName, whereStr, bpmAdvTableQueryParam.getFlowId(), bpmAdvTableQueryParam.getPublicAttach());
    }

    /**
     * Mirrors queryExcel but returns the rows directly. Neither fieldName nor title is trimmed
     * here, so "id " with a trailing space falls into the else branch and is quoted as a form
     * column.
     */
    public List<Map<String, Object>> queryHtmlBi(BpmAdvTableQueryParam bpmAdvTableQueryParam) {
        BpmFlow bpmFlow = new BpmFlow();
        bpmFlow.setFlowId(bpmAdvTableQueryParam.getFlowId());
        bpmFlow.setOrgId(bpmAdvTableQueryParam.getOrgId());
        bpmFlow = bpmFlowService.selectOne(bpmFlow);
        BpmForm bpmForm = new BpmForm();
        bpmForm.setFormId(bpmFlow.getFormId());
        bpmForm.setOrgId(bpmAdvTableQueryParam.getOrgId());
        bpmForm = bpmFormService.selectOneBpmForm(bpmForm);
        //处理formId
        String tableName = "b_" + bpmForm.getTableName();
        List<Map<String, String>> resList = bpmAdvTableQueryParam.getResFields();
        String[] fieldArr = new String[resList.size()];
        for (int i = 0; i < resList.size(); i++) {
            Map<String, String> map = resList.get(i);
            String field = map.get("fieldName");
            // Names listed here come from alias B through StrTools.upperCharToUnderLine; all
            // others are quoted as form columns.
            if (field.equals("id") || field.equals("runId") || field.equals("status") || field.equals("createTime") || field.equals("endTime")) {
                fieldArr[i] = "B." + StrTools.upperCharToUnderLine(field) + " AS " + quoteIdentifier(map.get("title"));
            } else {
                fieldArr[i] = quoteIdentifier(field) + " AS " + quoteIdentifier(map.get("title"));
            }
        }
        String fields = StringUtils.join(fieldArr, ",");
        //处理服务器筛选条件
        List<Map<String, String>> whereListMap = bpmAdvTableQueryParam.getWhereListMap();
        String whereStr = "";
        for (int i = 0; i < whereListMap.size(); i++) {
            Map<String, String> map = whereListMap.get(i);
            //"1":=;"2":>;"3":<;"4":>=;"5":<=;"6":!=;"7":%LIKE;"8":%LIKE%;"9":LIKE%;"10":is null
            whereStr = whereStr + " AND TMP." + quoteIdentifier(map.get("field"));
            String value = escapeLiteral(map.get("value"));
            if (map.get("opt").equals("1")) {
                whereStr = whereStr + "='" + value + "'";
            } else if (map.get("opt").equals("2")) {
                whereStr = whereStr + " > '" + value + "'";
            } else if (map.get("opt").equals("3")) {
                whereStr = whereStr + " < '" + value + "'";
            } else if (map.get("opt").equals("4")) {
                whereStr = whereStr + " >= '" + value + "'";
            } else if (map.get("opt").equals("5")) {
                whereStr = whereStr + " <= '" + value + "'";
            } else if (map.get("opt").equals("6")) {
                whereStr = whereStr + " != '" + value + "'";
            } else if (map.get("opt").equals("7")) {
                whereStr = whereStr + " LIKE '%" + value + "'";
            } else if (map.get("opt").equals("8")) {
                whereStr = whereStr + " LIKE '%" + value + "%'";
            } else if (map.get("opt").equals("9")) {
                whereStr = whereStr + " LIKE '" + value + "%'";
            } else if (map.get("opt").equals("10")) {
                whereStr = whereStr + " IS NULL";
            }
        }
        return queryBpmFormData(bpmAdvTableQueryParam.getOrgId(), fields, tableName, whereStr, bpmAdvTableQueryParam.getFlowId(), bpmAdvTableQueryParam.getPublicAttach());
    }

    /**
     * Wraps a name in backticks and doubles any backtick inside it, so a`b becomes `a``b`. A null
     * name becomes `null` through String.valueOf.
     */
    private static String quoteIdentifier(String name) {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    /**
     * Doubles backslashes, then doubles single quotes, so a\'b becomes a\\''b. A null value
     * becomes the text "null" through String.valueOf.
     */
    private static String escapeLiteral(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    public String isExistTable(String tableName) {
        return bpmTableMapper.isExistTable(tableName);
    }

    public List<Map<String, String>> getTableColumn(String tableName) {
        return bpmTableMapper.getTableColumn(tableName);
    }

    public int alterBpmTableFieldComment(String tableName, String column, String dataType, String comment) {
        return bpmTableMapper.alterBpmTableFieldComment(tableName, column, dataType, comment);
    }

    /**
     * Reads the form's elements through BpmTemplateUnit and returns one map per element, in the
     * order given, with keys name, title and xType.
     */
    public List<Map<String, String>> getAllFormField(BpmForm bpmForm) {

        List<Map<String, String>> returnMap = new ArrayList<Map<String, String>>();
        BpmTemplateUnit bpmTemplateUnit = new BpmTemplateUnit();
        List<BpmTableBean> list = bpmTemplateUnit.getBpmElement(bpmForm);
        for (int i = 0; i < list.size(); i++) {
            Map<String, String> map = new HashMap<String, String>();
            // Only the name is converted with StrTools.upperCharToUnderLine; title and xType are
            // copied as they are.
            map.put("name", StrTools.upperCharToUnderLine(list.get(i).getName()));
            map.put("title", list.get(i).getTitle());
            map.put("xType", list.get(i).getxType());
            returnMap.add(map);
        }
        return returnMap;
    }

    public List<Map<String, Object>> getTableDatas(String fields, String tableName, String orgId, String runId) {
        return bpmTableMapper.getTableDatas(fields, tableName, orgId, runId);
    }

    public Map<String, Object> getTableData(String fields, String tableName, String orgId, String runId) {
        return bpmTableMapper.getTableData(fields, tableName, orgId, runId);
    }

    /**
     * vk is passed through as one string, together with the table, orgId and runId it applies to.
     */
    public int saveFormData(String tableName, String vk, String orgId, String runId) {
        return bpmTableMapper.saveFormData(tableName, vk, orgId, runId);
    }

    public int insertFormData(String tableName, String runId, String orgId) {
        return bpmTableMapper.insertFormData(tableName, runId, orgId);
    }

    public void alterBpmTable(String tableName, String columnList) {
        bpmTableMapper.alterBpmTable(tableName, columnList);
    }

    public void createBpmTable(String tableName, String columnList) {
        bpmTableMapper.createBpmTable(tableName, columnList);
    }

    /**
     * klist and vlist are passed as strings here, while insertFormDataKVList takes the keys and
     * values as lists.
     */
    public int insertChildTable(String tableName, String klist, String vlist) {
        return bpmTableMapper.insertChildTable(tableName, klist, vlist);
    }

    public int insertFormDataKVList(String tableName, List<String> kList, List<String> vList) {
        return bpmTableMapper.insertFormDataKVList(tableName, kList, vList);
    }

    public int updateChildTable(@Param("tableName") String tableName, String vk, String orgId, String runId, String uniqueId) {
        return bpmTableMapper.updateChildTable(tableName, vk, orgId, runId, uniqueId);
    }

    /**
     * Targets one child row by orgId, runId and uniqueId; deleteAllChildTable drops the uniqueId
     * and deleteChildTableData takes a list of them.
     */
    public int deleteChildTable(String tableName, String orgId, String runId, String uniqueId) {
        return bpmTableMapper.deleteChildTable(tableName, orgId, runId, uniqueId);
    }

    /**
     * Only orgId and the table name are passed, so no runId narrows this delete.
     */
    public int deleteBpmTableData(String orgId, String tableName) {
        return bpmTableMapper.deleteBpmTableData(orgId, tableName);
    }

    public int deleteAllChildTable(String tableName, String orgId, String runId) {
        return bpmTableMapper.deleteAllChildTable(tableName, orgId, runId);
    }

    public List<Map<String, String>> getChildTable(String fields, String tableName, String orgId, String runId) {
        return bpmTableMapper.getChildTable(fields, tableName, orgId, runId);
    }

    public List<Map<String, String>> getAllFieldsChildTable(String tableName, String orgId, String runId) {
        return bpmTableMapper.getAllFieldsChildTable(tableName, orgId, runId);
    }

    public Map<String, String> getOneChildTable(String fields, String tableName, String orgId, String runId, String uniqueId) {
        return bpmTableMapper.getOneChildTable(fields, tableName, orgId, runId, uniqueId);
    }

    /**
     * Returns the mapper's int result for the orgId, runId and uniqueId match; callers compare it
     * themselves.
     */
    public int isExistChildTable(String tableName, String orgId, String runId, String uniqueId) {
        return bpmTableMapper.isExistChildTable(tableName, orgId, runId, uniqueId);
    }

    public int deleteChildTableData(String tableName, String orgId, String runId, List<String> uniqueIdList) {
        return bpmTableMapper.deleteChildTableData(tableName, orgId, runId, uniqueIdList);
    }

    /**
     * Unlike the other forwarders, this one adds the "b_" prefix itself, so callers pass the bare
     * form table name, e.g. "leave" rather than "b_leave".
     */
    public List<Map<String, Object>> getTableDataList(String fields, String tableName, String orgId, String whereStr) {
        return bpmTableMapper.getTableDataList(fields, "b_" + tableName, orgId, whereStr);
    }

    public List<Map<String, Object>> queryBpmFormData(String orgId, String fields, String tableName, String whereStr, String flowId, String publicAttach) {
        // publicAttach is wrapped in percent signs for a contains-style LIKE match. A null value
        // becomes "%null%" through string concatenation, not a match-all pattern.
        return bpmTableMapper.queryBpmFormData(orgId, fields, tableName, whereStr, flowId, "%" + publicAttach + "%");
    }

    public List<Map<String, String>> queryBpmListByFormData(String orgId, String tableName, String whereStr, String search, String flowId, String publicAttach) {
        // Both search and publicAttach are wrapped as "%...%", so an empty string matches any
        // text; null becomes the literal "%null%".
        return bpmTableMapper.queryBpmListByFormData(orgId, tableName, whereStr, "%" + search + "%", flowId, "%" + publicAttach + "%");
    }

    /**
     * Pages the result of the six-argument overload above, taking page number, size, ordering,
     * orgId and search from pageParam.
     */
    public PageInfo<Map<String, String>> queryBpmListByFormData(PageParam pageParam, String tableName, String whereStr, String flowId, String publicAttach) {
        // PageHelper applies the pending page to the next query run on the current thread, so this
        // call must come directly before the mapper query and nothing may run between them.
        PageHelper.startPage(pageParam.getPageNumber(), pageParam.getPageSize(), pageParam.getOrderBy());
        List<Map<String, String>> datalist = queryBpmListByFormData(pageParam.getOrgId(), tableName, whereStr, pageParam.getSearch(), flowId, publicAttach);
        // PageInfo wraps the page PageHelper returned, exposing the rows along with totals and
        // page numbers.
        PageInfo<Map<String, String>> pageInfo = new PageInfo<>(datalist);
        return pageInfo;
    }
}
