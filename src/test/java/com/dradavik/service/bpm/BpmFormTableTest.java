/*
 * Integration tests for two pieces: a template unit that parses form HTML into field beans and
 * builds DDL and SELECT text from them, and a table service that creates, alters, fills and clears
 * the matching database tables. The static fixtures build one form holding each control kind. The
 * radio and checkbox controls each appear twice under the same name. A random suffix keeps the
 * table names and the org id distinct between runs. Tests that create a table add its name to the
 * tables list, so the after-each hook drops it even when an assertion fails. Every test needs the
 * Spring context and a live database.
 */
package com.dradavik.service.bpm;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONArray;
import com.dradavik.bean.bpm.BpmForm;
import com.dradavik.bean.bpm.BpmProcess;
import com.dradavik.unit.bpm.BpmTableBean;
import com.dradavik.unit.bpm.BpmTemplateUnit;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class BpmFormTableTest {
    /**
     * Eight characters of a random UUID, shared by the table name and ORG, so rows and tables left
     * from an earlier run are not reused.
     */
    static final String SFX = UUID.randomUUID().toString().substring(0, 8);
    static final String ORG = "org" + SFX;
    /**
     * JSON option list used as the model of the select, radio and checkbox controls.
     */
    static final String OPT = "[{\"vals\":\"1\",\"option\":\"一\",\"checked\":true},{\"vals\":\"2\",\"option\":\"二\",\"checked\":false}]";
    /**
     * Child-table column definitions for the xlist control; the tests expect each childName to
     * become a column whose comment is the childTitle.
     */
    static final String LIST = "[{\"childName\":\"ITEM\",\"childTitle\":\"品名\"},{\"childName\":\"QTY\",\"childTitle\":\"数量\"}]";
    /**
     * The duplicated sex and hobby controls must collapse to one field each, giving seven fields
     * from nine controls; age alone carries datatype INT, which should become an int column.
     */
    static final String HTML = in("xinput", "userName", "姓名") + "<input xtype='xinput' name='age' title='年龄' datatype='INT'/>"
            + "<textarea xtype='xtextarea' name='memo' title='备注'></textarea>" + "<select xtype='xselect' name='grade' title='级别' model='" + OPT + "'></select>"
            + in("xradio", "sex", "性别") + in("xradio", "sex", "性别") + in("xcheckbox", "hobby", "爱好") + in("xcheckbox", "hobby", "爱好")
            + "<img xtype='xlist' name='items' title='明细' model='" + LIST + "'/>";
    /**
     * Created directly rather than injected, so the parsing tests need no beans from the context.
     */
    final BpmTemplateUnit unit = new BpmTemplateUnit();
    final List<String> tables = new ArrayList<>();
    @Autowired
    BpmTableService service;
    @Autowired
    JdbcTemplate jdbc;

    /**
     * Every control built here shares the OPT model and value 1, so only the xtype, name and title
     * differ.
     */
    static String in(String xType, String name, String title) {
        return "<input xtype='" + xType + "' name='" + name + "' title='" + title + "' model='" + OPT + "' value='1'/>";
    }

    static BpmForm form(String html) {
        BpmForm form = new BpmForm();
        form.setTableName("t" + SFX);
        form.setHtmlCode("<p>" + html + "</p>");
        return form;
    }

    /**
     * Collectors.toMap throws on a repeated key, so any assertion built on this map also proves
     * the parser returned one bean per field name.
     */
    static Map<String, String> by(List<BpmTableBean> beans, java.util.function.Function<BpmTableBean, String> value) {
        return beans.stream().collect(Collectors.toMap(BpmTableBean::getName, value));
    }

    Map<String, Map<String, String>> columns(String table) {
        return service.getTableColumn(table).stream().collect(Collectors.toMap(m -> m.get("columnName"), m -> m));
    }

    @AfterEach
    void drop() {
        // Runs after each test, so tables created by a failing test are still removed.
        tables.forEach(t -> jdbc.execute("DROP TABLE IF EXISTS " + t));
    }

    @Test
    void parsesFormAndMobileHtml() {
        BpmForm form = form(HTML);
        List<BpmTableBean> els = unit.getBpmElement(form);
        assertEquals(Map.of("userName", "USER_NAME", "age", "AGE", "memo", "MEMO", "grade", "GRADE", "sex", "SEX", "hobby", "HOBBY", "items", "ITEMS"),
                by(els, BpmTableBean::getFieldName));
        Map<String, String> types = by(els, BpmTableBean::getxType);
        assertEquals("xcheckbox", types.get("hobby"));
        assertEquals("INT", by(els, BpmTableBean::getDataType).get("age"));

        // Whitespace-only mobile HTML must yield null, not an empty list.
        form.setMobileHtmlCode(" ");
        assertNull(unit.getBpmMobileElement(form));
        // Round trip: mobile HTML generated from the parsed beans must parse back to the same
        // name-to-xtype mapping.
        form.setMobileHtmlCode(unit.getBpmMobileHtmlCode(els));
        assertEquals(types, by(unit.getBpmMobileElement(form), BpmTableBean::getxType));
        // The default value of an xhtml element must survive the same round trip.
        form.setMobileHtmlCode(unit.getBpmMobileHtmlCode(unit.getBpmElement(form("<img xtype='xhtml' name='h' defaultvalue='d'/>"))));
        assertEquals("d", unit.getBpmMobileElement(form).get(0).getDefaultvalue());

        BpmProcess process = new BpmProcess();
        // The comma-separated hidden fields must be left out of the generated select list, while
        // the other columns appear as COLUMN AS name pairs.
        process.setHideField("memo,sex");
        String sql = unit.getFormDataProcess(process, form);
        assertTrue(sql.contains("USER_NAME AS userName,") && sql.contains("ITEMS AS items,"), sql);
        assertFalse(sql.contains("MEMO") || sql.contains("SEX"), sql);

        List<BpmTableBean> childs = unit.getBpmTableBeanListByJSONArray(JSONArray.parseArray(LIST));
        assertEquals(List.of("ITEM:品名", "QTY:数量"), childs.stream().map(b -> b.getFieldName() + ":" + b.getTitle()).collect(Collectors.toList()));
    }

    @Test
    void allFormFieldsInSnakeCase() {
        List<Map<String, String>> fields = service.getAllFormField(form(HTML));
        // Seven entries, one per distinct control name, with names lowered to snake case, so
        // userName becomes user_name.
        assertEquals(7, fields.size());
        assertTrue(fields.contains(Map.of("name", "user_name", "title", "姓名", "xType", "xinput")));
        assertTrue(fields.contains(Map.of("name", "sex", "title", "性别", "xType", "xradio")));
    }

    @Test
    void createsAltersAndKeepsFormTable() {
        BpmForm form = form(HTML);
        // The physical table adds the B_ prefix, while the SQL map returned by getCreateTableSql
        // is looked up by the upper-cased table name.
        String table = "B_" + form.getTableName();
        tables.add(table);
        service.createBpmTable(table, unit.getCreateTableSql(form, unit.getBpmElement(form)).get(table.toUpperCase()));
        assertNotNull(service.isExistTable(table));
        assertNull(service.isExistTable(table + "x"));
        Map<String, Map<String, String>> cols = columns(table);
        // Besides one column per form field, the table must gain ID, RUN_ID and ORG_ID.
        assertEquals(Set.of("ID", "USER_NAME", "AGE", "MEMO", "GRADE", "SEX", "HOBBY", "ITEMS", "RUN_ID", "ORG_ID"), cols.keySet());
        assertEquals(Map.of("columnName", "AGE", "dataType", "int(11)", "remark", "年龄"), cols.get("AGE"));
        assertEquals("text", cols.get("MEMO").get("dataType"));

        // Second version of the form: the age title is changed and a phone field is added, to
        // check that new columns and changed comments are handled separately.
        List<BpmTableBean> els2 = unit.getBpmElement(form(HTML.replace("年龄", "周岁") + in("xinput", "phone", "电话")));
        String add = unit.getAlterTableColumn(form, els2, Map.of(table, service.getTableColumn(table))).get(table);
        // Only the new column appears in the ADD fragment; fields without a datatype, such as
        // phone, default to text.
        assertEquals("`PHONE` text COMMENT '电话'", add);
        service.alterBpmTable(table, add);
        // The changed age title is reported as a single comment update that keeps the column type
        // int(11).
        List<Map<String, String>> comments = unit.getAlterTableColumnComment(table, els2, service.getTableColumn(table));
        assertEquals(1, comments.size());
        Map<String, String> c = comments.get(0);
        service.alterBpmTableFieldComment(table, c.get("columnName"), c.get("dataType"), c.get("remark"));
        cols = columns(table);
        assertEquals(Map.of("columnName", "AGE", "dataType", "int(11)", "remark", "周岁"), cols.get("AGE"));
        assertEquals("电话", cols.get("PHONE").get("remark"));

        assertEquals(1, service.insertFormData(table, "r1", ORG));
        assertEquals(1, service.insertFormData(table, "r2", ORG));
        // The SET fragment is passed with a trailing comma and updates only the r1 row.
        assertEquals(1, service.saveFormData(table, "USER_NAME='张三',AGE='30',", ORG, "r1"));
        Map<String, Object> row = service.getTableData("USER_NAME,AGE", table, ORG, "r1");
        assertEquals("张三", row.get("USER_NAME"));
        assertEquals(30, row.get("AGE"));
        assertEquals("r1", service.getTableDatas("*", table, ORG, "r1").get(0).get("RUN_ID"));
        // getTableDataList takes the logical table name without the B_ prefix and appends the raw
        // condition text; an empty condition returns both rows.
        assertEquals(List.of(Map.of("RUN_ID", "r1")), service.getTableDataList("RUN_ID", form.getTableName(), ORG, "AND AGE = 30"));
        assertEquals(2, service.getTableDataList("RUN_ID", form.getTableName(), ORG, "").size());
        // Deletes every row of the org, so both r1 and r2 count.
        assertEquals(2, service.deleteBpmTableData(ORG, table));
        assertTrue(service.getTableDatas("*", table, ORG, "r1").isEmpty());
    }

    @Test
    void keepsChildTableRows() {
        BpmForm form = form(HTML);
        // Child table name: B_C_, the form table name, then the upper-cased xlist field name.
        String child = "B_C_" + form.getTableName() + "_ITEMS";
        tables.add(child);
        BpmTableBean list = unit.getBpmElement(form).stream().filter(b -> b.getxType().equals("xlist")).findFirst().get();
        // The bean overload and the JSON-array overload must produce identical DDL.
        assertEquals(unit.getCreateChildTableSql(JSONArray.parseArray(LIST)), unit.getCreateChildTableSql(list));
        service.createBpmTable(child, unit.getCreateChildTableSql(list));
        assertEquals("品名", columns(child).get("ITEM").get("remark"));
        String add = unit.getAlterChildTableSql(JSONArray.parseArray(LIST.replace("]", ",{\"childName\":\"PRICE\",\"childTitle\":\"单价\"}]")), service.getTableColumn(child));
        // The child ALTER fragment has two spaces before COMMENT, unlike the parent fragment
        // checked above.
        assertEquals("`PRICE` text  COMMENT '单价'", add);
        service.alterBpmTable(child, add);
        // The child table gets ID, UNIQUE_ID, RUN_ID and ORG_ID around its list columns.
        assertEquals(Set.of("ID", "UNIQUE_ID", "ITEM", "QTY", "PRICE", "RUN_ID", "ORG_ID"), columns(child).keySet());

        // u1 to u3 belong to run r1 and u4 to run r2, so the later deletes can be told apart by
        // run.
        for (String u : List.of("u1", "u2", "u3", "u4")) {
            String run = u.equals("u4") ? "r2" : "r1";
            assertEquals(1, service.insertChildTable(child, "UNIQUE_ID,ITEM,QTY,RUN_ID,ORG_ID", "'" + u + "','笔','1','" + run + "','" + ORG + "'"));
        }
        assertEquals(1, service.isExistChildTable(child, ORG, "r1", "u1"));
        // u4 exists, but under r2, so the r1 lookup finds 0.
        assertEquals(0, service.isExistChildTable(child, ORG, "r1", "u4"));
        assertEquals(1, service.updateChildTable(child, "QTY='5',PRICE='2'", ORG, "r1", "u1"));
        assertEquals(Map.of("QTY", "5", "PRICE", "2"), service.getOneChildTable("QTY,PRICE", child, ORG, "r1", "u1"));
        // Only u1 was updated, so the row at index 1 must still hold QTY 1.
        assertEquals("1", service.getAllFieldsChildTable(child, ORG, "r1").get(1).get("QTY"));
        // Deletes the r1 rows whose UNIQUE_ID is not in the list: of u1, u2 and u3 only u2 goes,
        // hence 1.
        assertEquals(1, service.deleteChildTableData(child, ORG, "r1", List.of("u1", "u3")));
        assertEquals(List.of(Map.of("UNIQUE_ID", "u1"), Map.of("UNIQUE_ID", "u3")), service.getChildTable("UNIQUE_ID", child, ORG, "r1"));
        assertEquals(1, service.deleteChildTable(child, ORG, "r1", "u1"));
        // After u1 is removed, only u3 is left under r1, so deleting all r1 rows removes 1.
        assertEquals(1, service.deleteAllChildTable(child, ORG, "r1"));
        assertTrue(service.getChildTable("UNIQUE_ID", child, ORG, "r1").isEmpty());
        assertEquals(1, service.getChildTable("UNIQUE_ID", child, ORG, "r2").size());
        // An empty keep-list removes every row of the run, here the single u4 row of r2.
        assertEquals(1, service.deleteChildTableData(child, ORG, "r2", List.of()));
    }
}
