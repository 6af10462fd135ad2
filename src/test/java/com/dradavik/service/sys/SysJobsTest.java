/*
 * Integration tests for the code-class and org-config services, the licence check on adding an
 * org, database info, and the online-user bookkeeping tied to HTTP sessions. Each test instance
 * draws a random org id, so inserted rows can be filtered, updated and removed by org without
 * touching other data. code builds unsaved CodeClass rows, and byOrg builds the tk.mybatis Example
 * that limits queries, updates and deletes to that org.
 */
package com.dradavik.service.sys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradavik.bean.account.Account;
import com.dradavik.bean.account.Unit;
import com.dradavik.bean.sys.CodeClass;
import com.dradavik.bean.sys.PageParam;
import com.dradavik.bean.sys.SysOrgConfig;
import com.dradavik.service.account.AccountService;
import com.dradavik.service.account.UnitService;
import com.dradavik.unit.dbunit.DBInfoTools;
import com.github.pagehelper.PageInfo;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.core136.common.SessionMap;
import org.core136.common.auth.LoginAccountInfo;
import org.core136.common.retdataunit.RetDataBean;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

import tk.mybatis.mapper.entity.Example;

@SpringBootTest
class SysJobsTest {
    @Autowired
    private CodeClassService codeClassService;
    @Autowired
    private SysOrgConfigService sysOrgConfigService;
    @Autowired
    private UnitService unitService;
    @Autowired
    private AccountService accountService;
    @Autowired
    private DBInfoTools dbInfoTools;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;
    @Value("${spring.datasource.url}")
    private String url;

    /**
     * Dashes are removed, giving o followed by 32 hex characters.
     */
    private final String org = "o" + UUID.randomUUID().toString().replace("-", "");

    /**
     * Returns an unsaved row with a fresh id; callers insert it themselves.
     */
    private CodeClass code(String orgId, String module, String name, String value) {
        CodeClass c = new CodeClass();
        c.setCodeClassId(UUID.randomUUID().toString());
        c.setOrgId(orgId);
        c.setModule(module);
        c.setCodeName(name);
        c.setCodeValue(value);
        return c;
    }

    private Example byOrg(String orgId) {
        Example example = new Example(CodeClass.class);
        example.createCriteria().andEqualTo("orgId", orgId);
        return example;
    }

    @Test
    void codeClassJobs() {
        CodeClass a = code(org, "news", "公告", "1");
        assertEquals(1, codeClassService.insertCodeClass(a));
        codeClassService.insertCodeClass(code(org, "news", "通知", "2"));
        CodeClass task = code(org, "task", "任务", "3");
        codeClassService.insertCodeClass(task);
        CodeClass probe = new CodeClass();
        probe.setCodeClassId(a.getCodeClassId());
        assertEquals("公告", codeClassService.selectOneCodeClass(probe).getCodeName());

        // An empty probe matches every row in the table, not only this org's, so the expected size
        // is the table's full count.
        int all = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM code_class", Integer.class);
        assertEquals(all, codeClassService.getCodeClassList(new CodeClass()).size());
        // Page 1 of size 2 over this org's three rows: the total is 3 and two rows are returned.
        PageInfo<CodeClass> page = codeClassService.getCodeClassList(byOrg(org), 1, 2);
        assertEquals(3, page.getTotal());
        assertEquals(2, page.getList().size());

        List<Map<String, Object>> news = codeClassService.getCodeClassByModule(org, "news");
        assertEquals(2, news.size());
        assertTrue(news.stream().anyMatch(m -> "公告".equals(m.get("codeName")) && "1".equals(m.get("codeValue"))));
        assertTrue(codeClassService.getCodeClassByModule(org, "nomodule").isEmpty());

        // Only codeName is set. The update by example changes the two news rows and leaves their
        // other columns alone, as the codeValue check below shows.
        CodeClass change = new CodeClass();
        change.setCodeName("改");
        Example news2 = byOrg(org);
        news2.and().andEqualTo("module", "news");
        assertEquals(2, codeClassService.updateCodeClass(change, news2));
        probe = new CodeClass();
        probe.setOrgId(org);
        probe.setCodeName("改");
        List<CodeClass> changed = codeClassService.getCodeClassList(probe);
        assertEquals(2, changed.size());
        assertTrue(changed.stream().allMatch(c -> "news".equals(c.getModule()) && c.getCodeValue() != null));

        assertEquals(1, codeClassService.deleteCodeClass(task));
        assertTrue(codeClassService.getCodeClassByModule(org, "task").isEmpty());
        // After task is deleted, the two news rows are what remain for the by-org delete.
        assertEquals(2, codeClassService.deleteCodeClass(byOrg(org)));
        assertEquals(0, codeClassService.getCodeClassList(byOrg(org), 1, 10).getTotal());
    }

