/*
 * Tests the form-field renderers of PlatformFormFieldUtils and the macro and SQL helpers of
 * PlatformUnitsService inside a Spring context backed by a database and Redis. Each test parses a
 * small HTML snippet with d and passes it to one renderer with a value map, a field list and the
 * field name F, then inspects the Jsoup document that comes back. The field list has three cases:
 * null; W, which names F, so F is writable; and RO, which does not name F, so F renders read-only.
 * Before each test, login seeds a department tree, a level and two users under a random org id,
 * and the request it builds carries that session into the macro and SQL calls.
 */
package com.dradavik.service.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradavik.LoginSupport;
import com.dradavik.bean.account.Account;
import com.dradavik.bean.account.UnitDept;
import com.dradavik.bean.account.UserInfo;
import com.dradavik.bean.account.UserLevel;
import com.dradavik.bean.bpm.BpmList;
import com.dradavik.bean.file.Attach;
import com.dradavik.bean.sys.SysDbSource;
import com.dradavik.mapper.account.UnitDeptMapper;
import com.dradavik.mapper.account.UserInfoMapper;
import com.dradavik.mapper.account.UserLevelMapper;
import com.dradavik.mapper.bpm.BpmListMapper;
import com.dradavik.mapper.sys.SysDbSourceMapper;
import com.dradavik.service.file.AttachService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

@SpringBootTest
class PlatformFormFieldUtilsTest {
    /**
     * W lists F, so F counts as a writable field; RO lists only X, so F counts as read-only. Tests
     * also pass null as a third case.
     */
    static final String[] W = {"F"}, RO = {"X"};
    /**
     * GREY is the background the read-only spans carry, and BLUE is the wrapper background the
     * xTypeM variants set on editable fields.
     */
    static final String GREY = "#eeeeee", BLUE = "rgb(221, 237, 251)";

    @Autowired PlatformFormFieldUtils f;
    @Autowired PlatformUnitsService units;
    @Autowired RedisTemplate<Object, Object> redisTemplate;
    @Autowired UserInfoMapper userInfoMapper;
    @Autowired UnitDeptMapper unitDeptMapper;
    @Autowired UserLevelMapper userLevelMapper;
    @Autowired BpmListMapper bpmListMapper;
    @Autowired SysDbSourceMapper sysDbSourceMapper;
    @Autowired AttachService attachService;
    @Value("${spring.datasource.url}") String url;
    @Value("${spring.datasource.username}") String dbUser;
    @Value("${spring.datasource.password}") String dbPass;
    @TempDir Path tmp;

    /**
     * Each test instance gets a fresh org id, so the seeded rows stay apart from other data; the
     * SQL under test filters on {ORG_ID}, so it sees only Alice and Bob.
     */
    String org = "pf" + UUID.randomUUID().toString().substring(0, 8);
    Account account = new Account();
    UserInfo me;
    MockHttpServletRequest request;

    /**
     * Common shape of the renderers that take a document, a value map, a field list and a name, so
     * tests can loop over several of them through method references.
     */
    interface Fx {
        Document apply(Document d, Map<String, Object> m, String[] w, String n);
    }

    /**
     * Seeds department d0 (HQ) with child d1 (Sales), level l1, user u1 Alice in Sales whose lead
     * is boss, and boss Bob in HQ. The macro checks follow from this tree: Alice's department path
     * reads HQ/Sales and her lead resolves to Bob.
     */
    @BeforeEach
    void login() {
        dept("d0", "HQ", null);
        dept("d1", "Sales", "d0");
        UserLevel level = new UserLevel();
        level.setLevelId("l1");
        level.setLevelName("Manager");
        level.setOrgId(org);
        userLevelMapper.insert(level);
        me = user("u1", "Alice", "d1", "boss", 1);
        user("boss", "Bob", "d0", null, 2);
        account.setAccountId("u1");
        account.setOrgId(org);
        request = LoginSupport.login(redisTemplate, new MockHttpServletRequest(), account, me);
        // Two forwarded addresses are set; the client-address macro is expected to take the first
        // one, 10.1.2.3.
        request.addHeader("X-Forwarded-For", "10.1.2.3, 10.0.0.1");
    }

