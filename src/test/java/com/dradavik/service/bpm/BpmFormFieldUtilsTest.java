/*
 * Integration test of BpmFormFieldUtils, whose renderers rewrite one named field of a parsed form
 * document, run against the real database and Redis. Each test formats a template four times as
 * DATA_1 to DATA_4 and feeds both forms of a renderer, the one taking "1" and the M form, with the
 * same expectations. W and data give the four cases the tests read: DATA_1 listed in W with a
 * stored value, DATA_2 unlisted with one, DATA_3 unlisted without, and DATA_4 listed without.
 */
package com.dradavik.service.bpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradavik.LoginSupport;
import com.dradavik.bean.account.Account;
import com.dradavik.bean.account.UserInfo;
import com.dradavik.bean.bpm.BpmFlow;
import com.dradavik.bean.bpm.BpmList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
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
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

@SpringBootTest
class BpmFormFieldUtilsTest {
    @Autowired
    private BpmFormFieldUtils utils;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;
    @Value("${spring.datasource.url}")
    private String url;
    @Value("${spring.datasource.username}")
    private String user;
    @Value("${spring.datasource.password}")
    private String password;

    /**
     * Field names passed to every renderer. The assertions expect these two to stay as form
     * controls and the others to be shown as read-only spans.
     */
    private static final String[] W = {"DATA_1", "DATA_4"};
    /**
     * Ten hex characters of a random UUID with the dashes removed, making the org and run ids
     * unique to this instance.
     */
    private final String s = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    private final String org = "o" + s;
    /**
     * A mutable copy, because tests call put and putAll on it. DATA_3 and DATA_4 have no entry, so
     * they exercise the no-value paths. JUnit creates a new instance per test, so these changes
     * don't carry over.
     */
    private final Map<String, Object> data = new HashMap<>(Map.of("DATA_1", "v1", "DATA_2", "v2"));
    private final Account account = new Account();
    private final BpmFlow flow = new BpmFlow();
    private final BpmList list = new BpmList();
    private MockHttpServletRequest request;

    /**
     * Lets each renderer, whatever its extra arguments, be stored in lists and maps and called the
     * same way. It throws Exception because the renderers do.
     */
    interface F {
        Document apply(Document doc, String eName) throws Exception;
    }

    @BeforeEach
    void setUp() {
        account.setAccountId("u");
        account.setOrgId(org);
        UserInfo userInfo = new UserInfo();
        userInfo.setAccountId("u");
        userInfo.setOrgId(org);
        // Stores the login in Redis under this request's session, so renderers that read the
        // current user through the request find account u of this org.
        request = LoginSupport.login(redisTemplate, new MockHttpServletRequest(), account, userInfo);
        // The flow name and the list's flow title are the values the macro and symbol cases expect
        // in the empty DATA_4.
        flow.setFlowName("请假流程");
        flow.setOrgId(org);
        list.setFlowTitle("请假单");
        list.setOrgId(org);
    }

    /**
     * Builds one div per field from tpl through String.format, then applies f only to the listed
     * fields. For example, run(tpl, f, 1) rewrites DATA_1 and leaves the other three divs as
     * written.
     */
    private static Document run(String tpl, F f, int... fields) throws Exception {
        StringBuilder html = new StringBuilder();
        for (int i = 1; i <= 4; i++) {
            html.append("<div>").append(String.format(tpl, "DATA_" + i)).append("</div>");
        }
        Document doc = Jsoup.parse(html.toString());
        for (int i : fields) {
            f.apply(doc, "DATA_" + i);
        }
        return doc;
    }

    /**
     * selectFirst returns null on no match, so a missing element fails the test with a
     * NullPointerException at the next call.
     */
    private static Element el(Document doc, String query) {
        return doc.selectFirst(query);
    }

