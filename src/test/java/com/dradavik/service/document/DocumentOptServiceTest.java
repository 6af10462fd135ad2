/*
 * Integration tests for DocumentOptService that run against the real Spring context and database.
 * Setup seeds one flow, its form, four process steps, two plugin registrations, three departments
 * and six users under a random org id, and creates the form's main table and the child table for
 * the DATA_3 list control. Each test starts documents through the service or inserts step rows
 * directly, calls a service method, then checks stored rows or rendered HTML through JdbcTemplate.
 * All seeded rows are scoped by org_id, and every query filters on it or on a fresh run id.
 */
package com.dradavik.service.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.dradavik.bean.account.Account;
import com.dradavik.bean.account.UserInfo;
import com.dradavik.bean.document.DocumentChildProcess;
import com.dradavik.bean.document.DocumentFlow;
import com.dradavik.bean.document.DocumentForm;
import com.dradavik.bean.document.DocumentList;
import com.dradavik.bean.document.DocumentProcess;
import com.dradavik.bean.document.DocumentRunProcess;
import com.dradavik.mapper.document.DocumentRunProcessMapper;
import com.dradavik.service.bpm.BpmTableService;
import com.dradavik.unit.bpm.BpmTemplateUnit;
import com.dradavik.unit.document.DocumentFormDataBean;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.core136.common.retdataunit.RetDataBean;
import org.core136.common.utils.SysTools;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