    @Test
    void macroValuesFromTheLoggedInUserAndRequest() throws Exception {
        // mac asks for format yyyy-MM-dd, which matches LocalDate.toString, so type 1 must yield
        // today's ISO date.
        assertEquals(LocalDate.now().toString(), mac("1"));
        assertEquals("Alice", mac("13"));
        assertEquals("Sales", mac("14"));
        assertEquals("HQ/Sales", mac("15"));
        assertEquals("Manager", mac("16"));
        assertEquals("10.1.2.3", mac("17"));
        // Only the leading user name and space are pinned down for this type.
        assertTrue(mac("20").startsWith("Alice "));
        assertEquals("Bob", mac("24"));
        assertEquals("boss", mac("25"));
        assertEquals("", mac("6"));
    }

    @Test
    void macroFieldTakesValueElseMacroReadOnlyShowsValueOrDefault() throws Exception {
        // Model type 13 is the one mac showed yields the user name, so the editable renders fill
        // in Alice when no value is saved.
        String in = "<input name='F' xtype='xmacro' defaultvalue='dv' model='{\"type\":\"13\"}'>";
        assertEquals("Alice", f.xTypeMacro(d(in), Map.of(), null, "F", request, account).select("input").val());
        assertEquals("v", f.xTypeMacro(d(in), Map.of("F", "v"), W, "F", request, account).select("input").val());
        assertEquals("Alice", f.xTypeMacro(d(in), Map.of(), W, "F", request, account).select("input").val());
        // Read-only with no saved value shows defaultvalue in a grey span, not the macro result.
        Element ro = f.xTypeMacro(d(in), Map.of(), RO, "F", request, account).selectFirst("span");
        assertEquals("dv", ro.text());
        assertTrue(ro.attr("style").contains(GREY));
        assertEquals("v", f.xTypeMacro(d(in), Map.of("F", "v"), RO, "F", request, account).select("span").text());
    }

    @Test
    void getSqlFillsAndEscapesValuesThatTheSysSourceRuns() {
        // The form value holds an apostrophe and a trailing backslash. getSql swaps {FORM_DATA_1}
        // for the value under DATA_1 and must escape both characters so the literal comes back
        // intact in columns a and b.
        String sql = units.getSql(me, Map.of("DATA_1", "O'Brien\\"),
                "SELECT {FORM_DATA_1} AS a, {ORG_ID} AS o, {ACCOUNT_ID} AS u, {DEPT_ID} AS d, {FORM_DATA_1} AS b");
        SysDbSource sys = new SysDbSource();
        sys.setDbSourceType("sys");
        // A source type of sys runs the query on the application's own database and renders the
        // result as an xsql table named T.
        String html = units.getXsqlByPlatformTableHtml("T", sys, sql);
        assertTrue(html.startsWith("<table xtype=\"xsql\" name=\"T\""), html);
        // The header row holds the column aliases, then comes the single data row. The apostrophe
        // comes back as the HTML entity &#39; with the backslash kept, and the org id, u1 and d1
        // come from the logged-in user.
        assertTrue(html.contains("<tr><td>a</td><td>o</td><td>u</td><td>d</td><td>b</td></tr><tr><td>O&#39;Brien\\</td><td>"
                + org + "</td><td>u1</td><td>d1</td><td>O&#39;Brien\\</td></tr>"), html);
    }

    @Test
    void sqlFieldShowsTheQueryTableOrTheSavedValue() {
        // %s is filled with a data source id. SYS_DB and a registered mysql source both reach the
        // test database, so each must list Alice, then Bob, by sort_no.
        String in = "<div><input name='F' xtype='xsql' model='{\"dbSource\":\"%s\",\"sql\":\"SELECT user_name AS n FROM user_info"
                + " WHERE org_id={ORG_ID} ORDER BY sort_no\"}'></div>";
        String rows = "<tr><td>n</td></tr><tr><td>Alice</td></tr><tr><td>Bob</td></tr>";
        Document doc = f.xTypeSql(d(String.format(in, "SYS_DB")), Map.of(), null, "F", request);
        // Whitespace is stripped so the match does not depend on how Jsoup indents the table.
        assertTrue(doc.select("table[name=F]").outerHtml().replaceAll("\\s", "").contains(rows), doc.html());
        // The input is replaced by the table, not kept beside it.
        assertTrue(doc.select("input").isEmpty());
        doc = f.xTypeSql(d(String.format(in, mysqlSource())), Map.of(), W, "F", request);
        assertTrue(doc.select("table[name=F]").outerHtml().replaceAll("\\s", "").contains(rows), doc.html());
        // Read-only with a saved value puts that HTML in place of the field, with no table or
        // input left.
        doc = f.xTypeSql(d(String.format(in, "SYS_DB")), Map.of("F", "<b>saved</b>"), RO, "F", request);
        assertEquals("saved", doc.select("div > b").text());
        assertTrue(doc.select("input, table").isEmpty());
    }

