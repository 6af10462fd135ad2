/*
 * Integration tests for the service that fills form macros, document numbers, xsql HTML and
 * business SQL from the process context. setUp seeds a department tree, two levels and three users
 * under a random org id. It logs user u in through Redis with a fixed remote address, and builds a
 * flow and a process list record whose fields the expected strings repeat. The xsql and business
 * tests run the same SQL through the system source and through a mysql source row pointing at the
 * configured datasource, and expect the same results from both. Seeded rows are not deleted; the
 * random org keeps runs apart.
 */
package com.dradavik.service.bpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradavik.LoginSupport;
import com.dradavik.bean.account.Account;
import com.dradavik.bean.account.UserInfo;
import com.dradavik.bean.bpm.BpmBusiness;
import com.dradavik.bean.bpm.BpmFlow;
import com.dradavik.bean.bpm.BpmList;
import com.dradavik.bean.sys.SysDbSource;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

@SpringBootTest
class BpmUnitsServiceTest {
    @Autowired
    private BpmUnitsService bpmUnitsService;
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

    /**
     * Ten hex characters of a random UUID, used in the org id, the run id and the scratch table
     * names.
     */
    private final String s = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    private final String org = "o" + s;
    private Account account;
    private UserInfo userInfo;
    private MockHttpServletRequest request;
    private BpmFlow flow;
    private BpmList list;

    @BeforeEach
    void setUp() {
        // Department tree: p is the root, under parent 0, and d and c sit under p, which yields
        // the full path expected for the login user's department.
        String dept = "insert into unit_dept(dept_id,dept_name,org_leave_id,org_id) values(?,?,?,?)";
        jdbc.update(dept, "p", "总部", "0", org);
        jdbc.update(dept, "d", "部门", "p", org);
        jdbc.update(dept, "c", "创建部门", "p", org);
        String level = "insert into user_level(level_id,level_name,org_id) values(?,?,?)";
        jdbc.update(level, "l", "级别", org);
        jdbc.update(level, "cl", "创建级别", org);
        String ui = "insert into user_info(account_id,user_name,dept_id,lead_id,lead_leave,org_id) values(?,?,?,?,?,?)";
        // The login user u reports to lead; cr is the process creator, in department c with level
        // cl, so creator macros and login macros resolve to different rows.
        jdbc.update(ui, "u", "登录人", "d", "lead", "l", org);
        jdbc.update(ui, "cr", "创建人", "c", null, "cl", org);
        jdbc.update(ui, "lead", "领导", "p", null, "l", org);
        account = new Account();
        account.setAccountId("u");
        account.setOrgId(org);
        userInfo = new UserInfo();
        userInfo.setAccountId("u");
        userInfo.setUserName("登录人");
        userInfo.setDeptId("d");
        userInfo.setLeadId("lead");
        userInfo.setLeadLeave("l");
        userInfo.setOrgId(org);
        request = LoginSupport.login(redisTemplate, new MockHttpServletRequest(), account, userInfo);
        // The remote address the IP macro must return; its dots are escaped in the expected regex.
        request.setRemoteAddr("10.1.2.3");
        flow = new BpmFlow();
        flow.setFlowName("请假流程");
        flow.setOrgId(org);
        list = new BpmList();
        // The numeric id 42 is what the RUN_ID placeholder and macro 5 produce, while the string
        // run id feeds BPM_RUN_ID.
        list.setId(42);
        list.setRunId("R" + s);
        list.setFlowTitle("请假单");
        list.setCreateUser("cr");
        list.setCreateTime("2024-01-02 03:04:05");
        list.setAttach("a1,a2");
        list.setOrgId(org);
    }

    private static String now(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }

    @Test
    void macroValues() throws Exception {
        String d = now("yyyy年MM月dd日");
        String t = "\\d\\d时\\d\\d分\\d\\d秒";
        // Expected regexes indexed by macro type 1 to 25; index 0 is unused. Clock values that
        // change within a minute are patterns rather than literal text.
        String[] exp = {"", now("yyyy"), now("yyyy-MM-dd"), "\\d\\d:\\d\\d", "请假流程", "42", "R" + s, "请假单", "cr",
                "创建人", "创建部门", "创建级别", "u", "登录人", "部门", "总部/部门", "级别", "10\\.1\\.2\\.3",
                "登录人 " + d, "登录人 " + t, "登录人 " + d + " " + t, "u " + d, "u " + t, "u " + d + " " + t, "领导", "lead"};
        String[] format = {"", "yyyy", "yyyy-MM-dd", "HH:mm"};
        for (int i = 1; i <= 25; i++) {
            // Only types 1 to 3 receive a format, taken from the format array with the same index;
            // for example type 3 gets HH:mm and must match two digits, a colon and two digits.
            String model = "{\"type\":\"" + i + "\",\"format\":\"" + (i < 4 ? format[i] : "") + "\"}";
            String val = bpmUnitsService.getXmacroVal(request, model, account, flow, list, null, null, null);
            // String.matches treats each expected value as a regex, so it must match the whole
            // value.
            assertTrue(val.matches(exp[i]), i + ": " + val);
        }
        // A blank model gives an empty string instead of failing to parse.
        assertEquals("", bpmUnitsService.getXmacroVal(request, " ", account, flow, list, null, null, null));
    }