    @Test
    void textFieldsTakeValueOrBecomeReadOnlyText() throws Exception {
        String input = "<input name='%s' defaultvalue='d' model='{\"type\":\"4\"}' class='form-control'>";
        Map<F, String> fs = new HashMap<>();
        fs.put((d, e) -> utils.xTypeInput(d, "1", data, W, e), input);
        fs.put((d, e) -> utils.xTypeMInput(d, data, W, e), input);
        fs.put((d, e) -> utils.xTypeFetch(d, "1", data, W, e), input);
        fs.put((d, e) -> utils.xTypeMFetch(d, data, W, e), input);
        fs.put((d, e) -> utils.xTypeCalculate(d, "1", data, W, e), input);
        fs.put((d, e) -> utils.xTypeMCalculate(d, data, W, e), input);
        fs.put((d, e) -> utils.xTypeTextarea(d, "1", data, W, e), "<textarea name='%s' defaultvalue='d'></textarea>");
        fs.put((d, e) -> utils.xTypeMTextarea(d, data, W, e), "<textarea name='%s' defaultvalue='d'></textarea>");
        // The * appended to the template marks the macro cases, which expect the flow name in
        // DATA_4. It also ends up in the page as plain text after each input.
        fs.put((d, e) -> utils.xTypeMacro(d, "1", data, W, e, request, account, flow, list, null, null), input + "*");
        fs.put((d, e) -> utils.xTypeMMacro(d, data, W, e, request, account, flow, list, null, null), input + "*");
        // A HashMap keyed by lambdas iterates in no fixed order, which doesn't matter because each
        // entry is checked on its own.
        for (Map.Entry<F, String> f : fs.entrySet()) {
            Document doc = run(f.getValue(), f.getKey(), 1, 2, 3, 4);
            // DATA_1 keeps the stored v1 as its value. DATA_2 becomes a span showing v2 on a
            // #eeeeee background. DATA_3 becomes a span showing its defaultvalue d. DATA_4 stays a
            // control, empty except in the macro cases.
            assertEquals("v1", el(doc, "[name=DATA_1]").val());
            assertEquals("v2", el(doc, "span[name=DATA_2]").text());
            assertTrue(el(doc, "span[name=DATA_2]").attr("style").contains("#eeeeee"));
            assertEquals("d", el(doc, "span[name=DATA_3]").text());
            assertEquals(f.getValue().endsWith("*") ? "请假流程" : "", el(doc, "[name=DATA_4]").val());
        }
        // Checked for the M input renderer only: the div around a rendered DATA_1 gets a style
        // containing 221, 237, 251.
        assertTrue(run(input, (d, e) -> utils.xTypeMInput(d, data, W, e), 1).selectFirst("div").attr("style").contains("221, 237, 251"));
    }

    @Test
    void choiceFieldsMarkTheStoredValue() throws Exception {
        // DATA_1 stores a and DATA_2 stores b. The select's model marks option b as checked.
        data.putAll(Map.of("DATA_1", "a", "DATA_2", "b"));
        String model = "[{\"vals\":\"a\",\"option\":\"A\",\"checked\":false},{\"vals\":\"b\",\"option\":\"B\",\"checked\":true}]";
        String sel = "<select name='%s' model='" + model + "'><option value='a'>A</option></select>";
        for (F f : List.<F>of((d, e) -> utils.xTypeSelect(d, "1", data, W, e), (d, e) -> utils.xTypeMSelect(d, data, W, e))) {
            Document doc = run(sel, f, 1, 2, 4);
            // DATA_1 with a stored value selects a. DATA_4, with nothing stored, selects the
            // model's checked option b. Read-only DATA_2 becomes a span holding b in value-data
            // and showing the option label B.
            assertEquals(List.of("a"), doc.select("select[name=DATA_1] option[selected]").eachAttr("value"));
            assertEquals(List.of("b"), doc.select("select[name=DATA_4] option[selected]").eachAttr("value"));
            assertEquals("b", el(doc, "span[name=DATA_2]").attr("value-data"));
            assertEquals("B", el(doc, "span[name=DATA_2]").text());
        }
        // DATA_1 now stores b, and DATA_2 stores the comma-joined a,b.
        data.putAll(Map.of("DATA_1", "b", "DATA_2", "a,b"));
        // %1$s gives both inputs the same name, forming one two-choice group whose template
        // pre-checks a. The map value is the checked set expected for DATA_2: a,b for checkboxes
        // and nothing for radios.
        String box = "<input type='x' name='%1$s' value='a' checked><input type='x' name='%1$s' value='b'>";
        Map<F, String> fs = Map.of((d, e) -> utils.xTypeCheckbox(d, "1", data, W, e), "a,b",
                (d, e) -> utils.xTypeMCheckbox(d, data, W, e), "a,b",
                (d, e) -> utils.xTypeRadio(d, "1", data, W, e), "",
                (d, e) -> utils.xTypeMRadio(d, data, W, e), "");
        for (Map.Entry<F, String> f : fs.entrySet()) {
            Document doc = run(box, f.getKey(), 1, 2, 4);
            // The stored b replaces the template's check on a in DATA_1. DATA_2 gets both inputs
            // disabled. DATA_4, with nothing stored, keeps the template's a.
            assertEquals(List.of("b"), doc.select("[name=DATA_1][checked]").eachAttr("value"));
            assertEquals(f.getValue(), String.join(",", doc.select("[name=DATA_2][checked]").eachAttr("value")));
            assertEquals(2, doc.select("[name=DATA_2][disabled]").size());
            assertEquals(List.of("a"), doc.select("[name=DATA_4][checked]").eachAttr("value"));
        }
    }

