/*
 * Resolves values and SQL for workflow forms: macro fields, document numbers, data-source queries
 * rendered as HTML, and business SQL run against a configured database. User, department and level
 * details come from the injected account services, looked up either from the session behind the
 * request or from the workflow record's creator. SQL templates carry brace tokens such as {ORG_ID}
 * or {FORM_DATA_n}, which are filled from the user, the workflow record and the form data. The
 * query methods pick a connection by the data source's type string, turn the rows into a
 * header-plus-rows list with convertList, and then render that list as a table or a select
 * element. The service keeps no state of its own beyond its injected collaborators.
 */
package com.dradavik.service.bpm;

import com.alibaba.fastjson.JSONObject;
import com.dradavik.bean.account.Account;
import com.dradavik.bean.account.UnitDept;
import com.dradavik.bean.account.UserInfo;
import com.dradavik.bean.account.UserLevel;
import com.dradavik.bean.bpm.BpmBusiness;
import com.dradavik.bean.bpm.BpmFlow;
import com.dradavik.bean.bpm.BpmList;
import com.dradavik.bean.bpm.BpmProcess;
import com.dradavik.bean.bpm.BpmRunProcess;
import com.dradavik.bean.sys.SysDbSource;
import com.dradavik.service.account.AccountService;
import com.dradavik.service.account.UnitDeptService;
import com.dradavik.service.account.UserInfoService;
import com.dradavik.service.account.UserLevelService;
import com.dradavik.service.sys.SysDbSourceService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.core136.common.utils.SysTools;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

/**
 * Spring singleton; every method works only on its arguments and the injected services, so calls
 * do not depend on each other's order.
 */
@Service
public class BpmUnitsService {
    @Autowired
    private UserInfoService userInfoService;
    @Autowired
    private UnitDeptService unitDeptService;
    @Autowired
    private UserLevelService userLevelService;
    /**
     * Looked up in executeBpmBusiness to find the connection type, link and credentials for a
     * business rule's data source.
     */
    @Autowired
    private SysDbSourceService sysDbSourceService;

    /**
     * Supplies the session user and account tied to an HTTP request, used wherever a value must
     * describe the person making the call.
     */
    @Autowired
    private AccountService accountService;

    /**
     * Application connection pool, used whenever a data source's type is "sys" instead of opening
     * a direct JDBC connection.
     */
    @Autowired
    private DataSource dataSource;