    @Test
    void sqlSelectListsRowsAndSelectsTheSavedKey() {
        // vkey becomes each option's value and val becomes its text.
        String in = "<div><input name='F' xtype='xsqlselect' model='{\"dbSource\":\"" + mysqlSource()
                + "\",\"sql\":\"SELECT account_id AS vkey, user_name AS val FROM user_info WHERE org_id={ORG_ID} ORDER BY sort_no\"}'></div>";
        // The saved value is JSON holding the chosen key and its label.
        Map<String, Object> saved = Map.of("F", "{\"vkey\":\"boss\",\"value\":\"Bob\"}");
        Document doc = f.xTypeSqlSelect(d(in), Map.of(), null, "F", request);
        assertEquals(List.of("u1", "boss"), doc.select("select[name=F] option").eachAttr("value"));
        assertEquals("Alice", doc.select("option").first().text());
        // With no saved value, no option is preselected and no input remains.
        assertTrue(doc.select("option[selected], input").isEmpty());
        doc = f.xTypeSqlSelect(d(in), saved, W, "F", request);
        assertEquals("boss", doc.select("select[name=F] option[selected]").val());
        doc = f.xTypeSqlSelect(d(in), saved, RO, "F", request);
        // Read-only shows only the saved label, Bob, as the div's text.
        assertEquals("Bob", doc.select("div").text());
        assertTrue(doc.select("select, input").isEmpty());
    }

    @Test
    void textFieldsEditableTakeValueReadOnlyShowValueOrDefault() {
        // Each row pairs a renderer with its M variant and the tag name the snippet uses.
        Object[][] kinds = {{(Fx) f::xTypeInput, (Fx) f::xTypeMInput, "input"}, {(Fx) f::xTypeTextarea, (Fx) f::xTypeMTextarea, "textarea"},
                {(Fx) f::xTypeFetch, (Fx) f::xTypeMFetch, "input"}, {(Fx) f::xTypeCalculate, (Fx) f::xTypeMCalculate, "input"}};
        for (Object[] k : kinds) {
            // defaultvalue, the inline style and the class let the read-only checks see what is
            // kept and what is dropped.
            String in = "<div><" + k[2] + " name='F' style='width:9px' class='form-control' defaultvalue='dv'></" + k[2] + "></div>";
            Fx pc = (Fx) k[0], m = (Fx) k[1];
            assertEquals("v", pc.apply(d(in), Map.of("F", "v"), null, "F").select(k[2] + "[name=F]").val());
            assertEquals("v", pc.apply(d(in), Map.of("F", "v"), W, "F").select(k[2] + "[name=F]").val());
            Element ro = pc.apply(d(in), Map.of(), RO, "F").selectFirst("span[name=F]");
            assertEquals("dv", ro.text());
            // The original inline style stays and the grey background is appended, so width:9px
            // becomes width:9px;background-color: #eeeeee!important;.
            assertEquals("width:9px;background-color: #eeeeee!important;", ro.attr("style"));
            // The form-control class is not carried onto the read-only span.
            assertFalse(ro.hasClass("form-control"));
            Document doc = m.apply(d(in), Map.of("F", "v"), W, "F");
            assertEquals("v", doc.select(k[2] + "[name=F]").val());
            assertTrue(doc.select("div").attr("style").contains(BLUE));
            assertEquals("v", m.apply(d(in), Map.of("F", "v"), RO, "F").select("span[name=F]").text());
        }
    }