    @Test
    void uploadShowsItsAttachmentBlock() throws Exception {
        for (F f : List.<F>of((d, e) -> utils.xTypeUpload(d, "1", data, W, e), (d, e) -> utils.xTypeMUpload(d, data, W, e))) {
            Document doc = run("<input type='file' name='%s'>", f, 1, 2, 4);
            // DATA_1 and DATA_4 become span#NAME holding a file input NAME+"attach", whose
            // data_value is the stored value, empty for DATA_4. DATA_2 becomes span#DATA_2attach
            // with a show_ div, and v2 is held on the span.
            assertEquals("v1", el(doc, "span#DATA_1 input#DATA_1attach[type=file]").attr("data_value"));
            assertEquals("", el(doc, "span#DATA_4 input#DATA_4attach[type=file]").attr("data_value"));
            assertEquals("v2", el(doc, "span#DATA_2attach:has(div#show_DATA_2attach)").attr("data_value"));
        }
    }

    @Test
    void htmlReadsItsAttachmentFile(@TempDir Path dir) throws Exception {
        // The attachment file holds a paragraph and an input. The attach row points at its path
        // for this org, and the img model names that attachId.
        Path file = Files.writeString(dir.resolve("f.html"), "<p>hi</p><input name='x'>");
        jdbc.update("insert into attach(attach_id,path,org_id) values(?,?,?)", "A" + s, file.toString(), org);
        data.put("DATA_2", "<input name='y'>");
        String img = "<img name='%s' model='{\"attachId\":\"A" + s + "\"}'>";
        for (F f : List.<F>of((d, e) -> utils.xTypeHtml(d, data, W, e, flow), (d, e) -> utils.xTypeMHtml(d, data, W, e, flow))) {
            Document doc = run(img, f, 1, 2, 3, 4);
            // DATA_1's stored v1 becomes the span content. DATA_2's stored HTML is shown with its
            // input disabled. DATA_3 and DATA_4 have nothing stored and show the file; only DATA_3
            // disables the input.
            assertEquals("v1", el(doc, "span[name=DATA_1]").html());
            assertTrue(el(doc, "span[name=DATA_2] input[name=y]").hasAttr("disabled"));
            assertEquals("hi", el(doc, "span[name=DATA_3] p").text());
            assertTrue(el(doc, "span[name=DATA_3] input[name=x]").hasAttr("disabled"));
            assertEquals("hi", el(doc, "span[name=DATA_4] p").text());
            assertFalse(el(doc, "span[name=DATA_4] input[name=x]").hasAttr("disabled"));
        }
    }

    /**
     * Markup plus a script element, used to check which renderers keep the b element and drop the
     * script.
     */
    private static final String V = "<b>x</b><script>alert(1)</script>";

    @Test
    void storedHtmlAndRichTextKeepMarkupButNoScript() throws Exception {
        data.putAll(Map.of("DATA_1", V, "DATA_2", V));
        // The map value is the number of b elements expected inside spans: both fields for the
        // html renderers, and one for the rich-text renderers.
        Map<F, Integer> fs = Map.of((d, e) -> utils.xTypeHtml(d, data, W, e, flow), 2, (d, e) -> utils.xTypeMHtml(d, data, W, e, flow), 2,
                (d, e) -> utils.xTypeTextuedit(d, "1", data, W, e), 1, (d, e) -> utils.xTypeMTextuedit(d, data, W, e), 1);
        for (Map.Entry<F, Integer> f : fs.entrySet()) {
            Document doc = run("<img name='%s' model='{\"attachId\":\"A\"}'>", f.getKey(), 1, 2);
            assertTrue(doc.select("script").isEmpty());
            assertEquals(f.getValue(), doc.select("span b").size());
        }
    }

