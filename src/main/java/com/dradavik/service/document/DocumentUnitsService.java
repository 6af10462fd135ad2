/*
 * Resolves form macros, document numbers and SQL-driven form widgets for the document workflow.
 * getXmacroVal maps a JSON macro's type code to a value taken from the flow, the document record,
 * the running account or the session user. getDocNumByDocumentFlow fills placeholder tokens in a
 * flow's numbering rule, and getSql substitutes brace tokens in a SQL string with user, document
 * and form values. The two getXsql…Html methods run a query against the built-in pool or an
 * external MySQL, Oracle or SQL Server source, pass the rows through convertList, and render them
 * as an HTML table or select. convertList fixes the shape both renderers rely on: a header array
 * first, then one map per row.
 */
package com.dradavik.service.document;

import com.alibaba.fastjson.JSONObject;
import com.dradavik.bean.account.Account;
import com.dradavik.bean.account.UnitDept;
import com.dradavik.bean.account.UserInfo;
import com.dradavik.bean.account.UserLevel;
import com.dradavik.bean.document.DocumentFlow;
import com.dradavik.bean.document.DocumentList;
import com.dradavik.bean.document.DocumentProcess;
import com.dradavik.bean.document.DocumentRunProcess;
import com.dradavik.bean.sys.SysDbSource;
import com.dradavik.service.account.AccountService;
import com.dradavik.service.account.UnitDeptService;
import com.dradavik.service.account.UserInfoService;
import com.dradavik.service.account.UserLevelService;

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
 * Holds no per-call state in fields; every method builds fresh lookup objects, so the injected
 * services are the only shared members.
 */
@Service
public class DocumentUnitsService {
    @Autowired
    private UserInfoService userInfoService;
    @Autowired
    private UnitDeptService unitDeptService;
    @Autowired
    private UserLevelService userLevelService;
    /**
     * Pooled connection source used only when a data source's type is "sys"; the other types open
     * their own JDBC connection from the stored link and credentials.
     */
    @Autowired
    private DataSource dataSource;
    @Autowired
    private AccountService accountService;