    /**
     * Returns the text for one macro field; modelJsonStr holds a "type" code and a "format"
     * pattern, and the format is read only for codes 1 to 3. Blank input, an unknown code or any
     * exception during a lookup all leave the result as an empty string, because each case assigns
     * returnStr only after all of its lookups succeed.
     */
    @SuppressWarnings("all")
    public String getXmacroVal(HttpServletRequest request, String modelJsonStr, Account account, BpmFlow bpmFlow, BpmList bpmList, BpmProcess bpmProcess, BpmRunProcess bpmRunProcess, Map<String, Object> formData) throws Exception {
        // Empty query objects: the cases that need them fill in the key fields and then replace
        // them with the service's result.
        UserInfo userInfo = new UserInfo();
        UnitDept unitDept = new UnitDept();
        UserLevel userLevel = new UserLevel();
        String returnStr = "";
        try {
            if (StringUtils.isNotBlank(modelJsonStr)) {
                JSONObject modelJson = JSONObject.parseObject(modelJsonStr);
                String type = modelJson.getString("type");
                String format = modelJson.getString("format");
                // A null "type" makes this switch throw, and the catch below turns that into an
                // empty result.
                switch (type) {
                    // Codes 1, 2 and 3 behave the same: each one formats the current time with the
                    // given pattern.
                    case "1":
                        returnStr = SysTools.getTime(format);
                        break;
                    case "2":
                        returnStr = SysTools.getTime(format);
                        break;
                    case "3":
                        returnStr = SysTools.getTime(format);
                        break;
                    case "4":
                        returnStr = bpmFlow.getFlowName();
                        break;
                    case "5":
                        returnStr = bpmList.getId() + "";
                        break;
                    case "6":
                        returnStr = bpmList.getRunId();
                        break;
                    case "7":
                        returnStr = bpmList.getFlowTitle();
                        break;
                    case "8":
                        returnStr = bpmList.getCreateUser();
                        break;
                    // Codes 9 to 11 describe the workflow's creator, found by the record's create
                    // user and org, and not the user making this call.
                    case "9":
                        userInfo.setAccountId(bpmList.getCreateUser());
                        userInfo.setOrgId(bpmList.getOrgId());
                        userInfo = userInfoService.selectOneUserInfo(userInfo);
                        returnStr = userInfo.getUserName();
                        break;
                    // Two lookups: the creator's user record supplies the dept id, and the dept
                    // record supplies the name.
                    case "10":
                        userInfo.setAccountId(bpmList.getCreateUser());
                        userInfo.setOrgId(bpmList.getOrgId());
                        userInfo = userInfoService.selectOneUserInfo(userInfo);
                        unitDept.setDeptId(userInfo.getDeptId());
                        unitDept.setOrgId(userInfo.getOrgId());
                        unitDept = unitDeptService.selectOneUnitDept(unitDept);
                        returnStr = unitDept.getDeptName();
                        break;
                    // The level is found through the user's lead-leave value, used as the level id
                    // within the same org.
                    case "11":
                        userInfo.setAccountId(bpmList.getCreateUser());
                        userInfo.setOrgId(bpmList.getOrgId());
                        userInfo = userInfoService.selectOneUserInfo(userInfo);
                        userLevel.setLevelId(userInfo.getLeadLeave());
                        userLevel.setOrgId(userInfo.getOrgId());
                        userLevel = userLevelService.selectOne(userLevel);
                        returnStr = userLevel.getLevelName();
                        break;
                    case "12":
                        returnStr = account.getAccountId();
                        break;
                    // Codes 13 to 16, 18, 24 and 25 use the session user behind the request; codes
                    // 12 and 19 to 23 use the account argument.
                    case "13":
                        userInfo = accountService.getRedisUserInfo(request);
                        returnStr = userInfo.getUserName();
                        break;
                    case "14":
                        userInfo = accountService.getRedisUserInfo(request);
                        unitDept.setDeptId(userInfo.getDeptId());
                        unitDept.setOrgId(userInfo.getOrgId());
                        unitDept = unitDeptService.selectOneUnitDept(unitDept);
                        returnStr = unitDept.getDeptName();
                        break;
                    case "15":
                        userInfo = accountService.getRedisUserInfo(request);
                        unitDept.setDeptId(userInfo.getDeptId());
                        unitDept.setOrgId(userInfo.getOrgId());
                        unitDept = unitDeptService.selectOneUnitDept(unitDept);
                        // The parent dept is the row whose dept id equals the current dept's
                        // org-leave id; for example, a parent "Office" and a dept "Sales" give
                        // "Office/Sales".
                        UnitDept parentUnitDept = new UnitDept();
                        parentUnitDept.setDeptId(unitDept.getOrgLeaveId());
                        parentUnitDept.setOrgId(userInfo.getOrgId());
                        parentUnitDept = unitDeptService.selectOneUnitDept(parentUnitDept);
                        returnStr = parentUnitDept.getDeptName() + "/" + unitDept.getDeptName();
                        break;
                    case "16":
                        userInfo = accountService.getRedisUserInfo(request);
                        userLevel.setLevelId(userInfo.getLeadLeave());
                        userLevel.setOrgId(userInfo.getOrgId());
                        userLevel = userLevelService.selectOne(userLevel);
                        returnStr = userLevel.getLevelName();
                        break;
                    case "17":
                        returnStr = SysTools.getIpAddress(request);
                        break;
                    // Client address of the request, as worked out by SysTools.
                    case "18":
                        userInfo = accountService.getRedisUserInfo(request);
                        // Name, a space, then today's date in a pattern whose year, month and day
                        // are marked with Chinese characters.
                        returnStr = userInfo.getUserName() + " " + SysTools.getTime("yyyy年MM月dd日");
                        break;
                    case "19":
                        userInfo.setAccountId(account.getAccountId());
                        userInfo.setOrgId(account.getOrgId());
                        userInfo = userInfoService.selectOneUserInfo(userInfo);
                        returnStr = userInfo.getUserName() + " " + SysTools.getTime("HH时mm分ss秒");
                        break;
                    // Same as code 19 but with both the date and the time appended.
                    case "20":
                        userInfo.setAccountId(account.getAccountId());
                        userInfo.setOrgId(account.getOrgId());
                        userInfo = userInfoService.selectOneUserInfo(userInfo);
                        returnStr = userInfo.getUserName() + " " + SysTools.getTime("yyyy年MM月dd日 HH时mm分ss秒");
                        break;
                    // Codes 21 to 23 mirror 18 to 20 but use the raw account id, so they need no
                    // user lookup.
                    case "21":
                        returnStr = account.getAccountId() + " " + SysTools.getTime("yyyy年MM月dd日");
                        break;
                    case "22":
                        returnStr = account.getAccountId() + " " + SysTools.getTime("HH时mm分ss秒");
                        break;
                    case "23":
                        returnStr = account.getAccountId() + " " + SysTools.getTime("yyyy年MM月dd日 HH时mm分ss秒");
                        break;
                    // The leader's name: the session user's lead id is looked up as an account id
                    // within the account's org.
                    case "24":
                        userInfo = accountService.getRedisUserInfo(request);
                        UserInfo userInfo2 = new UserInfo();
                        userInfo2.setAccountId(userInfo.getLeadId());
                        userInfo2.setOrgId(account.getOrgId());
                        userInfo2 = userInfoService.selectOneUserInfo(userInfo2);
                        returnStr = userInfo2.getUserName();
                        break;
                    // Returns the leader's id itself, without looking up a name.
                    case "25":
                        userInfo = accountService.getRedisUserInfo(request);
                        returnStr = userInfo.getLeadId();
                        break;
                }
            }
        } catch (Exception e) {
            // Errors are only printed; the caller receives whatever returnStr held, which is still
            // empty at this point.
            e.printStackTrace();
        }
        return returnStr;
    }

