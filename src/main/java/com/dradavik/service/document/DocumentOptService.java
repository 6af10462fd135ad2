/*
 * Manages a document workflow run from start to finish: it creates a run and its first step, or a
 * child run that copies mapped fields from its parent's form table; it opens a step for handling,
 * saves main and child form data, deletes runs, urges handlers, picks next-step users
 * automatically and exports the form. Work passes through the injected services, which hold the
 * run list row keyed by run id and org id, one run-process row per handler step, the process and
 * form definitions, and dynamic tables named from the form's table name with a "D_" or "D_C_"
 * prefix. The state-changing methods run in the "generalTM" transaction. saveDocumentFormData,
 * doWork and doMWork catch exceptions and mark that transaction rollback-only instead of
 * rethrowing. Form values are written as SQL fragments built from strings: child-table column
 * names are filtered by isColumnName, and values are escaped before they are quoted.
 */
package com.dradavik.service.document;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dradavik.bean.account.Account;
import com.dradavik.bean.account.UnitDept;
import com.dradavik.bean.account.UserInfo;
import com.dradavik.bean.document.DocumentChildProcess;
import com.dradavik.bean.document.DocumentFlow;
import com.dradavik.bean.document.DocumentForm;
import com.dradavik.bean.document.DocumentList;
import com.dradavik.bean.document.DocumentPluginsRegister;
import com.dradavik.bean.document.DocumentProcess;
import com.dradavik.bean.document.DocumentRunProcess;
import com.dradavik.bean.sys.MsgBody;
import com.dradavik.bean.sys.SmsConfig;
import com.dradavik.service.account.AccountService;
import com.dradavik.service.account.UnitDeptService;
import com.dradavik.service.account.UserInfoService;
import com.dradavik.service.sys.MessageUnitService;
import com.dradavik.service.sys.SmsConfigService;
import com.dradavik.unit.document.DocumentFormDataBean;
import com.dradavik.unit.document.DocumentPluginsUnit;
import com.dradavik.unit.document.DocumentTableBean;
import com.dradavik.unit.document.DocumentTemplateUnit;
import com.github.pagehelper.PageInfo;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.core136.common.retdataunit.RetDataBean;
import org.core136.common.retdataunit.RetDataTools;
import org.core136.common.utils.PDFUtils;
import org.core136.common.utils.StrTools;
import org.core136.common.utils.SysTools;
import org.core136.common.utils.WordUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

import tk.mybatis.mapper.entity.Example;

/**
 * 文件全部流程文件处理服务
 */
@Service
public class DocumentOptService {

    /**
     * Services for the run list, run steps, dynamic form tables, process and flow definitions,
     * form definitions, rendered form data and registered plugins; the workflow methods below read
     * and write through them.
     */
    @Autowired
    private DocumentListService documentListService;
    @Autowired
    private DocumentRunProcessService documentRunProcessService;
    @Autowired
    private DocumentTableService documentTableService;
    @Autowired
    private DocumentProcessService documentProcessService;
    @Autowired
    private DocumentFlowService documentFlowService;

    @Autowired
    private DocumentFormService documentFormService;
    @Autowired
    private DocumentFormDataService documentFormDataService;
    @Autowired
    private DocumentPluginsRegisterService documentPluginsRegisterService;

    /**
     * Account, department, SMS-configuration and messaging services, used by the urge and
     * automatic-assignee paths.
     */
    @Autowired
    private UserInfoService userInfoService;

    @Autowired
    private UnitDeptService unitDeptService;

    @Autowired
    private SmsConfigService smsConfigService;

    @Autowired
    private AccountService accountService;

    @Autowired
    private MessageUnitService messageUnitService;

    /**
     * 获取表单数据的PDF文件
     *
     * @param request
     * @param response
     * @param account
     * @param documentList
     * @throws Exception
     */
    public void getFromDataForPdf(HttpServletRequest request, HttpServletResponse response, Account account, DocumentList documentList) throws Exception {
        // Setting the caller's org id on the probe scopes the lookup to a run of the caller's
        // organisation. The fetched row then replaces the argument, so later code sees stored
        // fields such as the flow title.
        documentList.setOrgId(account.getOrgId());
        documentList = documentListService.selectOne(documentList);
        // The print data bundles the rendered form HTML with the run list it came from, and its
        // flow title names the download.
        DocumentFormDataBean documentFormDataBean = documentFormDataService.getFormPrintData(request, account, documentList);
        // reset clears any status, headers and buffered body already on the response, so the
        // exported file is the only content; it throws IllegalStateException if the response is
        // already committed.
        response.reset();
        // The title plus extension is encoded as UTF-8 and those bytes are reread as ISO-8859-1,
        // so each byte becomes one header character and the raw UTF-8 bytes travel unchanged. A
        // CJK character, three bytes in UTF-8, becomes three Latin-1 characters. inline asks the
        // browser to display the file rather than save it.
        response.addHeader("Content-Disposition", "inline;filename=" + new String((documentFormDataBean.getDocumentList().getFlowTitle() + ".pdf").getBytes("utf-8"), "ISO8859-1"));
        OutputStream toClient = new BufferedOutputStream(response.getOutputStream());
        // A generic binary type is sent for every format; only the file name's extension
        // distinguishes the PDF.
        response.setContentType("application/octet-stream");
        // PDFUtils converts the rendered HTML and writes it into the buffered stream; this method
        // does not flush or close the stream itself.
        PDFUtils.writeStringToOutputStreamAsPDF(documentFormDataBean.getDocumentFormHtml(), toClient);
    }

    /**
     * 获取表单数据的word文件
     *
     * @param request
     * @param response
     * @param account
     * @param documentList
     * @throws Exception
     */
    public void getFromDataForWord(HttpServletRequest request, HttpServletResponse response, Account account, DocumentList documentList) throws Exception {
        // Word export: the same lookup and header steps as the PDF export, with only the extension
        // and the writer changed.
        documentList.setOrgId(account.getOrgId());
        documentList = documentListService.selectOne(documentList);
        DocumentFormDataBean documentFormDataBean = documentFormDataService.getFormPrintData(request, account, documentList);
        response.reset();
        response.addHeader("Content-Disposition", "inline;filename=" + new String((documentFormDataBean.getDocumentList().getFlowTitle() + ".doc").getBytes("utf-8"), "ISO8859-1"));
        OutputStream toClient = new BufferedOutputStream(response.getOutputStream());
        response.setContentType("application/octet-stream");
        // WordUtils receives the same form HTML; as in the PDF path, this method neither flushes
        // nor closes the stream.
        WordUtils.writeStringToOutputStreamAsWord(documentFormDataBean.getDocumentFormHtml(), toClient);
    }