    @Test
    void editorGetsValueAsDefaultOrShowsIt() {
        String in = "<div><img name='F' defaultvalue='dv' src='/e.jpg'></div>";
        // With a null field list, the editor span carries the value in its defaultvalue attribute
        // rather than as content.
        assertEquals("<p>x</p>", f.xTypeTextuedit(d(in), Map.of("F", "<p>x</p>"), null, "F").select("span[name=F]").attr("defaultvalue"));
        // Editable with no value leaves the span empty; the img's defaultvalue dv is not used
        // here.
        assertEquals("", f.xTypeTextuedit(d(in), Map.of(), W, "F").select("span[name=F]").html());
        assertEquals("x", f.xTypeTextuedit(d(in), Map.of("F", "<p>x</p>"), RO, "F").select("span[name=F] p").text());
        Element ro = f.xTypeMTextuedit(d(in), Map.of(), RO, "F").selectFirst("span[name=F]");
        assertEquals("dv", ro.text());
        assertTrue(ro.attr("style").contains(GREY));
        assertEquals("<p>x</p>", f.xTypeMTextuedit(d(in), Map.of("F", "<p>x</p>"), W, "F").select("span[name=F]").attr("defaultvalue"));
    }

    @Test
    void selectRadioAndCheckboxMarkTheSavedChoice() {
        // Option b is marked checked in the model, so it is the choice when nothing is saved.
        String model = "[{\"vals\":\"a\",\"option\":\"A\",\"checked\":false},{\"vals\":\"b\",\"option\":\"B\",\"checked\":true}]";
        String sel = "<div><select name='F' model='" + model + "'></select></div>";
        assertEquals("b", f.xTypeSelect(d(sel), Map.of(), null, "F").select("option[selected]").val());
        assertEquals("a", f.xTypeSelect(d(sel), Map.of("F", "a"), W, "F").select("option[selected]").val());
        Element ro = f.xTypeSelect(d(sel), Map.of("F", "a"), RO, "F").selectFirst("span[name=F]");
        assertEquals("A", ro.text());
        // Read-only shows the option label A and keeps the raw value a in value-data.
        assertEquals("a", ro.attr("value-data"));
        assertEquals("b", f.xTypeMSelect(d(sel), Map.of(), W, "F").select("option[selected]").val());
        assertEquals("B", f.xTypeMSelect(d(sel), Map.of("F", "b"), RO, "F").select("span[name=F]").text());
        // Three inputs share the name F, and b carries checked in the markup.
        String opts = "<div><input name='F' value='a'><input name='F' value='b' checked><input name='F' value='c'></div>";
        // A saved a replaces the markup's checked b.
        assertEquals(List.of("a"), f.xTypeRadio(d(opts), Map.of("F", "a"), null, "F").select("input[checked]").eachAttr("value"));
        Document doc = f.xTypeMRadio(d(opts), Map.of("F", "c"), RO, "F");
        assertEquals(List.of("c"), doc.select("input[checked]").eachAttr("value"));
        // Read-only keeps all three inputs but disables each of them.
        assertEquals(3, doc.select("input[disabled]").size());
        assertEquals(List.of("b"), f.xTypeRadio(d(opts), Map.of(), W, "F").select("input[checked]").eachAttr("value"));
        // Checkbox values are comma-separated, so a,c checks two inputs.
        assertEquals(List.of("a", "c"), f.xTypeCheckbox(d(opts), Map.of("F", "a,c"), W, "F").select("input[checked]").eachAttr("value"));
        doc = f.xTypeCheckbox(d(opts), Map.of("F", "b,c"), RO, "F");
        assertEquals(List.of("b", "c"), doc.select("input[checked]").eachAttr("value"));
        assertEquals(3, doc.select("input[disabled]").size());
        assertEquals(List.of("a"), f.xTypeMCheckbox(d(opts), Map.of("F", "a"), W, "F").select("input[checked]").eachAttr("value"));
    }