    /**
     * Builds a document number from the flow's rule for the session user. The rule first passes
     * through SysTools.getCode with the account, and then the bracket tokens are replaced. For
     * example, a rule "[D]-[U]" with dept "Sales" and user name "u1" gives "Sales-u1". Exceptions
     * are not caught here.
     */
    public String getDocNumByBpmFlow(HttpServletRequest request, BpmFlow bpmFlow) {
        // User, dept and level are all resolved before any replacement, so a failed lookup stops
        // the method before it builds a string.
        UserInfo userInfo = accountService.getRedisUserInfo(request);
        UnitDept unitDept = new UnitDept();
        unitDept.setOrgId(userInfo.getOrgId());
        unitDept.setDeptId(userInfo.getDeptId());
        unitDept = unitDeptService.selectOneUnitDept(unitDept);
        UserLevel userLevel = new UserLevel();
        userLevel.setOrgId(userInfo.getOrgId());
        userLevel.setLevelId(userInfo.getLeadLeave());
        userLevel = userLevelService.selectOne(userLevel);
        String docBpmRule = bpmFlow.getDocNumRule();
        Account account = accountService.getRedisAccount(request);
        // The account is read from the session separately from the user info above, and only
        // SysTools.getCode uses it.
        docBpmRule = SysTools.getCode(account, docBpmRule);
        String deptName = unitDept.getDeptName();
        String userLevelName = userLevel.getLevelName();
        String flowName = bpmFlow.getFlowName();
        String userName = userInfo.getUserName();
        // defaultString turns a null name into an empty string, so a missing value erases its
        // token instead of writing "null".
        docBpmRule = docBpmRule.replace("[U]", StringUtils.defaultString(userName));
        docBpmRule = docBpmRule.replace("[D]", StringUtils.defaultString(deptName));
        docBpmRule = docBpmRule.replace("[L]", StringUtils.defaultString(userLevelName));
        docBpmRule = docBpmRule.replace("[F]", StringUtils.defaultString(flowName));
        // The brackets are escaped because replaceAll takes a regex; every [T] becomes the current
        // date and time as yyyy-MM-dd HH:mm:ss.
        docBpmRule = docBpmRule.replaceAll("\\[T\\]", SysTools.getTime("yyyy-MM-dd HH:mm:ss"));
        return docBpmRule;
    }