    /**
     * 获取表单数据的HTML文件
     *
     * @param request
     * @param response
     * @param account
     * @param documentList
     * @throws Exception
     */
    public void getFromDataForHtml(HttpServletRequest request, HttpServletResponse response, Account account, DocumentList documentList) throws Exception {
        // HTML export: the same lookup and header steps, but the form HTML is written as it is
        // rather than converted.
        documentList.setOrgId(account.getOrgId());
        documentList = documentListService.selectOne(documentList);
        DocumentFormDataBean documentFormDataBean = documentFormDataService.getFormPrintData(request, account, documentList);
        response.reset();
        response.addHeader("Content-Disposition", "inline;filename=" + new String((documentFormDataBean.getDocumentList().getFlowTitle() + ".html").getBytes("utf-8"), "ISO8859-1"));
        OutputStream toClient = new BufferedOutputStream(response.getOutputStream());
        response.setContentType("application/octet-stream");
        // The HTML is written as UTF-8 bytes, then flushed and closed here, because a
        // BufferedOutputStream holds written bytes until it is flushed.
        byte[] buffer = documentFormDataBean.getDocumentFormHtml().getBytes("UTF-8");
        toClient.write(buffer);
        toClient.flush();
        toClient.close();
    }

    /**
     * 删除主流程文件
     *
     * @param account
     * @param runId
     * @param runProcessId
     * @return
     */
    @Transactional(value = "generalTM")
    public RetDataBean delDocument(Account account, String runId, String runProcessId) {
        // Soft deletion: the run list row is not removed but given delFlag "1", matched by run id
        // and org id.
        DocumentList documentList = new DocumentList();
        documentList.setOrgId(account.getOrgId());
        documentList.setRunId(runId);
        documentList.setDelFlag("1");
        Example example = new Example(DocumentList.class);
        example.createCriteria().andEqualTo("runId", documentList.getRunId()).andEqualTo("orgId", documentList.getOrgId());
        // The entity carries the new flag plus the key values, and the Example selects which rows
        // change.
        documentListService.updateDocumentList(documentList, example);
        // The step record is marked with status "1"; its runProcessId and orgId equal the criteria
        // values used below.
        DocumentRunProcess documentRunProcess = new DocumentRunProcess();
        documentRunProcess.setStatus("1");
        documentRunProcess.setRunProcessId(runProcessId);
        documentRunProcess.setOrgId(account.getOrgId());
        Example exampleP = new Example(DocumentRunProcess.class);
        // An account whose opFlag is "1" may match any step of its organisation by runProcessId.
        // Any other account matches only a step assigned to its own accountId, so for someone
        // else's step the update matches no row, and that count is what the result carries.
        if (account.getOpFlag().equals("1")) {
            exampleP.createCriteria().andEqualTo("orgId", account.getOrgId()).andEqualTo("runProcessId", runProcessId);
            return RetDataTools.Ok("BMP流程删除成功！", documentRunProcessService.updateDocumentRunProcess(documentRunProcess, exampleP));
        } else {
            exampleP.createCriteria().andEqualTo("orgId", account.getOrgId()).andEqualTo("runProcessId", runProcessId).andEqualTo("accountId", account.getAccountId());
            return RetDataTools.Ok("BMP流程删除成功！", documentRunProcessService.updateDocumentRunProcess(documentRunProcess, exampleP));
        }
    }

    /**
     * 发起BPM流程
     *
     * @param documentList
     * @param documentFlow
     * @return
     */
    @Transactional(value = "generalTM")
    public RetDataBean startDocument(DocumentList documentList, DocumentFlow documentFlow) {
        // The probe selects the flow's step whose prcsType is "1"; its processId becomes the
        // process of the run's first step record, and it is read before the run list row is
        // inserted.
        DocumentProcess documentProcess = new DocumentProcess();
        documentProcess.setFlowId(documentList.getFlowId());
        documentProcess.setPrcsType("1");
        documentProcess.setOrgId(documentList.getOrgId());
        DocumentProcess retDocumentProcess = documentProcessService.selectOne(documentProcess);
        // The runId, createUser, createTime and orgId read from the list after this insert are
        // copied onto the step record below.
        documentListService.insertDocumentList(documentList);
        DocumentRunProcess documentRunProcess = new DocumentRunProcess();
        // Each first step gets a fresh GUID as runProcessId and another as sendId;
        // setOpFlagByOpRule later probes by run id together with sendId.
        documentRunProcess.setRunProcessId(SysTools.getGUID());
        documentRunProcess.setRunId(documentList.getRunId());
        documentRunProcess.setProcessId(retDocumentProcess.getProcessId());
        // The creator is the first handler: accountId and createUser both take createUser, opFlag
        // and status start at "0", and the receive time equals the creation time.
        documentRunProcess.setAccountId(documentList.getCreateUser());
        documentRunProcess.setCreateUser(documentList.getCreateUser());
        documentRunProcess.setOpFlag("0");
        documentRunProcess.setStatus("0");
        documentRunProcess.setCreateTime(documentList.getCreateTime());
        documentRunProcess.setRecTime(documentList.getCreateTime());
        documentRunProcess.setCreateUser(documentList.getCreateUser());
        documentRunProcess.setSendId(SysTools.getGUID());
        documentRunProcess.setOrgId(documentList.getOrgId());
        documentRunProcessService.insertDocumentRunRrocess(documentRunProcess);
        DocumentForm documentForm = new DocumentForm();
        documentForm.setFormId(documentFlow.getFormId());
        documentForm.setOrgId(documentFlow.getOrgId());
        // The flow's formId locates the form definition, whose table name names the data table.
        documentForm = documentFormService.selectOneDocumentForm(documentForm);
        // A data row keyed by run id and org id is created in "D_" plus the upper-cased table
        // name; for example, a table name leave gives D_LEAVE.
        documentTableService.insertFormData("D_" + documentForm.getTableName().toUpperCase(), documentList.getRunId(), documentList.getOrgId());
        // The returned link opens the new step, passing runId and the generated runProcessId as
        // query parameters.
        return RetDataTools.Ok("创建成功！", "/app/core/document/dowork?runId=" + documentList.getRunId() + "&runProcessId=" + documentRunProcess.getRunProcessId(), "1");
    }