    /**
     * Parses the macro JSON, reads its "type" code and, for the time codes, its "format", then
     * computes one string; documentProcess, documentRunProcess and formData are not read by any
     * branch.
     */
    public String getXmacroVal(HttpServletRequest request, String modelJsonStr, Account account, DocumentFlow documentFlow, DocumentList documentList, DocumentProcess documentProcess, DocumentRunProcess documentRunProcess, Map<String, Object> formData) throws Exception {
        // Fresh query-by-example objects: a branch sets their key fields, passes them to a service
        // lookup and replaces them with the returned record.
        UserInfo userInfo = new UserInfo();
        UnitDept unitDept = new UnitDept();
        UserLevel userLevel = new UserLevel();
        // Stays empty for a blank macro, an unknown type code, or any exception thrown while
        // resolving.
        String returnStr = "";
        try {
            if (StringUtils.isNotBlank(modelJsonStr)) {
                JSONObject modelJson = JSONObject.parseObject(modelJsonStr);
                String type = modelJson.getString("type");
                String format = modelJson.getString("format");
                // A JSON without "type" gives a null string here, and switching on null throws a
                // NullPointerException, which the catch below turns into an empty result.
                switch (type) {
                    // Codes 1 to 3 run the same call; only the supplied format decides whether a
                    // full time, a year or a date comes back.
                    case "1"://按格式返回获取当前时间
                        returnStr = SysTools.getTime(format);
                        break;
                    case "2"://获取当前年
                        returnStr = SysTools.getTime(format);
                        break;
                    case "3"://获取当前日期
                        returnStr = SysTools.getTime(format);
                        break;
                    case "4"://获取流程名称
                        returnStr = documentFlow.getFlowName();
                        break;
                    case "5"://获取流程ID
                        // Despite the comment, this returns the document record's id, not the
                        // flow's; concatenating with "" converts it to text.
                        returnStr = documentList.getId() + "";
                        break;
                    case "6"://获取流程实例ID
                        returnStr = documentList.getRunId();
                        break;
                    case "7"://获取流程标题
                        returnStr = documentList.getFlowTitle();
                        break;
                    case "8"://获取起草人ID
                        returnStr = documentList.getCreateUser();
                        break;
                    case "9"://获取起草人姓名
                        // Codes 9 to 11 resolve the drafter, the document's createUser within the
                        // document's orgId, which may differ from whoever is running the step now.
                        userInfo.setAccountId(documentList.getCreateUser());
                        userInfo.setOrgId(documentList.getOrgId());
                        userInfo = userInfoService.selectOneUserInfo(userInfo);
                        returnStr = userInfo.getUserName();
                        break;
                    case "10": //获取起草人部门NAME
                        userInfo.setAccountId(documentList.getCreateUser());
                        userInfo.setOrgId(documentList.getOrgId());
                        userInfo = userInfoService.selectOneUserInfo(userInfo);
                        unitDept.setDeptId(userInfo.getDeptId());
                        unitDept.setOrgId(userInfo.getOrgId());
                        unitDept = unitDeptService.selectOneUnitDept(unitDept);
                        returnStr = unitDept.getDeptName();
                        break;
                    case "11": // 获取起草人官职NAME
                        userInfo.setAccountId(documentList.getCreateUser());
                        userInfo.setOrgId(documentList.getOrgId());
                        userInfo = userInfoService.selectOneUserInfo(userInfo);
                        // The user's leadLeave value is used as the level id when looking up the
                        // rank name.
                        userLevel.setLevelId(userInfo.getLeadLeave());
                        userLevel.setOrgId(userInfo.getOrgId());
                        userLevel = userLevelService.selectOne(userLevel);
                        returnStr = userLevel.getLevelName();
                        break;
                    case "12"://获取当前运行的流程帐号
                        // Uses the account passed by the caller, with no database or session
                        // lookup.
                        returnStr = account.getAccountId();
                        break;
                    case "13"://获取当前运行的流程用户NAME
                        // Codes 13 to 16, 18, 24 and 25 read the current user from the request's
                        // session via accountService rather than from the account argument.
                        userInfo = accountService.getRedisUserInfo(request);
                        returnStr = userInfo.getUserName();
                        break;
                    case "14"://获取当前运行的流程部门NAME
                        userInfo = accountService.getRedisUserInfo(request);
                        unitDept.setDeptId(userInfo.getDeptId());
                        unitDept.setOrgId(userInfo.getOrgId());
                        unitDept = unitDeptService.selectOneUnitDept(unitDept);
                        returnStr = unitDept.getDeptName();
                        break;
                    case "15": //获取当前运行流程的所在部门的父级部门NAME/所在部门NAME
                        userInfo = accountService.getRedisUserInfo(request);
                        unitDept.setDeptId(userInfo.getDeptId());
                        unitDept.setOrgId(userInfo.getOrgId());
                        unitDept = unitDeptService.selectOneUnitDept(unitDept);
                        UnitDept parentUnitDept = new UnitDept();
                        // The parent is found through the department's orgLeaveId; for a
                        // department "Payroll" whose parent is "Finance" the result is
                        // "Finance/Payroll". If either lookup returns nothing, the exception
                        // yields "".
                        parentUnitDept.setDeptId(unitDept.getOrgLeaveId());
                        parentUnitDept.setOrgId(userInfo.getOrgId());
                        parentUnitDept = unitDeptService.selectOneUnitDept(parentUnitDept);
                        returnStr = parentUnitDept.getDeptName()+"/"+unitDept.getDeptName();
                        break;
                    case "16"://获取当前运行的流程的用户职务NAME
                        userInfo = accountService.getRedisUserInfo(request);
                        userLevel.setLevelId(userInfo.getLeadLeave());
                        userLevel.setOrgId(userInfo.getOrgId());
                        userLevel = userLevelService.selectOne(userLevel);
                        returnStr = userLevel.getLevelName();
                        break;
                    case "17"://获取当前运行流程的IP地址
                        returnStr = SysTools.getIpAddress(request);
                        break;
                    case "18"://获取当前运行流程的用户签名（姓名+日期）
                        userInfo = accountService.getRedisUserInfo(request);
                        // Appends the current date in the year-month-day pattern after a space,
                        // giving the user name followed by the formatted date.
                        returnStr = userInfo.getUserName()+" "+SysTools.getTime("yyyy年MM月dd日");
                        break;
                    case "19"://获取当前运行流程的用户签名（姓名+时间）
                        // Codes 19 and 20 load the user by the account's id and orgId instead of
                        // the session, so they follow the caller's account argument.
                        userInfo.setAccountId(account.getAccountId());
                        userInfo.setOrgId(account.getOrgId());
                        userInfo = userInfoService.selectOneUserInfo(userInfo);
                        returnStr = userInfo.getUserName()+" "+SysTools.getTime("HH时mm分ss秒");
                        break;
                    case "20"://获取当前运行流程的用户签名（姓名+日期时间）
                        userInfo.setAccountId(account.getAccountId());
                        userInfo.setOrgId(account.getOrgId());
                        userInfo = userInfoService.selectOneUserInfo(userInfo);
                        returnStr = userInfo.getUserName()+" "+SysTools.getTime("yyyy年MM月dd日 HH时mm分ss秒");
                        break;
                    case "21"://获取当前运行流程的用户签名（账号+日期）
                        // Codes 21 to 23 sign with the raw account id instead of a name and need
                        // no lookup.
                        returnStr = account.getAccountId()+" "+SysTools.getTime("yyyy年MM月dd日");
                        break;
                    case "22"://获取当前运行流程的用户签名（账号+时间）
                        returnStr = account.getAccountId()+" "+SysTools.getTime("HH时mm分ss秒");
                        break;
                    case "23"://获取当前运行流程的用户签名（账号+日期时间）
                        returnStr = account.getAccountId()+" "+SysTools.getTime("yyyy年MM月dd日 HH时mm分ss秒");
                        break;
                    case "24"://获取当前运行流程的直属领导NAME
                        userInfo = accountService.getRedisUserInfo(request);
                        UserInfo userInfo2=new UserInfo();
                        // The leader's account id comes from the session user, but the
                        // organisation comes from the account argument.
                        userInfo2.setAccountId(userInfo.getLeadId());
                        userInfo2.setOrgId(account.getOrgId());
                        userInfo2=userInfoService.selectOneUserInfo(userInfo2);
                        returnStr = userInfo2.getUserName();
                        break;
                    case "25"://获取当前运行流程的直属领导ID
                        userInfo = accountService.getRedisUserInfo(request);
                        returnStr = userInfo.getLeadId();
                        break;
                    // Unknown codes fall through and leave the empty default.
                    default:
                        break;
                }
            }

        } catch (Exception e) {
            // The exception is printed and swallowed, so callers only see an empty string and
            // cannot tell failure from an empty value.
            e.printStackTrace();
        }
        return returnStr;
    }