    @Test
    void docNumRuleIsFilled() {
        // Each bracket token is replaced in place: flow name, user name, department, level, the
        // date parts, and the full timestamp for T.
        flow.setDocNumRule("[F]-[U]-[D]-[L]-[YYYY][MM][DD]-[T]");
        String num = bpmUnitsService.getDocNumByBpmFlow(request, flow);
        assertTrue(num.matches("请假流程-登录人-部门-级别-" + now("yyyyMMdd") + "-\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), num);
    }

    @Test
    void xsqlRendersRowsFromSysAndMysqlSources() {
        SysDbSource sys = new SysDbSource();
        sys.setDbSourceType("sys");
        // Ordering by dept_id fixes the row order as c, d, p in both expected strings.
        String sql = "select dept_id vkey, dept_name val from unit_dept where org_id='" + org + "' order by dept_id";
        // The table starts with a header row of the query's column labels, followed by one row per
        // record.
        String table = "<table xtype=\"xsql\" name=\"DATA_9\" class=\"table table-hover table-striped table-bordered\">"
                + "<tr><td>vkey</td><td>val</td></tr><tr><td>c</td><td>创建部门</td></tr><tr><td>d</td><td>部门</td></tr><tr><td>p</td><td>总部</td></tr></table>";
        String select = "<select xtype=\"xsqlselect\" name=\"DATA_9\" class=\"form-control\">"
                + "<option value=\"c\">创建部门</option><option value=\"d\">部门</option><option value=\"p\">总部</option></select>";
        // Both sources reach the same database, so each must render identical markup.
        for (SysDbSource source : new SysDbSource[]{sys, mysqlSource()}) {
            assertEquals(table, bpmUnitsService.getXsqlByBpmTableHtml("DATA_9", source, sql));
            assertEquals(select, bpmUnitsService.getXsqlByBpmSelectHtml("DATA_9", source, sql));
        }
        // A failing query renders an empty string rather than throwing.
        assertEquals("", bpmUnitsService.getXsqlByBpmTableHtml("DATA_9", sys, "select * from no_table_" + s));
    }

    @Test
    void xsqlEscapesRowValues() {
        SysDbSource sys = new SysDbSource();
        sys.setDbSourceType("sys");
        // Quotes and angle brackets in the data must come back as HTML entities, both in cell text
        // and in option values.
        String sql = "select 'a\"b' vkey, '<b>x</b>' val";
        assertTrue(bpmUnitsService.getXsqlByBpmTableHtml("DATA_9", sys, sql).endsWith("<tr><td>a&quot;b</td><td>&lt;b&gt;x&lt;/b&gt;</td></tr></table>"));
        assertTrue(bpmUnitsService.getXsqlByBpmSelectHtml("DATA_9", sys, sql).contains("<option value=\"a&quot;b\">&lt;b&gt;x&lt;/b&gt;</option>"));
    }

    @Test
    void failingSqlReleasesItsConnection() {
        SysDbSource sys = new SysDbSource();
        sys.setDbSourceType("sys");
        // Registers a sys source row for the org, so executeBpmBusiness can resolve source id sys.
        jdbc.update("insert into sys_db_source(db_source_id,db_source_type,org_id) values(?,?,?)", "sys", "sys", org);
        BpmBusiness business = new BpmBusiness();
        business.setOrgId(org);
        business.setDbSourceId("sys");
        business.setSqlStr("insert into no_table_" + s + " values({ORG_ID})");
        // Active pool connections before the failing calls; the count must match afterwards, so
        // each failing call must return the connection it borrowed.
        int active = ((HikariDataSource) dataSource).getHikariPoolMXBean().getActiveConnections();
        assertEquals("", bpmUnitsService.getXsqlByBpmTableHtml("DATA_9", sys, "select * from no_table_" + s));
        assertEquals("", bpmUnitsService.getXsqlByBpmSelectHtml("DATA_9", sys, "select * from no_table_" + s));
        // Unlike the xsql renderers, business execution passes the SQLException on to the caller.
        assertThrows(SQLException.class, () -> bpmUnitsService.executeBpmBusiness(userInfo, list, Map.of(), business));
        assertEquals(active, ((HikariDataSource) dataSource).getHikariPoolMXBean().getActiveConnections());
    }

    @Test
    void sqlPlaceholdersAreFilledAndEscaped() {
        // A quote and a backslash, to check both escapes; DATA_12 shares the DATA_1 prefix, to
        // check that FORM_DATA_1 is not replaced inside FORM_DATA_12.
        Map<String, Object> data = Map.of("DATA_1", "O'Bri\\en", "DATA_12", "x");
        String sql = "{FORM_DATA_1} {FORM_DATA_12} {ORG_ID} {ACCOUNT_ID} {DEPT_ID} {RUN_ID} {BPM_RUN_ID} {BPM_CREATE_TIME} {BPM_CREATE_USER} {FORM_DATA_1}";
        // Each value is quoted; a single quote doubles and a backslash doubles, so O'Bri\en
        // becomes 'O''Bri\\en'.
        String exp = "'O''Bri\\\\en' 'x' '" + org + "' 'u' 'd' '42' 'R" + s + "' '2024-01-02 03:04:05' 'cr' 'O''Bri\\\\en'";
        // BPM_ATTACH is filled as well, while the unknown {X} placeholder is left as written.
        assertEquals(exp + " 'a1,a2' {X}", bpmUnitsService.getSql(userInfo, list, data, sql + " {BPM_ATTACH} {X}"));
        BpmBusiness business = new BpmBusiness();
        business.setSqlStr(sql);
        assertEquals(exp, bpmUnitsService.getSqlByBusiness(userInfo, list, data, business));
        // Running the filled SQL on the database returns the original text, so the escaping
        // matches MySQL string-literal rules.
        assertEquals("O'Bri\\en", jdbc.queryForObject(bpmUnitsService.getSql(userInfo, list, data, "select {FORM_DATA_1}"), String.class));
    }

    @Test
    void businessSqlRunsAgainstItsSource() throws Exception {
        String table = "biz_" + s;
        // Scratch table for both inserts; the finally block drops it even when an assertion fails.
        jdbc.execute("create table " + table + " (a varchar(50), o varchar(50), r varchar(50), k varchar(50))");
        try {
            // Called only to insert the my source row; the returned bean is not needed here.
            mysqlSource();
            jdbc.update("insert into sys_db_source(db_source_id,db_source_type,org_id) values(?,?,?)", "sys", "sys", org);
            BpmBusiness business = new BpmBusiness();
            business.setOrgId(org);
            // The quoted '{KEEP}' is not a known placeholder and must reach the table unchanged.
            business.setSqlStr("insert into " + table + " values({FORM_DATA_1},{ORG_ID},{BPM_RUN_ID},'{KEEP}')");
            for (String id : new String[]{"sys", "my"}) {
                business.setDbSourceId(id);
                bpmUnitsService.executeBpmBusiness(userInfo, list, Map.of("DATA_1", id + "'"), business);
            }
            // Ordering by a descending puts sys' before my', matching the expected list.
            List<Map<String, Object>> rows = jdbc.queryForList("select * from " + table + " order by a desc");
            assertEquals(List.of(Map.of("a", "sys'", "o", org, "r", "R" + s, "k", "{KEEP}"),
                    Map.of("a", "my'", "o", org, "r", "R" + s, "k", "{KEEP}")), rows);
        } finally {
            jdbc.execute("drop table " + table);
        }
    }

    /**
     * Inserts a mysql source row with id my that uses the configured datasource URL and
     * credentials, and returns a bean with the same settings.
     */
    private SysDbSource mysqlSource() {
        jdbc.update("insert into sys_db_source(db_source_id,db_source_type,db_link,db_user_name,db_pass_word,org_id) values(?,?,?,?,?,?)",
                "my", "mysql", url, user, password, org);
        SysDbSource source = new SysDbSource();
        source.setDbSourceType("mysql");
        source.setDbLink(url);
        source.setDbUserName(user);
        source.setDbPassWord(password);
        return source;
    }
}
