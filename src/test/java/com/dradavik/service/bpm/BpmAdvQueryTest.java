/*
 * Integration test of BpmTableService's advanced query against a real database. It builds a form
 * table from a two-field form, seeds four runs, and checks paging, title-keyed rows, Excel export
 * and each filter operator. PER_CLASS gives all tests one instance, so the random suffix and the
 * org, flow and table names built from it are shared by setUp, the tests and tearDown, which keeps
 * this class's rows apart from other data.
 */
package com.dradavik.service.bpm;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavik.bean.bpm.BpmAdvTableQueryParam;
import com.dradavik.bean.bpm.BpmForm;
import com.dradavik.bean.sys.PageParam;
import com.dradavik.unit.bpm.BpmTemplateUnit;
import com.github.pagehelper.PageInfo;

import java.io.ByteArrayInputStream;
import java.util.*;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;

@SpringBootTest
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BpmAdvQueryTest {
    /**
     * The first eight characters of a random UUID.
     */
    final String sfx = UUID.randomUUID().toString().substring(0, 8);
    final String org = "org" + sfx, flow = "f" + sfx, table = "B_q" + sfx;
    @Autowired
    BpmTableService service;
    @Autowired
    JdbcTemplate jdbc;

    @BeforeAll
    void setUp() {
        BpmForm form = new BpmForm();
        form.setTableName("q" + sfx);
        form.setHtmlCode("<input xtype='xinput' name='userName' title='姓名'/><input xtype='xinput' name='age' title='年龄' datatype='INT'/>");
        jdbc.update("INSERT INTO bpm_flow (flow_id, flow_name, form_id, org_id) VALUES (?,?,?,?)", flow, "请假", "fm" + sfx, org);
        jdbc.update("INSERT INTO bpm_form (form_id, table_name, html_code, org_id) VALUES (?,?,?,?)", "fm" + sfx, form.getTableName(), form.getHtmlCode(), org);
        BpmTemplateUnit unit = new BpmTemplateUnit();
        // The create-table map from BpmTemplateUnit is keyed by the upper-cased table name, so the
        // lookup uses table.toUpperCase().
        service.createBpmTable(table, unit.getCreateTableSql(form, unit.getBpmElement(form)).get(table.toUpperCase()));
        // Each row holds a name, an extra assignment, an attach value and a flow id. Within this
        // flow, r1 is 张三 aged 30 with attach x1, r2 is 张三丰 aged 40, and r3 is 李四 with no age. r4
        // is 张三 under another flow, so the flow filter must drop it.
        String[][] runs = {{"张三", "AGE=30,", "x1", flow}, {"张三丰", "AGE=40,", null, flow}, {"李四", "", null, flow}, {"张三", "", null, "other"}};
        for (int i = 0; i < runs.length; i++) {
            String runId = "r" + (i + 1) + sfx;
            jdbc.update("INSERT INTO bpm_list (run_id, flow_id, flow_title, create_time, status, attach, org_id) VALUES (?,?,?,?,?,?,?)",
                    runId, runs[i][3], "请假-" + runs[i][0], "2024-01-0" + (i + 1), "1", runs[i][2], org);
            service.insertFormData(table, runId, org);
            // The assignment string is USER_NAME='name', followed by the extra part; for r1 it
            // reads USER_NAME='张三',AGE=30,.
            service.saveFormData(table, "USER_NAME='" + runs[i][0] + "'," + runs[i][1], org, runId);
        }
    }

    @AfterAll
    void tearDown() {
        // Drops the generated table, then deletes the seeded rows of this org from the three
        // shared tables.
        jdbc.execute("DROP TABLE IF EXISTS " + table);
        List.of("bpm_flow", "bpm_form", "bpm_list").forEach(t -> jdbc.update("DELETE FROM " + t + " WHERE org_id = ?", org));
    }

    /**
     * Splits keys and rows on "|". The -1 limit keeps trailing empty strings, so "AGE|10|" yields
     * the value "" instead of a short array and an index error.
     */
    static List<Map<String, String>> maps(String keys, String... rows) {
        return Arrays.stream(rows).map(r -> {
            Map<String, String> m = new HashMap<>();
            String[] k = keys.split("\\|"), v = r.split("\\|", -1);
            for (int i = 0; i < k.length; i++) {
                m.put(k[i], v[i]);
            }
            return m;
        }).collect(Collectors.toList());
    }

    /**
     * Query shared by the tests: this flow and org, an attach filter, six result columns each
     * given a display title, and where rows written as field|opt|value.
     */
    BpmAdvTableQueryParam param(String attach, String... where) {
        BpmAdvTableQueryParam p = new BpmAdvTableQueryParam();
        p.setFlowId(flow);
        p.setOrgId(org);
        p.setPublicAttach(attach);
        p.setResFields(maps("fieldName|title", "runId|流水号", "USER_NAME|姓名", "AGE|年龄", "status|状态", "createTime|创建时间", "endTime|结束时间"));
        p.setWhereListMap(maps("field|opt|value", where));
        return p;
    }

    @Test
    void queryBpmListPagesMatchingRuns() {
        PageParam page = new PageParam();
        page.setPageNumber(1);
        page.setPageSize(1);
        page.setOrderBy("runId desc");
        page.setSearch("");
        page.setOrgId(org);
        // Opt 8 with 张三 matches r1 and r2, a total of 2. Page size 1 ordered by runId desc leaves
        // only r2, titled 请假-张三丰. Attach x1 narrows the total to r1, and search 丰 narrows it to
        // r2.
        PageInfo<Map<String, String>> info = service.queryBpmList(page, param("", "USER_NAME|8|张三"));
        assertEquals(2, info.getTotal());
        assertEquals(List.of("r2" + sfx), info.getList().stream().map(m -> m.get("runId")).collect(Collectors.toList()));
        assertEquals("请假-张三丰", info.getList().get(0).get("flowTitle"));
        assertEquals(1, service.queryBpmList(page, param("x1", "USER_NAME|8|张三")).getTotal());
        page.setSearch("丰");
        assertEquals(1, service.queryBpmList(page, param("", "USER_NAME|8|张三")).getTotal());
    }

    @Test
    void queryHtmlBiKeysByTitles() {
        List<Map<String, Object>> rows = service.queryHtmlBi(param("", "USER_NAME|1|张三"));
        // Equality on 张三 keeps only r1, because r4 belongs to another flow. The row is keyed by
        // titles and the age comes back as an integer. No 结束时间 key is expected, so the empty end
        // time is left out.
        assertEquals(List.of(Map.of("流水号", "r1" + sfx, "姓名", "张三", "年龄", 30, "状态", "1", "创建时间", "2024-01-01")), rows);
    }

    @Test
    void queryExcelSendsXlsx() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        service.queryExcel(response, param("", "USER_NAME|8|张三"));
        assertTrue(response.getHeader("Content-Disposition").startsWith("attachment;filename="));
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            // The sheet is named after the flow. It has 3 rows: the title row plus r1 and r2.
            // Column 2 holds 年龄, ages are written as strings, and r2 sits on the last row.
            Sheet sheet = wb.getSheet("请假");
            assertEquals(3, sheet.getPhysicalNumberOfRows());
            assertEquals("年龄", sheet.getRow(0).getCell(2).getStringCellValue());
            assertEquals("r2" + sfx, sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("40", sheet.getRow(2).getCell(2).getStringCellValue());
        }
    }

    @Test
    void filtersByEachOperator() {
        // Each case reads field|opt|value|count, where count is the expected hits among r1 to r3
        // (ages 30, 40 and none; names 张三, 张三丰 and 李四). In the last case, a value containing
        // quotes and an OR clause must match nothing, as any plain string would.
        String[] cases = {"AGE|1|30|1", "AGE|2|30|1", "AGE|3|40|1", "AGE|4|30|2", "AGE|5|40|2", "AGE|6|30|1", "USER_NAME|7|丰|1",
                "USER_NAME|8|张三|2", "USER_NAME|9|李|1", "AGE|10||1", "USER_NAME|1|x' OR '1'='1|0"};
        for (String c : cases) {
            // Only the count after the last "|" is split off: "AGE|4|30|2" becomes filter
            // AGE|4|30, expecting 2.
            int i = c.lastIndexOf('|');
            assertEquals(Integer.parseInt(c.substring(i + 1)), service.queryHtmlBi(param("", c.substring(0, i))).size(), c);
        }
        // Two where rows must both hold: opt 8 on 张三 gives r1 and r2, and AGE opt 2 with 30 leaves
        // one of them.
        assertEquals(1, service.queryHtmlBi(param("", "USER_NAME|8|张三", "AGE|2|30")).size());
    }

    @Test
    void isNullFilterFollowedByAnotherFilter() {
        // Opt 10 with an empty value matched only r3 in the cases above. Here it is followed by a
        // second filter, which the list query, the BI query and the Excel export must all still
        // apply.
        BpmAdvTableQueryParam p = param("", "AGE|10|", "USER_NAME|8|李");
        assertEquals(1, service.queryHtmlBi(p).size());
        PageParam page = new PageParam();
        page.setPageNumber(1);
        page.setPageSize(10);
        page.setSearch("");
        page.setOrgId(org);
        assertEquals(1, service.queryBpmList(page, p).getTotal());
        assertDoesNotThrow(() -> service.queryExcel(new MockHttpServletResponse(), p));
    }
}