    @Test
    void htmlFieldShowsTheAttachedFileDisabledWhenReadOnly() throws Exception {
        // The attachment file holds an inner input q, which shows whether read-only disables
        // nested controls.
        Path file = Files.writeString(tmp.resolve("f.html"), "<p>Hi <input name='q'></p>");
        Attach attach = new Attach();
        attach.setAttachId(UUID.randomUUID().toString());
        attach.setOrgId(org);
        attach.setPath(file.toString());
        attachService.insert(attach);
        // xTypeHtml locates the file through the attachId in the model, which points at the row
        // just inserted.
        String in = "<div><img name='F' model='{\"attachId\":\"" + attach.getAttachId() + "\"}'></div>";
        Document doc = f.xTypeHtml(account, d(in), Map.of(), null, "F");
        assertEquals("Hi", doc.select("span[name=F] p").text());
        assertTrue(doc.select("input[name=q]:not([disabled])").hasAttr("name"));
        assertTrue(f.xTypeHtml(account, d(in), Map.of(), RO, "F").select("span[name=F] input[name=q]").hasAttr("disabled"));
        // A saved value replaces the file's content, and controls inside that value are also
        // disabled when read-only.
        assertTrue(f.xTypeHtml(account, d(in), Map.of("F", "<select name='z'></select>"), RO, "F").select("select[name=z]").hasAttr("disabled"));
        assertEquals("v", f.xTypeHtml(account, d(in), Map.of("F", "<i>v</i>"), W, "F").select("span[name=F] i").text());
        String gone = "<div><img name='F' model='{\"attachId\":\"none\"}'></div>";
        // An attachId with no matching row gives an empty span rather than an error.
        assertEquals("", f.xTypeHtml(account, d(gone), Map.of(), RO, "F").select("span[name=F]").html());
    }

    @Test
    void uploadFieldOffersUploadOrListsSavedFiles() {
        String in = "<div><input name='F' class='form-control'></div>";
        Document doc = f.xTypeUpload(d(in), Map.of(), null, "F");
        // The file input is named with attach appended to the field name, inside a span whose id
        // is the field name.
        assertEquals("Fattach", doc.select("span#F input[type=file]").attr("name"));
        assertFalse(doc.select("input[type=file]").hasAttr("data_value"));
        // The saved attachment ids, here a1 with a trailing comma, ride in data_value unchanged.
        assertEquals("a1,", f.xTypeUpload(d(in), Map.of("F", "a1,"), W, "F").select("span#F input[type=file]").attr("data_value"));
        doc = f.xTypeMUpload(d(in), Map.of("F", "a1,"), RO, "F");
        assertEquals("a1,", doc.select("span#Fattach").attr("data_value"));
        // Read-only lists the files in div#show_Fattach and offers no input.
        assertEquals(1, doc.select("div#show_Fattach").size());
        assertTrue(doc.select("input").isEmpty());
    }

    @Test
    void bpmFieldListsLinkedRuns() {
        // Two runs under this org supply the flow titles to display.
        for (String[] r : new String[][]{{"r1", "Trip"}, {"r2", "Leave"}}) {
            BpmList run = new BpmList();
            run.setRunId(r[0]);
            run.setFlowTitle(r[1]);
            run.setOrgId(org);
            bpmListMapper.insert(run);
        }
        String in = "<div><img name='F' model='{\"type\":\"7\"}'></div>";
        // Run ids are comma-separated with a trailing comma; each id becomes a link titled with
        // its flow title, in input order.
        Document doc = f.xTypeBpm(d(in), Map.of("F", "r1,r2,"), null, "F", account);
        assertEquals(List.of("Trip", "Leave"), doc.select("div.js-bpmlist-F a").eachText());
        // The select link carries the model type 7 in data-value.
        assertEquals("7", doc.select("a[onclick^=selectbpm]").attr("data-value"));
        doc = f.xTypeBpm(d(in), Map.of("F", "r2"), RO, "F", account);
        assertEquals("r2", doc.select("span[name=F] a").attr("data-value"));
        assertEquals(List.of("Leave"), doc.select("span[name=F] a").eachText());
        // With no saved runs, xTypeMBpm in the editable case shows only the select link with this
        // label.
        assertEquals(List.of("选择流程"), f.xTypeMBpm(d(in), Map.of(), W, "F", account).select("span[name=F] a").eachText());
    }