@SpringBootTest
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DocumentOptServiceTest {
    /**
     * Defines the two child columns C1 and C2 of list control DATA_3; the same JSON is embedded in
     * the form HTML and turned into the child table's DDL in setup.
     */
    private static final String MODEL = "[{\"childName\":\"C1\",\"childTitle\":\"c1\"},{\"childName\":\"C2\",\"childTitle\":\"c2\"}]";
    /**
     * Desktop form: two text inputs plus an xlist img whose model attribute is single-quoted so
     * the JSON's double quotes stay inside it.
     */
    private static final String HTML = "<p><input xtype=\"xinput\" name=\"DATA_1\" type=\"text\"><input xtype=\"xinput\" name=\"DATA_2\" type=\"text\">"
            + "<img xtype=\"xlist\" name=\"DATA_3\" model='" + MODEL + "'></p>";
    @Autowired
    private DocumentOptService opt;
    @Autowired
    private BpmTableService bpmTableService;
    @Autowired
    private DocumentRunProcessMapper runProcessMapper;
    @Autowired
    private JdbcTemplate jdbc;
    /**
     * Ten uppercase hex characters of a random UUID; they make org id and table names unique per
     * run, so rows left by earlier runs never match these tests' queries.
     */
    private final String sfx = UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase();
    private final String org = "od" + sfx;
    private final String table = "T" + sfx;
    /**
     * The tests write this table directly and expect getChildTableData(form, "DATA_3", ...) to
     * read the same rows, so the name must match what the service derives from the form table and
     * field.
     */
    private final String child = "D_C_" + table + "_DATA_3";
    private final DocumentFlow flow = new DocumentFlow();
    private final DocumentForm form = new DocumentForm();

    @BeforeAll
    void createFlow() {
        // The form stores the bare table name (see setTableName below); the data table itself
        // carries the D_ prefix, which every query here adds.
        bpmTableService.createBpmTable("D_" + table, "DATA_1 text, DATA_2 text,");
        bpmTableService.createBpmTable(child, new BpmTemplateUnit().getCreateChildTableSql(JSONArray.parseArray(MODEL)));
        flow.setFlowId("F");
        flow.setFormId("FM");
        flow.setOrgId(org);
        form.setTableName(table);
        form.setHtmlCode(HTML);
        // Stored flow and form rows mirror the in-memory flow and form objects; the mobile HTML
        // has only the two inputs in a div and is the one doMWork renders.
        ins("document_flow", "flow_id,form_id,org_id", "F", "FM", org);
        ins("document_form", "form_id,table_name,html_code,mobile_html_code,org_id", "FM", table, HTML,
                "<div><input xtype=\"xinput\" name=\"DATA_1\"><input xtype=\"xinput\" name=\"DATA_2\"></div>", org);
        String cols = "process_id,flow_id,prcs_name,prcs_type,op_rule,writer_field,before_class,before_param,org_id";
        // P1 is the start step (type 1), op_rule 1, writable DATA_1; the trailing comma in
        // "DATA_1," does not stop DATA_1 from being saved in the save test.
        ins("document_process", cols, "P1", "F", "Start", "1", "1", "DATA_1,", null, null, org);
        // P2: op_rule 2, writes DATA_2, before plugin plugOn with parameter string "a=1,b", which
        // doWork is expected to pass to the plugin as {a=1, b=""}.
        ins("document_process", cols, "P2", "F", "Second", "2", "2", "DATA_2", "plugOn", "a=1,b", org);
        // P3 uses op_rule 0 and plugin plugOff; P4 uses op_rule 3.
        ins("document_process", cols, "P3", "F", "Third", "2", "0", "DATA_1", "plugOff", null, org);
        ins("document_process", cols, "P4", "F", "Fourth", "2", "3", "DATA_1", null, null, org);
        // Both plugin ids point at DocumentPluginProbe.before, with status 0 and 1; doWork on P2
        // is expected to call the probe, doMWork on P3 to call nothing.
        for (String[] p : new String[][]{{"plugOn", "0"}, {"plugOff", "1"}}) {
            ins("document_plugins_register", "plugins_id,pack_name,class_name,method,status,org_id",
                    p[0], "com.dradavik.service.document", "DocumentPluginProbe", "before", p[1], org);
        }
        // D1 sits under D0; leads are L0 for D0, L1 for D1 and L2 for D2. getAutoOpUser resolves
        // handlers through these rows.
        for (String[] d : new String[][]{{"D0", null, "L0"}, {"D1", "D0", "L1"}, {"D2", null, "L2"}}) {
            ins("unit_dept", "dept_id,org_leave_id,dept_lead,org_id", d[0], d[1], d[2], org);
        }
        // sort_no follows array order; every user is in D1 except L2, who is in D2.
        int i = 0;
        for (String a : new String[]{"CR", "H1", "H2", "L0", "L1", "L2"}) {
            ins("account", "account_id,op_flag,org_id", a, "0", org);
            ins("user_info", "account_id,user_name,dept_id,sort_no,org_id", a, "n" + a, a.equals("L2") ? "D2" : "D1", i++, org);
        }
    }

    /**
     * Builds an INSERT with one placeholder per value; table and column names are concatenated, so
     * they must come from the test's own constants.
     */
    private void ins(String table, String cols, Object... vals) {
        jdbc.update("INSERT INTO " + table + " (" + cols + ") VALUES (" + String.join(",", Collections.nCopies(vals.length, "?")) + ")", vals);
    }

    /**
     * queryForObject throws unless exactly one row comes back, so each use also asserts the row is
     * unique.
     */
    private String one(String sql, Object... args) {
        return jdbc.queryForObject(sql, String.class, args);
    }

    /**
     * Each call gets a new run id; creator CR and the org are fixed so later lookups by org and
     * run id find it.
     */
    private DocumentList list(String title) {
        DocumentList documentList = new DocumentList();
        documentList.setRunId(SysTools.getGUID());
        documentList.setFlowId("F");
        documentList.setFlowTitle(title);
        documentList.setCreateUser("CR");
        documentList.setCreateTime("2024-01-01 10:00:00");
        documentList.setOrgId(org);
        return documentList;
    }

    /**
     * startDocument takes no field values, so the freshly created D_ row is filled afterwards with
     * a direct UPDATE keyed on the run id.
     */
    private String start(String title, String data1, String data2) {
        DocumentList documentList = list(title);
        opt.startDocument(documentList, flow);
        jdbc.update("UPDATE D_" + table + " SET DATA_1 = ?, DATA_2 = ? WHERE RUN_ID = ?", data1, data2, documentList.getRunId());
        return documentList.getRunId();
    }

    private Account account(String accountId, String opFlag) {
        Account account = new Account();
        account.setAccountId(accountId);
        account.setOpFlag(opFlag);
        account.setOrgId(org);
        return account;
    }

    /**
     * Inserts a step row through the mapper without the service. Rows sharing a run id and send id
     * are the ones the op-rule tests compare.
     */
    private DocumentRunProcess step(String runId, String processId, String accountId, String sendId, String opFlag, String status) {
        DocumentRunProcess rp = new DocumentRunProcess();
        rp.setRunProcessId(SysTools.getGUID());
        rp.setRunId(runId);
        rp.setProcessId(processId);
        rp.setAccountId(accountId);
        rp.setSendId(sendId);
        rp.setOpFlag(opFlag);
        rp.setStatus(status);
        rp.setOrgId(org);
        runProcessMapper.insert(rp);
        return rp;
    }

    private Map<String, Object> stepRow(String runProcessId) {
        return jdbc.queryForMap("SELECT * FROM document_run_process WHERE org_id = ? AND run_process_id = ?", org, runProcessId);
    }

    /**
     * Expects status 200, a redirect to the first step's dowork URL, step P1 assigned to creator
     * CR with status 0, the list row with its title, and a D_ row tagged with the org.
     */
    @Test
    void startDocumentStoresDocumentFirstStepAndFormRow() {
        DocumentList documentList = list("started");
        RetDataBean ret = opt.startDocument(documentList, flow);
        String runId = documentList.getRunId();
        Map<String, Object> step = jdbc.queryForMap("SELECT * FROM document_run_process WHERE org_id = ? AND run_id = ?", org, runId);
        assertEquals("200", ret.getStatus());
        assertEquals("/app/core/document/dowork?runId=" + runId + "&runProcessId=" + step.get("run_process_id"), ret.getRedirect());
        assertEquals("P1|CR|0", step.get("process_id") + "|" + step.get("account_id") + "|" + step.get("status"));
        assertEquals("started", one("SELECT flow_title FROM document_list WHERE org_id = ? AND run_id = ?", org, runId));
        assertEquals(org, one("SELECT ORG_ID FROM D_" + table + " WHERE RUN_ID = ?", runId));
    }

    @Test
    void startChildFlowCopiesMappedParentFields() {
        // list() makes a run id that start() then replaces with the id of a started document whose
        // DATA_1 is "pv".
        DocumentList parent = list("parent");
        parent.setRunId(start("parent", "pv", null));
        DocumentChildProcess mapping = new DocumentChildProcess();
        mapping.setDataMapping("[{\"parentField\":{\"field\":\"DATA_1\"},\"childField\":{\"field\":\"DATA_2\"}}]");
        // The first pass maps parent DATA_1 to child DATA_2 and expects "pv" there; the second
        // pass uses an empty mapping and expects nothing copied. Child DATA_1 stays null in both.
        for (DocumentChildProcess childProcess : new DocumentChildProcess[]{mapping, new DocumentChildProcess()}) {
            DocumentList childList = list("child");
            String runProcessId = opt.startChildFlow(parent, childList, flow, childProcess);
            // The returned run process id must belong to the new child run.
            assertEquals(childList.getRunId(), stepRow(runProcessId).get("run_id"));
            Map<String, Object> row = jdbc.queryForMap("SELECT * FROM D_" + table + " WHERE RUN_ID = ?", childList.getRunId());
            assertNull(row.get("DATA_1"));
            assertEquals(childProcess == mapping ? "pv" : null, row.get("DATA_2"));
        }
        // A parent whose DATA_1 is null copies null, so the mapped child DATA_2 stays null.
        parent.setRunId(start("parent", null, null));
        DocumentList childList = list("child");
        opt.startChildFlow(parent, childList, flow, mapping);
        assertNull(jdbc.queryForMap("SELECT * FROM D_" + table + " WHERE RUN_ID = ?", childList.getRunId()).get("DATA_2"));
    }

    @Test
    void doWorkRendersFormAppliesRuleAndRunsPlugin() {
        String runId = start("work", "v1", "v2");
        DocumentRunProcess rp = step(runId, "P2", "CR", SysTools.getGUID(), "1", "0");
        // The list size before the call is the index of this call's entry; earlier tests may
        // already have added entries.
        int calls = DocumentPluginProbe.CALLS.size();
        DocumentFormDataBean bean = opt.doWork(new MockHttpServletRequest(), account("CR", "0"), runId, rp.getRunProcessId());
        Document html = Jsoup.parse(bean.getDocumentFormHtml());
        assertEquals("v2", html.select("input[name=DATA_2]").val());
        assertEquals("v1", html.select("span[name=DATA_1]").text());
        assertEquals(1, html.select("table[name=DATA_3]").size());
        Map<String, Object> row = stepRow(rp.getRunProcessId());
        // op_rule 2 with no other step on this send id leaves op_flag 0, matching the a2 case in
        // opRulesSetTheOpFlag. Opening the step also sets rec_time.
        assertEquals("0", row.get("op_flag"));
        assertNotNull(row.get("rec_time"));
        Object[] call = DocumentPluginProbe.CALLS.get(calls);
        assertEquals(runId, ((DocumentList) call[1]).getRunId());
        assertEquals(rp.getRunProcessId(), ((DocumentRunProcess) call[2]).getRunProcessId());
        // The probe receives the account, document, step and parameters in that order; "b" has no
        // value, so it maps to "".
        assertEquals(Map.of("a", "1", "b", ""), call[3]);
    }

    @Test
    void doMWorkRendersMobileFormOnlyForTheCallersStep() {
        String runId = start("mwork", "m1", "m2");
        DocumentRunProcess rp = step(runId, "P3", "CR", SysTools.getGUID(), "1", "0");
        int calls = DocumentPluginProbe.CALLS.size();
        Document html = Jsoup.parse(opt.doMWork(new MockHttpServletRequest(), account("CR", "0"), runId, rp.getRunProcessId()).getDocumentFormHtml());
        assertEquals("m1", html.select("input[name=DATA_1]").val());
        assertTrue(html.select("div").attr("style").contains("rgb(221, 237, 251)"));
        assertEquals("m2", html.select("span[name=DATA_2]").text());
        assertNotNull(stepRow(rp.getRunProcessId()).get("rec_time"));
        // No probe call is expected for this step.
        assertEquals(calls, DocumentPluginProbe.CALLS.size());
        // H1 is not the step's account, so doMWork returns null.
        assertNull(opt.doMWork(new MockHttpServletRequest(), account("H1", "0"), runId, rp.getRunProcessId()));
    }

    @Test
    void doWorkAndDoMWorkApplyOpRule3() {
        String runId = start("rule3", null, null);
        for (int mobile = 0; mobile < 2; mobile++) {
            DocumentRunProcess rp = step(runId, "P4", "CR", SysTools.getGUID(), "1", "0");
            if (mobile == 0) {
                opt.doWork(new MockHttpServletRequest(), account("CR", "0"), runId, rp.getRunProcessId());
            } else {
                opt.doMWork(new MockHttpServletRequest(), account("CR", "0"), runId, rp.getRunProcessId());
            }
            assertEquals("0", stepRow(rp.getRunProcessId()).get("op_flag"));
        }
    }

    /**
     * Only opRule is set on the process; the result is read back from the database rather than
     * from rp.
     */
    private String ruleApplied(String opRule, DocumentRunProcess rp) {
        DocumentProcess documentProcess = new DocumentProcess();
        documentProcess.setOpRule(opRule);
        opt.setOpFlagByOpRule(documentProcess, rp);
        return (String) stepRow(rp.getRunProcessId()).get("op_flag");
    }

    @Test
    void opRulesSetTheOpFlag() {
        // A bare GUID, not a started document, so the only rows for this run are the steps
        // inserted below.
        String r = SysTools.getGUID();
        DocumentRunProcess a1 = step(r, "P1", "CR", "s1", "1", "0");
        DocumentRunProcess b1 = step(r, "P1", "H1", "s1", "1", "0");
        // Rule 1 on send id s1: CR's step gets 0 and H1's step on the same send id gets 1.
        assertEquals("0", ruleApplied("1", a1));
        assertEquals("1", ruleApplied("1", b1));
        DocumentRunProcess a2 = step(r, "P1", "CR", "s2", "1", "0");
        DocumentRunProcess a3 = step(r, "P1", "CR", "s3", "1", "0");
        step(r, "P1", "H1", "s3", "1", "0");
        // Rule 2: a2 is alone on s2 and gets 0; a3 shares s3 with H1's step and gets 1.
        assertEquals("0", ruleApplied("2", a2));
        assertEquals("1", ruleApplied("2", a3));
        DocumentRunProcess a4 = step(r, "P1", "CR", "s4", "1", "0");
        DocumentRunProcess a5 = step(r, "P1", "CR", "s5", "1", "0");
        step(r, "P1", "H1", "s4", "1", "1");
        step(r, "P1", "H1", "s5", "1", "0");
        // Rule 3: a4 shares s4 with a step of status 1 and gets 0; a5 shares s5 with a step of
        // status 0 and gets 1.
        assertEquals("0", ruleApplied("3", a4));
        assertEquals("1", ruleApplied("3", a5));
    }

    private void childRow(String uniqueId, String c1, String runId) {
        ins(child, "UNIQUE_ID,C1,RUN_ID,ORG_ID", uniqueId, c1, runId, org);
    }

    @Test
    void saveDocumentFormDataWritesWritableFieldsAndChildRows() {
        String runId = start("save", null, null);
        childRow("u1", "old", runId);
        childRow("u2", "gone", runId);
        // A row of another run, used to check that only this run's child rows change.
        childRow("u9", "other", "otherRun");
        DocumentList documentList = list("saved");
        documentList.setRunId(runId);
        DocumentRunProcess rp = step(runId, "P1", "CR", "s", "1", "0");
        // The status set here in memory is expected to be written to the step row by the save.
        rp.setStatus("1");
        Map<String, String> formData = new HashMap<>();
        formData.put("DATA_1", "n'1");
        formData.put("DATA_2", "n2");
        // u1 is updated to C1 "x"; u2 is absent, so it is expected to be deleted; the row with an
        // empty UNIQUE_ID is inserted with a generated 36-character id.
        formData.put("DATA_3", "[{\"UNIQUE_ID\":\"u1\",\"C1\":\"x\",\"opt\":\"e\"},{\"UNIQUE_ID\":\"\",\"C1\":\"new\",\"C2\":\"y\"}]");
        assertEquals(1, opt.saveDocumentFormData(account("CR", "0"), formData, documentList, form, rp));
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM D_" + table + " WHERE RUN_ID = ?", runId);
        assertEquals("n'1", row.get("DATA_1"));
        assertNull(row.get("DATA_2"));
        assertEquals("saved", one("SELECT flow_title FROM document_list WHERE org_id = ? AND run_id = ?", org, runId));
        assertEquals("1", stepRow(rp.getRunProcessId()).get("status"));
        List<Map<String, String>> rows = opt.getChildTableData(form, "DATA_3", org, runId).getList();
        assertEquals(2, rows.size());
        // u1 was submitted without C2, so its C2 stays null.
        assertEquals("u1|x|null", rows.get(0).get("UNIQUE_ID") + "|" + rows.get(0).get("C1") + "|" + rows.get(0).get("C2"));
        assertEquals("new|y", rows.get(1).get("C1") + "|" + rows.get(1).get("C2"));
        assertEquals(36, rows.get(1).get("UNIQUE_ID").length());
        assertEquals("other", one("SELECT C1 FROM " + child + " WHERE RUN_ID = 'otherRun' AND ORG_ID = ?", org));
        DocumentList missing = list("missing");
        // A run id with no document row returns 0.
        assertEquals(0, opt.saveDocumentFormData(account("CR", "0"), Map.of("DATA_3", "not json"), missing, form, rp));
        documentList.setFlowTitle("lost");
        // Invalid JSON for DATA_3 returns 0, and the title stays "saved" instead of "lost".
        assertEquals(0, opt.saveDocumentFormData(account("CR", "0"), Map.of("DATA_3", "not json"), documentList, form, rp));
        assertEquals("saved", one("SELECT flow_title FROM document_list WHERE org_id = ? AND run_id = ?", org, runId));
    }

    @Test
    void saveDocumentFormDataKeepsBackslashes() {
        String runId = start("path", null, null);
        childRow("b1", "old", runId);
        DocumentList documentList = list("path");
        documentList.setRunId(runId);
        String dir = "C:\\dir\\";
        String rows = JSONArray.toJSONString(List.of(Map.of("UNIQUE_ID", "b1", "C1", dir), Map.of("UNIQUE_ID", "", "C1", dir)));
        DocumentRunProcess rp = step(runId, "P1", "CR", "s", "1", "0");
        assertEquals(1, opt.saveDocumentFormData(account("CR", "0"), Map.of("DATA_1", dir, "DATA_3", rows), documentList, form, rp));
        assertEquals(dir, one("SELECT DATA_1 FROM D_" + table + " WHERE RUN_ID = ?", runId));
        assertEquals(List.of(dir, dir), jdbc.queryForList("SELECT C1 FROM " + child + " WHERE RUN_ID = ?", String.class, runId));
    }

    @Test
    void getChildTableDataPagesTheRunsRows() {
        String runId = SysTools.getGUID();
        childRow("g1", "a", runId);
        childRow("g2", "b", runId);
        childRow("g3", "c", SysTools.getGUID());
        List<Map<String, String>> rows = opt.getChildTableData(form, "DATA_3", org, runId).getList();
        assertEquals("a,b", rows.stream().map(m -> m.get("C1")).collect(Collectors.joining(",")));
    }

    @Test
    void vkBuildersKeepWritableFieldsAndSkipNonColumns() {
        DocumentProcess documentProcess = new DocumentProcess();
        // Writable fields are DATA_1 and dataTwo; DATA_9 is submitted but not listed, so it is
        // dropped.
        documentProcess.setWriterField("DATA_1,dataTwo,");
        documentProcess.setChildTablePriv("{\"DATA_3\":[{\"childName\":\"C1\",\"optpriv\":\"1\"},{\"childName\":\"C2\",\"optpriv\":\"0\"}]}");
        // dataTwo becomes the column data_two, the quote in a'b is doubled, and each pair ends
        // with a comma.
        assertEquals("DATA_1='a''b',data_two='c',", opt.getFormDataVk(Map.of("DATA_1", "a'b", "dataTwo", "c", "DATA_9", "z"), documentProcess));
        // Only child columns with optpriv "1" are kept, plus UNIQUE_ID, so C2 is removed from the
        // row.
        Map<String, Object> writer = opt.getChildTableWriterData(Map.of("DATA_3", "[{\"UNIQUE_ID\":\"u1\",\"C1\":\"x\",\"C2\":\"y\"}]"), documentProcess);
        assertEquals(JSONArray.parseArray("[{\"C1\":\"x\",\"UNIQUE_ID\":\"u1\"}]"), writer.get("DATA_3"));
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("UNIQUE_ID", "");
        values.put("C1", "o'k");
        values.put("C2=1 --", "v");
        // Insert: the empty UNIQUE_ID is replaced by a generated id returned under "uniqueId". The
        // key "C2=1 --" is not a column name and is skipped. RUN_ID and ORG_ID are appended from
        // the arguments.
        Map<String, String> insert = opt.getInertChildTableDataVk("o", "r", values);
        assertEquals("UNIQUE_ID,C1,RUN_ID,ORG_ID", insert.get("k"));
        assertEquals("'" + insert.get("uniqueId") + "','o''k','r','o'", insert.get("v"));
        // Update keeps UNIQUE_ID as given (empty) and skips the same invalid key.
        assertEquals("UNIQUE_ID='',C1='o''k'", opt.getUpdateChildTableDataVk(values));
    }

    @Test
    void delDocumentLetsAdminsDeleteAnyStepAndOthersOnlyTheirOwn() {
        String runId = start("del", null, null);
        String own = one("SELECT run_process_id FROM document_run_process WHERE org_id = ? AND run_id = ?", org, runId);
        DocumentRunProcess foreign = step(runId, "P2", "H1", "s", "0", "0");
        // H2 is neither the step's owner nor an admin, so the call returns 0 and the step keeps
        // status 0; the list row's del_flag reads 1 afterwards.
        assertEquals(0, opt.delDocument(account("H2", "0"), runId, own).getData());
        assertEquals("0", stepRow(own).get("status"));
        assertEquals("1", one("SELECT del_flag FROM document_list WHERE org_id = ? AND run_id = ?", org, runId));
        assertEquals(1, opt.delDocument(account("CR", "0"), runId, own).getData());
        assertEquals("1", stepRow(own).get("status"));
        // AD with opFlag "1" may mark H1's step deleted.
        assertEquals(1, opt.delDocument(account("AD", "1"), runId, foreign.getRunProcessId()).getData());
        assertEquals("1", stepRow(foreign.getRunProcessId()).get("status"));
    }

    /**
     * Counts messages per account for this org; COUNT(*) arrives as a Long, hence the cast.
     */
    private Map<String, Long> messages() {
        return jdbc.queryForList("SELECT account_id, COUNT(*) AS n FROM msg_body WHERE org_id = ? GROUP BY account_id", org).stream()
                .collect(Collectors.toMap(m -> (String) m.get("account_id"), m -> (Long) m.get("n")));
    }

    @Test
    void doDocumentUrgeMessagesEachOpenStepsHandlerOnce() {
        // must_checked enables the documentReminder option for this org.
        ins("sms_config", "must_checked,org_id", "{\"documentReminder\":\"1\"}", org);
        String run1 = start("urge", null, null);
        String run2 = start("urge2", null, null);
        // run1 has CR's first step plus H1's open step and H2's step with status 1. run2 has only
        // CR's first step. So CR gets 2 messages, H1 gets 1 and H2 gets none.
        step(run1, "P2", "H1", "s", "0", "0");
        step(run1, "P2", "H2", "s", "0", "1");
        UserInfo sender = new UserInfo();
        sender.setUserName("boss");
        opt.doDocumentUrge(account("AD", "1"), sender, run1 + "," + run2);
        assertEquals(Map.of("CR", 2L, "H1", 1L), messages());
        Map<String, Object> msg = jdbc.queryForMap("SELECT * FROM msg_body WHERE org_id = ? AND account_id = 'H1'", org);
        // other_field carries the step name "Second"; the sender's name and account id come from
        // the arguments.
        assertEquals("收发文流程标题：urge催办提醒！|Second|boss|AD", msg.get("content") + "|" + msg.get("other_field") + "|" + msg.get("form_user_name") + "|" + msg.get("from_account_id"));
        // With documentReminder absent from the config, a second urge sends nothing new.
        jdbc.update("UPDATE sms_config SET must_checked = '{\"other\":\"1\"}' WHERE org_id = ?", org);
        opt.doDocumentUrge(account("AD", "1"), sender, run1);
        assertEquals(Map.of("CR", 2L, "H1", 1L), messages());
    }

    /**
     * Runs getAutoOpUser for a caller in D1 with the given model and privileges, and joins the
     * returned account ids with commas.
     */
    private String auto(String model, String sPrcsAuto, String userPriv, String deptPriv, Map<String, Object> formMap) {
        DocumentProcess p = new DocumentProcess();
        p.setAutoUserModel(model);
        p.setsPrcsAuto(sPrcsAuto);
        p.setUserPriv(userPriv);
        p.setDeptPriv(deptPriv);
        p.setOrgId(org);
        UserInfo userInfo = new UserInfo();
        userInfo.setDeptId("D1");
        return opt.getAutoOpUser(userInfo, p, formMap).stream().map(m -> ((Map<?, ?>) m).get("accountId").toString()).collect(Collectors.joining(","));
    }

    @Test
    void getAutoOpUserFindsHandlersWithinTheStepsPriv() {
        // Expected cases: model 1 with L2 gives the named user; model 2 gives L1, the lead of D1;
        // model 3 gives L0, the lead of D1's parent D0; model 4 with D2 gives D2's lead L2; model
        // 7 reads the account from form field DATA_1; model 8 gives the creator CR of the run.
        String priv = "L0,L1,L2,CR";
        assertEquals("L2", auto("1", "L2", priv, null, null));
        assertEquals("L1", auto("2", null, priv, null, null));
        assertEquals("L0", auto("3", null, priv, null, null));
        assertEquals("L2", auto("4", "D2", priv, null, null));
        assertEquals("L0", auto("7", "DATA_1", priv, null, Map.of("DATA_1", "L0")));
        assertEquals("CR", auto("8", null, priv, null, Map.of("RUN_ID", start("auto", null, null))));
        // L1 is not in the priv list "L0", so model 2 finds no one.
        assertEquals("", auto("2", null, "L0", null, null));
        // With a dept priv of D2 and no user priv, L2 (in D2) still qualifies.
        assertEquals("L2", auto("1", "L2", null, "D2", null));
        // Model 5 yields no handler with the seeded data.
        assertEquals("", auto("5", null, priv, null, null));
    }

    /**
     * Starts a document with DATA_1 "alpha" and DATA_2 "beta", exports it in the requested kind,
     * and checks the inline filename built from the title and extension.
     */
    private MockHttpServletResponse export(String kind, String title) throws Exception {
        DocumentList documentList = new DocumentList();
        documentList.setRunId(start(title, "alpha", "beta"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockHttpServletRequest request = new MockHttpServletRequest();
        if (kind.equals("pdf")) {
            opt.getFromDataForPdf(request, response, account("CR", "0"), documentList);
        } else if (kind.equals("doc")) {
            opt.getFromDataForWord(request, response, account("CR", "0"), documentList);
        } else {
            opt.getFromDataForHtml(request, response, account("CR", "0"), documentList);
        }
        assertEquals("inline;filename=" + title + "." + kind, response.getHeader("Content-Disposition"));
        return response;
    }

    private void assertPrinted(String text) {
        assertTrue(text.contains("alpha") && text.contains("beta"), text);
    }

    @Test
    void getFromDataForPdfWritesThePrintedForm() throws Exception {
        byte[] pdf = export("pdf", "Pdf" + sfx).getContentAsByteArray();
        // Checks the PDF magic bytes, then extracts the text with PDFBox and looks for both
        // values.
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
        try (PDDocument document = PDDocument.load(pdf)) {
            assertPrinted(new PDFTextStripper().getText(document));
        }
    }

    @Test
    void getFromDataForWordWritesADocHoldingThePrintedForm() throws Exception {
        byte[] doc = export("doc", "Word" + sfx).getContentAsByteArray();
        try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(doc))) {
            // The .doc is an OLE2 container; its WordDocument stream is read as UTF-8 text. It
            // must hold both values and no input elements.
            String html = new String(fs.createDocumentInputStream("WordDocument").readAllBytes(), StandardCharsets.UTF_8);
            assertPrinted(html);
            assertFalse(html.contains("<input"));
        }
    }

    @Test
    void getFromDataForHtmlWritesThePrintedForm() throws Exception {
        String html = export("html", "Html" + sfx).getContentAsString(StandardCharsets.UTF_8);
        assertPrinted(html);
        // The printed HTML shows DATA_1 as span text; input elements are not allowed.
        assertEquals("alpha", Jsoup.parse(html).select("span[name=DATA_1]").text());
        assertFalse(html.contains("<input"));
    }
}