    @Test
    void orgConfigJobs() {
        // The baseline lets the test see the org count rise by one and return to it after the
        // delete.
        int count = sysOrgConfigService.getOrgCount();
        SysOrgConfig config = new SysOrgConfig();
        config.setOrgId(org);
        config.setOrgAdmin("admin");
        assertEquals(1, sysOrgConfigService.insertSysOrgConfig(config));
        // A unit with the same org id supplies the orgName that the joined list is expected to
        // show.
        Unit unit = new Unit();
        unit.setOrgId(org);
        unit.setOrgName("分公司");
        unitService.insertUnit(unit);
        assertEquals(count + 1, sysOrgConfigService.getOrgCount());
        assertTrue(sysOrgConfigService.getAllOrgConfig().stream().anyMatch(c -> org.equals(c.getOrgId())));
        List<Map<String, String>> list = sysOrgConfigService.getOrgConfigLsit();
        assertTrue(list.stream().anyMatch(m -> org.equals(m.get("orgId")) && "分公司".equals(m.get("orgName"))));

        PageParam pageParam = new PageParam();
        pageParam.setPageNumber(1);
        pageParam.setPageSize(1);
        // One row per page, sorted by orgId descending, so the only row must hold the greatest
        // orgId; the max below compares case-insensitively.
        pageParam.setOrderBy("orgId desc");
        PageInfo<Map<String, String>> page = sysOrgConfigService.getOrgConfigLsit(pageParam);
        assertEquals(list.size(), page.getTotal());
        String max = list.stream().map(m -> m.get("orgId")).max(String.CASE_INSENSITIVE_ORDER).get();
        assertEquals(List.of(max), page.getList().stream().map(m -> m.get("orgId")).toList());

        Example example = new Example(SysOrgConfig.class);
        example.createCriteria().andEqualTo("orgId", org);
        SysOrgConfig change = new SysOrgConfig();
        change.setOrgAdmin("boss");
        assertEquals(1, sysOrgConfigService.updateSysOrgConfig(example, change));
        SysOrgConfig probe = new SysOrgConfig();
        probe.setOrgId(org);
        assertEquals("boss", sysOrgConfigService.selectOneSysOrgConfig(probe).getOrgAdmin());
        assertEquals(1, sysOrgConfigService.deleteSysOrgConfig(probe));
        assertNull(sysOrgConfigService.selectOneSysOrgConfig(probe));
        assertEquals(count, sysOrgConfigService.getOrgCount());
    }

    @Test
    void addOrgIsRefusedWithoutLicence() throws Exception {
        int count = sysOrgConfigService.getOrgCount();
        SysOrgConfig config = new SysOrgConfig();
        config.setOrgId(org);
        config.setOrgAdmin("admin" + org);
        // Without a licence, addOrg answers with status 500 and this message, and creates neither
        // the org nor the admin account.
        RetDataBean ret = sysOrgConfigService.addOrg("org1", config, "新机构", "pw");
        assertEquals("软件未授权,请与管理员联系!", ret.getMsg());
        assertEquals("500", ret.getStatus());
        assertEquals(count, sysOrgConfigService.getOrgCount());
        assertEquals(0, accountService.isExistAccount(config.getOrgAdmin()));
    }

    @Test
    void dbInfo() {
        // The version string from dbInfoTools must end with the server's own VERSION() result.
        assertTrue(dbInfoTools.getDbVersion().endsWith(jdbcTemplate.queryForObject("SELECT VERSION()", String.class)));
        assertEquals("MYSQL", dbInfoTools.getDbType());
        assertEquals(url.replaceAll("^jdbc:\\w+://[^/]*/([^?]*).*$", "$1"), dbInfoTools.getDbName());
        assertTrue(new File(dbInfoTools.getDbPath()).isDirectory());
    }

    @Test
    void onLineUserBindAndUnbind() {
        String a1 = "a1" + org;
        String b1 = "b1" + org;
        MockHttpSession session = new MockHttpSession(null, UUID.randomUUID().toString());
        // Binding an OnLineUser to the session adds its account id to SessionMap's set.
        session.setAttribute("onLineUser", new OnLineUser(a1));
        assertTrue(SessionMap.getOnLineAccountIdSet().contains(a1));
        // b1 is added directly, to show that unbinding a1 removes only a1.
        SessionMap.addOnLineAccountId(b1);
        Account account = new Account();
        account.setAccountId(a1);
        LoginAccountInfo info = new LoginAccountInfo();
        info.setAccount(account);
        // Stores a login entry under account_ plus the session id, which unbinding is expected to
        // delete.
        redisTemplate.opsForValue().set("account_" + session.getId(), info);
        session.removeAttribute("onLineUser");
        assertFalse(SessionMap.getOnLineAccountIdSet().contains(a1));
        assertTrue(SessionMap.getOnLineAccountIdSet().contains(b1));
        assertFalse(redisTemplate.hasKey("account_" + session.getId()));
        // Restores the shared SessionMap for other tests.
        SessionMap.removeOnLineAccountId(b1);

        // a session whose login entry has expired
        session.setAttribute("onLineUser", new OnLineUser(b1));
        // No account_ entry exists for this session any more, yet the id is still removed.
        session.removeAttribute("onLineUser");
        assertFalse(SessionMap.getOnLineAccountIdSet().contains(b1));
    }
}