    /**
     * 启动一个子流程
     *
     * @param parentDocumentList
     * @param documentList
     * @param documentFlow
     * @param documentChildProcess
     * @return
     */
    @Transactional(value = "generalTM")
    public String startChildFlow(DocumentList parentDocumentList, DocumentList documentList, DocumentFlow documentFlow, DocumentChildProcess documentChildProcess) {
        // Same first-step creation as startDocument except that no sendId is set; the generated
        // runProcessId is kept so it can be returned to the caller.
        DocumentProcess documentProcess = new DocumentProcess();
        documentProcess.setFlowId(documentList.getFlowId());
        documentProcess.setPrcsType("1");
        documentProcess.setOrgId(documentList.getOrgId());
        DocumentProcess retDocumentProcess = documentProcessService.selectOne(documentProcess);
        documentListService.insertDocumentList(documentList);
        DocumentRunProcess documentRunProcess = new DocumentRunProcess();
        String runProcessId = SysTools.getGUID();
        documentRunProcess.setRunProcessId(runProcessId);
        documentRunProcess.setRunId(documentList.getRunId());
        documentRunProcess.setProcessId(retDocumentProcess.getProcessId());
        documentRunProcess.setAccountId(documentList.getCreateUser());
        documentRunProcess.setCreateUser(documentList.getCreateUser());
        documentRunProcess.setOpFlag("0");
        documentRunProcess.setStatus("0");
        documentRunProcess.setCreateTime(documentList.getCreateTime());
        documentRunProcess.setRecTime(documentList.getCreateTime());
        documentRunProcess.setCreateUser(documentList.getCreateUser());
        documentRunProcess.setOrgId(documentList.getOrgId());
        documentRunProcessService.insertDocumentRunRrocess(documentRunProcess);
        DocumentForm documentForm = new DocumentForm();
        documentForm.setFormId(documentFlow.getFormId());
        documentForm.setOrgId(documentFlow.getOrgId());
        documentForm = documentFormService.selectOneDocumentForm(documentForm);
        // dataMapping is a JSON array of objects, each with parentField.field and
        // childField.field; a blank mapping falls back to the plain data row of the else branch.
        String dataMapping = documentChildProcess.getDataMapping();
        if (StringUtils.isNotBlank(dataMapping)) {
            JSONArray jsonArray = JSONArray.parseArray(dataMapping);
            DocumentFlow parentDocumentFlow = new DocumentFlow();
            parentDocumentFlow.setFlowId(parentDocumentList.getFlowId());
            parentDocumentFlow.setOrgId(parentDocumentList.getOrgId());
            // The parent's flow and then its form are looked up to find the parent data table,
            // whose row for the parent run supplies the mapped values.
            parentDocumentFlow = documentFlowService.selectOneDocumentFlow(parentDocumentFlow);
            DocumentForm parentDocumentForm = new DocumentForm();
            parentDocumentForm.setFormId(parentDocumentFlow.getFormId());
            parentDocumentForm.setOrgId(parentDocumentList.getOrgId());
            parentDocumentForm = documentFormService.selectOneDocumentForm(parentDocumentForm);
            // All columns of the parent run's row are read into a map keyed by column name.
            Map<String, Object> parentFormData = documentTableService.getTableData("*", "D_" + parentDocumentForm.getTableName(), parentDocumentForm.getOrgId(), parentDocumentList.getRunId());
            // kList and vList stay parallel: positions 0 and 1 hold RUN_ID and ORG_ID of the child
            // run, and each mapping entry appends one column and its value at the same position.
            List<String> kList = new ArrayList<>();
            kList.add("RUN_ID");
            kList.add("ORG_ID");
            List<String> vList = new ArrayList<>();
            vList.add(documentList.getRunId());
            vList.add(documentList.getOrgId());
            // Take the mapping [{parentField:{field:f1},childField:{field:f2}}]: it appends f2
            // converted by StrTools.upperCharToUnderLine to kList and the parent row's value under
            // the converted f1 to vList. A parent column that is absent or null yields a null
            // value, because Objects.toString returns the given default of null.
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                JSONObject parentField = jsonObject.getJSONObject("parentField");
                JSONObject childField = jsonObject.getJSONObject("childField");
                String key = childField.getString("field");
                kList.add(StrTools.upperCharToUnderLine(key));
                String value = Objects.toString(parentFormData.get(StrTools.upperCharToUnderLine(parentField.getString("field"))), null);
                vList.add(value);
            }
            // The child row is inserted with all mapped columns in one call, in place of the plain
            // row that insertFormData writes.
            documentTableService.insertFormDataKVList("D_" + documentForm.getTableName().toUpperCase(), kList, vList);
        } else {
            documentTableService.insertFormData("D_" + documentForm.getTableName().toUpperCase(), documentList.getRunId(), documentList.getOrgId());
        }
        return runProcessId;
    }

    /**
     * 保存流程表单中的数据
     *
     * @param account
     * @param formDataMap
     * @param documentList
     * @param documentForm
     * @param documentRunProcess
     * @return
     */
    @Transactional(value = "generalTM")
    public int saveDocumentFormData(Account account, Map<String, String> formDataMap, DocumentList documentList, DocumentForm documentForm, DocumentRunProcess documentRunProcess) {
        // Every step runs inside this try: on any exception the stack trace is printed, the
        // transaction is marked rollback-only and 0 is returned, so callers learn of failure only
        // from the return value.
        try {
            // The caller-prepared list and step entities are written back first, matched by run id
            // and org id, and the step also by runProcessId.
            Example documentListExample = new Example(DocumentList.class);
            documentListExample.createCriteria().andEqualTo("runId", documentList.getRunId()).andEqualTo("orgId", documentList.getOrgId());
            documentListService.updateDocumentList(documentList, documentListExample);
            Example documentRunProcessExample = new Example(DocumentRunProcess.class);
            documentRunProcessExample.createCriteria().andEqualTo("orgId", documentRunProcess.getOrgId()).andEqualTo("runId", documentRunProcess.getRunId()).andEqualTo("runProcessId", documentRunProcess.getRunProcessId());
            documentRunProcessService.updateDocumentRunProcess(documentRunProcess, documentRunProcessExample);
            // The probe is built now but filled from the database only after the child tables are
            // saved; its writer fields decide which main-form columns may change.
            DocumentProcess documentProcess = new DocumentProcess();
            documentProcess.setProcessId(documentRunProcess.getProcessId());
            documentProcess.setOrgId(documentRunProcess.getOrgId());
            DocumentTemplateUnit documentTemplateUnit = new DocumentTemplateUnit();
            // The form's elements are split by type: those with xType "xlist" are child tables
            // whose submitted value is a JSON array of rows, and all others are main-form fields;
            // an element missing from the submission gets a null value in either map.
            List<DocumentTableBean> elist = documentTemplateUnit.getDocumentElement(documentForm);
            Map<String, String> childTableMap = new HashMap<>();
            Map<String, String> mainMap = new HashMap<>();
            for (int i = 0; i < elist.size(); i++) {
                if (elist.get(i).getxType().equals("xlist")) {
                    childTableMap.put(elist.get(i).getName(), formDataMap.get(elist.get(i).getName()));
                } else {
                    mainMap.put(elist.get(i).getName(), formDataMap.get(elist.get(i).getName()));
                }
            }
            if (!childTableMap.isEmpty()) {
                for (String key : childTableMap.keySet()) {
                    // A blank or missing value, or an empty array, skips the table entirely:
                    // neither saving nor the delete call runs for it, and its stored rows stay as
                    // they are.
                    if (StringUtils.isNotBlank(childTableMap.get(key))) {
                        JSONArray arr = JSONArray.parseArray(childTableMap.get(key));
                        if (!arr.isEmpty()) {
                            List<String> uniqueIdList = new ArrayList<>();
                            for (int i = 0; i < arr.size(); i++) {
                                // Each row is parsed into a map and its opt entry is removed
                                // before saving; the row must carry UNIQUE_ID, because
                                // saveChildTableData reads it.
                                Map<String, Object> childMap = JSON.parseObject(arr.getString(i));
                                childMap.remove("opt");
                                // The child table name is "D_C_", then the form table name, "_"
                                // and the element name converted by StrTools.upperCharToUnderLine.
                                // The id returned is the stored row's id, which is a new GUID for
                                // inserted rows.
                                uniqueIdList.add(saveChildTableData("D_C_" + documentForm.getTableName() + "_" + StrTools.upperCharToUnderLine(key), account.getOrgId(), documentList.getRunId(), childMap));
                            }
                            // After all rows of one table are saved, the collected ids of those
                            // rows go to deleteChildTableData for the same table, org and run.
                            deleteChildTableData("D_C_" + documentForm.getTableName() + "_" + StrTools.upperCharToUnderLine(key), account.getOrgId(), documentList.getRunId(), uniqueIdList);
                        }
                    }
                }
            }
            documentProcess = documentProcessService.selectOne(documentProcess);
            // Only writer fields present in the main map enter the SET fragment, and the fragment
            // goes to saveFormData even when it is empty.
            String vk = getFormDataVk(mainMap, documentProcess);
            documentTableService.saveFormData("D_" + documentForm.getTableName().toUpperCase(), vk, account.getOrgId(), documentList.getRunId());
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is swallowed, so without this flag the transaction would commit;
            // setting rollback-only undoes the list, step and child-table writes made above.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return 0;
        }
    }

    /**
     * Passes the table, org, run and the ids of the rows just saved straight to the table service
     * and returns its count.
     */
    public int deleteChildTableData(String tableName, String orgId, String runId, List<String> uniqueIdList) {
        return documentTableService.deleteChildTableData(tableName, orgId, runId, uniqueIdList);
    }

    /**
     * Upserts one child row by UNIQUE_ID: an existing row for this run and org is updated in place
     * and keeps its id; otherwise a row is inserted under a freshly generated id that replaces the
     * submitted one. The id actually stored is returned, and the map must hold a non-null
     * UNIQUE_ID because toString is called on it.
     */
    public String saveChildTableData(String tableName, String orgId, String runId, Map<String, Object> formDataMap) {
        String uniqueId = formDataMap.get("UNIQUE_ID").toString();
        if (documentTableService.isExistChildTable(tableName, orgId, runId, uniqueId) > 0) {
            String vk = getUpdateChildTableDataVk(formDataMap);
            documentTableService.updateChildTable(tableName, vk, orgId, runId, uniqueId);
        } else {
            Map<String, String> map = getInertChildTableDataVk(orgId, runId, formDataMap);
            uniqueId = map.get("uniqueId");
            documentTableService.insertChildTable(tableName, map.get("k"), map.get("v"));
        }
        return uniqueId;
    }

    /**
     * Builds the column list and the quoted value list of an INSERT for one child row, returned
     * under k and v, with the generated id under uniqueId. Keys failing isColumnName are skipped
     * in the same loop that grows both lists, so the lists stay aligned. {UNIQUE_ID:x, NAME:O'k}
     * gives k UNIQUE_ID,NAME,RUN_ID,ORG_ID and v '<guid>','O''k','<run>','<org>', with column
     * order following the map's iteration order.
     */
    public Map<String, String> getInertChildTableDataVk(String orgId, String runId, Map<String, Object> formDataMap) {
        Map<String, String> map = new HashMap<>();
        String uniqueId = SysTools.getGUID();
        String kStr = "";
        String vStr = "";
        for (String key : formDataMap.keySet()) {
            if (!isColumnName(key)) {
                continue;
            }
            kStr += StringEscapeUtils.escapeSql(key) + ",";
            // The submitted UNIQUE_ID value is discarded for the new GUID, which is also the id
            // the caller gets back.
            if (key.equals("UNIQUE_ID")) {
                vStr += "'" + uniqueId + "',";
            } else {
                // Backslashes are doubled first, then escapeSql doubles single quotes, so a value
                // a\b becomes a\\b inside the quotes; every value must be non-null because
                // toString is called on it.
                vStr += "'" + StringEscapeUtils.escapeSql(formDataMap.get(key).toString().replace("\\", "\\\\")) + "',";
            }
        }
        // RUN_ID and ORG_ID are always appended last, which closes the comma left by the loop
        // without trimming.
        kStr += "RUN_ID,ORG_ID";
        vStr += "'" + runId + "','" + orgId + "'";
        map.put("k", kStr);
        map.put("v", vStr);
        map.put("uniqueId", uniqueId);
        return map;
    }

    /**
     * Builds the SET fragment for updating one child row as COL='value' pairs separated by commas,
     * escaping values as getInertChildTableDataVk does; UNIQUE_ID is included and rewritten with
     * its own value. {NAME:a, QTY:2} gives NAME='a',QTY='2' in map order, and a map with no valid
     * column names gives an empty string.
     */
    public String getUpdateChildTableDataVk(Map<String, Object> formDataMap) {
        String vk = "";
        for (String key : formDataMap.keySet()) {
            if (!isColumnName(key)) {
                continue;
            }
            vk += key + "='" + StringEscapeUtils.escapeSql(formDataMap.get(key).toString().replace("\\", "\\\\")) + "',";
        }
        // The trailing comma after the last pair is removed here, whereas getFormDataVk keeps its
        // own.
        if (vk.endsWith(",")) {
            vk = vk.substring(0, vk.length() - 1);
        }
        return vk;
    }

    /**
     * Accepts a name only when it is non-blank and every character is a letter, a digit or an
     * underscore: NAME_1 passes, while opt-x and a name containing a space fail.
     * Character.isLetterOrDigit also accepts non-Latin letters. This is the only filter on the
     * keys that become column names in the child-table fragments.
     */
    private static boolean isColumnName(String name) {
        if (StringUtils.isBlank(name)) {
            return false;
        }
        for (char c : name.toCharArray()) {
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps only the child-table columns the step may write. childTablePriv is a JSON object
     * mapping each child table name to an array of {childName, optpriv}; columns whose optpriv is
     * "1" are copied, and UNIQUE_ID is always kept. The privileges
     * [{childName:A,optpriv:1},{childName:B,optpriv:0}] turn the row {A:1,B:2,UNIQUE_ID:u} into
     * {A:1,UNIQUE_ID:u}. A blank childTablePriv gives an empty map.
     */
    public Map<String, Object> getChildTableWriterData(Map<String, String> childTableMap, DocumentProcess documentProcess) {
        Map<String, Object> returnmap = new HashMap<>();
        String childTablePriv = documentProcess.getChildTablePriv();
        JSONObject json = JSONObject.parseObject(childTablePriv);
        if (StringUtils.isNotBlank(childTablePriv)) {
            for (Map.Entry<String, String> entry : childTableMap.entrySet()) {
                String childTableName = entry.getKey();
                String childTableValue = entry.getValue();
                JSONArray privArr = JSONArray.parseArray(json.getString(childTableName));
                JSONObject jsonPriv = new JSONObject();
                for (int i = 0; i < privArr.size(); i++) {
                    // A repeated childName keeps the optpriv of its last entry, since put
                    // overwrites.
                    JSONObject tempjson = JSONObject.parseObject(privArr.getString(i));
                    jsonPriv.put(tempjson.getString("childName"), tempjson.getString("optpriv"));
                }
                JSONArray childTableValueArr = JSONArray.parseArray(childTableValue);
                JSONArray newChildTableValueArr = new JSONArray();
                for (int k = 0; k < childTableValueArr.size(); k++) {
                    JSONObject vjson = new JSONObject();
                    JSONObject tempjson = childTableValueArr.getJSONObject(k);
                    // A permitted column missing from the row is still added, with a null value.
                    for (String key : jsonPriv.keySet()) {
                        if (jsonPriv.getString(key).equals("1")) {
                            vjson.put(key, tempjson.getString(key));
                        }
                    }
                    vjson.put("UNIQUE_ID", tempjson.getString("UNIQUE_ID"));
                    newChildTableValueArr.add(vjson);
                }
                returnmap.put(childTableName, newChildTableValueArr);
            }
        }
        return returnmap;
    }

    /**
     * 获取表单更新的字段及对应值
     *
     * @param formDataMap
     * @param documentProcess
     * @return
     */
    public String getFormDataVk(Map<String, String> formDataMap, DocumentProcess documentProcess) {
        // Builds the SET fragment for the main form row from the step's writerField, a
        // comma-separated list of element names. A trailing comma in the list is dropped, and each
        // listed name present in formDataMap becomes its converted column name = quoted escaped
        // value; the result keeps a trailing comma. writerField title,amount, with map {title:a\b}
        // gives the converted title='a\\b', and amount is skipped. A null or empty writerField
        // gives an empty string.
        String vk = "";
        String writerFieldStr = documentProcess.getWriterField();
        if (StringUtils.isNotEmpty(writerFieldStr)) {
            if (writerFieldStr.endsWith(",")) {
                writerFieldStr = writerFieldStr.substring(0, writerFieldStr.length() - 1);
            }
            String[] fieldsArr = null;
            if (writerFieldStr.indexOf(",") > -1) {
                fieldsArr = writerFieldStr.split(",");
            } else {
                fieldsArr = new String[]{writerFieldStr};
            }
            // Only names in writerField are considered, so a submitted element outside that list
            // is never written, and a listed name missing from the map is skipped.
            for (int i = 0; i < fieldsArr.length; i++) {
                if (formDataMap.containsKey(fieldsArr[i])) {
                    vk += StrTools.upperCharToUnderLine(fieldsArr[i]) + "='" + StringEscapeUtils.escapeSql(StringUtils.replace(formDataMap.get(fieldsArr[i]), "\\", "\\\\")) + "',";
                }
            }
        }
        return vk;
    }

    /**
     * 处理流程工作（使用M表单）
     *
     * @param request
     * @param account
     * @param runId
     * @param runProcessId
     * @return
     */
    @Transactional(value = "generalTM")
    public DocumentFormDataBean doMWork(HttpServletRequest request, Account account, String runId, String runProcessId) {
        // Opens a step for the given account and renders it with the M form HTML builder.
        DocumentFormDataBean documentFormDataBean = new DocumentFormDataBean();
        try {
            // The step is fetched by org, run, runProcessId and the caller's account id; when none
            // matches, null is returned before anything is written.
            DocumentRunProcess documentRunProcess = documentRunProcessService.getDocumentRunProcess(account.getOrgId(), runId, runProcessId, account.getAccountId());
            if (documentRunProcess == null) {
                return null;
            }
            // The receive time is stamped now, in yyyy-MM-dd HH:mm:ss form.
            documentRunProcess.setRecTime(SysTools.getTime("yyyy-MM-dd HH:mm:ss"));
            DocumentProcess documentProcess = new DocumentProcess();
            documentProcess.setProcessId(documentRunProcess.getProcessId());
            documentProcess.setOrgId(documentRunProcess.getOrgId());
            documentProcess = documentProcessService.selectOne(documentProcess);
            // For rules 1, 2 and 3 the record, with its new receive time, is written only if
            // setOpFlagByOpRule's condition holds; for any other rule it is written here at once,
            // matched by org, run and runProcessId.
            if (documentProcess.getOpRule().equals("1") || documentProcess.getOpRule().equals("2") || documentProcess.getOpRule().equals("3")) {
                setOpFlagByOpRule(documentProcess, documentRunProcess);
            } else {
                Example example = new Example(DocumentRunProcess.class);
                example.createCriteria().andEqualTo("orgId", documentRunProcess.getOrgId()).andEqualTo("runId", documentRunProcess.getRunId()).andEqualTo("runProcessId", documentRunProcess.getRunProcessId());
                documentRunProcessService.updateDocumentRunProcess(documentRunProcess, example);
            }
            DocumentList documentList = new DocumentList();
            documentList.setRunId(runId);
            documentList.setOrgId(account.getOrgId());
            documentList = documentListService.selectOne(documentList);
            // Rendering uses the run list row and the updated step; the before-plugin below runs
            // only after this HTML exists.
            documentFormDataBean = documentFormDataService.createMFormDataHtml(request, account, documentList, documentRunProcess);
            // beforeClass holds a plugin id; the registered plugin runs only when its status is
            // "0", and it is addressed as package.class.method.
            if (StringUtils.isNotBlank(documentProcess.getBeforeClass())) {
                DocumentPluginsRegister documentPluginsRegister = new DocumentPluginsRegister();
                documentPluginsRegister.setPluginsId(documentProcess.getBeforeClass());
                documentPluginsRegister.setOrgId(documentProcess.getOrgId());
                documentPluginsRegister = documentPluginsRegisterService.selectOneDocumentPluginsRegister(documentPluginsRegister);
                if (documentPluginsRegister.getStatus().equals("0")) {
                    String className = documentPluginsRegister.getPackName() + "." + documentPluginsRegister.getClassName() + "." + documentPluginsRegister.getMethod();
                    DocumentPluginsUnit documentPluginsUnit = new DocumentPluginsUnit();
                    Map<String, Object> paramMap = new HashMap<>();
                    if (StringUtils.isNotBlank(documentProcess.getBeforeParam())) {
                        // beforeParam is split on commas and each part on =. a=1,b,c=2=3 gives
                        // a→1, b→empty and c→empty, because any part that does not split into
                        // exactly two pieces maps its first piece to an empty string.
                        String[] paramArr = documentProcess.getBeforeParam().split(",");
                        for (int i = 0; i < paramArr.length; i++) {
                            String[] tmp = paramArr[i].split("=");
                            if (tmp.length == 2) {
                                paramMap.put(tmp[0], tmp[1]);
                            } else {
                                paramMap.put(tmp[0], "");
                            }
                        }
                    }
                    documentPluginsUnit.executePlugins(className, account, documentList, documentRunProcess, paramMap);
                }
            }
        } catch (Exception e) {
            // The exception is not rethrown: the transaction is marked rollback-only, which undoes
            // the step update, and the message replaces the HTML in the returned bean. That bean
            // already holds the rendered form if rendering succeeded.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            documentFormDataBean.setDocumentFormHtml(e.getMessage());
        }
        return documentFormDataBean;
    }

    /**
     * 开始处理流程工作
     *
     * @param request
     * @param account
     * @param runId
     * @param runProcessId
     * @return
     */
    @Transactional(value = "generalTM")
    public DocumentFormDataBean doWork(HttpServletRequest request, Account account, String runId, String runProcessId) {
        // Same sequence as doMWork, but the form is rendered with createFormDataHtml.
        DocumentFormDataBean documentFormDataBean = new DocumentFormDataBean();
        try {
            DocumentRunProcess documentRunProcess = documentRunProcessService.getDocumentRunProcess(account.getOrgId(), runId, runProcessId, account.getAccountId());
            documentRunProcess.setRecTime(SysTools.getTime("yyyy-MM-dd HH:mm:ss"));
            DocumentProcess documentProcess = new DocumentProcess();
            documentProcess.setProcessId(documentRunProcess.getProcessId());
            documentProcess.setOrgId(documentRunProcess.getOrgId());
            documentProcess = documentProcessService.selectOne(documentProcess);
            if (documentProcess.getOpRule().equals("1") || documentProcess.getOpRule().equals("2") || documentProcess.getOpRule().equals("3")) {
                setOpFlagByOpRule(documentProcess, documentRunProcess);
            } else {
                Example example = new Example(DocumentRunProcess.class);
                example.createCriteria().andEqualTo("orgId", documentRunProcess.getOrgId()).andEqualTo("runId", documentRunProcess.getRunId()).andEqualTo("runProcessId", documentRunProcess.getRunProcessId());
                documentRunProcessService.updateDocumentRunProcess(documentRunProcess, example);
            }
            DocumentList documentList = new DocumentList();
            documentList.setRunId(runId);
            documentList.setOrgId(account.getOrgId());
            documentList = documentListService.selectOne(documentList);
            // The standard form HTML is built here; the plugin step that follows matches
            // doMWork's.
            documentFormDataBean = documentFormDataService.createFormDataHtml(request, account, documentList, documentRunProcess);
            if (StringUtils.isNotBlank(documentProcess.getBeforeClass())) {
                DocumentPluginsRegister documentPluginsRegister = new DocumentPluginsRegister();
                documentPluginsRegister.setPluginsId(documentProcess.getBeforeClass());
                documentPluginsRegister.setOrgId(documentProcess.getOrgId());
                documentPluginsRegister = documentPluginsRegisterService.selectOneDocumentPluginsRegister(documentPluginsRegister);
                if (documentPluginsRegister.getStatus().equals("0")) {
                    String className = documentPluginsRegister.getPackName() + "." + documentPluginsRegister.getClassName() + "." + documentPluginsRegister.getMethod();
                    DocumentPluginsUnit documentPluginsUnit = new DocumentPluginsUnit();
                    Map<String, Object> paramMap = new HashMap<>();
                    if (StringUtils.isNotBlank(documentProcess.getBeforeParam())) {
                        String[] paramArr = documentProcess.getBeforeParam().split(",");
                        for (int i = 0; i < paramArr.length; i++) {
                            String[] tmp = paramArr[i].split("=");
                            if (tmp.length == 2) {
                                paramMap.put(tmp[0], tmp[1]);
                            } else {
                                paramMap.put(tmp[0], "");
                            }
                        }
                    }
                    documentPluginsUnit.executePlugins(className, account, documentList, documentRunProcess, paramMap);
                }
            }
        } catch (Exception e) {
            // Failures reach the caller through the bean's HTML field rather than as an exception,
            // after the transaction is marked rollback-only.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            documentFormDataBean.setDocumentFormHtml(e.getMessage());
        }
        return documentFormDataBean;
    }

    /**
     * 依据办理规则设置当前步骤的办理标记
     * OpRule 1：没有其它办理标记为0的人员时，将当前步骤标记为0
     * OpRule 2、3：符合条件的人员只有一个时，将当前步骤标记为0
     *
     * @param documentProcess
     * @param documentRunProcess
     */
    public void setOpFlagByOpRule(DocumentProcess documentProcess, DocumentRunProcess documentRunProcess) {
        // Each rule builds a probe with the step's org, run and sendId and gets a count from
        // haveOpUser. When the count meets the rule's condition, this step's opFlag becomes "0"
        // and it is saved by org and runProcessId, which also stores the receive time the caller
        // set.
        String opRule = documentProcess.getOpRule();
        if (opRule.equals("1")) {
            DocumentRunProcess tempDocumentRunProcess = new DocumentRunProcess();
            tempDocumentRunProcess.setOrgId(documentRunProcess.getOrgId());
            tempDocumentRunProcess.setRunId(documentRunProcess.getRunId());
            tempDocumentRunProcess.setSendId(documentRunProcess.getSendId());
            tempDocumentRunProcess.setOpFlag("0");
            // Rule 1 adds opFlag "0" to the probe, and a count of 0 triggers the update.
            int i = documentRunProcessService.haveOpUser(tempDocumentRunProcess);
            if (i == 0) {
                documentRunProcess.setOpFlag("0");
                Example example = new Example(DocumentRunProcess.class);
                example.createCriteria().andEqualTo("orgId", documentRunProcess.getOrgId()).andEqualTo("runProcessId", documentRunProcess.getRunProcessId());
                documentRunProcessService.updateDocumentRunProcess(documentRunProcess, example);
            }
        } else if (opRule.equals("2")) {
            DocumentRunProcess tempDocumentRunProcess = new DocumentRunProcess();
            tempDocumentRunProcess.setOrgId(documentRunProcess.getOrgId());
            tempDocumentRunProcess.setRunId(documentRunProcess.getRunId());
            tempDocumentRunProcess.setSendId(documentRunProcess.getSendId());
            // Rule 2 leaves opFlag and status unset and sets recTime to null; a count of exactly 1
            // triggers the update.
            tempDocumentRunProcess.setRecTime(null);
            int i = documentRunProcessService.haveOpUser(tempDocumentRunProcess);
            if (i == 1) {
                documentRunProcess.setOpFlag("0");
                Example example = new Example(DocumentRunProcess.class);
                example.createCriteria().andEqualTo("orgId", documentRunProcess.getOrgId()).andEqualTo("runProcessId", documentRunProcess.getRunProcessId());
                documentRunProcessService.updateDocumentRunProcess(documentRunProcess, example);
            }
        } else if (opRule.equals("3")) {
            DocumentRunProcess tempDocumentRunProcess = new DocumentRunProcess();
            tempDocumentRunProcess.setOrgId(documentRunProcess.getOrgId());
            tempDocumentRunProcess.setRunId(documentRunProcess.getRunId());
            tempDocumentRunProcess.setSendId(documentRunProcess.getSendId());
            // Rule 3 filters on status "0"; again only a count of exactly 1 triggers the update.
            tempDocumentRunProcess.setStatus("0");
            int i = documentRunProcessService.haveOpUser(tempDocumentRunProcess);
            if (i == 1) {
                documentRunProcess.setOpFlag("0");
                Example example = new Example(DocumentRunProcess.class);
                example.createCriteria().andEqualTo("orgId", documentRunProcess.getOrgId()).andEqualTo("runProcessId", documentRunProcess.getRunProcessId());
                documentRunProcessService.updateDocumentRunProcess(documentRunProcess, example);
            }
        }
    }

    /**
     * 获取子表数据
     *
     * @param documentForm
     * @param eName
     * @param orgId
     * @param runId
     * @return
     */
    public PageInfo<Map<String, String>> getChildTableData(DocumentForm documentForm, String eName, String orgId, String runId) {
        // Reads every row of the child table "D_C_" + form table name + "_" + converted element
        // name for this org and run. Wrapping a plain list in PageInfo reports one page holding
        // all the rows.
        List<Map<String, String>> datalist = documentTableService.getAllFieldsChildTable("D_C_" + documentForm.getTableName() + "_" + StrTools.upperCharToUnderLine(eName), orgId, runId);
        PageInfo<Map<String, String>> pageInfo = new PageInfo<>(datalist);
        return pageInfo;
    }

    /**
     * 流程催办
     *
     * @param account
     * @param userInfo
     * @param runIds
     */
    public void doDocumentUrge(Account account, UserInfo userInfo, String runIds) {
        // runIds is a comma-separated list, and blank entries are skipped, so a,,b urges a and b.
        // Because the split is chosen by indexOf > 0, a string whose only comma is its first
        // character is kept whole as one id.
        if (StringUtils.isNotBlank(runIds)) {
            String[] runIdArr = null;
            if (runIds.indexOf(",") > 0) {
                runIdArr = runIds.split(",");
            } else {
                runIdArr = new String[]{runIds};
            }
            for (int i = 0; i < runIdArr.length; i++) {
                if (StringUtils.isNotBlank(runIdArr[i])) {
                    DocumentRunProcess documentRunProcess = new DocumentRunProcess();
                    documentRunProcess.setOrgId(account.getOrgId());
                    documentRunProcess.setRunId(runIdArr[i]);
                    documentRunProcess.setStatus("0");
                    // Pending steps are those of the run with status "0"; a run with none sends
                    // nothing.
                    List<DocumentRunProcess> documentRunProcessList = documentRunProcessService.getDocumentRunProcessList(documentRunProcess);
                    if (documentRunProcessList.size() > 0) {
                        List<MsgBody> msgBodyList = new ArrayList<MsgBody>();
                        SmsConfig smsConfig = new SmsConfig();
                        smsConfig.setOrgId(account.getOrgId());
                        // The organisation's SMS config is read once per run. Its mustChecked JSON
                        // holds a documentReminder value, which is passed to sendMessage as the
                        // first argument; a blank value sends nothing for this run.
                        smsConfig = smsConfigService.selectOne(smsConfig);
                        JSONObject jsonObject = JSONObject.parseObject(smsConfig.getMustChecked());
                        String smsStatus = jsonObject.getString("documentReminder");
                        if (StringUtils.isNotBlank(smsStatus)) {
                            // One message per pending step, addressed to that step's account,
                            // naming the run's flow title and the step's process name, with a link
                            // back to that step.
                            for (int j = 0; j < documentRunProcessList.size(); j++) {
                                DocumentList documentList = new DocumentList();
                                documentList.setRunId(documentRunProcessList.get(j).getRunId());
                                documentList.setOrgId(documentRunProcessList.get(j).getOrgId());
                                documentList = documentListService.selectOne(documentList);
                                Account account2 = new Account();
                                account2.setAccountId(documentRunProcessList.get(j).getAccountId());
                                account2.setOrgId(account.getOrgId());
                                account2 = accountService.selectOneAccount(account2);
                                MsgBody msgBody = new MsgBody();
                                msgBody.setTitle("收发文事件提醒");
                                msgBody.setContent("收发文流程标题：" + documentList.getFlowTitle() + "催办提醒！");
                                msgBody.setSendTime(SysTools.getTime("yyyy-MM-dd HH:mm:ss"));
                                msgBody.setAccount(account2);
                                DocumentProcess newDocumentProcess = new DocumentProcess();
                                newDocumentProcess.setOrgId(documentList.getOrgId());
                                newDocumentProcess.setProcessId(documentRunProcessList.get(j).getProcessId());
                                newDocumentProcess = documentProcessService.selectOne(newDocumentProcess);
                                msgBody.setOtherField(newDocumentProcess.getPrcsName());
                                msgBody.setFromAccountId(account.getAccountId());
                                msgBody.setFormUserName(userInfo.getUserName());
                                msgBody.setRedirectUrl("/app/core/document/dowork?runId=" + documentRunProcessList.get(j).getRunId() + "&runProcessId=" + documentRunProcessList.get(j).getRunProcessId());
                                msgBody.setOrgId(account.getOrgId());
                                msgBodyList.add(msgBody);
                            }
                            // All messages for one run go out in a single sendMessage call tagged
                            // DOCUMENT.
                            messageUnitService.sendMessage(smsStatus, "DOCUMENT", msgBodyList);
                        }
                    }
                }
            }
        }
    }

    /**
     * Proposes next-step handlers according to nextDocumentProcess.autoUserModel and returns their
     * user-info maps as a JSON array. Models 1 to 4, 7 and 8 each find a candidate account string
     * and check it once with isInUserPriv against the step's user, department and leave
     * privileges. Only when that check is positive are the users returned by
     * getAllUserInfoByAccountList added. A blank model returns an empty array.
     */
    public JSONArray getAutoOpUser(UserInfo userInfo, DocumentProcess nextDocumentProcess, Map<String, Object> formMap) {
        JSONArray jsonArray = new JSONArray();
        String autoUserModel = nextDocumentProcess.getAutoUserModel();
        if (StringUtils.isNotBlank(autoUserModel)) {
            if (autoUserModel.equals("1")) {
                // Model 1: sPrcsAuto itself holds the candidate account ids.
                String sPrcsAuto = nextDocumentProcess.getsPrcsAuto();
                int flagint = userInfoService.isInUserPriv(nextDocumentProcess.getOrgId(), sPrcsAuto, nextDocumentProcess.getUserPriv(), nextDocumentProcess.getDeptPriv(), nextDocumentProcess.getLeavePriv());
                if (flagint > 0) {
                    List<Map<String, String>> list = userInfoService.getAllUserInfoByAccountList(nextDocumentProcess.getOrgId(), sPrcsAuto);
                    for (int i = 0; i < list.size(); i++) {
                        jsonArray.add(list.get(i));
                    }
                }
            } else if (autoUserModel.equals("2")) {//本部门的经理审批签收;
                // Model 2: the candidate is the lead recorded on the current user's own
                // department; a department without a lead adds no one.
                String deptId = userInfo.getDeptId();
                UnitDept unitDept = new UnitDept();
                unitDept.setDeptId(deptId);
                unitDept.setOrgId(nextDocumentProcess.getOrgId());
                unitDept = unitDeptService.selectOneUnitDept(unitDept);
                String accountId = unitDept.getDeptLead();
                if (StringUtils.isNotBlank(accountId)) {
                    int flagint = userInfoService.isInUserPriv(nextDocumentProcess.getOrgId(), accountId, nextDocumentProcess.getUserPriv(), nextDocumentProcess.getDeptPriv(), nextDocumentProcess.getLeavePriv());
                    if (flagint > 0) {
                        List<Map<String, String>> list = userInfoService.getAllUserInfoByAccountList(nextDocumentProcess.getOrgId(), accountId);
                        for (int i = 0; i < list.size(); i++) {
                            jsonArray.add(list.get(i));
                        }
                    }
                }
            } else if (autoUserModel.equals("3")) {  //本部门的上级部门经理审批签收;
                String deptId = userInfo.getDeptId();
                // Model 3: the candidate is the lead of the parent department of the current
                // user's department, as returned by getPartentUnitDept.
                UnitDept unitDept = unitDeptService.getPartentUnitDept(nextDocumentProcess.getOrgId(), deptId);
                String accountId = unitDept.getDeptLead();
                if (StringUtils.isNotBlank(accountId)) {
                    int flagint = userInfoService.isInUserPriv(nextDocumentProcess.getOrgId(), accountId, nextDocumentProcess.getUserPriv(), nextDocumentProcess.getDeptPriv(), nextDocumentProcess.getLeavePriv());
                    if (flagint > 0) {
                        List<Map<String, String>> list = userInfoService.getAllUserInfoByAccountList(nextDocumentProcess.getOrgId(), accountId);
                        for (int i = 0; i < list.size(); i++) {
                            jsonArray.add(list.get(i));
                        }
                    }
                }
            } else if (autoUserModel.equals("4")) {//指定部门的经理审批签收
                // Model 4: sPrcsAuto holds a department id, and that department's lead is the
                // candidate.
                String deptId = nextDocumentProcess.getsPrcsAuto();
                UnitDept unitDept = new UnitDept();
                unitDept.setDeptId(deptId);
                unitDept.setOrgId(nextDocumentProcess.getOrgId());
                unitDept = unitDeptService.selectOneUnitDept(unitDept);
                String accountId = unitDept.getDeptLead();
                if (StringUtils.isNotBlank(accountId)) {
                    int flagint = userInfoService.isInUserPriv(nextDocumentProcess.getOrgId(), accountId, nextDocumentProcess.getUserPriv(), nextDocumentProcess.getDeptPriv(), nextDocumentProcess.getLeavePriv());
                    if (flagint > 0) {
                        List<Map<String, String>> list = userInfoService.getAllUserInfoByAccountList(nextDocumentProcess.getOrgId(), accountId);
                        for (int i = 0; i < list.size(); i++) {
                            jsonArray.add(list.get(i));
                        }
                    }
                }
            } else if (autoUserModel.equals("5")) {//需要自行开发
                String deptId = userInfo.getDeptId();
            } else if (autoUserModel.equals("6")) { //需要自行开发
                String deptId = userInfo.getDeptId();
            } else if (autoUserModel.equals("7")) {//从主表单中获取用户Id;
                // Model 7: sPrcsAuto names a main-form field whose value is the candidate account
                // string; formMap must hold that key with a non-null value, since toString is
                // called on it.
                String sPrcsAuto = nextDocumentProcess.getsPrcsAuto();
                if (StringUtils.isNotBlank(sPrcsAuto) && StringUtils.isNotBlank(formMap.get(sPrcsAuto).toString())) {
                    int flagint = userInfoService.isInUserPriv(nextDocumentProcess.getOrgId(), formMap.get(sPrcsAuto).toString(), nextDocumentProcess.getUserPriv(), nextDocumentProcess.getDeptPriv(), nextDocumentProcess.getLeavePriv());
                    if (flagint > 0) {
                        List<Map<String, String>> list = userInfoService.getAllUserInfoByAccountList(nextDocumentProcess.getOrgId(), formMap.get(sPrcsAuto).toString());
                        for (int i = 0; i < list.size(); i++) {
                            jsonArray.add(list.get(i));
                        }
                    }
                }
            } else if (autoUserModel.equals("8")) {//流程发起人审批;
                // Model 8: the candidate is the run's creator, found through RUN_ID in formMap and
                // the run list row.
                String runId = formMap.get("RUN_ID").toString();
                if (StringUtils.isNotBlank(runId)) {
                    DocumentList documentList = new DocumentList();
                    documentList.setOrgId(nextDocumentProcess.getOrgId());
                    documentList.setRunId(runId);
                    documentList = documentListService.selectOne(documentList);
                    String accountId = documentList.getCreateUser();
                    if (StringUtils.isNotBlank(accountId)) {
                        int flagint = userInfoService.isInUserPriv(nextDocumentProcess.getOrgId(), accountId, nextDocumentProcess.getUserPriv(), nextDocumentProcess.getDeptPriv(), nextDocumentProcess.getLeavePriv());
                        if (flagint > 0) {
                            List<Map<String, String>> list = userInfoService.getAllUserInfoByAccountList(nextDocumentProcess.getOrgId(), accountId);
                            for (int i = 0; i < list.size(); i++) {
                                jsonArray.add(list.get(i));
                            }
                        }
                    }
                }
            }
        }
        return jsonArray;
    }
}
