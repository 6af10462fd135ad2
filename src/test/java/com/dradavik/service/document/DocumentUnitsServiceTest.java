/*
 * Integration tests for DocumentUnitsService against the real context, database and Redis. Setup
 * seeds two users, two departments and two levels under a random org id, and fills one account,
 * current user, flow and document that every test reuses. login() opens a session through
 * LoginSupport and adds a forwarded-for header. The tests cover each macro type, the document
 * number rule, xsql table and select HTML from two source kinds, SQL placeholder filling, and
 * escaping and connection release on bad SQL.
 */
package com.dradavik.service.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradavik.LoginSupport;
import com.dradavik.bean.account.Account;
import com.dradavik.bean.account.UserInfo;
import com.dradavik.bean.document.DocumentFlow;
import com.dradavik.bean.document.DocumentList;
import com.dradavik.bean.sys.SysDbSource;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.core136.common.utils.SysTools;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

@SpringBootTest
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DocumentUnitsServiceTest {
    @Autowired
    private DocumentUnitsService units;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private DataSource dataSource;
    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;
    @Value("${spring.datasource.url}")
    private String url;
    @Value("${spring.datasource.username}")
    private String user;
    @Value("${spring.datasource.password}")
    private String password;
    private final String org = "ou" + UUID.randomUUID().toString().substring(0, 8);
    private final Account account = new Account();
    private final UserInfo current = new UserInfo();
    private final DocumentFlow flow = new DocumentFlow();
    private final DocumentList list = new DocumentList();

    @BeforeAll
    void createOrg() {
        // CR (Carol) is in D0 with level LV1 and no lead. CU (Curt) is in D1 with level LV2 and
        // lead CR.
        String[][] rows = {{"CR", "Carol", "D0", "LV1", null}, {"CU", "Curt", "D1", "LV2", "CR"}};
        for (String[] u : rows) {
            jdbc.update("INSERT INTO user_info (account_id, user_name, dept_id, lead_leave, lead_id, org_id) VALUES (?,?,?,?,?,?)", u[0], u[1], u[2], u[3], u[4], org);
        }
        jdbc.update("INSERT INTO unit_dept (dept_id, dept_name, org_leave_id, org_id) VALUES ('D0','Head',NULL,?), ('D1','Sales','D0',?)", org, org);
        jdbc.update("INSERT INTO user_level (level_id, level_name, org_id) VALUES ('LV1','Clerk',?), ('LV2','Boss',?)", org, org);
        account.setAccountId("CU");
        account.setOrgId(org);
        current.setAccountId("CU");
        current.setUserName("Curt");
        current.setDeptId("D1");
        current.setLeadId("CR");
        current.setLeadLeave("LV2");
        current.setOrgId(org);
        flow.setFlowName("Flow");
        // Expected output "yyyy/Curt-Sales-Boss-Flow" fills the tokens with the year, the user
        // name, department name, level name and flow name.
        flow.setDocNumRule("[YYYY]/[U]-[D]-[L]-[F]");
        list.setId(7);
        list.setRunId("run7");
        list.setFlowTitle("Title");
        list.setCreateUser("CR");
        list.setOrgId(org);
    }

    private MockHttpServletRequest login() {
        MockHttpServletRequest request = LoginSupport.login(redisTemplate, new MockHttpServletRequest(), account, current);
        // Two forwarded addresses; the client IP macro (type 17) is expected to return the first.
        request.addHeader("X-Forwarded-For", "10.1.2.3, 10.0.0.1");
        return request;
    }

    @Test
    void getXmacroValAnswersEachMacroType() throws Exception {
        // Expected values are regexes for String.matches, because the date and time macros depend
        // on the clock.
        String date = "\\d{4}年\\d{2}月\\d{2}日";
        String time = "\\d{2}时\\d{2}分\\d{2}秒";
        // Types 1-3 format the current time as "yyyy". 4-7 are flow name, id 7, run id and title.
        // 8-11 are the creator's id, name, department and level. 12-16 are the caller's id, name,
        // department, department path and level. 17 is the IP. 18-23 are name or id with date,
        // time or both. 24-25 are the lead's name and id. Unknown type 99 gives "".
        Map<String, String> expected = Map.ofEntries(Map.entry("1", SysTools.getTime("yyyy")), Map.entry("2", SysTools.getTime("yyyy")),
                Map.entry("3", SysTools.getTime("yyyy")), Map.entry("4", "Flow"), Map.entry("5", "7"), Map.entry("6", "run7"),
                Map.entry("7", "Title"), Map.entry("8", "CR"), Map.entry("9", "Carol"), Map.entry("10", "Head"), Map.entry("11", "Clerk"),
                Map.entry("12", "CU"), Map.entry("13", "Curt"), Map.entry("14", "Sales"), Map.entry("15", "Head/Sales"), Map.entry("16", "Boss"),
                Map.entry("17", "10.1.2.3"), Map.entry("18", "Curt " + date), Map.entry("19", "Curt " + time), Map.entry("20", "Curt " + date + " " + time),
                Map.entry("21", "CU " + date), Map.entry("22", "CU " + time), Map.entry("23", "CU " + date + " " + time),
                Map.entry("24", "Carol"), Map.entry("25", "CR"), Map.entry("99", ""));
        MockHttpServletRequest request = login();
        for (Map.Entry<String, String> e : expected.entrySet()) {
            String model = "{\"type\":\"" + e.getKey() + "\",\"format\":\"yyyy\"}";
            String value = units.getXmacroVal(request, model, account, flow, list, null, null, null);
            assertTrue(value.matches(e.getValue()), e.getKey() + ": " + value);
        }
    }

    @Test
    void getDocNumByDocumentFlowFillsTheRule() {
        assertEquals(SysTools.getTime("yyyy") + "/Curt-Sales-Boss-Flow", units.getDocNumByDocumentFlow(login(), flow));
    }

    @Test
    void xsqlHtmlFromSysAndMysqlSources() {
        // Aliases vkey and val supply the option value and label in the select; the table HTML
        // shows the aliases as its header row.
        String sql = "SELECT level_id AS vkey, level_name AS val FROM user_level WHERE org_id = '" + org + "' ORDER BY level_id";
        // "sys" sets no connection details of its own (compare the last test); "mysql" connects
        // with the test's own datasource URL, user and password. Both must render the same HTML.
        for (String type : new String[]{"sys", "mysql"}) {
            SysDbSource source = new SysDbSource();
            source.setDbSourceType(type);
            source.setDbLink(url);
            source.setDbUserName(user);
            source.setDbPassWord(password);
            assertEquals("<table xtype=\"xsql\" name=\"E1\" class=\"table table-hover table-striped table-bordered\"><tr><td>vkey</td><td>val</td></tr>"
                    + "<tr><td>LV1</td><td>Clerk</td></tr><tr><td>LV2</td><td>Boss</td></tr></table>", units.getXsqlByDocumentTableHtml("E1", source, sql));
            assertEquals("<select xtype=\"xsqlselect\" name=\"E1\" class=\"form-control\"><option value=\"LV1\">Clerk</option>"
                    + "<option value=\"LV2\">Boss</option></select>", units.getXsqlByDocumentSelectHtml("E1", source, sql));
        }
    }

    @Test
    void getSqlFillsEachPlaceholder() {
        String sql = "SELECT * FROM t WHERE a = {FORM_DATA_1} AND o = {ORG_ID} AND u = {ACCOUNT_ID} AND d = {DEPT_ID} AND r = {RUN_ID} AND b = {BPM_RUN_ID} AND x = {FORM_DATA_1}";
        // Every {FORM_DATA_1} is replaced with a quoted value whose apostrophe is doubled.
        // {RUN_ID} gives list id 7 and {BPM_RUN_ID} gives run id run7.
        assertEquals("SELECT * FROM t WHERE a = 'O''Hara' AND o = '" + org + "' AND u = 'CU' AND d = 'D1' AND r = '7' AND b = 'run7' AND x = 'O''Hara'",
                units.getSql(current, list, Map.of("DATA_1", "O'Hara"), sql));
        // The backslashes are doubled, so C:\dir\ becomes C:\\dir\\ inside the quotes.
        assertEquals("a = 'C:\\\\dir\\\\'", units.getSql(current, list, Map.of("DATA_1", "C:\\dir\\"), "a = {FORM_DATA_1}"));
    }

    @Test
    void xsqlHtmlEscapesValuesAndReleasesTheConnection() {
        HikariPoolMXBean pool = ((HikariDataSource) dataSource).getHikariPoolMXBean();
        SysDbSource source = new SysDbSource();
        source.setDbSourceType("sys");
        String sql = "SELECT 'a\"b' AS vkey, '<b>x</b>' AS val";
        // Quotes and angle brackets in values come out as HTML entities in both the table and the
        // select.
        assertTrue(units.getXsqlByDocumentTableHtml("E1", source, sql).endsWith("<tr><td>a&quot;b</td><td>&lt;b&gt;x&lt;/b&gt;</td></tr></table>"));
        assertTrue(units.getXsqlByDocumentSelectHtml("E1", source, sql).endsWith("<option value=\"a&quot;b\">&lt;b&gt;x&lt;/b&gt;</option></select>"));
        // The active-connection count is recorded before the failing queries; both must return ""
        // and leave the count unchanged.
        int active = pool.getActiveConnections();
        assertEquals("", units.getXsqlByDocumentTableHtml("E1", source, "SELECT nope"));
        assertEquals("", units.getXsqlByDocumentSelectHtml("E1", source, "SELECT nope"));
        assertEquals(active, pool.getActiveConnections());
    }
}
