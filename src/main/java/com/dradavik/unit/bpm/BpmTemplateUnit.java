/*
 * Turns form-designer HTML into element descriptors, and turns those descriptors into mobile
 * markup and MySQL column clauses. getBpmElement and getBpmMobileElement parse stored form HTML
 * with Jsoup and read each element that carries an xtype attribute into a BpmTableBean.
 * getBpmMobileHtmlCode renders such beans as form-group blocks, which getBpmMobileElement can
 * parse again. The create and alter methods turn the beans, or child-table JSON arrays with
 * childName and childTitle keys, into comma-separated column clauses. They check existing column
 * metadata maps (keys columnName, remark, dataType) so that only missing columns or changed
 * comments are emitted, and the clauses they build pass names and comments through quoteColumn and
 * quoteComment.
 */
package com.dradavik.unit.bpm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dradavik.bean.bpm.BpmForm;
import com.dradavik.bean.bpm.BpmProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.core136.common.SysRunConfig;
import org.core136.common.utils.StrTools;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Holds no fields; each method works only from its arguments and, where it branches by database,
 * from SysRunConfig.getDbType().
 */
public class BpmTemplateUnit {

    /**
     * Makes a value fit inside a single-quoted MySQL COMMENT literal by doubling backslashes and
     * then doubling each single quote, so it's a\b becomes it''s a\\b. A null title stays null
     * through StringUtils.replace and is then concatenated as the text null.
     */
    private static String quoteComment(String value) {
        return StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "''");
    }

    /**
     * Wraps an identifier in backticks and doubles any backtick inside it, so a`b becomes `a``b`
     * and cannot end the quoting early.
     */
    private static String quoteColumn(String name) {
        return "`" + StringUtils.replace(name, "`", "``") + "`";
    }

    /**
     * 将html转换为移动端的html便签
     *
     * @param eList
     * @return
     */
    public String getBpmMobileHtmlCode(List<BpmTableBean> eList) {
        // Joins the markup of each element in list order; an element whose xType is not recognised
        // adds an empty string, and an empty list yields "".
        String mobileHtmlCode = "";
        for (int i = 0; i < eList.size(); i++) {
            mobileHtmlCode += this.getBpmMobileHtmlElement(eList.get(i));
        }
        return mobileHtmlCode;
    }

    /**
     * 获取手机端HTML元素
     *
     * @param bpmTableBean
     * @return
     */
    public String getBpmMobileHtmlElement(BpmTableBean bpmTableBean) {
        //输入框元素
        if (bpmTableBean.getxType().equals("xinput")) {
            // Chooses markup by an exact, case-sensitive match on xType and returns at the first
            // match. Every result is a div with class form-group, and its inner control carries
            // the xtype, name, title and other attributes that getBpmMobileElement reads back.
            return "<div class='form-group'><label style='line-height: 34px;'>" + bpmTableBean.getTitle() + "</label><input style='width:200px;float:right;' title='" + bpmTableBean.getTitle() + "' defaultvalue='" + bpmTableBean.getDefaultvalue() + "' xtype='xinput' name='" + bpmTableBean.getName() + "' type='text' class='form-control' placeholder='" + bpmTableBean.getPlaceholder() + "'></div>";
        }
        //上传元素
        if (bpmTableBean.getxType().equals("xupload")) {
            // Upload fields render a file input and, unlike the text inputs, carry no defaultvalue
            // attribute.
            return "<div class='form-group'><label style='line-height: 34px;'>" + bpmTableBean.getTitle() + "</label><input style='width:200px;float:right;' title='" + bpmTableBean.getTitle() + "' xtype='xupload' name='" + bpmTableBean.getName() + "' type='file' class='form-control' placeholder='" + bpmTableBean.getPlaceholder() + "'></div>";
        }
        //宏替换元素
        if (bpmTableBean.getxType().equals("xmacro")) {
            // The raw model string is copied into a model attribute so it travels with the input;
            // xfetch, xcalculate, xdocnum, xsql and xsqlselect below use the same layout and
            // change only the xtype value.
            return "<div class='form-group'><label style='line-height: 34px;'>" + bpmTableBean.getTitle() + "</label><input style='width:200px;float:right;' title='" + bpmTableBean.getTitle() + "' defaultvalue='" + bpmTableBean.getDefaultvalue() + "'  xtype='xmacro' model='" + bpmTableBean.getModel() + "' name='" + bpmTableBean.getName() + "' type='text' class='form-control' placeholder='" + bpmTableBean.getPlaceholder() + "'></div>";
        }
        //远程数据拉取元素
        if (bpmTableBean.getxType().equals("xfetch")) {
            return "<div class='form-group'><label style='line-height: 34px;'>" + bpmTableBean.getTitle() + "</label><input style='width:200px;float:right;' title='" + bpmTableBean.getTitle() + "' defaultvalue='" + bpmTableBean.getDefaultvalue() + "'  xtype='xfetch' model='" + bpmTableBean.getModel() + "' name='" + bpmTableBean.getName() + "' type='text' class='form-control' placeholder='" + bpmTableBean.getPlaceholder() + "'></div>";
        }
        //文本框
        if (bpmTableBean.getxType().equals("xtextarea")) {
            // Textareas put the label above the control at full width instead of floating the
            // control to the right.
            return "<div class='form-group'><label style='width:100%'>" + bpmTableBean.getTitle() + "</label><textarea title='" + bpmTableBean.getTitle() + "' defaultvalue='" + bpmTableBean.getDefaultvalue() + "' xtype='xtextarea' name='" + bpmTableBean.getName() + "' class='form-control' placeholder='" + bpmTableBean.getPlaceholder() + "'></textarea></div>";
        }
        //编辑器
        if (bpmTableBean.getxType().equals("xtextuedit")) {
            // Editor, list, process-list, iframe, html, barcode, qrcode and seal elements are
            // shown as static images under /module/ckeditor/plugins. They keep their xtype, name
            // and title attributes, so the element still parses back into a bean.
            return "<div class='form-group'><label style='width:100%'>" + bpmTableBean.getTitle() + "</label><img title='" + bpmTableBean.getTitle() + "'  style='width:100%;'  defaultvalue='" + bpmTableBean.getDefaultvalue() + "' xtype='xtextuedit' name='" + bpmTableBean.getName() + "' src='/module/ckeditor/plugins/xtextuedit/editor.jpg'/></div>";
        }
        //下拉框
        if (bpmTableBean.getxType().equals("xselect")) {
            String optionhtml = "";
            // The model must be a JSON array of objects with vals, option and checked keys. For
            // example,
            // [{"vals":"1","option":"Yes","checked":true},{"vals":"0","option":"No","checked":false}]
            // yields <option value='1' selected>Yes</option><option value='0'>No</option>.
            JSONArray vmodel = JSONArray.parseArray(bpmTableBean.getModel());
            for (int i = 0; i < vmodel.size(); i++) {
                if (vmodel.getJSONObject(i).getBoolean("checked")) {
                    optionhtml += "<option value='" + vmodel.getJSONObject(i).getString("vals") + "' selected>" + vmodel.getJSONObject(i).getString("option") + "</option>";
                } else {
                    optionhtml += "<option value='" + vmodel.getJSONObject(i).getString("vals") + "'>" + vmodel.getJSONObject(i).getString("option") + "</option>";
                }
            }
            // The full model is also kept on the select element itself, alongside the options
            // generated from it.
            return "<div class='form-group'><label style='line-height: 34px;'>" + bpmTableBean.getTitle() + "</label><select style='width:200px;float:right;' title='" + bpmTableBean.getTitle() + "' defaultvalue='" + bpmTableBean.getDefaultvalue() + "' xtype='xselect' model='" + bpmTableBean.getModel() + "' name='" + bpmTableBean.getName() + "' type='text' class='form-control'>" + optionhtml + "</select></div>";
        }
        //单选框
        if (bpmTableBean.getxType().equals("xradio")) {
            // Radio markup gets one input per model option, and all of them share the bean's name;
            // each input is followed by its option text and four non-breaking spaces, and options
            // whose checked is true get a checked attribute. Because the inputs share a name,
            // parsing this markup back gives one bean per name.
            String html = "";
            JSONArray vmodel = JSONArray.parseArray(bpmTableBean.getModel());
            for (int i = 0; i < vmodel.size(); i++) {
                if (vmodel.getJSONObject(i).getBoolean("checked")) {
                    html += "<input title='" + bpmTableBean.getTitle() + "' value='" + vmodel.getJSONObject(i).getString("vals") + "' style='opacity: unset; position: unset;display:inline-block;' checked='checkde' defaultvalue='" + bpmTableBean.getDefaultvalue() + "' xtype='xradio' name='" + bpmTableBean.getName() + "' type='radio' model='" + bpmTableBean.getModel() + "'>" + vmodel.getJSONObject(i).getString("option") + "&nbsp;&nbsp;&nbsp;&nbsp;";
                } else {
                    html += "<input title='" + bpmTableBean.getTitle() + "' value='" + vmodel.getJSONObject(i).getString("vals") + "' style='opacity: unset; position: unset;display:inline-block;' defaultvalue='" + bpmTableBean.getDefaultvalue() + "' xtype='xradio' name='" + bpmTableBean.getName() + "' type='radio' model='" + bpmTableBean.getModel() + "'>" + vmodel.getJSONObject(i).getString("option") + "&nbsp;&nbsp;&nbsp;&nbsp;";
                }
            }
            return "<div class='form-group'><label style='width:100%'>" + bpmTableBean.getTitle() + "</label>" + html + "</div>";
        }
        //复选框
        if (bpmTableBean.getxType().equals("xcheckbox")) {
            // Checkbox markup is built the same way as radio markup, one input per option under a
            // shared name, with type checkbox.
            String html = "";
            JSONArray vmodel = JSONArray.parseArray(bpmTableBean.getModel());
            for (int i = 0; i < vmodel.size(); i++) {
                if (vmodel.getJSONObject(i).getBoolean("checked")) {
                    html += "<input title='" + bpmTableBean.getTitle() + "' value='" + vmodel.getJSONObject(i).getString("vals") + "' style='opacity: unset; position: unset;display:inline-block;' checked='checkde' defaultvalue='" + bpmTableBean.getDefaultvalue() + "' xtype='xcheckbox' name='" + bpmTableBean.getName() + "' type='checkbox' model='" + bpmTableBean.getModel() + "'>" + vmodel.getJSONObject(i).getString("option") + "&nbsp;&nbsp;&nbsp;&nbsp;";

                } else {
                    html += "<input title='" + bpmTableBean.getTitle() + "' value='" + vmodel.getJSONObject(i).getString("vals") + "' style='opacity: unset; position: unset;display:inline-block;' defaultvalue='" + bpmTableBean.getDefaultvalue() + "' xtype='xcheckbox' name='" + bpmTableBean.getName() + "' type='checkbox' model='" + bpmTableBean.getModel() + "'>" + vmodel.getJSONObject(i).getString("option") + "&nbsp;&nbsp;&nbsp;&nbsp;";
                }
            }
            return "<div class='form-group'><label style='width:100%'>" + bpmTableBean.getTitle() + "</label>" + html + "</div>";
        }
        //列表
        if (bpmTableBean.getxType().equals("xlist")) {
            // List and process-list images carry the model attribute but no defaultvalue, while
            // the iframe, html, barcode, qrcode and seal images carry defaultvalue but no model.
            return "<div class='form-group'><label style='width:100%;'>" + bpmTableBean.getTitle() + "</label><img title='" + bpmTableBean.getTitle() + "' style='width:100%;' model='" + bpmTableBean.getModel() + "' xtype='xlist' name='" + bpmTableBean.getName() + "' src='/module/ckeditor/plugins/xlist/xlist.png'/></div>";
        }
        //流程列表
        if (bpmTableBean.getxType().equals("xbpm")) {
            return "<div class='form-group'><label style='line-height: 34px;'>" + bpmTableBean.getTitle() + "</label><img title='" + bpmTableBean.getTitle() + "' style='width:100%;' model='" + bpmTableBean.getModel() + "' xtype='xbpm' name='" + bpmTableBean.getName() + "' src='/module/ckeditor/plugins/xbpm/bpmlist.png'/></div>";
        }
        //IFRAME元素
        if (bpmTableBean.getxType().equals("xiframe")) {
            return "<div class='form-group'><label style='width:100%;'>" + bpmTableBean.getTitle() + "</label><img title='" + bpmTableBean.getTitle() + "' defaultvalue='" + bpmTableBean.getDefaultvalue() + "' style='width:100%;'  xtype='xiframe' name='" + bpmTableBean.getName() + "' src='/module/ckeditor/plugins/xiframe/web.png'/></div>";
        }
        //html元素
        if (bpmTableBean.getxType().equals("xhtml")) {
            return "<div class='form-group'><label style='width:100%;'>" + bpmTableBean.getTitle() + "</label><img title='" + bpmTableBean.getTitle() + "' defaultvalue='" + bpmTableBean.getDefaultvalue() + "' style='width:200px;'  xtype='xhtml' name='" + bpmTableBean.getName() + "' src='/module/ckeditor/plugins/xhtml/code.png'/></div>";
        }

        //条形元素
        if (bpmTableBean.getxType().equals("xbarcode")) {
            return "<div class='form-group'><label style='width:100%;'>" + bpmTableBean.getTitle() + "</label><img title='" + bpmTableBean.getTitle() + "' defaultvalue='" + bpmTableBean.getDefaultvalue() + "' style='width:100%;'  xtype='xbarcode' name='" + bpmTableBean.getName() + "' src='/module/ckeditor/plugins/xbarcode/barcode.png'/></div>";
        }
        //二维码元素
        if (bpmTableBean.getxType().equals("xqrcode")) {
            return "<div class='form-group'><label style='width:100%;'>" + bpmTableBean.getTitle() + "</label><img title='" + bpmTableBean.getTitle() + "' defaultvalue='" + bpmTableBean.getDefaultvalue() + "' style='width:200px;'  xtype='xqrcode' name='" + bpmTableBean.getName() + "' src='/module/ckeditor/plugins/xqrcode/qrcode.png'/></div>";
        }
        //计算元素
        if (bpmTableBean.getxType().equals("xcalculate")) {
            return "<div class='form-group'><label style='line-height: 34px;'>" + bpmTableBean.getTitle() + "</label><input style='width:200px;float:right;' title='" + bpmTableBean.getTitle() + "' defaultvalue='" + bpmTableBean.getDefaultvalue() + "'  xtype='xcalculate' model='" + bpmTableBean.getModel() + "' name='" + bpmTableBean.getName() + "' type='text' class='form-control' placeholder='" + bpmTableBean.getPlaceholder() + "'></div>";
        }
        //公文编号
        if (bpmTableBean.getxType().equals("xdocnum")) {
            return "<div class='form-group'><label style='line-height: 34px;'>" + bpmTableBean.getTitle() + "</label><input style='width:200px;float:right;' title='" + bpmTableBean.getTitle() + "' defaultvalue='" + bpmTableBean.getDefaultvalue() + "'  xtype='xdocnum' model='" + bpmTableBean.getModel() + "' name='" + bpmTableBean.getName() + "' type='text' class='form-control' placeholder='" + bpmTableBean.getPlaceholder() + "'></div>";
        }
        //SQL元素
        if (bpmTableBean.getxType().equals("xsql")) {
            return "<div class='form-group'><label style='line-height: 34px;'>" + bpmTableBean.getTitle() + "</label><input style='width:200px;float:right;' title='" + bpmTableBean.getTitle() + "' defaultvalue='" + bpmTableBean.getDefaultvalue() + "'  xtype='xsql' model='" + bpmTableBean.getModel() + "' name='" + bpmTableBean.getName() + "' type='text' class='form-control' placeholder='" + bpmTableBean.getPlaceholder() + "'></div>";
        }
        //查询显示
        if (bpmTableBean.getxType().equals("xsqlselect")) {
            return "<div class='form-group'><label style='line-height: 34px;'>" + bpmTableBean.getTitle() + "</label><input style='width:200px;float:right;' title='" + bpmTableBean.getTitle() + "' defaultvalue='" + bpmTableBean.getDefaultvalue() + "'  xtype='xsqlselect' model='" + bpmTableBean.getModel() + "' name='" + bpmTableBean.getName() + "' type='text' class='form-control' placeholder='" + bpmTableBean.getPlaceholder() + "'></div>";
        }
        //电子章
        if (bpmTableBean.getxType().equals("xseal")) {
            return "<div class='form-group'><label style='width:100%;'>" + bpmTableBean.getTitle() + "</label><img title='" + bpmTableBean.getTitle() + "' defaultvalue='" + bpmTableBean.getDefaultvalue() + "' style='width:100%;'  xtype='xseal' name='" + bpmTableBean.getName() + "' src='/module/ckeditor/plugins/xseal/code.jpg'/></div>";
        }
        // An xType that matches no branch yields an empty string, so getBpmMobileHtmlCode simply
        // leaves that element out.
        return "";
    }


    /**
     * 获取BPM表单手机版的解析表单解析
     *
     * @param bpmForm
     * @return List<BpmTableBean>
     */
    public List<BpmTableBean> getBpmMobileElement(BpmForm bpmForm) {
        // Reads the separately stored mobile markup; blank markup returns null rather than an
        // empty list, so callers must test for null.
        String htmlCode = bpmForm.getMobileHtmlCode();
        if (StringUtils.isBlank(htmlCode)) {
            return null;
        }
        Map<String, BpmTableBean> xTypeMap = new HashMap<>();
        List<BpmTableBean> eList = new ArrayList<>();
        Document html = Jsoup.parse(htmlCode);
        // Only xtype elements nested inside a .form-group block are collected, which matches the
        // wrapper that getBpmMobileHtmlElement writes. An xtype element outside any such block is
        // ignored here, although getBpmElement would pick it up.
        Elements els = html.select(".form-group");
        for (Element el : els) {
            Elements cels = el.select("[xtype]");
            for (Element cel : cels) {
                String type = cel.attr("type");
                String name = cel.attr("name");
                String model = cel.attr("model");
                // Jsoup returns an empty string for a missing attribute, so the bean fields below
                // are never null; an element whose xtype value is empty is skipped by the
                // isNotEmpty test.
                String xType = cel.attr("xType");
                String dataType = cel.attr("dataType");
                String title = cel.attr("title");
                String style = cel.attr("style");
                String event = cel.attr("event");
                String placeholder = cel.attr("placeholder");
                String defaultvalue = cel.attr("defaultvalue");
                if (StringUtils.isNotEmpty(xType)) {
                    // Checkbox and radio markup has one input per option under a shared name, so
                    // these go into a map keyed by name, and a later input overwrites an earlier
                    // one. For example, three radio inputs named sex give one bean, built from the
                    // last input.
                    if (xType.equals("xcheckbox") || xType.equals("xradio")) {
                        BpmTableBean bpmTableBean = new BpmTableBean();
                        bpmTableBean.setType(type);
                        bpmTableBean.setName(name);
                        // The database field name comes from the element name through
                        // StrTools.upperCharToUnderLine and is then upper-cased; the alter methods
                        // compare it with upper-cased column names from metadata.
                        bpmTableBean.setFieldName(StrTools.upperCharToUnderLine(name).toUpperCase());
                        bpmTableBean.setTitle(title);
                        bpmTableBean.setModel(model);
                        bpmTableBean.setxType(xType);
                        bpmTableBean.setEvent(event);
                        bpmTableBean.setStyle(style);
                        bpmTableBean.setDataType(dataType);
                        bpmTableBean.setPlaceholder(placeholder);
                        bpmTableBean.setDefaultvalue(defaultvalue);
                        xTypeMap.put(name, bpmTableBean);
                    } else {
                        BpmTableBean bpmTableBean = new BpmTableBean();
                        bpmTableBean.setType(type);
                        bpmTableBean.setName(name);
                        bpmTableBean.setFieldName(StrTools.upperCharToUnderLine(name).toUpperCase());
                        bpmTableBean.setTitle(title);
                        bpmTableBean.setModel(model);
                        bpmTableBean.setxType(xType);
                        bpmTableBean.setEvent(event);
                        bpmTableBean.setStyle(style);
                        bpmTableBean.setDataType(dataType);
                        bpmTableBean.setPlaceholder(placeholder);
                        bpmTableBean.setDefaultvalue(defaultvalue);
                        eList.add(bpmTableBean);
                    }
                }
            }
        }
        // Grouped checkbox and radio beans are appended after all other elements in HashMap
        // iteration order, so their relative order need not follow the form.
        for (Map.Entry<String, BpmTableBean> m : xTypeMap.entrySet()) {
            eList.add(m.getValue());
        }
        return eList;
    }

    /**
     * 获取BPM表单的解析表单元素
     *
     * @param bpmForm
     * @return List<BpmTableBean>
     */
    public List<BpmTableBean> getBpmElement(BpmForm bpmForm) {
        // Builds the same kind of bean list as getBpmMobileElement, but from the desktop htmlCode
        // and with no blank check before parsing.
        Map<String, BpmTableBean> xTypeMap = new HashMap<>();
        List<BpmTableBean> eList = new ArrayList<>();
        String htmlCode = bpmForm.getHtmlCode();
        Document html = Jsoup.parse(htmlCode);
        // Selects every element with an xtype attribute anywhere in the document, whether or not
        // it sits inside a form-group wrapper.
        Elements els = html.select("[xtype]");
        for (Element el : els) {
            String type = el.attr("type");
            String name = el.attr("name");
            String model = el.attr("model");
            String xType = el.attr("xType");
            String dataType = el.attr("dataType");
            String title = el.attr("title");
            String style = el.attr("style");
            String event = el.attr("event");
            String placeholder = el.attr("placeholder");
            String defaultvalue = el.attr("defaultvalue");
            if (StringUtils.isNotEmpty(xType)) {
                // As in the mobile parser, checkbox and radio inputs are collapsed to one bean per
                // name, and the last input with that name wins.
                if (xType.equals("xcheckbox") || xType.equals("xradio")) {
                    BpmTableBean bpmTableBean = new BpmTableBean();
                    bpmTableBean.setType(type);
                    bpmTableBean.setName(name);
                    bpmTableBean.setFieldName(StrTools.upperCharToUnderLine(name).toUpperCase());
                    bpmTableBean.setTitle(title);
                    bpmTableBean.setModel(model);
                    bpmTableBean.setxType(xType);
                    bpmTableBean.setEvent(event);
                    bpmTableBean.setStyle(style);
                    bpmTableBean.setDataType(dataType);
                    bpmTableBean.setPlaceholder(placeholder);
                    bpmTableBean.setDefaultvalue(defaultvalue);
                    xTypeMap.put(name, bpmTableBean);
                } else {
                    BpmTableBean bpmTableBean = new BpmTableBean();
                    bpmTableBean.setType(type);
                    bpmTableBean.setName(name);
                    bpmTableBean.setFieldName(StrTools.upperCharToUnderLine(name).toUpperCase());
                    bpmTableBean.setTitle(title);
                    bpmTableBean.setModel(model);
                    bpmTableBean.setxType(xType);
                    bpmTableBean.setEvent(event);
                    bpmTableBean.setStyle(style);
                    bpmTableBean.setDataType(dataType);
                    bpmTableBean.setPlaceholder(placeholder);
                    bpmTableBean.setDefaultvalue(defaultvalue);
                    eList.add(bpmTableBean);
                }
            }
        }
        // The collapsed checkbox and radio beans go after all other elements, in HashMap order.
        for (Map.Entry<String, BpmTableBean> m : xTypeMap.entrySet()) {
            eList.add(m.getValue());
        }
        return eList;
    }

    /**
     * 生成子表sql对象
     *
     * @param bpmTableBean
     * @return
     */
    public String getCreateChildTableSql(BpmTableBean bpmTableBean) {
        // Parses the element's model as a JSON array of child column definitions and hands it to
        // the JSONArray overload below.
        JSONArray jsonArr = JSONArray.parseArray(bpmTableBean.getModel());
        return this.getCreateChildTableSql(jsonArr);
    }

    /**
     * 生成主表的sql语句
     *
     * @param bpmForm
     * @param elist
     * @return
     */
    public Map<String, String> getCreateTableSql(BpmForm bpmForm, List<BpmTableBean> elist) {
        // For MYSQL, each element becomes a clause of the form `FIELD` type COMMENT 'title', and
        // the whole string is stored under the key "B_" plus the upper-cased table name.
        String dbType = SysRunConfig.getDbType();
        Map<String, String> returnMap = new HashMap<>();
        String createTableSql = "";
        for (int i = 0; i < elist.size(); i++) {
            if (dbType.equals("MYSQL")) {
                createTableSql += quoteColumn(elist.get(i).getFieldName());
                if (StringUtils.isNotBlank(elist.get(i).getDataType())) {
                    // The data type is compared case-insensitively: INT gives int(11) DEFAULT
                    // NULL, VARCHAR gives varchar(255) DEFAULT NULL, and TEXT, any other value or
                    // a blank type gives text. For example, field AMOUNT with dataType int and
                    // title Amount, followed by field NOTE with no dataType and title Note, gives
                    // `AMOUNT` int(11) DEFAULT NULL COMMENT 'Amount',`NOTE` text COMMENT 'Note',.
                    if (elist.get(i).getDataType().toUpperCase().equals("INT")) {
                        createTableSql += " int(11) DEFAULT NULL COMMENT '" + quoteComment(elist.get(i).getTitle()) + "',";
                    } else if (elist.get(i).getDataType().toUpperCase().equals("VARCHAR")) {
                        createTableSql += " varchar(255) DEFAULT NULL COMMENT '" + quoteComment(elist.get(i).getTitle()) + "',";
                    } else if (elist.get(i).getDataType().toUpperCase().equals("TEXT")) {
                        createTableSql += " text COMMENT '" + quoteComment(elist.get(i).getTitle()) + "',";
                    } else {
                        createTableSql += " text COMMENT '" + quoteComment(elist.get(i).getTitle()) + "',";
                    }
                } else {
                    createTableSql += " text COMMENT '" + quoteComment(elist.get(i).getTitle()) + "',";
                }
            } else if (dbType.equals("ORACLE")) {

            } else if (dbType.equals("SQLSERVER")) {

            } else if (dbType.equals("OTHER")) {

            }
        }
        // The comma after the last clause is kept here, unlike in getAlterTableColumn. This key
        // upper-cases the table name, whereas getAlterTableColumn uses the name as given.
        returnMap.put("B_" + bpmForm.getTableName().toUpperCase(), createTableSql);
        return returnMap;
    }

    /**
     * 获取需要修改字段备注的sql语句
     *
     * @param tableName
     * @param elist
     * @param tMapList
     * @return
     */
    public List<Map<String, String>> getAlterTableColumnComment(String tableName, List<BpmTableBean> elist, List<Map<String, String>> tMapList) {
        // Returns one map for each existing column whose stored remark differs from the matching
        // element title; elements without a column produce nothing.
        String dbType = SysRunConfig.getDbType();
        List<Map<String, String>> returnList = new ArrayList<>();
        Map<String, Map<String, String>> tableInfoMap = new HashMap<>();
        for (int i = 0; i < tMapList.size(); i++) {
            Map<String, String> map = tMapList.get(i);
            // Indexes the metadata rows by upper-cased columnName so the lookup by field name
            // ignores case; a later row with the same name replaces an earlier one.
            tableInfoMap.put(map.get("columnName").toUpperCase(), map);
        }
        for (int j = 0; j < elist.size(); j++) {
            // Elements with no matching column are skipped here; getAlterTableColumn is the method
            // that emits clauses for new columns.
            if (tableInfoMap.get(elist.get(j).getFieldName().toUpperCase()) != null) {
                if (dbType.equals("MYSQL")) {
                    //备注与标题不一致时需要修改
                    Map<String, String> tmpMap = tableInfoMap.get(elist.get(j).getFieldName().toUpperCase());
                    // The comparison is exact and case-sensitive, so remark Amount against title
                    // amount produces an entry. Each entry carries tableName, the stored
                    // columnName and dataType, and the new title as remark.
                    if (!tmpMap.get("remark").equals(elist.get(j).getTitle())) {
                        Map<String, String> ttMap = new HashMap<>();
                        ttMap.put("tableName", tableName);
                        ttMap.put("columnName", tmpMap.get("columnName").toString());
                        ttMap.put("dataType", tmpMap.get("dataType").toString());
                        ttMap.put("remark", elist.get(j).getTitle());
                        returnList.add(ttMap);
                    }
                } else if (dbType.equals("ORACLE")) {

                } else if (dbType.equals("SQLSERVER")) {

                } else if (dbType.equals("OTHER")) {

                }
            }
        }
        return returnList;
    }

    /**
     * 获取新增字段sql语句
     *
     * @param bpmForm
     * @param elist
     * @param cMap
     * @return
     */
    public Map<String, String> getAlterTableColumn(BpmForm bpmForm, List<BpmTableBean> elist, Map<String, List<Map<String, String>>> cMap) {
        // Emits clauses only for elements whose field name has no column, compared
        // case-insensitively, in cMap's list under "B_" plus the table name.
        String dbType = SysRunConfig.getDbType();
        Map<String, String> returnMap = new HashMap<>();
        String createTableSql = "";
        for (int j = 0; j < elist.size(); j++) {
            // The lookup map is rebuilt from the same list on each pass of the outer loop. The
            // cMap key is not upper-cased, so it must use the same case as getTableName returns.
            List<Map<String, String>> clist = cMap.get("B_" + bpmForm.getTableName());
            Map<String, Object> tableInfoMap = new HashMap<>();
            for (int i = 0; i < clist.size(); i++) {
                Map<String, String> map = clist.get(i);
                tableInfoMap.put(map.get("columnName").toString().toUpperCase(), map);
            }
            // Example: existing columns ID and TITLE with elements TITLE and AMOUNT (dataType
            // varchar) yields only `AMOUNT` varchar(255) DEFAULT NULL COMMENT '...'.
            if (tableInfoMap.get(elist.get(j).getFieldName().toUpperCase()) == null) {
                if (dbType.equals("MYSQL")) {
                    createTableSql += quoteColumn(elist.get(j).getFieldName());
                    if (StringUtils.isNotBlank(elist.get(j).getDataType())) {
                        if (elist.get(j).getDataType().toUpperCase().equals("INT")) {
                            createTableSql += " int(11) DEFAULT NULL COMMENT '" + quoteComment(elist.get(j).getTitle()) + "' ,";
                        } else if (elist.get(j).getDataType().toUpperCase().equals("VARCHAR")) {
                            createTableSql += " varchar(255) DEFAULT NULL COMMENT '" + quoteComment(elist.get(j).getTitle()) + "',";
                        } else if (elist.get(j).getDataType().toUpperCase().equals("TEXT")) {
                            createTableSql += " text COMMENT '" + quoteComment(elist.get(j).getTitle()) + "',";
                        } else {
                            createTableSql += " text  COMMENT '" + quoteComment(elist.get(j).getTitle()) + "',";
                        }
                    } else {
                        createTableSql += " text COMMENT '" + quoteComment(elist.get(j).getTitle()) + "',";
                    }
                } else if (dbType.equals("ORACLE")) {

                } else if (dbType.equals("SQLSERVER")) {

                } else if (dbType.equals("OTHER")) {

                }
            }
        }
        // The trailing comma is stripped, so the value is a bare clause list; when no column is
        // missing the key maps to an empty string.
        if (createTableSql.endsWith(",")) {
            createTableSql = createTableSql.substring(0, createTableSql.length() - 1);
        }
        returnMap.put("B_" + bpmForm.getTableName(), createTableSql);
        return returnMap;
    }

    /**
     * 获取BPM一步提交的表单数据为硬隐藏时的SQL语句
     *
     * @param bpmProcess
     * @param bpmForm
     * @return
     */
    public String getFormDataProcess(BpmProcess bpmProcess, BpmForm bpmForm) {
        // hideField is a comma-separated list of element names to leave out of the select list
        // built from the desktop form elements.
        String hideField = bpmProcess.getHideField();
        List<BpmTableBean> eList = this.getBpmElement(bpmForm);
        String sql = "";
        for (int i = 0; i < eList.size(); i++) {
            // Wrapping both sides in commas makes this a whole-name match. With hideField a,bb,
            // elements a and bb are excluded, but b is kept because ,b, does not occur in ,a,bb,.
            if (("," + hideField + ",").indexOf("," + eList.get(i).getName() + ",") < 0) {
                // Each kept element becomes FIELD AS name, and the trailing comma is left in. The
                // result is "" when every element is hidden or the form has no elements.
                sql += eList.get(i).getFieldName() + " AS " + eList.get(i).getName() + ",";
            }
        }
        return sql;
    }


    /**
     * 新建子表创建sql语句
     *
     * @param childTableJsonArr
     * @return
     */
    public String getCreateChildTableSql(JSONArray childTableJsonArr) {
        // For MYSQL the clause list starts with a UNIQUE_ID varchar(50) column for the row
        // identifier. Each definition then adds a text column named childName with childTitle as
        // its comment, and every clause, including the last, ends with a comma.
        String dbType = SysRunConfig.getDbType();
        String sql = "";
        if (dbType.equals("MYSQL")) {
            sql = " UNIQUE_ID varchar(50) DEFAULT NULL COMMENT '子表行唯一标识',";
            for (int i = 0; i < childTableJsonArr.size(); i++) {
                // Each entry is read via getString and parsed again as an object before childName
                // and childTitle are taken from it.
                JSONObject json = JSONObject.parseObject(childTableJsonArr.getString(i));
                sql += quoteColumn(json.getString("childName")) + " text COMMENT '" + quoteComment(json.getString("childTitle")) + "',";
            }
        } else if (dbType.equals("ORACLE")) {

        } else if (dbType.equals("SQLSERVER")) {

        } else if (dbType.equals("OTHER")) {

        }
        return sql;
    }

    /**
     * 获取子表新增字段的sql语句
     *
     * @param childTableJsonArr
     * @param clist
     * @return
     */
    public String getAlterChildTableSql(JSONArray childTableJsonArr, List<Map<String, String>> clist) {
        // Unlike the create methods, this does not consult the database type and always emits
        // backtick-quoted text columns.
        String sql = "";
        // Starting and ending the list with commas lets the indexOf test below match whole names;
        // columns UNIQUE_ID and F1 give ,UNIQUE_ID,F1,.
        String tableColumnStr = ",";
        for (int i = 0; i < clist.size(); i++) {
            Map<String, String> map = clist.get(i);
            tableColumnStr += map.get("columnName").toString().toUpperCase() + ",";
        }
        for (int j = 0; j < childTableJsonArr.size(); j++) {
            JSONObject json = JSONObject.parseObject(childTableJsonArr.getString(j));
            // Names are upper-cased before the test, so the match ignores case; with existing
            // columns UNIQUE_ID and F1, definitions f1 and F2 yield only a clause for F2.
            if (tableColumnStr.indexOf("," + json.getString("childName").toUpperCase() + ",") < 0) {
                sql += quoteColumn(json.getString("childName")) + " text  COMMENT '" + quoteComment(json.getString("childTitle")) + "',";
            }
        }
        // The trailing comma is stripped; when every child column already exists the result is an
        // empty string.
        if (sql.endsWith(",")) {
            sql = sql.substring(0, sql.length() - 1);
        }
        return sql;
    }

    /**
     * 根据JSONArray转换为BpmTableBean集合
     *
     * @param jsonArray
     * @return
     */
    public List<BpmTableBean> getBpmTableBeanListByJSONArray(JSONArray jsonArray) {
        // Copies only childTitle, childName (as the field name) and defaultValue from each child
        // definition; type, xType, name and dataType stay at the bean's defaults.
        List<BpmTableBean> returnBpmTableBeanList = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject json = JSONObject.parseObject(jsonArray.getString(i));
            BpmTableBean bpmTableBean = new BpmTableBean();
            bpmTableBean.setTitle(json.getString("childTitle"));
            bpmTableBean.setFieldName(json.getString("childName"));
            bpmTableBean.setDefaultvalue(json.getString("defaultValue"));
            returnBpmTableBeanList.add(bpmTableBean);
        }
        return returnBpmTableBeanList;
    }
}