    @Test
    void codeSealListAndIframeFields() {
        // defaultvalue names the form key whose value becomes the code; here DATA_1 holds 123.
        String img = "<div><img name='F' class='form-control' defaultvalue='DATA_1' src='/c.jpg'></div>";
        Object[][] codes = {{(Fx) f::xTypeBarcode, (Fx) f::xTypeMBarcode, "getBarcodeOne"}, {(Fx) f::xTypeQrcode, (Fx) f::xTypeMQrcode, "getQrcodeTwo"}};
        for (Object[] c : codes) {
            // The third column names the image endpoint each code kind uses.
            String src = "/sys/file/bpm/" + c[2] + "?codeStr=123";
            assertEquals(src, ((Fx) c[0]).apply(d(img), Map.of("DATA_1", "123"), null, "F").select("img").attr("src"));
            assertEquals(src, ((Fx) c[1]).apply(d(img), Map.of("DATA_1", "123"), RO, "F").select("img").attr("src"));
            // With no value under DATA_1, a span named F stands in for the image.
            assertEquals(1, ((Fx) c[0]).apply(d(img), Map.of(), W, "F").select("span[name=F]").size());
        }
        // With the second argument 1 and the value base64,AA, the src becomes the value prefixed
        // with data:image/png;, a PNG data URI.
        Element seal = f.xTypeSeal(d(img), "1", Map.of("F", "base64,AA"), W, "F").selectFirst("img");
        assertEquals("data:image/png;base64,AA", seal.attr("src"));
        assertEquals("showSealPlate(this);", seal.attr("onclick"));
        assertFalse(seal.hasClass("form-control"));
        // With 0 and no value, a span stands in for the image.
        assertEquals(1, f.xTypeSeal(d(img), "0", Map.of(), RO, "F").select("span[name=F]").size());
        // A value equal to this plugin image path leaves the template's own src, /c.jpg, in place.
        seal = f.xTypeMSeal(d(img), Map.of("F", "/module/ckeditor/plugins/xseal/code.jpg"), W, "F").selectFirst("img");
        assertEquals("/c.jpg", seal.attr("src"));
        Document doc = f.xTypeList(d(img), "F");
        // xTypeList puts a toolbar with id toobar_F directly before a table named F, and the img's
        // src does not carry over.
        assertEquals("toobar_F", doc.selectFirst("table[name=F]").previousElementSibling().id());
        assertFalse(doc.select("table").hasAttr("src"));
        assertEquals(1, f.xTypeMList(d(img), "F").select("div#toobar_F + table[name=F]").size());
        // The iframe takes the field's defaultvalue as its src.
        assertEquals("DATA_1", f.xTypeIframe(d(img), "F").select("iframe#F").attr("src"));
    }

    @Test
    void readOnlyTextValuesShowMarkupAsText() throws Exception {
        // The value mixes a formatting tag and a script, so the read-only span can be checked for
        // text-only output.
        String v = "<b>x</b><script>alert(1)</script>", in = "<div><input name='F'><textarea name='F'></textarea></div>";
        Fx[] fxs = {f::xTypeInput, f::xTypeMInput, f::xTypeTextarea, f::xTypeMTextarea, f::xTypeFetch, f::xTypeMFetch,
                f::xTypeCalculate, f::xTypeMCalculate};
        for (Fx fx : fxs) {
            Document doc = fx.apply(d(in), Map.of("F", v), RO, "F");
            // The span's text equals the raw string, so the markup was shown as characters and not
            // parsed into b or script elements.
            assertEquals(v, doc.select("span[name=F]").text());
            assertTrue(doc.select("b, script").isEmpty());
        }
        assertEquals(v, f.xTypeMacro(d(in), Map.of("F", v), RO, "F", request, account).select("span[name=F]").text());
    }

    @Test
    void storedFieldHtmlKeepsMarkupButNoScript() throws Exception {
        // Both an img with an attachId, for the editor, HTML and SQL fields, and an input are
        // named F, so each renderer finds an element to work on.
        String v = "<b>x</b><script>alert(1)</script>", in = "<div><img name='F' model='{\"attachId\":\"a\"}'><input name='F'></div>";
        Map<String, Object> m = Map.of("F", v);
        for (Document doc : List.of(f.xTypeTextuedit(d(in), m, RO, "F"), f.xTypeMTextuedit(d(in), m, RO, "F"),
                f.xTypeHtml(account, d(in), m, null, "F"), f.xTypeHtml(account, d(in), m, RO, "F"), f.xTypeHtml(account, d(in), m, W, "F"),
                f.xTypeSql(d(in), m, null, "F", request), f.xTypeSql(d(in), m, W, "F", request), f.xTypeSql(d(in), m, RO, "F", request))) {
            // The b tag survives as markup while the script element is removed.
            assertEquals("x", doc.select("div b").text(), doc.html());
            assertTrue(doc.select("script").isEmpty(), doc.html());
        }
        // The select's stored label is shown as plain text, unlike the HTML-bearing fields above.
        Document doc = f.xTypeSqlSelect(d(in), Map.of("F", "{\"vkey\":\"k\",\"value\":\"" + v + "\"}"), RO, "F", request);
        assertEquals(v, doc.select("div").text());
        assertTrue(doc.select("b, script").isEmpty());
    }