    /**
     * Builds a document number for the current session user from the flow's numbering rule; there
     * is no catch, so a failed lookup or a null rule propagates to the caller.
     */
    public String getDocNumByDocumentFlow(HttpServletRequest request, DocumentFlow documentFlow) {
        UserInfo userInfo = accountService.getRedisUserInfo(request);
        UnitDept unitDept = new UnitDept();
        unitDept.setOrgId(userInfo.getOrgId());
        unitDept.setDeptId(userInfo.getDeptId());
        unitDept = unitDeptService.selectOneUnitDept(unitDept);

        UserLevel userLevel = new UserLevel();
        userLevel.setOrgId(userInfo.getOrgId());
        userLevel.setLevelId(userInfo.getLeadLeave());
        userLevel = userLevelService.selectOne(userLevel);

        // The raw rule is first passed through SysTools.getCode with the account; the bracket
        // tokens below are replaced in what that call returns.
        String docDocumentRule = documentFlow.getDocNumRule();
        Account account = accountService.getRedisAccount(request);
        docDocumentRule = SysTools.getCode(account, docDocumentRule);


        String deptName = unitDept.getDeptName();
        String userLevelName = userLevel.getLevelName();
        String flowName = documentFlow.getFlowName();
        String userName = userInfo.getUserName();
        // Each replace swaps every occurrence literally, and defaultString turns a null name into
        // "", so a missing department leaves no "null" text; rule "[D]-[F]" with department
        // "Sales" and flow "Contract" becomes "Sales-Contract".
        docDocumentRule = docDocumentRule.replace("[U]", StringUtils.defaultString(userName));
        docDocumentRule = docDocumentRule.replace("[D]", StringUtils.defaultString(deptName));
        docDocumentRule = docDocumentRule.replace("[L]", StringUtils.defaultString(userLevelName));
        docDocumentRule = docDocumentRule.replace("[F]", StringUtils.defaultString(flowName));
        // replaceAll takes a regex, so the brackets are escaped; every [T] becomes the current
        // time, and the formatted text holds no "$" or "\\" that the replacement would interpret.
        docDocumentRule = docDocumentRule.replaceAll("\\[T\\]", SysTools.getTime("yyyy-MM-dd HH:mm:ss"));
        return docDocumentRule;
    }