    @Test
    void sqlFieldValuesKeepMarkupButNoScript() throws Exception {
        // A separate immutable map, so the SQL renderers see V in both fields.
        Map<String, Object> sqlData = Map.of("DATA_1", V, "DATA_2", V);
        for (F f : List.<F>of((d, e) -> utils.xTypeSql(d, "1", sqlData, W, e, request, list), (d, e) -> utils.xTypeMSql(d, sqlData, W, e, request, list))) {
            Document doc = run("<input name='%s'>", f, 1, 2);
            assertTrue(doc.select("script").isEmpty());
            // Both fields keep their b element and lose the script.
            assertEquals(2, doc.select("b").size());
        }
        // SQL select values are stored as JSON with vkey and value, and V goes in value.
        data.put("DATA_2", "{\"vkey\":\"a\",\"value\":\"" + V + "\"}");
        for (F f : List.<F>of((d, e) -> utils.xTypeSqlSelect(d, "1", data, W, e, request, list), (d, e) -> utils.xTypeMSqlSelect(d, data, W, e, request, list))) {
            Document doc = run("<input name='%s'>", f, 2);
            // Here V must come out as text: no b or script element, and the document text equals V
            // exactly.
            assertTrue(doc.select("b, script").isEmpty());
            assertEquals(V, doc.text());
        }
    }

    /**
     * Inserts a run for this org and returns its generated id. queryForObject throws unless
     * exactly one row has that run_id.
     */
    private int insertRun(String runId, String flowId, String title) {
        jdbc.update("insert into bpm_list(run_id,flow_id,flow_title,org_id) values(?,?,?,?)", runId, flowId, title, org);
        return jdbc.queryForObject("select id from bpm_list where run_id=?", Integer.class, runId);
    }

    @Test
    void xbpmListsTheLinkedRuns() throws Exception {
        insertRun("X1" + s, "f", "T1");
        insertRun("X2" + s, "f", "T2");
        // Linked runs are stored as run ids each followed by a comma: one for DATA_1 and two for
        // DATA_2.
        data.putAll(Map.of("DATA_1", "X1" + s + ",", "DATA_2", "X1" + s + ",X2" + s + ","));
        for (F f : List.<F>of((d, e) -> utils.xTypeBpm(d, "1", data, W, e, account), (d, e) -> utils.xTypeMBpm(d, data, W, e, account))) {
            Document doc = run("<img name='%s' model='{\"type\":\"flowA\"}'>", f, 1, 2, 4);
            // DATA_2 lists each run title as a readbpm link, in stored order. DATA_1 lists its id
            // as data-value inside a div.alert. DATA_4 offers a selectbpm link carrying the model
            // type flowA and its own name as data-parent.
            assertEquals(List.of("T1", "T2"), doc.select("span[name=DATA_2] a[onclick=readbpm(this)]").eachText());
            assertEquals(List.of("X1" + s), doc.select("span[name=DATA_1] div.alert a").eachAttr("data-value"));
            assertEquals("DATA_4", el(doc, "span[name=DATA_4] a[onclick=selectbpm(this)][data-value=flowA]").attr("data-parent"));
        }
    }

    @Test
    void runTitlesAndUploadValueStayText() throws Exception {
        // The run title is V, so the link text must equal the raw string, with no markup parsed
        // from it.
        insertRun("B1" + s, "f", V);
        data.putAll(Map.of("DATA_1", "B1" + s, "DATA_2", "B1" + s, "DATA_4", "a\"b"));
        for (F f : List.<F>of((d, e) -> utils.xTypeBpm(d, "1", data, W, e, account), (d, e) -> utils.xTypeMBpm(d, data, W, e, account))) {
            assertEquals(List.of(V, V), run("<img name='%s'>", f, 1, 2).select("a[onclick=readbpm(this)]").eachText());
        }
        for (F f : List.<F>of((d, e) -> utils.xTypeUpload(d, "1", data, W, e), (d, e) -> utils.xTypeMUpload(d, data, W, e))) {
            // A double quote in a stored upload value must come back unchanged in the data_value
            // attribute.
            assertEquals("a\"b", el(run("<input type='file' name='%s'>", f, 4), "input#DATA_4attach").attr("data_value"));
        }
    }