    /**
     * Runs the given SQL on the chosen data source and returns the rows as an HTML table named
     * eName. The type string selects the connection: "sys" uses the pooled DataSource, while
     * "mysql", "oracle" and "mssql" load their JDBC driver by class name and connect with the
     * stored link, user name and password. Any other type returns an empty string.
     */
    public String getXsqlByBpmTableHtml(String eName, SysDbSource sysDbSource, String sql) {
        String returnHtmlString = "";
        try {
            // The type is compared with equals on the stored value, so a null type throws here and
            // the catch returns an empty string.
            if (sysDbSource.getDbSourceType().equals("sys")) {
                // try-with-resources closes the statement and then the connection; convertList
                // closes the result set itself.
                try (Connection connection = dataSource.getConnection();
                     PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                    ResultSet resultSet = preparedStatement.executeQuery();
                    List<Object> resList = convertList(resultSet);
                    returnHtmlString = getXsqlToTableHtml(resList, eName);
                }
            } else if (sysDbSource.getDbSourceType().equals("mysql")) {
                // Loading the driver class registers it with DriverManager before getConnection
                // looks for a driver that accepts the link.
                Class.forName("com.mysql.cj.jdbc.Driver");
                try (Connection connection = DriverManager.getConnection(sysDbSource.getDbLink(), sysDbSource.getDbUserName(), sysDbSource.getDbPassWord());
                     PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                    ResultSet resultSet = preparedStatement.executeQuery();
                    List<Object> resList = convertList(resultSet);
                    returnHtmlString = getXsqlToTableHtml(resList, eName);
                }
            } else if (sysDbSource.getDbSourceType().equals("oracle")) {
                Class.forName("oracle.jdbc.driver.OracleDriver");
                try (Connection connection = DriverManager.getConnection(sysDbSource.getDbLink(), sysDbSource.getDbUserName(), sysDbSource.getDbPassWord());
                     PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                    ResultSet resultSet = preparedStatement.executeQuery();
                    List<Object> resList = convertList(resultSet);
                    returnHtmlString = getXsqlToTableHtml(resList, eName);
                }
            } else if (sysDbSource.getDbSourceType().equals("mssql")) {
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
                try (Connection connection = DriverManager.getConnection(sysDbSource.getDbLink(), sysDbSource.getDbUserName(), sysDbSource.getDbPassWord());
                     PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                    ResultSet resultSet = preparedStatement.executeQuery();
                    List<Object> resList = convertList(resultSet);
                    returnHtmlString = getXsqlToTableHtml(resList, eName);
                }
            }
        } catch (Exception e) {
            // Any failure, whether in the driver, the connection, the SQL or the rendering, is
            // printed, and the method then returns what it had so far, normally the empty string.
            e.printStackTrace();
        }
        return returnHtmlString;
    }