    /**
     * Runs a query on the chosen data source and renders the rows as an HTML table named eName;
     * any failure, or a source type other than sys, mysql, oracle or mssql, returns "".
     */
    public String getXsqlByDocumentTableHtml(String eName, SysDbSource sysDbSource, String sql) {
        String returnHtmlString = "";
        try {
            // A null source type throws here and is caught, giving "".
            if (sysDbSource.getDbSourceType().equals("sys")) {
                // try-with-resources closes the statement and then the connection; the result set
                // itself is closed inside convertList.
                try (Connection connection = dataSource.getConnection();
                     PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                    ResultSet resultSet = preparedStatement.executeQuery();
                    List<Object> resList = convertList(resultSet);
                    returnHtmlString = getXsqlToTableHtml(resList, eName);
                }
            } else if (sysDbSource.getDbSourceType().equals("mysql")) {
                // Loads the driver class by name; if it is not on the classpath the
                // ClassNotFoundException is caught and "" is returned.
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
            e.printStackTrace();
        }
        return returnHtmlString;
    }


    /**
     * Same source dispatch as the table method, but renders the rows as a select element named
     * eName.
     */
    public String getXsqlByDocumentSelectHtml(String eName, SysDbSource sysDbSource, String sql) {
        String returnHtmlString = "";
        try {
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
     * Turns a result set into a list whose element 0 is a String array of column labels and each
     * later element is a map of label to value for one row; the result set is always closed before
     * returning.
     */
    public static List<Object> convertList(ResultSet rs) {
        List<Object> list = new ArrayList<>();
        try {
            ResultSetMetaData md = rs.getMetaData(); //得到结果集(rs)的结构信息，比如字段数、字段名等

            int columnCount = md.getColumnCount(); //返回此 ResultSet 对象中的列数
            String[] rowDataHead = new String[columnCount];
            // JDBC columns are numbered from 1, so label i goes into array slot i - 1.
            for (int i = 1; i <= columnCount; i++) {
                rowDataHead[i - 1] = md.getColumnLabel(i);
            }
            // The header is added before any row is read, so an empty result still yields a list
            // of size 1.
            list.add(rowDataHead);
            while (rs.next()) { //将ResultSet的光标向下移动一行
                Map<String, Object> rowData = new HashMap<>();
                for (int i = 1; i <= columnCount; i++) {
                    // getColumnLabel returns aliases where given; two columns with the same label
                    // collapse into one map key, the later value winning.
                    rowData.put(md.getColumnLabel(i), rs.getObject(i));
                }
                list.add(rowData);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Renders the convertList shape as a table: the header array becomes the first row and each
     * map becomes a row in header order.
     */
    public String getXsqlToTableHtml(List<Object> resList, String eName) {
        String html = "<table xtype=\"xsql\" name=\"" + eName + "\" class=\"table table-hover table-striped table-bordered\">";
        String[] keyArr = null;
        for (int i = 0; i < resList.size(); i++) {
            Object map = resList.get(i);
            if (i == 0) {
                // Element 0 must be the String array from convertList; anything else throws
                // ClassCastException. It is always assigned before any row branch runs, because
                // rows start at index 1.
                keyArr = (String[]) map;
                String headTr = "<tr>";
                for (int j = 0; j < keyArr.length; j++) {
                    headTr = headTr + "<td>" + HtmlUtils.htmlEscape(keyArr[j]) + "</td>";
                }
                headTr = headTr + "</tr>";
                html = html + headTr;
            } else {
                Map<String, Object> vmap = (Map<String, Object>) map;
                html = html + "<tr>";
                for (int k = 0; k < keyArr.length; k++) {
                    // Cell text is escaped; a null column value is rendered by String.valueOf as
                    // the text "null".
                    html = html + "<td>" + HtmlUtils.htmlEscape(String.valueOf(vmap.get(keyArr[k]))) + "</td>";
                }
                html = html + "</tr>";
            }
        }
        html = html + "</table>";
        return html;
    }

    /**
     * Renders rows as options, skipping the header; the query must label its columns exactly
     * "vkey" and "val".
     */
    public String getXsqlToSelectHtml(List<Object> resList, String eName) {
        String html = "<select xtype=\"xsqlselect\" name=\"" + eName + "\" class=\"form-control\">";
        for (int i = 0; i < resList.size(); i++) {
            Object map = resList.get(i);
            if (i != 0) {
                Map<String, Object> vmap = (Map<String, Object>) map;
                // Map lookup is case-sensitive, so a label differing only in case misses and the
                // option shows "null"; value and text are both escaped.
                html = html + "<option value=\"" + HtmlUtils.htmlEscape(String.valueOf(vmap.get("vkey"))) + "\">" + HtmlUtils.htmlEscape(String.valueOf(vmap.get("val"))) + "</option>";
            }
        }
        html = html + "</select>";
        return html;
    }

    /**
     * Replaces brace tokens in a SQL string with quoted values from the form data, the user and
     * the document, and returns the new text.
     */
    public String getSql(UserInfo userInfo, DocumentList documentList, Map<String, Object> formData, String sql) {
        List<String> paramList = new ArrayList<String>();
        // The lookarounds capture only the text between braces, lazily, so "{ORG_ID} and
        // {FORM_DATA_3}" yields "ORG_ID" and "FORM_DATA_3", and the braces are added back below.
        Pattern pattern = Pattern.compile("(?<=\\{)(.+?)(?=\\})");
        Matcher matcher = pattern.matcher(sql);
        while (matcher.find()) {
            paramList.add("{" + matcher.group() + "}");
        }
        // The set removes repeated tokens; losing their order is harmless because each
        // String.replace swaps every occurrence at once.
        HashSet<String> paramSet = new HashSet<String>(paramList);
        paramList.clear();
        paramList.addAll(paramSet);
        for (int i = 0; i < paramList.size(); i++) {
            if (paramList.get(i).startsWith("{FORM_DATA_")) {
                // For "{FORM_DATA_12}" the split gives "{FORM", "DATA", "12}"; dropping the
                // trailing brace makes the key "DATA_12". Only that third segment is kept, so the
                // name after FORM_DATA_ must contain no underscore.
                String key = paramList.get(i).split("_")[2];
                key = "DATA_" + key.substring(0, key.length() - 1);
                // form values come from the user, so backslashes and quotes are escaped to keep them inside the literal
                sql = sql.replace(paramList.get(i), "'" + String.valueOf(formData.get(key)).replace("\\", "\\\\").replace("'", "''") + "'");
            } else if (paramList.get(i).equals("{ORG_ID}")) {
                // User-based tokens are wrapped in single quotes so the value is inserted as a
                // string literal.
                sql = sql.replace(paramList.get(i), "'" + userInfo.getOrgId() + "'");
            } else if (paramList.get(i).equals("{ACCOUNT_ID}")) {
                sql = sql.replace(paramList.get(i), "'" + userInfo.getAccountId() + "'");
            } else if (paramList.get(i).equals("{DEPT_ID}")) {
                sql = sql.replace(paramList.get(i), "'" + userInfo.getDeptId() + "'");
            } else if (paramList.get(i).equals("{RUN_ID}")) {
                // {RUN_ID} takes the document record's id while {BPM_RUN_ID} takes its runId
                // value.
                sql = sql.replace(paramList.get(i), "'" + documentList.getId() + "'");
            } else if (paramList.get(i).equals("{BPM_RUN_ID}")) {
                sql = sql.replace(paramList.get(i), "'" + documentList.getRunId() + "'");
            }
        }
        // Tokens matching none of the branches stay in the SQL unchanged.
        return sql;
    }
}