    @Test
    void docnumAndSymbolNumberAndTitleTheRun() throws Exception {
        insertRun("N1" + s, "F" + s, "t");
        // list points at the middle one of three runs of flow F+s. The map below gives the DATA_4
        // value expected from each renderer with this setup, and the symbol renderers expect the
        // flow title set in setUp.
        list.setId(insertRun("N2" + s, "F" + s, "t"));
        insertRun("N3" + s, "F" + s, "t");
        list.setFlowId("F" + s);
        String input = "<input name='%s' model='3' defaultvalue='10'>";
        Map<F, String> fs = Map.of((d, e) -> utils.xTypeDocnum(list, d, "1", data, W, e), "002",
                (d, e) -> utils.xTypeMDocnum(list, d, data, W, e), "012",
                (d, e) -> utils.xTypeSymbol(list, d, "1", data, W, e), "请假单",
                (d, e) -> utils.xTypeMSymbol(list, d, data, W, e), "请假单");
        for (Map.Entry<F, String> f : fs.entrySet()) {
            Document doc = run(input, f.getKey(), 1, 2, 3, 4);
            assertEquals("v1", el(doc, "input[name=DATA_1]").val());
            assertEquals("v2", el(doc, "span[name=DATA_2]").text());
            // DATA_3 has nothing stored and is expected as an empty span, even though the template
            // has defaultvalue 10.
            assertEquals("", el(doc, "span[name=DATA_3]").text());
            assertEquals(f.getValue(), el(doc, "input[name=DATA_4]").val());
        }
    }

    @Test
    void sqlFieldsRenderQueryResults() throws Exception {
        // Two departments for this org, a/A and b/B, which are the rows every SQL field should
        // return.
        jdbc.update("insert into unit_dept(dept_id,dept_name,org_id) values('a','A',?),('b','B',?)", org, org);
        // Registers data source my with the test's own datasource settings, so DATA_4, which names
        // it, reads the same rows as the SYS_DB fields.
        jdbc.update("insert into sys_db_source(db_source_id,db_source_type,db_link,db_user_name,db_pass_word,org_id) values(?,?,?,?,?,?)",
                "my", "mysql", url, user, password, org);
        // The model names a data source and a query containing {ORG_ID}. Only this org's two rows
        // are expected, and order by 1 puts a before b.
        String tpl = "<input name='%s' model='{\"dbSource\":\"SYS_DB\",\"sql\":\"select dept_id vkey,dept_name val from unit_dept where org_id={ORG_ID} order by 1\"}'>";
        String html = String.format(tpl, "DATA_1") + String.format(tpl, "DATA_2") + String.format(tpl.replace("SYS_DB", "my"), "DATA_4");
        // DATA_2's stored content is a ready-made table, expected back unchanged.
        Map<String, Object> sqlData = Map.of("DATA_2", "<table name='DATA_2'><tr><td>old</td></tr></table>");
        for (F f : List.<F>of((d, e) -> utils.xTypeSql(d, "1", sqlData, W, e, request, list), (d, e) -> utils.xTypeMSql(d, sqlData, W, e, request, list))) {
            Document doc = Jsoup.parse(html);
            for (String e : new String[]{"DATA_1", "DATA_2", "DATA_4"}) {
                f.apply(doc, e);
            }
            // A result table lists the column names and then each row, so its text reads vkey val
            // a A b B.
            assertEquals("vkey val a A b B", el(doc, "table[xtype=xsql][name=DATA_1]").text());
            assertEquals("vkey val a A b B", el(doc, "table[xtype=xsql][name=DATA_4]").text());
            assertEquals("old", el(doc, "table[name=DATA_2]").text());
        }
        data.putAll(Map.of("DATA_1", "{\"vkey\":\"b\",\"value\":\"B\"}", "DATA_2", "{\"vkey\":\"a\",\"value\":\"A\"}"));
        for (F f : List.<F>of((d, e) -> utils.xTypeSqlSelect(d, "1", data, W, e, request, list), (d, e) -> utils.xTypeMSqlSelect(d, data, W, e, request, list))) {
            // This time the fields are wrapped in a div. DATA_1 and DATA_2 store the JSON choices
            // b/B and a/A.
            Document doc = Jsoup.parse("<div>" + html + "</div>");
            for (String e : new String[]{"DATA_1", "DATA_2", "DATA_4"}) {
                f.apply(doc, e);
            }
            // DATA_1 selects the stored b, and DATA_4 lists both query rows as options. No input
            // is left. After the selects are removed, the only remaining text is DATA_2's stored
            // value A.
            assertEquals(List.of("b"), doc.select("select[name=DATA_1] option[selected]").eachAttr("value"));
            assertEquals(List.of("a", "b"), doc.select("select[name=DATA_4] option").eachAttr("value"));
            assertTrue(doc.select("input").isEmpty());
            doc.select("select").remove();
            assertEquals("A", doc.text());
        }
    }