    /**
     * Same connection choice as getXsqlByBpmTableHtml, but the rows are rendered as a select
     * element through getXsqlToSelectHtml.
     */
    public String getXsqlByBpmSelectHtml(String eName, SysDbSource sysDbSource, String sql) {
        String returnHtmlString = "";
        try {
            // The SQL must return columns labelled "vkey" and "val", since those are the only ones
            // the select renderer reads.
            if (sysDbSource.getDbSourceType().equals("sys")) {
                try (Connection connection = dataSource.getConnection();
                     PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                    ResultSet resultSet = preparedStatement.executeQuery();
                    List<Object> resList = convertList(resultSet);
                    returnHtmlString = getXsqlToSelectHtml(resList, eName);
                }
            } else if (sysDbSource.getDbSourceType().equals("mysql")) {
                Class.forName("com.mysql.cj.jdbc.Driver");
                try (Connection connection = DriverManager.getConnection(sysDbSource.getDbLink(), sysDbSource.getDbUserName(), sysDbSource.getDbPassWord());
                     PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                    ResultSet resultSet = preparedStatement.executeQuery();
                    List<Object> resList = convertList(resultSet);
                    returnHtmlString = getXsqlToSelectHtml(resList, eName);
                }
            } else if (sysDbSource.getDbSourceType().equals("oracle")) {
                Class.forName("oracle.jdbc.driver.OracleDriver");
                try (Connection connection = DriverManager.getConnection(sysDbSource.getDbLink(), sysDbSource.getDbUserName(), sysDbSource.getDbPassWord());
                     PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                    ResultSet resultSet = preparedStatement.executeQuery();
                    List<Object> resList = convertList(resultSet);
                    returnHtmlString = getXsqlToSelectHtml(resList, eName);
                }
            } else if (sysDbSource.getDbSourceType().equals("mssql")) {
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
                try (Connection connection = DriverManager.getConnection(sysDbSource.getDbLink(), sysDbSource.getDbUserName(), sysDbSource.getDbPassWord());
                     PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                    ResultSet resultSet = preparedStatement.executeQuery();
                    List<Object> resList = convertList(resultSet);
                    returnHtmlString = getXsqlToSelectHtml(resList, eName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnHtmlString;
    }

    /**
     * Copies a result set into a list whose first element is a String[] of column labels, followed
     * by one label-keyed map per row. Callers depend on this layout: index 0 is the header and
     * every later index is a row. On an SQLException the partial list is returned. The result set
     * is always closed.
     */
    public static List<Object> convertList(ResultSet rs) {
        List<Object> list = new ArrayList<Object>();
        try {
            ResultSetMetaData md = rs.getMetaData();//获取结果集元数据
            int columnCount = md.getColumnCount();//获取列的数量
            // Labels are taken with getColumnLabel, so SQL aliases become the keys; two columns
            // with the same label share one map key, and the later column's value wins.
            String[] rowDataHead = new String[columnCount];
            for (int i = 1; i <= columnCount; i++) {
                rowDataHead[i - 1] = md.getColumnLabel(i);
            }
            list.add(rowDataHead);
            while (rs.next()) {
                Map<String, Object> rowData = new HashMap<String, Object>();
                for (int i = 1; i <= columnCount; i++) {
                    // JDBC columns are 1-based, while the header array is 0-based, so it is filled
                    // at i - 1.
                    rowData.put(md.getColumnLabel(i), rs.getObject(i));
                }
                list.add(rowData);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                // The null check is there because the finally block also runs when an exception
                // comes before any use of rs.
                if (rs != null)
                    rs.close();//关闭资源
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Renders convertList output as a table: element 0 becomes the header row, and each later map
     * becomes a row whose cells follow the header order. Cell text is HTML-escaped, and a null
     * value shows as "null" because of String.valueOf. An empty list yields an empty table
     * element.
     */
    @SuppressWarnings("all")
    public String getXsqlToTableHtml(List<Object> resList, String eName) {
        String html = "<table xtype=\"xsql\" name=\"" + eName + "\" class=\"table table-hover table-striped table-bordered\">";
        String[] keyArr = null;
        for (int i = 0; i < resList.size(); i++) {
            Object map = resList.get(i);
            // The header must come first, because the row branch reads cells in keyArr order and
            // keyArr is set only here.
            if (i == 0) {
                keyArr = (String[]) map;
                String headTr = "<tr>";
                for (int j = 0; j < keyArr.length; j++) {
                    headTr += "<td>" + HtmlUtils.htmlEscape(keyArr[j]) + "</td>";
                }
                headTr += "</tr>";
                html += headTr;
            } else {
                Map<String, Object> vmap = (Map<String, Object>) map;
                html += "<tr>";
                for (int k = 0; k < keyArr.length; k++) {
                    html += "<td>" + HtmlUtils.htmlEscape(String.valueOf(vmap.get(keyArr[k]))) + "</td>";
                }
                html += "</tr>";
            }
        }
        html += "</table>";
        return html;
    }

    /**
     * Renders convertList output as a select element: the header at index 0 is skipped, and each
     * row becomes one option. The value comes from "vkey" and the text from "val", so a row
     * without these columns gives an option showing "null".
     */
    public String getXsqlToSelectHtml(List<Object> resList, String eName) {
        String html = "<select xtype=\"xsqlselect\" name=\"" + eName + "\" class=\"form-control\">";
        for (int i = 0; i < resList.size(); i++) {
            Object map = resList.get(i);
            if (i != 0) {
                Map<String, Object> vmap = (Map<String, Object>) map;
                html += "<option value=\"" + HtmlUtils.htmlEscape(String.valueOf(vmap.get("vkey"))) + "\">" + HtmlUtils.htmlEscape(String.valueOf(vmap.get("val"))) + "</option>";
            }
        }
        html += "</select>";
        return html;
    }

    // 值放入单引号内前将其中的反斜杠和单引号转义
    private static String escapeSqlValue(Object value) {
        // For example, O'Brien becomes O''Brien and a\b becomes a\\b; a null value becomes the
        // text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Fills brace tokens in a SQL template with quoted, escaped literals and returns the text. For
     * example, "where org_id={ORG_ID}" with org id 7 becomes "where org_id='7'". Tokens it does
     * not recognise stay in the text unchanged.
     */
    @SuppressWarnings("all")
    public String getSql(UserInfo userInfo, BpmList bpmList, Map<String, Object> formData, String sql) {
        List<String> paramList = new ArrayList<>();
        // The lookbehind and lookahead capture only the text between the braces, and .+? stops at
        // the first closing brace; the loop then adds the braces back to get the full token.
        Pattern pattern = Pattern.compile("(?<=\\{)(.+?)(?=\\})");
        Matcher matcher = pattern.matcher(sql);
        while (matcher.find()) {
            paramList.add("{" + matcher.group() + "}");
        }
        // The HashSet removes duplicate tokens, which is enough because String.replace below
        // replaces every occurrence at once; the set leaves the processing order unspecified.
        HashSet<String> paramSet = new HashSet<String>(paramList);
        paramList.clear();
        paramList.addAll(paramSet);
        for (int i = 0; i < paramList.size(); i++) {
            if (paramList.get(i).startsWith("{FORM_DATA_")) {
                // "{FORM_DATA_3}" splits on "_" into "{FORM", "DATA" and "3}", and dropping the
                // last character of "3}" gives the key "DATA_3". Only the part after the second
                // underscore is kept, so the field name must contain no underscore.
                String key = paramList.get(i).split("_")[2];
                key = "DATA_" + key.substring(0, key.length() - 1);
                // A form key that is absent gives null, which becomes the quoted text 'null'
                // rather than SQL NULL.
                sql = sql.replace(paramList.get(i), "'" + escapeSqlValue(formData.get(key)) + "'");
            } else if (paramList.get(i).equals("{ORG_ID}")) {
                sql = sql.replace(paramList.get(i), "'" + escapeSqlValue(userInfo.getOrgId()) + "'");
            } else if (paramList.get(i).equals("{ACCOUNT_ID}")) {
                sql = sql.replace(paramList.get(i), "'" + escapeSqlValue(userInfo.getAccountId()) + "'");
            } else if (paramList.get(i).equals("{DEPT_ID}")) {
                sql = sql.replace(paramList.get(i), "'" + escapeSqlValue(userInfo.getDeptId()) + "'");
            } else if (paramList.get(i).equals("{RUN_ID}")) {
                sql = sql.replace(paramList.get(i), "'" + escapeSqlValue(bpmList.getId()) + "'");
            } else if (paramList.get(i).equals("{BPM_RUN_ID}")) {
                sql = sql.replace(paramList.get(i), "'" + escapeSqlValue(bpmList.getRunId()) + "'");
            } else if (paramList.get(i).equals("{BPM_CREATE_TIME}")) {
                sql = sql.replace(paramList.get(i), "'" + escapeSqlValue(bpmList.getCreateTime()) + "'");
            } else if (paramList.get(i).equals("{BPM_CREATE_USER}")) {
                sql = sql.replace(paramList.get(i), "'" + escapeSqlValue(bpmList.getCreateUser()) + "'");
            } else if (paramList.get(i).equals("{BPM_ATTACH}")) {
                // {BPM_ATTACH} is handled only here; getSqlByBusiness leaves it unreplaced.
                sql = sql.replace(paramList.get(i), "'" + escapeSqlValue(bpmList.getAttach()) + "'");
            }
        }
        return sql;
    }

    /**
     * Same token filling as getSql, applied to the business rule's stored SQL, except that
     * {BPM_ATTACH} is not recognised and stays as written.
     */
    @SuppressWarnings("all")
    public String getSqlByBusiness(UserInfo userInfo, BpmList bpmList, Map<String, Object> formData, BpmBusiness bpmBusiness) {
        String sql = bpmBusiness.getSqlStr();
        List<String> paramList = new ArrayList<>();
        Pattern pattern = Pattern.compile("(?<=\\{)(.+?)(?=\\})");
        Matcher matcher = pattern.matcher(sql);
        while (matcher.find()) {
            paramList.add("{" + matcher.group() + "}");
        }
        HashSet<String> paramSet = new HashSet<String>(paramList);
        paramList.clear();
        paramList.addAll(paramSet);
        for (int i = 0; i < paramList.size(); i++) {
            if (paramList.get(i).startsWith("{FORM_DATA_")) {
                String key = paramList.get(i).split("_")[2];
                key = "DATA_" + key.substring(0, key.length() - 1);
                sql = sql.replace(paramList.get(i), "'" + escapeSqlValue(formData.get(key)) + "'");
            } else if (paramList.get(i).equals("{ORG_ID}")) {
                sql = sql.replace(paramList.get(i), "'" + escapeSqlValue(userInfo.getOrgId()) + "'");
            } else if (paramList.get(i).equals("{ACCOUNT_ID}")) {
                sql = sql.replace(paramList.get(i), "'" + escapeSqlValue(userInfo.getAccountId()) + "'");
            } else if (paramList.get(i).equals("{DEPT_ID}")) {
                sql = sql.replace(paramList.get(i), "'" + escapeSqlValue(userInfo.getDeptId()) + "'");
            } else if (paramList.get(i).equals("{RUN_ID}")) {
                sql = sql.replace(paramList.get(i), "'" + escapeSqlValue(bpmList.getId()) + "'");
            } else if (paramList.get(i).equals("{BPM_RUN_ID}")) {
                sql = sql.replace(paramList.get(i), "'" + escapeSqlValue(bpmList.getRunId()) + "'");
            } else if (paramList.get(i).equals("{BPM_CREATE_TIME}")) {
                sql = sql.replace(paramList.get(i), "'" + escapeSqlValue(bpmList.getCreateTime()) + "'");
            } else if (paramList.get(i).equals("{BPM_CREATE_USER}")) {
                sql = sql.replace(paramList.get(i), "'" + escapeSqlValue(bpmList.getCreateUser()) + "'");
            }
        }
        return sql;
    }

    /**
     * Turns the business SQL into a PreparedStatement: each recognised token becomes a "?" and its
     * value is bound as a string, so values never enter the SQL text. Tokens are not deduplicated
     * here, so a token used twice binds twice. For example, "update t set a={ORG_ID} where
     * id={RUN_ID}" becomes "update t set a=? where id=?" with the values [orgId, id].
     */
    private PreparedStatement prepareBusinessStatement(Connection connection, UserInfo userInfo, BpmList bpmList, Map<String, Object> formData, BpmBusiness bpmBusiness) throws SQLException {
        List<String> values = new ArrayList<>();
        StringBuffer sql = new StringBuffer();
        // Unlike getSql, this pattern matches the braces too, so appendReplacement swaps out the
        // whole token.
        Matcher matcher = Pattern.compile("\\{(.+?)\\}").matcher(bpmBusiness.getSqlStr());
        while (matcher.find()) {
            String param = matcher.group();
            Object value;
            // The form key is derived as in getSql: "{FORM_DATA_3}" reads "DATA_3".
            if (param.startsWith("{FORM_DATA_")) {
                String key = param.split("_")[2];
                value = formData.get("DATA_" + key.substring(0, key.length() - 1));
            } else if (param.equals("{ORG_ID}")) {
                value = userInfo.getOrgId();
            } else if (param.equals("{ACCOUNT_ID}")) {
                value = userInfo.getAccountId();
            } else if (param.equals("{DEPT_ID}")) {
                value = userInfo.getDeptId();
            } else if (param.equals("{RUN_ID}")) {
                value = bpmList.getId();
            } else if (param.equals("{BPM_RUN_ID}")) {
                value = bpmList.getRunId();
            } else if (param.equals("{BPM_CREATE_TIME}")) {
                value = bpmList.getCreateTime();
            } else if (param.equals("{BPM_CREATE_USER}")) {
                value = bpmList.getCreateUser();
            } else {
                // quoteReplacement is needed because appendReplacement treats $ and \ in its
                // replacement as group references and escapes; an unknown token is written back
                // exactly as found and gets no parameter.
                matcher.appendReplacement(sql, Matcher.quoteReplacement(param));
                continue;
            }
            // values is kept in match order, so the list index plus one equals the position of the
            // matching "?"; a null value stays null so that setString binds SQL NULL.
            values.add(value == null ? null : String.valueOf(value));
            // Tokens must not sit inside quotes in the template, because a quoted '?' is a literal
            // and not a parameter, which would leave more values than placeholders.
            matcher.appendReplacement(sql, "?");
        }
        // appendTail copies the text after the last token; without it the end of the statement
        // would be lost.
        matcher.appendTail(sql);
        PreparedStatement preparedStatement = connection.prepareStatement(sql.toString());
        for (int i = 0; i < values.size(); i++) {
            preparedStatement.setString(i + 1, values.get(i));
        }
        return preparedStatement;
    }

    /**
     * Runs the business rule's SQL as an update on the data source named by the rule's org and
     * data source id. The connection is chosen by type as in the query methods, and an
     * unrecognised type does nothing. Exceptions are thrown to the caller instead of being
     * printed.
     */
    public void executeBpmBusiness(UserInfo userInfo, BpmList bpmList, Map<String, Object> formData, BpmBusiness bpmBusiness) throws SQLException, ClassNotFoundException {
        SysDbSource sysDbSource = new SysDbSource();
        sysDbSource.setOrgId(bpmBusiness.getOrgId());
        sysDbSource.setDbSourceId(bpmBusiness.getDbSourceId());
        // The looked-up record replaces the query object; it holds the type, link and credentials
        // that the branches below use.
        sysDbSource = sysDbSourceService.selectOne(sysDbSource);
        // The statement is declared after the connection, so try-with-resources closes the
        // statement first and then the connection, even when the update fails.
        if (sysDbSource.getDbSourceType().equals("sys")) {
            try (Connection connection = dataSource.getConnection();
                 PreparedStatement preparedStatement = prepareBusinessStatement(connection, userInfo, bpmList, formData, bpmBusiness)) {
                preparedStatement.executeUpdate();
            }
        } else if (sysDbSource.getDbSourceType().equals("mysql")) {
            // Registers the MySQL driver before DriverManager tries the stored link; a missing
            // driver throws ClassNotFoundException to the caller.
            Class.forName("com.mysql.cj.jdbc.Driver");
            try (Connection connection = DriverManager.getConnection(sysDbSource.getDbLink(), sysDbSource.getDbUserName(), sysDbSource.getDbPassWord());
                 PreparedStatement preparedStatement = prepareBusinessStatement(connection, userInfo, bpmList, formData, bpmBusiness)) {
                preparedStatement.executeUpdate();
            }
        } else if (sysDbSource.getDbSourceType().equals("oracle")) {
            Class.forName("oracle.jdbc.driver.OracleDriver");
            try (Connection connection = DriverManager.getConnection(sysDbSource.getDbLink(), sysDbSource.getDbUserName(), sysDbSource.getDbPassWord());
                 PreparedStatement preparedStatement = prepareBusinessStatement(connection, userInfo, bpmList, formData, bpmBusiness)) {
                preparedStatement.executeUpdate();
            }
        } else if (sysDbSource.getDbSourceType().equals("mssql")) {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            try (Connection connection = DriverManager.getConnection(sysDbSource.getDbLink(), sysDbSource.getDbUserName(), sysDbSource.getDbPassWord());
                 PreparedStatement preparedStatement = prepareBusinessStatement(connection, userInfo, bpmList, formData, bpmBusiness)) {
                preparedStatement.executeUpdate();
            }
        }
    }
}