    @Test
    void workflowTitlesAndUploadValueStayText() {
        BpmList run = new BpmList();
        run.setRunId("r9");
        // A flow title containing markup must come back as literal text in the link.
        run.setFlowTitle("<b>x</b>");
        run.setOrgId(org);
        bpmListMapper.insert(run);
        String in = "<div><img name='F' model='{\"type\":\"7\"}'><input name='U'></div>";
        for (String[] w : new String[][]{null, RO}) {
            Document doc = f.xTypeBpm(d(in), Map.of("F", "r9"), w, "F", account);
            assertEquals("<b>x</b>", doc.select("a[data-value=r9]").text());
            assertTrue(doc.select("b").isEmpty());
        }
        // A double quote in the upload value must round-trip through data_value without breaking
        // the attribute.
        Map<String, Object> m = Map.of("U", "a\"b");
        for (Document doc : List.of(f.xTypeUpload(d(in), m, null, "U"), f.xTypeUpload(d(in), m, new String[]{"U"}, "U"),
                f.xTypeMUpload(d(in), m, new String[]{"U"}, "U"))) {
            assertEquals("a\"b", doc.select("input[type=file]").attr("data_value"));
        }
    }

    @Test
    void htmlFieldWithMissingAttachmentIsEmpty() throws Exception {
        String gone = "<div><img name='F' model='{\"attachId\":\"none\"}'></div>";
        // Covers the null and writable lists, beside the read-only case checked in
        // htmlFieldShowsTheAttachedFileDisabledWhenReadOnly.
        for (String[] w : new String[][]{null, W}) {
            assertEquals("", f.xTypeHtml(account, d(gone), Map.of(), w, "F").select("span[name=F]").html());
        }
    }

    /**
     * Each macro is requested with format yyyy-MM-dd and an empty form-value map.
     */
    private String mac(String type) throws Exception {
        return units.getXmacroVal(request, "{\"type\":\"" + type + "\",\"format\":\"yyyy-MM-dd\"}", account, Map.of());
    }

    /**
     * Jsoup wraps the fragment in html and body, so tests select from the whole document.
     */
    private Document d(String html) {
        return Jsoup.parse(html);
    }

    /**
     * Registers a mysql data source that points back at the test database with its own
     * credentials, so xsql queries through it see the seeded users. Each call adds a new row with
     * a random id and returns that id.
     */
    private String mysqlSource() {
        SysDbSource source = new SysDbSource();
        source.setDbSourceId(UUID.randomUUID().toString());
        source.setDbSourceType("mysql");
        source.setDbLink(url);
        source.setDbUserName(dbUser);
        source.setDbPassWord(dbPass);
        source.setOrgId(org);
        sysDbSourceMapper.insert(source);
        return source.getDbSourceId();
    }

    /**
     * The parent goes into orgLeaveId; d0 has none, which makes it the root of the path HQ/Sales.
     */
    private void dept(String id, String name, String parent) {
        UnitDept dept = new UnitDept();
        dept.setDeptId(id);
        dept.setDeptName(name);
        dept.setOrgLeaveId(parent);
        dept.setOrgId(org);
        unitDeptMapper.insert(dept);
    }

    /**
     * Every user gets level l1, which is why the level macro yields Manager; sortNo 1 and 2 put
     * Alice before Bob under ORDER BY sort_no.
     */
    private UserInfo user(String id, String name, String dept, String lead, int sort) {
        UserInfo user = new UserInfo();
        user.setAccountId(id);
        user.setUserName(name);
        user.setDeptId(dept);
        user.setLeadId(lead);
        user.setLeadLeave("l1");
        user.setSortNo(sort);
        user.setOrgId(org);
        userInfoMapper.insert(user);
        return user;
    }
}