    @Test
    void imageFieldsAsWritten() throws Exception {
        // DATA_1 stores an image payload. DATA_9 is in no template; the code cases reach it
        // through defaultvalue.
        data.putAll(Map.of("DATA_1", "base64,AA", "DATA_9", "123"));
        String seal = "<img name='%s' src='x.jpg'>";
        for (F f : List.<F>of((d, e) -> utils.xTypeSeal(d, "1", data, W, e), (d, e) -> utils.xTypeMSeal(d, data, W, e))) {
            Document doc = run(seal, f, 1, 2, 3, 4);
            // Stored seal values get data:image/png; in front. DATA_1 also gets the showSealPlate
            // handler. DATA_4, with nothing stored, keeps x.jpg and a click handler, and DATA_3 is
            // an empty span.
            assertEquals("data:image/png;base64,AA", el(doc, "img[name=DATA_1][onclick=showSealPlate(this);]").attr("src"));
            assertEquals("data:image/png;v2", el(doc, "img[name=DATA_2]").attr("src"));
            assertEquals("x.jpg", el(doc, "img[name=DATA_4][onclick]").attr("src"));
            assertEquals("", el(doc, "span[name=DATA_3]").text());
        }
        Map<F, String> codes = Map.of((d, e) -> utils.xTypeBarcode(d, "1", data, W, e), "getBarcodeOne",
                (d, e) -> utils.xTypeMBarcode(d, data, W, e), "getBarcodeOne",
                (d, e) -> utils.xTypeQrcode(d, "1", data, W, e), "getQrcodeTwo",
                (d, e) -> utils.xTypeMQrcode(d, data, W, e), "getQrcodeTwo");
        for (Map.Entry<F, String> f : codes.entrySet()) {
            // defaultvalue names the field whose value becomes the code, so DATA_9's 123 goes into
            // codeStr for both DATA_1 and DATA_2.
            Document doc = run("<img name='%s' defaultvalue='DATA_9'>", f.getKey(), 1, 2);
            assertEquals("/sys/file/bpm/" + f.getValue() + "?codeStr=123", el(doc, "img[name=DATA_1]").attr("src"));
            assertEquals("/sys/file/bpm/" + f.getValue() + "?codeStr=123", el(doc, "img[name=DATA_2]").attr("src"));
            // DATA_8 has no value, so both fields are expected as spans instead of code images.
            assertEquals(2, run("<img name='%s' defaultvalue='DATA_8'>", f.getKey(), 1, 2).select("span").size());
        }
        for (F f : List.<F>of((d, e) -> utils.xTypeList(d, "1", e), (d, e) -> utils.xTypeMList(d, e))) {
            Document doc = run("<img name='%s' src='l.png'>", f, 1);
            // A list field becomes a table preceded by an element with id toobar_ plus the name,
            // and the table has no src attribute.
            assertEquals("toobar_DATA_1", el(doc, "table[name=DATA_1]").previousElementSibling().id());
            assertFalse(el(doc, "table[name=DATA_1]").hasAttr("src"));
        }
        // The iframe takes the element's defaultvalue as its src.
        assertEquals("http://h/p", el(run("<img name='%s' defaultvalue='http://h/p'>", (d, e) -> utils.xTypeIframe(d, e), 1), "iframe#DATA_1").attr("src"));
        for (F f : List.<F>of((d, e) -> utils.xTypeTextuedit(d, "1", data, W, e), (d, e) -> utils.xTypeMTextuedit(d, data, W, e))) {
            Document doc = run("<img name='%s' defaultvalue='d'>", f, 1, 2, 3, 4);
            // DATA_1's stored value is expected in a defaultvalue attribute, DATA_2 shows v2,
            // DATA_3 shows the template default d, and DATA_4 is empty.
            assertEquals("base64,AA", el(doc, "span[name=DATA_1]").attr("defaultvalue"));
            assertEquals("v2", el(doc, "span[name=DATA_2]").text());
            assertEquals("d", el(doc, "span[name=DATA_3]").text());
            assertEquals("", el(doc, "span[name=DATA_4]").html());
        }
    }
}
