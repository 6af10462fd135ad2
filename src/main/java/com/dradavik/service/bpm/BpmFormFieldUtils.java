/*
 * Turns a stored form template, parsed as a jsoup Document, into the HTML shown for one step of a
 * workflow run, one field at a time. Each xType method finds the placeholder element named eName
 * and reads that field's saved value from formDataMap. If eName is absent from wField, the field
 * is rendered as grey read-only text; otherwise it becomes a filled editable control. The M
 * methods take no autoStyle argument, and most of them tint the ancestors of an editable field
 * light blue. Several field types pull extra data through the injected services: macro values,
 * SQL-backed tables and selects, attached HTML files, linked-process lists and document numbers.
 * The xType methods change the passed Document in place and return it, so a caller can run them
 * over every field of one template, with setDisabledCss and setText as shared helpers for the
 * read-only branches.
 */
package com.dradavik.service.bpm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dradavik.bean.account.Account;
import com.dradavik.bean.account.UserInfo;
import com.dradavik.bean.bpm.BpmFlow;
import com.dradavik.bean.bpm.BpmList;
import com.dradavik.bean.bpm.BpmProcess;
import com.dradavik.bean.bpm.BpmRunProcess;
import com.dradavik.bean.file.Attach;
import com.dradavik.bean.sys.SysDbSource;
import com.dradavik.service.account.AccountService;
import com.dradavik.service.file.AttachService;
import com.dradavik.service.sys.SysDbSourceService;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.core136.common.utils.SysTools;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

/**
 * Holds no per-request state beyond its injected services and the static allowlist; everything one
 * rendering needs arrives as method parameters. In the usual read-only pattern the element is
 * renamed to a span, greyed by setDisabledCss, and shows either the saved value or the template's
 * defaultValue attribute. In the usual editable pattern the control keeps its tag and gets its
 * value set.
 */
@Service
public class BpmFormFieldUtils {

    /**
     * Supplies macro values and the SQL text to run, built from the configured SQL plus the user,
     * run record and form data. It also builds the HTML for SQL-backed table and select fields.
     */
    @Autowired
    private BpmUnitsService bpmUnitsService;

    /**
     * Looked up by attachId together with the flow's org to find the file whose content backs an
     * HTML-fragment field.
     */
    @Autowired
    private AttachService attachService;

    /**
     * Provides the rows listed for linked-process fields and the counter used by document-number
     * fields.
     */
    @Autowired
    private BpmListService bpmListService;

    /**
     * Resolves a data-source id other than SYS_DB, scoped to the caller's org, for SQL-backed
     * fields.
     */
    @Autowired
    private SysDbSourceService sysDbSourceService;

    /**
     * Gives the current user info and account for a request; SQL-backed fields need both before
     * their query can be built.
     */
    @Autowired
    private AccountService accountService;

    // stored field HTML keeps its markup, form controls and relative links, but no script or event handlers
    private static final Safelist FORM_HTML = Safelist.relaxed().addTags("input", "textarea", "select", "option")
            .addAttributes(":all", "style", "class", "name", "value", "type", "checked", "selected", "xtype").preserveRelativeLinks(true);

    /**
     * Plain text input. With autoStyle "1" the form-control class is dropped first. Read-only: the
     * input becomes a grey span whose text is the saved value, written with setText so any markup
     * in the value shows literally. Editable: the saved value goes into the value attribute.
     */
    public Document xTypeInput(Document htmlDoc, String autoStyle, Map<String, Object> formDataMap, String[] wField, String eName) {
        // The field name goes into the selector unquoted, so it must be a bare token that jsoup's
        // selector parser accepts. All elements sharing the name are handled together as one
        // Elements list.
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        if (autoStyle.equals("1")) {
            els.removeClass("form-control");
        }
        // A null here, meaning no saved entry for the field, is what sends each branch below to
        // its default path.
        String value = SysTools.getMapValue(formDataMap, eName);
        // wField lists the names the current step may edit; any name not in it takes the read-only
        // branch.
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                setText(els.tagName("span"), value);
            } else {
                // The template's defaultValue attribute is inserted as HTML, whereas a saved value
                // above goes in as escaped text.
                els.tagName("span").html(els.attr("defaultValue"));
            }
        } else {
            els.val(value);
        }
        return htmlDoc;
    }

    /**
     * Same as xTypeInput without the autoStyle switch. In the editable branch it also sets the
     * style of every ancestor to a light-blue background, replacing whatever style those ancestors
     * had, up to the root.
     */
    public Document xTypeMInput(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                setText(els.tagName("span"), value);
            } else {
                els.tagName("span").html(els.attr("defaultValue"));
            }
        } else {
            els.parents().attr("style", "background-color:rgb(221, 237, 251);");
            els.val(value);
        }
        return htmlDoc;
    }

    /**
     * Textarea counterpart of xTypeInput. jsoup's val on a textarea sets its text content rather
     * than a value attribute, so the saved text ends up between the tags.
     */
    public Document xTypeTextarea(Document htmlDoc, String autoStyle, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("textarea[name=" + eName + "]");
        if (autoStyle.equals("1")) {
            els.removeClass("form-control");
        }
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                setText(els.tagName("span"), value);
            } else {
                els.tagName("span").html(els.attr("defaultValue"));
            }
        } else {
            // Writing an empty string explicitly clears any text the template placed inside the
            // textarea when nothing is saved.
            if (value == null) {
                els.val("");
            } else {
                els.val(value);
            }
        }
        return htmlDoc;
    }

    /**
     * Textarea rendering as in xTypeTextarea, with the light-blue ancestor tint on editable fields
     * and no autoStyle switch.
     */
    public Document xTypeMTextarea(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("textarea[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                setText(els.tagName("span"), value);
            } else {
                els.tagName("span").html(els.attr("defaultValue"));
            }
        } else {
            els.parents().attr("style", "background-color:rgb(221, 237, 251);");
            if (value == null) {
                els.val("");
            } else {
                els.val(value);
            }
        }
        return htmlDoc;
    }

    /**
     * Input whose default value is computed. Read-only behaves as in xTypeInput. Editable: a saved
     * entry is shown as it is. Otherwise the model attribute, a JSON string from the template, is
     * passed with the request, account and run objects to getXmacroVal. A null result falls back
     * to the defaultValue attribute.
     */
    public Document xTypeMacro(Document htmlDoc, String autoStyle, Map<String, Object> formDataMap, String[] wField, String eName, HttpServletRequest request, Account account,
                               BpmFlow bpmFlow, BpmList bpmList, BpmProcess bpmProcess, BpmRunProcess bpmRunProcess) throws Exception {
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        if (autoStyle.equals("1")) {
            els.removeClass("form-control");
        }
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                setText(els.tagName("span"), value);
            } else {
                els.tagName("span").html(els.attr("defaultValue"));
            }
        } else {
            // Tested on the raw map entry rather than on value, so any non-null object stored
            // under the name counts as saved and stops the macro from running.
            if (formDataMap.get(eName) != null) {
                els.val(value);
            } else {
                String modelJson = els.attr("model");
                // The macro is evaluated only on this path, so a saved value is never overwritten
                // by a freshly computed one.
                String mvalue = bpmUnitsService.getXmacroVal(request, modelJson, account, bpmFlow, bpmList, bpmProcess, bpmRunProcess, formDataMap);
                if (mvalue != null) {
                    els.val(mvalue);
                } else {
                    els.val(els.attr("defaultValue"));
                }
            }
        }
        return htmlDoc;
    }

    /**
     * Macro field as in xTypeMacro, plus the light-blue ancestor tint when editable.
     */
    public Document xTypeMMacro(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName, HttpServletRequest request, Account account,
                                BpmFlow bpmFlow, BpmList bpmList, BpmProcess bpmProcess, BpmRunProcess bpmRunProcess) throws Exception {
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                setText(els.tagName("span"), value);
            } else {
                els.tagName("span").html(els.attr("defaultValue"));
            }
        } else {
            els.parents().attr("style", "background-color:rgb(221, 237, 251);");
            if (formDataMap.get(eName) != null) {
                els.val(value);
            } else {
                String modelJson = els.attr("model");
                String mvalue = bpmUnitsService.getXmacroVal(request, modelJson, account, bpmFlow, bpmList, bpmProcess, bpmRunProcess, formDataMap);
                if (mvalue != null) {
                    els.val(mvalue);
                } else {
                    els.val(els.attr("defaultValue"));
                }
            }
        }
        return htmlDoc;
    }

    /**
     * Input handled like xTypeTextarea's logic: read-only shows the saved text or defaultValue in
     * a grey span, editable gets the saved value or an empty string.
     */
    public Document xTypeFetch(Document htmlDoc, String autoStyle, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        if (autoStyle.equals("1")) {
            els.removeClass("form-control");
        }
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                setText(els.tagName("span"), value);
            } else {
                els.tagName("span").html(els.attr("defaultValue"));
            }
        } else {
            if (value == null) {
                els.val("");
            } else {
                els.val(value);
            }
        }
        return htmlDoc;
    }

    /**
     * Fetch-style input as in xTypeFetch, plus the light-blue ancestor tint when editable.
     */
    public Document xTypeMFetch(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                setText(els.tagName("span"), value);
            } else {
                els.tagName("span").html(els.attr("defaultValue"));
            }
        } else {
            els.parents().attr("style", "background-color:rgb(221, 237, 251);");
            if (value == null) {
                els.val("");
            } else {
                els.val(value);
            }
        }
        return htmlDoc;
    }

    /**
     * Turns the img placeholder of a list field into an empty table. A div with id toobar_<eName>
     * is inserted before it, the src is dropped and the tag renamed. For eName "items" the result
     * is a div with id toobar_items followed by a table named items. No saved value or wField
     * check is involved.
     */
    public Document xTypeList(Document htmlDoc, String autoStyle, String eName) {
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        if (autoStyle.equals("1")) {
            els.removeClass("form-control");
        }
        els.before("<div id='toobar_" + eName + "'></div>");
        els.removeAttr("src").tagName("table");
        return htmlDoc;
    }

    /**
     * Same placeholder-to-table change as xTypeList, without the autoStyle switch.
     */
    public Document xTypeMList(Document htmlDoc, String eName) {
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        els.before("<div id='toobar_" + eName + "'></div>");
        els.removeAttr("src").tagName("table");
        return htmlDoc;
    }

    /**
     * HTML-fragment field. The img's model attribute may carry JSON whose attachId names a file
     * holding the fragment. Read-only: the saved fragment, or failing that the attached file's
     * content, is parsed, every input, textarea and select in it is disabled, and the result fills
     * a span. If neither exists the span is left empty. Editable: acts only when attachId is set,
     * showing the filtered saved fragment or the file content as read.
     */
    public Document xTypeHtml(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName, BpmFlow bpmFlow) throws IOException {
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        String model = els.attr("model");
        String attachId = "";
        if (StringUtils.isNotBlank(model)) {
            JSONObject modelJson = JSONObject.parseObject(model);
            attachId = modelJson.getString("attachId");
        }
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            if (value != null) {
                // The saved fragment is first reduced to the FORM_HTML allowlist, with the base
                // URI letting relative links survive that step. Reparsing the result gives a
                // document whose controls can be reached and disabled one by one.
                Document tmpDoc = Jsoup.parse(Jsoup.clean(value, "http://localhost/", FORM_HTML));
                Elements inputElements = tmpDoc.getElementsByTag("input");
                for (Element input : inputElements) {
                    input.attr("disabled", "disabled");
                }
                Elements textareaElements = tmpDoc.getElementsByTag("textarea");
                for (Element textarea : textareaElements) {
                    textarea.attr("disabled", "disabled");
                }
                Elements selectElements = tmpDoc.getElementsByTag("select");
                for (Element select : selectElements) {
                    select.attr("disabled", "disabled");
                }
                els.tagName("span").html(tmpDoc.html());
            } else {
                // The lookup key pairs attachId with the org of the current flow.
                Attach attach = new Attach();
                attach.setAttachId(attachId);
                attach.setOrgId(bpmFlow.getOrgId());
                attach = attachService.getAttachById(attach);
                if (attach != null) {
                    // The whole file is read from its stored path as UTF-8; a read failure
                    // surfaces as IOException from this method.
                    String context = FileUtils.readFileToString(new File(attach.getPath()), StandardCharsets.UTF_8);
                    Document tmpDoc = Jsoup.parse(context);
                    Elements inputElements = tmpDoc.getElementsByTag("input");
                    for (Element input : inputElements) {
                        input.attr("disabled", "disabled");
                    }
                    Elements textareaElements = tmpDoc.getElementsByTag("textarea");
                    for (Element textarea : textareaElements) {
                        textarea.attr("disabled", "disabled");
                    }
                    Elements selectElements = tmpDoc.getElementsByTag("select");
                    for (Element select : selectElements) {
                        select.attr("disabled", "disabled");
                    }
                    els.tagName("span").html(tmpDoc.html());
                } else {
                    els.tagName("span").html("");
                }
            }
        } else {
            // With no attachId the editable branch leaves the img element exactly as the template
            // had it.
            if (StringUtils.isNotBlank(attachId)) {
                if (value != null) {
                    els.tagName("span").html(Jsoup.clean(value, "http://localhost/", FORM_HTML));
                } else {
                    Attach attach = new Attach();
                    attach.setAttachId(attachId);
                    attach.setOrgId(bpmFlow.getOrgId());
                    attach = attachService.getAttachById(attach);
                    if (attach != null) {
                        String context = FileUtils.readFileToString(new File(attach.getPath()), StandardCharsets.UTF_8);
                        els.tagName("span").html(context);
                    } else {
                        els.tagName("span").html("");
                    }
                }
            }
        }
        return htmlDoc;
    }

    /**
     * Same as xTypeHtml, except that the read-only branch also greys the element through
     * setDisabledCss. The editable branch here does not tint ancestors.
     */
    public Document xTypeMHtml(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName, BpmFlow bpmFlow) throws IOException {
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        String model = els.attr("model");
        String attachId = "";
        if (StringUtils.isNotBlank(model)) {
            JSONObject modelJson = JSONObject.parseObject(model);
            attachId = modelJson.getString("attachId");
        }
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                Document tmpDoc = Jsoup.parse(Jsoup.clean(value, "http://localhost/", FORM_HTML));
                Elements inputElements = tmpDoc.getElementsByTag("input");
                for (Element input : inputElements) {
                    input.attr("disabled", "disabled");
                }
                Elements textareaElements = tmpDoc.getElementsByTag("textarea");
                for (Element textarea : textareaElements) {
                    textarea.attr("disabled", "disabled");
                }
                Elements selectElements = tmpDoc.getElementsByTag("select");
                for (Element select : selectElements) {
                    select.attr("disabled", "disabled");
                }
                els.tagName("span").html(tmpDoc.html());
            } else {
                Attach attach = new Attach();
                attach.setAttachId(attachId);
                attach.setOrgId(bpmFlow.getOrgId());
                attach = attachService.getAttachById(attach);
                if (attach != null) {
                    String context = FileUtils.readFileToString(new File(attach.getPath()), StandardCharsets.UTF_8);
                    Document tmpDoc = Jsoup.parse(context);
                    Elements inputElements = tmpDoc.getElementsByTag("input");
                    for (Element input : inputElements) {
                        input.attr("disabled", "disabled");
                    }
                    Elements textareaElements = tmpDoc.getElementsByTag("textarea");
                    for (Element textarea : textareaElements) {
                        textarea.attr("disabled", "disabled");
                    }
                    Elements selectElements = tmpDoc.getElementsByTag("select");
                    for (Element select : selectElements) {
                        select.attr("disabled", "disabled");
                    }
                    els.tagName("span").html(tmpDoc.html());
                } else {
                    els.tagName("span").html("");
                }
            }
        } else {
            if (StringUtils.isNotBlank(attachId)) {
                if (value != null) {
                    els.tagName("span").html(Jsoup.clean(value, "http://localhost/", FORM_HTML));
                } else {
                    Attach attach = new Attach();
                    attach.setAttachId(attachId);
                    attach.setOrgId(bpmFlow.getOrgId());
                    attach = attachService.getAttachById(attach);
                    if (attach != null) {
                        String context = FileUtils.readFileToString(new File(attach.getPath()), StandardCharsets.UTF_8);
                        els.tagName("span").html(context);
                    } else {
                        els.tagName("span").html("");
                    }
                }
            }
        }
        return htmlDoc;
    }

    /**
     * Rich-text field. Read-only: the saved HTML, reduced to the FORM_HTML allowlist, fills a
     * span, or the defaultValue attribute does when nothing is saved. Editable: with no saved
     * entry the span is empty. Otherwise the saved content is carried in the span's defaultValue
     * attribute rather than its body; attribute values are escaped on output, so markup in it does
     * not render in the page.
     */
    public Document xTypeTextuedit(Document htmlDoc, String autoStyle, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        if (autoStyle.equals("1")) {
            els.removeClass("form-control");
        }
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            if (value != null) {
                els.tagName("span").html(Jsoup.clean(value, "http://localhost/", FORM_HTML));
            } else {
                els.tagName("span").html(els.attr("defaultValue"));
            }
        } else {
            if (formDataMap.get(eName) == null) {
                els.tagName("span").html("");
            } else {
                els.tagName("span").attr("defaultValue", value);
            }
        }
        return htmlDoc;
    }

    /**
     * Rich-text field as in xTypeTextuedit. It also greys the read-only span and tints ancestors
     * when editable.
     */
    public Document xTypeMTextuedit(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                els.tagName("span").html(Jsoup.clean(value, "http://localhost/", FORM_HTML));
            } else {
                els.tagName("span").html(els.attr("defaultValue"));
            }
        } else {
            els.parents().attr("style", "background-color:rgb(221, 237, 251);");
            if (formDataMap.get(eName) == null) {
                els.tagName("span").html("");
            } else {
                els.tagName("span").attr("defaultValue", value);
            }
        }
        return htmlDoc;
    }

    /**
     * Select whose options come from the model attribute: a JSON array of objects with vals, the
     * stored value, and option, the label. Read-only: the select is disabled and greyed. If a
     * value is saved, the entry whose vals matches turns the element into a span showing that
     * label, with the value kept in value-data. If no entry matches, the disabled select stays.
     */
    public Document xTypeSelect(Document htmlDoc, String autoStyle, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("select[name=" + eName + "]");
        if (autoStyle.equals("1")) {
            els.removeClass("form-control");
        }
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els.attr("disabled", "disabled");
            els = setDisabledCss(els);
            if (formDataMap.get(eName) != null) {
                JSONArray modelJson = JSONArray.parseArray(els.attr("model"));
                // Every matching entry rewrites the span, so if several share the same vals the
                // last one's label is shown.
                for (int j = 0; j < modelJson.size(); j++) {
                    if (value.equals(modelJson.getJSONObject(j).getString("vals"))) {
                        els.tagName("span").attr("value-data", value).html(modelJson.getJSONObject(j).getString("option"));
                    }
                }
            }
        } else {
            // Editable options are rebuilt from the model, replacing any options the template had.
            // Example: a model of Yes with vals "1" and No with vals "2", with saved value "2",
            // yields Yes unselected and No with selected='selected'.
            if (value != null) {
                JSONArray modelJson = JSONArray.parseArray(els.attr("model"));
                String html = "";
                for (int j = 0; j < modelJson.size(); j++) {
                    if (modelJson.getJSONObject(j).getString("vals").equals(value)) {
                        html += "<option value='" + modelJson.getJSONObject(j).getString("vals") + "' selected='selected'>" + modelJson.getJSONObject(j).getString("option") + "</option>";
                    } else {
                        html += "<option value='" + modelJson.getJSONObject(j).getString("vals") + "'>" + modelJson.getJSONObject(j).getString("option") + "</option>";
                    }
                }
                els.html(html);
            } else {
                // Without a saved value, each entry's checked flag decides its initial selection;
                // getBooleanValue reads a missing flag as false.
                JSONArray modelJson = JSONArray.parseArray(els.attr("model"));
                String html = "";
                for (int j = 0; j < modelJson.size(); j++) {
                    if (modelJson.getJSONObject(j).getBooleanValue("checked")) {
                        html += "<option value='" + modelJson.getJSONObject(j).getString("vals") + "' selected='selected'>" + modelJson.getJSONObject(j).getString("option") + "</option>";
                    } else {
                        html += "<option value='" + modelJson.getJSONObject(j).getString("vals") + "'>" + modelJson.getJSONObject(j).getString("option") + "</option>";
                    }
                }
                els.html(html);
            }
        }
        return htmlDoc;
    }

    /**
     * Same as xTypeSelect without the autoStyle switch, plus the light-blue ancestor tint when
     * editable.
     */
    public Document xTypeMSelect(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("select[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            els.attr("disabled", "disabled");
            if (formDataMap.get(eName) != null) {
                JSONArray modelJson = JSONArray.parseArray(els.attr("model"));
                for (int j = 0; j < modelJson.size(); j++) {
                    if (value.equals(modelJson.getJSONObject(j).getString("vals"))) {
                        els.tagName("span").attr("value-data", value).html(modelJson.getJSONObject(j).getString("option"));
                    }
                }
            }
        } else {
            els.parents().attr("style", "background-color:rgb(221, 237, 251);");
            if (value != null) {
                JSONArray modelJson = JSONArray.parseArray(els.attr("model"));
                String html = "";
                for (int j = 0; j < modelJson.size(); j++) {
                    if (modelJson.getJSONObject(j).getString("vals").equals(value)) {
                        html += "<option value='" + modelJson.getJSONObject(j).getString("vals") + "' selected='selected'>" + modelJson.getJSONObject(j).getString("option") + "</option>";
                    } else {
                        html += "<option value='" + modelJson.getJSONObject(j).getString("vals") + "'>" + modelJson.getJSONObject(j).getString("option") + "</option>";
                    }
                }
                els.html(html);
            } else {
                JSONArray modelJson = JSONArray.parseArray(els.attr("model"));
                String html = "";
                for (int j = 0; j < modelJson.size(); j++) {
                    if (modelJson.getJSONObject(j).getBooleanValue("checked")) {
                        html += "<option value='" + modelJson.getJSONObject(j).getString("vals") + "' selected='selected'>" + modelJson.getJSONObject(j).getString("option") + "</option>";
                    } else {
                        html += "<option value='" + modelJson.getJSONObject(j).getString("vals") + "'>" + modelJson.getJSONObject(j).getString("option") + "</option>";
                    }
                }
                els.html(html);
            }
        }
        return htmlDoc;
    }

    /**
     * Checkbox group sharing one name, saved as a comma-separated list of checked values. Each box
     * is checked when its value appears as a whole item in that list and unchecked otherwise. With
     * no saved value the template's checked states stay. Read-only boxes keep their tag but are
     * greyed and disabled. Unlike the single-control types, the selector quotes the name.
     */
    public Document xTypeCheckbox(Document htmlDoc, String autoStyle, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("input[name='" + eName + "']");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (autoStyle.equals("1")) {
                els.removeClass("form-control");
            }
            for (Element el : els) {
                if (value != null) {
                    // Wrapping both sides in commas matches whole items only. A saved "a,c"
                    // becomes ",a,c,", which contains ",c," but not ",b,", and a box valued "a"
                    // does not match a saved "ab".
                    if (("," + value + ",").indexOf("," + el.attr("value") + ",") >= 0) {
                        el.attr("checked", "checked");
                    } else {
                        el.removeAttr("checked");
                    }
                }
                el.attr("disabled", "disabled");
            }
        } else {
            for (Element el : els) {
                if (value != null) {
                    if (("," + value + ",").indexOf("," + el.attr("value") + ",") >= 0) {
                        el.attr("checked", "checked");
                    } else {
                        el.removeAttr("checked");
                    }
                }
            }
        }
        return htmlDoc;
    }

    /**
     * Checkbox group as in xTypeCheckbox, plus the light-blue ancestor tint when editable.
     */
    public Document xTypeMCheckbox(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("input[name='" + eName + "']");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            for (Element el : els) {
                if (value != null) {
                    if (("," + value + ",").indexOf("," + el.attr("value") + ",") >= 0) {
                        el.attr("checked", "checked");
                    } else {
                        el.removeAttr("checked");
                    }
                }
                el.attr("disabled", "disabled");
            }
        } else {
            els.parents().attr("style", "background-color:rgb(221, 237, 251);");
            for (Element el : els) {
                if (value != null) {
                    if (("," + value + ",").indexOf("," + el.attr("value") + ",") >= 0) {
                        el.attr("checked", "checked");
                    } else {
                        el.removeAttr("checked");
                    }
                }
            }
        }
        return htmlDoc;
    }

    /**
     * Radio group: a button is checked only when its value equals the saved value exactly, and
     * every other button in the group is unchecked. Read-only buttons are greyed and disabled in
     * place.
     */
    public Document xTypeRadio(Document htmlDoc, String autoStyle, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("input[name='" + eName + "']");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            for (Element el : els) {
                if (value != null) {
                    if (el.attr("value").equals(value)) {
                        el.attr("checked", "checked");
                    } else {
                        el.removeAttr("checked");
                    }
                }
                el.attr("disabled", "disabled");
            }
        } else {
            for (Element el : els) {
                if (value != null) {
                    if (el.attr("value").equals(value)) {
                        el.attr("checked", "checked");
                    } else {
                        el.removeAttr("checked");
                    }
                }
            }
        }
        return htmlDoc;
    }

    /**
     * Radio group as in xTypeRadio, plus the light-blue ancestor tint when editable.
     */
    public Document xTypeMRadio(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("input[name='" + eName + "']");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            for (Element el : els) {
                if (value != null) {
                    if (el.attr("value").equals(value)) {
                        el.attr("checked", "checked");
                    } else {
                        el.removeAttr("checked");
                    }
                }
                el.attr("disabled", "disabled");
            }
        } else {
            els.parents().attr("style", "background-color:rgb(221, 237, 251);");
            for (Element el : els) {
                if (value != null) {
                    if (el.attr("value").equals(value)) {
                        el.attr("checked", "checked");
                    } else {
                        el.removeAttr("checked");
                    }
                }
            }
        }
        return htmlDoc;
    }

    /**
     * Rendered exactly like xTypeFetch; no calculation takes place in this method, it only places
     * the saved value or an empty string.
     */
    public Document xTypeCalculate(Document htmlDoc, String autoStyle, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (autoStyle.equals("1")) {
            els.removeClass("form-control");
        }
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                setText(els.tagName("span"), value);
            } else {
                els.tagName("span").html(els.attr("defaultValue"));
            }
        } else {
            if (value == null) {
                els.val("");
            } else {
                els.val(value);
            }
        }
        return htmlDoc;
    }

    /**
     * Same as xTypeMFetch in every branch.
     */
    public Document xTypeMCalculate(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                setText(els.tagName("span"), value);
            } else {
                els.tagName("span").html(els.attr("defaultValue"));
            }
        } else {
            els.parents().attr("style", "background-color:rgb(221, 237, 251);");
            if (value == null) {
                els.val("");
            } else {
                els.val(value);
            }
        }
        return htmlDoc;
    }


    /**
     * Builds read-only links to the process runs whose ids are saved in a linked-process field.
     * The ids go with the account's org to getXBpmList. Each returned row becomes a div holding an
     * anchor whose data-value is the runId and whose text is the escaped flowTitle. A blank id
     * string produces an empty result.
     */
    public String createXBpmDataHtml(Account account, String runId) {
        String returnStr = "";
        if (StringUtils.isNotBlank(runId)) {
            // Only one trailing comma is removed. Example: "12,34," is trimmed to "12,34" and then
            // split into the ids 12 and 34.
            if (runId.endsWith(",")) {
                runId = runId.substring(0, runId.length() - 1);
            }
            String[] runIdArr;
            // lastIndexOf > 0 decides whether to split, so a string whose only comma is at index
            // 0, such as ",5", is kept as the single id ",5".
            if (runId.lastIndexOf(",") > 0) {
                runIdArr = runId.split(",");
            } else {
                runIdArr = new String[]{runId};
            }
            List<String> list = Arrays.asList(runIdArr);
            List<Map<String, String>> mylist = bpmListService.getXBpmList(account.getOrgId(), list);

            for (int i = 0; i < mylist.size(); i++) {
                // String.valueOf turns a null title into the text "null", so htmlEscape never
                // receives null.
                returnStr += "<div><a onclick='readbpm(this)' data-value='" + mylist.get(i).get("runId") + "' style='cursor: pointer;' >" + HtmlUtils.htmlEscape(String.valueOf(mylist.get(i).get("flowTitle"))) + "</a></div>";
            }
        }
        return returnStr;
    }

    /**
     * Returns the button that opens process selection. Its data-value carries the model JSON's
     * type and its data-parent carries the field name. A blank model yields an empty string and no
     * button.
     */
    public String createXBpmOptHtml(String eName, String model) {
        String returnStr = "";
        if (StringUtils.isNotBlank(model)) {
            JSONObject json = JSONObject.parseObject(model);
            returnStr += "<div><a class='btn btn-magenta' onclick='selectbpm(this)' data-value='" + json.getString("type") + "' style='cursor: pointer;' data-parent='" + eName + "'>选择流程</a></div>";
        }
        return returnStr;
    }

    /**
     * Editable variant of createXBpmDataHtml with the same id parsing. Each run becomes a
     * dismissible alert div whose class js-bpmlist-<eName> ties it to its field, with a close
     * button placed before the run link.
     */
    public String createXBpmDataEditHtml(Account account, String runId, String eName) {
        String returnStr = "";
        if (StringUtils.isNotBlank(runId)) {
            if (runId.endsWith(",")) {
                runId = runId.substring(0, runId.length() - 1);
            }
            String[] runIdArr;
            if (runId.lastIndexOf(",") > 0) {
                runIdArr = runId.split(",");
            } else {
                runIdArr = new String[]{runId};
            }
            List<String> list = Arrays.asList(runIdArr);
            List<Map<String, String>> mylist = bpmListService.getXBpmList(account.getOrgId(), list);

            for (int i = 0; i < mylist.size(); i++) {
                returnStr += "<div class='alert alert-info fade in js-bpmlist-" + eName + "' style='margin-bottom: 2px;margin-top:2px;'><button class='close' data-dismiss='alert'>×</button><a onclick='readbpm(this)' data-value='" + mylist.get(i).get("runId") + "' style='cursor: pointer;color: #FFFFFF;' >" + HtmlUtils.htmlEscape(String.valueOf(mylist.get(i).get("flowTitle"))) + "</a></div>";
            }
        }
        return returnStr;
    }

    /**
     * Linked-process field stored as comma-separated run ids. Read-only: a greyed span of run
     * links, or an empty span. Editable: only the selection button when nothing is saved;
     * otherwise the removable run entries followed by the button.
     */
    public Document xTypeBpm(Document htmlDoc, String autoStyle, Map<String, Object> formDataMap, String[] wField, String eName, Account account) {
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (autoStyle.equals("1")) {
            els.removeClass("form-control");
        }
        String model = els.attr("model");
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                els.tagName("span").html(createXBpmDataHtml(account, value));
            } else {
                els.tagName("span").html("");
            }
        } else {
            if (value == null) {
                els.tagName("span").html(createXBpmOptHtml(eName, model));
            } else {
                String html = createXBpmDataEditHtml(account, value, eName) + createXBpmOptHtml(eName, model);
                els.tagName("span").html(html);
            }
        }
        return htmlDoc;
    }

    /**
     * Linked-process field as in xTypeBpm, plus the light-blue ancestor tint when editable.
     */
    public Document xTypeMBpm(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName, Account account) {
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        String model = els.attr("model");
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                els.tagName("span").html(createXBpmDataHtml(account, value));
            } else {
                els.tagName("span").html("");
            }
        } else {
            els.parents().attr("style", "background-color:rgb(221, 237, 251);");
            if (value == null) {
                els.tagName("span").html(createXBpmOptHtml(eName, model));
            } else {
                String html = createXBpmDataEditHtml(account, value, eName) + createXBpmOptHtml(eName, model);
                els.tagName("span").html(html);
            }
        }
        return htmlDoc;
    }

    /**
     * Attachment field. Read-only with a saved value: a span with id <eName>attach holds an empty
     * show_<eName>attach div and the value in data_value. Without a value the greyed input
     * remains. Editable: a span with id eName holds the same div plus a link wrapping a
     * multiple-file input whose change calls fileUpLoad('bpm','<eName>attach'). For eName "doc"
     * the ids are docattach and show_docattach.
     */
    public Document xTypeUpload(Document htmlDoc, String autoStyle, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        // This replaces any template style. setDisabledCss later appends to it: "height:100%"
        // splits into one item and becomes "height:100%;background-color: #eeeeee!important;".
        els.attr("style", "height:100%");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (autoStyle.equals("1")) {
            els.removeClass("form-control");
        }
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                String html = "<div id=\"show_" + eName + "attach\"></div>";
                els.tagName("span").html(html).attr("data_value", value).attr("id", eName + "attach");
            }
        } else {
            if (value == null) {
                String html = "<div id=\"show_" + eName + "attach\"></div>"
                        + "<a class=\"addfile\" href=\"javascript:void(0)\">附件上传"
                        + " <input type=\"file\" onchange=\"fileUpLoad('bpm','" + eName + "attach');\" hidefocus=\"true\" size=\"1\" id=\"" + eName + "attach\"\r\nname=\"" + eName + "attach\" class=\"addfile\" multiple=\"multiple\"></a>";
                els.tagName("span").html(html).attr("id", eName);
            } else {
                // The saved value is HTML-escaped into the file input's data_value, so the
                // existing value stays in the markup beside the new upload control.
                String html = "<div id=\"show_" + eName + "attach\"></div>"
                        + "<a class=\"addfile\" href=\"javascript:void(0)\">附件上传"
                        + " <input data_value=\"" + HtmlUtils.htmlEscape(value) + "\" type=\"file\" onchange=\"fileUpLoad('bpm','" + eName + "attach');\" hidefocus=\"true\" size=\"1\" id=\"" + eName + "attach\"\r\nname=\"" + eName + "attach\" class=\"addfile\" multiple=\"multiple\"></a>";
                els.tagName("span").html(html).attr("id", eName);
            }
        }
        return htmlDoc;
    }

    /**
     * Differs from xTypeUpload in three ways: it always removes form-control, it does not force
     * the height style, and it tints ancestors when the field is editable.
     */
    public Document xTypeMUpload(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        els.removeClass("form-control");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                String html = "<div id=\"show_" + eName + "attach\"></div>";
                els.tagName("span").html(html).attr("data_value", value).attr("id", eName + "attach");
            }
        } else {
            els.parents().attr("style", "background-color:rgb(221, 237, 251);");
            if (value == null) {
                String html = "<div id=\"show_" + eName + "attach\"></div>"
                        + "<a class=\"addfile\" href=\"javascript:void(0)\">附件上传"
                        + " <input type=\"file\" onchange=\"fileUpLoad('bpm','" + eName + "attach');\" hidefocus=\"true\" size=\"1\" id=\"" + eName + "attach\"\r\nname=\"" + eName + "attach\" class=\"addfile\" multiple=\"multiple\"></a>";
                els.tagName("span").html(html).attr("id", eName);
            } else {
                String html = "<div id=\"show_" + eName + "attach\"></div>"
                        + "<a class=\"addfile\" href=\"javascript:void(0)\">附件上传"
                        + " <input data_value=\"" + HtmlUtils.htmlEscape(value) + "\" type=\"file\" onchange=\"fileUpLoad('bpm','" + eName + "attach');\" hidefocus=\"true\" size=\"1\" id=\"" + eName + "attach\"\r\nname=\"" + eName + "attach\" class=\"addfile\" multiple=\"multiple\"></a>";
                els.tagName("span").html(html).attr("id", eName);
            }
        }
        return htmlDoc;
    }

    /**
     * Replaces the placeholder img with an iframe whose id is the field name and whose src is the
     * defaultvalue attribute. Form data and wField are not consulted, and the img's other
     * attributes are kept.
     */
    public Document xTypeIframe(Document htmlDoc, String eName) {
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        String url = els.attr("defaultvalue");
        els.tagName("iframe").attr("id", eName).attr("src", url);
        return htmlDoc;
    }

    /**
     * SQL-backed table field. A saved value is stored HTML: it is reduced to FORM_HTML and put in
     * place of the input. Read-only with nothing saved gives an empty greyed span. Editable with
     * nothing saved runs the query described by the model JSON (dbSource and sql) and puts the
     * generated table HTML in place of the input.
     */
    public Document xTypeSql(Document htmlDoc, String autoStyle, Map<String, Object> formDataMap, String[] wField, String eName, HttpServletRequest request,
                             BpmList bpmList) {
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                // before inserts the markup as parsed siblings ahead of the input, and remove then
                // detaches the input itself, so the markup takes its place.
                els.before(Jsoup.clean(value, "http://localhost/", FORM_HTML)).remove();
            } else {
                els.tagName("span").html("");
            }
        } else {
            if (value == null) {
                String modelString = els.attr("model");
                JSONObject modelJson = JSONObject.parseObject(modelString);
                String dbSourceId = modelJson.getString("dbSource");
                String sql = modelJson.getString("sql");
                // Both user info and account come from the request. The account only supplies the
                // org for the data-source lookup.
                UserInfo userInfo = accountService.getRedisUserInfo(request);
                Account account = accountService.getRedisAccount(request);
                // The configured SQL is replaced by what getSql returns for this user, run and
                // current form data, before a data source is chosen.
                sql = bpmUnitsService.getSql(userInfo, bpmList, formDataMap, sql);
                SysDbSource sysDbSource = new SysDbSource();
                // SYS_DB selects the system database: a fresh SysDbSource marked type "sys" is
                // passed on without any lookup. Any other id is resolved within the user's org.
                // The model must contain dbSource, since equals is called on it.
                if (dbSourceId.equals("SYS_DB")) {
                    sysDbSource.setDbSourceType("sys");
                } else {
                    sysDbSource.setDbSourceId(dbSourceId);
                    sysDbSource.setOrgId(account.getOrgId());
                    sysDbSource = sysDbSourceService.selectOne(sysDbSource);
                }
                String valueString = bpmUnitsService.getXsqlByBpmTableHtml(eName, sysDbSource, sql);
                els.before(valueString).remove();
            } else {
                els.before(Jsoup.clean(value, "http://localhost/", FORM_HTML)).remove();
            }
        }
        return htmlDoc;
    }

    /**
     * Like xTypeSql, except that read-only does not grey the element and the editable branch tints
     * ancestors.
     */
    public Document xTypeMSql(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName, HttpServletRequest request,
                              BpmList bpmList) {
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            if (value != null) {
                els.before(Jsoup.clean(value, "http://localhost/", FORM_HTML)).remove();
            } else {
                els.tagName("span").html("");
            }
        } else {
            els.parents().attr("style", "background-color:rgb(221, 237, 251);");
            if (value == null) {
                String modelString = els.attr("model");
                JSONObject modelJson = JSONObject.parseObject(modelString);
                String dbSourceId = modelJson.getString("dbSource");
                String sql = modelJson.getString("sql");
                UserInfo userInfo = accountService.getRedisUserInfo(request);
                Account account = accountService.getRedisAccount(request);
                sql = bpmUnitsService.getSql(userInfo, bpmList, formDataMap, sql);
                SysDbSource sysDbSource = new SysDbSource();
                if (dbSourceId.equals("SYS_DB")) {
                    sysDbSource.setDbSourceType("sys");
                } else {
                    sysDbSource.setDbSourceId(dbSourceId);
                    sysDbSource.setOrgId(account.getOrgId());
                    sysDbSource = sysDbSourceService.selectOne(sysDbSource);
                }
                String valueString = bpmUnitsService.getXsqlByBpmTableHtml(eName, sysDbSource, sql);
                els.before(valueString).remove();
            } else {
                els.before(Jsoup.clean(value, "http://localhost/", FORM_HTML)).remove();
            }
        }
        return htmlDoc;
    }

    /**
     * Select filled from a query. The saved value is JSON with value, the shown label, and vkey,
     * the option key. Read-only: the escaped label replaces the input. Editable: the query always
     * runs to rebuild the options. When something is saved, the option whose value equals vkey is
     * marked selected before the markup replaces the input.
     */
    public Document xTypeSqlSelect(Document htmlDoc, String autoStyle, Map<String, Object> formDataMap, String[] wField, String eName, HttpServletRequest request,
                                   BpmList bpmList) {
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        if (autoStyle.equals("1")) {
            els.removeClass("form-control");
        }
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                JSONObject json = JSONObject.parseObject(value);
                // htmlEscape keeps the label as plain text, since before parses its argument as
                // HTML.
                els.before(HtmlUtils.htmlEscape(json.getString("value"))).remove();
            } else {
                els.tagName("span").html("");
            }
        } else {
            String modelString = els.attr("model");
            JSONObject modelJson = JSONObject.parseObject(modelString);
            String dbSourceId = modelJson.getString("dbSource");
            String sql = modelJson.getString("sql");
            UserInfo userInfo = accountService.getRedisUserInfo(request);
            Account account = accountService.getRedisAccount(request);
            sql = bpmUnitsService.getSql(userInfo, bpmList, formDataMap, sql);
            SysDbSource sysDbSource = new SysDbSource();
            if (dbSourceId.equals("SYS_DB")) {
                sysDbSource.setDbSourceType("sys");
            } else {
                sysDbSource.setDbSourceId(dbSourceId);
                sysDbSource.setOrgId(account.getOrgId());
                sysDbSource = sysDbSourceService.selectOne(sysDbSource);
            }
            String valueString = bpmUnitsService.getXsqlByBpmSelectHtml(eName, sysDbSource, sql);
            if (formDataMap.get(eName) != null) {
                JSONObject json = JSONObject.parseObject(value);
                Document document = Jsoup.parse(valueString);
                Elements option = document.getElementsByTag("option");
                // Only the first option with a matching key is marked; break ends the search
                // there.
                for (int s = 0; s < option.size(); s++) {
                    if (option.get(s).attr("value").equals(json.getString("vkey"))) {
                        option.get(s).attr("selected", "selected");
                        break;
                    }
                }
                document.val(json.getString("vkey"));
                els.before(document.html()).remove();
                // Returns early so the unmarked valueString below is not inserted a second time.
                return htmlDoc;
            }
            els.before(valueString).remove();
        }
        return htmlDoc;
    }

    /**
     * Same as xTypeSqlSelect but with a fixed layout. The read-only label sits in a right-floated
     * 200px grey span. Every generated select gets the style float:right;width:200px, replacing
     * its own style.
     */
    public Document xTypeMSqlSelect(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName, HttpServletRequest request,
                                    BpmList bpmList) {
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                JSONObject json = JSONObject.parseObject(value);
                // String.valueOf turns a missing label into the text "null" before escaping.
                els.before("<span style=\"width:200px;float:right;background-color: #eeeeee!important;\">" + HtmlUtils.htmlEscape(String.valueOf(json.getString("value"))) + "<span>").remove();
            } else {
                els.tagName("span").html("");
            }
        } else {
            els.parents().attr("style", "background-color:rgb(221, 237, 251);");
            String modelString = els.attr("model");
            JSONObject modelJson = JSONObject.parseObject(modelString);
            String dbSourceId = modelJson.getString("dbSource");
            String sql = modelJson.getString("sql");
            UserInfo userInfo = accountService.getRedisUserInfo(request);
            Account account = accountService.getRedisAccount(request);
            sql = bpmUnitsService.getSql(userInfo, bpmList, formDataMap, sql);
            SysDbSource sysDbSource = new SysDbSource();
            if (dbSourceId.equals("SYS_DB")) {
                sysDbSource.setDbSourceType("sys");
            } else {
                sysDbSource.setDbSourceId(dbSourceId);
                sysDbSource.setOrgId(account.getOrgId());
                sysDbSource = sysDbSourceService.selectOne(sysDbSource);
            }
            String valueString = bpmUnitsService.getXsqlByBpmSelectHtml(eName, sysDbSource, sql);
            if (formDataMap.get(eName) != null) {
                JSONObject json = JSONObject.parseObject(value);
                Document document = Jsoup.parse(valueString);
                Elements sels = document.select("select");
                sels.attr("style", "float:right;width:200px;");
                Elements option = document.getElementsByTag("option");
                for (int s = 0; s < option.size(); s++) {
                    if (option.get(s).attr("value").equals(json.getString("vkey"))) {
                        option.get(s).attr("selected", "selected");
                        break;
                    }
                }
                document.val(json.getString("vkey"));
                els.before(document.html()).remove();
                return htmlDoc;
            }
            // Without a saved choice the generated select is still reparsed so it gets the same
            // layout style.
            Document document = Jsoup.parse(valueString);
            Elements sels = document.select("select");
            sels.attr("style", "float:right;width:200px;");
            els.before(document.html()).remove();
        }
        return htmlDoc;
    }

    /**
     * Barcode image. The img's defaultValue attribute names another form field. When that field
     * has a saved value, src points to the barcode endpoint with the value URL-encoded as codeStr.
     * Example: defaultValue "orderNo" with orderNo = "A 1" gives codeStr=A+1, since URLEncoder
     * writes a space as +. Without a value the img is renamed to a span.
     */
    public Document xTypeBarcode(Document htmlDoc, String autoStyle, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        if (autoStyle.equals("1")) {
            els.removeClass("form-control");
        }
        if (!Arrays.asList(wField).contains(eName)) {
            if (formDataMap.get(els.attr("defaultValue")) != null) {
                // String.valueOf accepts any saved object type, such as a number, before it is
                // encoded.
                els.attr("src", "/sys/file/bpm/getBarcodeOne?codeStr=" + URLEncoder.encode(String.valueOf(formDataMap.get(els.attr("defaultValue"))), StandardCharsets.UTF_8));
            } else {
                els.tagName("span").html();
            }
        } else {
            if (formDataMap.get(els.attr("defaultValue")) == null) {
                els.tagName("span").html("");
            } else {
                els.attr("src", "/sys/file/bpm/getBarcodeOne?codeStr=" + URLEncoder.encode(String.valueOf(formDataMap.get(els.attr("defaultValue"))), StandardCharsets.UTF_8));
            }
        }
        return htmlDoc;
    }

    /**
     * Barcode image as in xTypeBarcode, plus the light-blue ancestor tint when editable.
     */
    public Document xTypeMBarcode(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        if (!Arrays.asList(wField).contains(eName)) {
            if (formDataMap.get(els.attr("defaultValue")) != null) {
                els.attr("src", "/sys/file/bpm/getBarcodeOne?codeStr=" + URLEncoder.encode(String.valueOf(formDataMap.get(els.attr("defaultValue"))), StandardCharsets.UTF_8));
            } else {
                els.tagName("span").html("");
            }
        } else {
            els.parents().attr("style", "background-color:rgb(221, 237, 251);");
            if (formDataMap.get(els.attr("defaultValue")) == null) {
                els.tagName("span").html("");
            } else {
                els.attr("src", "/sys/file/bpm/getBarcodeOne?codeStr=" + URLEncoder.encode(String.valueOf(formDataMap.get(els.attr("defaultValue"))), StandardCharsets.UTF_8));
            }
        }
        return htmlDoc;
    }

    /**
     * Same as xTypeBarcode, but the image comes from the getQrcodeTwo endpoint.
     */
    public Document xTypeQrcode(Document htmlDoc, String autoStyle, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        if (autoStyle.equals("1")) {
            els.removeClass("form-control");
        }
        if (!Arrays.asList(wField).contains(eName)) {
            if (formDataMap.get(els.attr("defaultValue")) != null) {
                els.attr("src", "/sys/file/bpm/getQrcodeTwo?codeStr=" + URLEncoder.encode(String.valueOf(formDataMap.get(els.attr("defaultValue"))), StandardCharsets.UTF_8));
            } else {
                els.tagName("span").html();
            }
        } else {
            if (formDataMap.get(els.attr("defaultValue")) == null) {
                els.tagName("span").html("");
            } else {
                els.attr("src", "/sys/file/bpm/getQrcodeTwo?codeStr=" + URLEncoder.encode(String.valueOf(formDataMap.get(els.attr("defaultValue"))), StandardCharsets.UTF_8));
            }
        }
        return htmlDoc;
    }

    /**
     * QR image as in xTypeQrcode, plus the light-blue ancestor tint when editable.
     */
    public Document xTypeMQrcode(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        if (!Arrays.asList(wField).contains(eName)) {
            if (formDataMap.get(els.attr("defaultValue")) != null) {
                els.attr("src", "/sys/file/bpm/getQrcodeTwo?codeStr=" + URLEncoder.encode(String.valueOf(formDataMap.get(els.attr("defaultValue"))), StandardCharsets.UTF_8));
            } else {
                els.tagName("span").html("");
            }
        } else {
            els.parents().attr("style", "background-color:rgb(221, 237, 251);");
            if (formDataMap.get(els.attr("defaultValue")) == null) {
                els.tagName("span").html("");
            } else {
                els.attr("src", "/sys/file/bpm/getQrcodeTwo?codeStr=" + URLEncoder.encode(String.valueOf(formDataMap.get(els.attr("defaultValue"))), StandardCharsets.UTF_8));
            }
        }
        return htmlDoc;
    }

    /**
     * Text input whose editable default is the run's flow title from bpmList. Read-only shows the
     * saved text in a greyed span, or an empty span.
     */
    public Document xTypeSymbol(BpmList bpmList, Document htmlDoc, String autoStyle, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        if (autoStyle.equals("1")) {
            els.removeClass("form-control");
        }
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                setText(els.tagName("span"), value);
            } else {
                els.tagName("span").html("");
            }
        } else {
            if (value != null) {
                els.val(value);
            } else {
                els.val(bpmList.getFlowTitle());
            }
        }
        return htmlDoc;
    }

    /**
     * Seal image. A saved value becomes the tail of a data URI: src is "data:image/png;" followed
     * by the value, so the value must begin with the encoding part, such as "base64," and the
     * data. Read-only without a value becomes an empty span. Editable always gets an onclick
     * calling showSealPlate(this).
     */
    public Document xTypeSeal(Document htmlDoc, String autoStyle, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        if (autoStyle.equals("1")) {
            els.removeClass("form-control");
        }
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                if (StringUtils.isNotBlank(value)) {
                    els.attr("src", "data:image/png;" + value);
                }
            } else {
                els.tagName("span").html("");
            }
        } else {
            if (value != null) {
                // A value equal to the placeholder image path is skipped, so the template's src
                // stays.
                if (StringUtils.isNotBlank(value) && !value.equals("/module/ckeditor/plugins/xseal/code.jpg")) {
                    els.attr("src", "data:image/png;" + value);
                }
                els.attr("onclick", "showSealPlate(this);");
            } else {
                els.attr("onclick", "showSealPlate(this);");
            }
        }
        return htmlDoc;
    }


    /**
     * Unlike xTypeSeal, the read-only branch here also keeps the showSealPlate click handler on a
     * saved seal.
     */
    public Document xTypeMSeal(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                if (StringUtils.isNotBlank(value)) {
                    els.attr("src", "data:image/png;" + value);
                }
                els.attr("onclick", "showSealPlate(this);");
            } else {
                els.tagName("span").html("");
            }
        } else {
            els.parents().attr("style", "background-color:rgb(221, 237, 251);");
            if (value != null) {
                if (StringUtils.isNotBlank(value) && !value.equals("/module/ckeditor/plugins/xseal/code.jpg")) {
                    els.attr("src", "data:image/png;" + value);
                }
                els.attr("onclick", "showSealPlate(this);");
            } else {
                els.attr("onclick", "showSealPlate(this);");
            }
        }
        return htmlDoc;
    }

    /**
     * Flow-title default input as in xTypeSymbol, plus the light-blue ancestor tint when editable.
     */
    public Document xTypeMSymbol(BpmList bpmList, Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                setText(els.tagName("span"), value);
            } else {
                els.tagName("span").html("");
            }
        } else {
            els.parents().attr("style", "background-color:rgb(221, 237, 251);");
            if (value != null) {
                els.val(value);
            } else {
                els.val(bpmList.getFlowTitle());
            }
        }
        return htmlDoc;
    }

    /**
     * Document-number input. Editable with nothing saved: the model attribute holds an integer,
     * and getDocnum returns a counter for the org, flow and run id. SysTools.autoGenericCode
     * receives that counter as text together with the model integer and builds the value shown. A
     * blank model yields an empty value.
     */
    public Document xTypeDocnum(BpmList bpmList, Document htmlDoc, String autoStyle, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        if (autoStyle.equals("1")) {
            els.removeClass("form-control");
        }
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                setText(els.tagName("span"), value);
            } else {
                els.tagName("span").html("");
            }
        } else {
            if (value != null) {
                els.val(value);
            } else {
                String tempValue = "";
                String modelString = els.attr("model");
                if (StringUtils.isNotBlank(modelString)) {
                    // The run id is converted through its string form, so it must read as an int.
                    // A non-numeric model throws NumberFormatException.
                    int i = bpmListService.getDocnum(bpmList.getOrgId(), bpmList.getFlowId(), Integer.parseInt(bpmList.getId() + ""));
                    tempValue = SysTools.autoGenericCode(i + "", Integer.parseInt(modelString));
                }
                els.val(tempValue);
            }
        }
        return htmlDoc;
    }

    /**
     * Like xTypeDocnum, but a non-blank defaultValue is parsed as an int and added to the counter
     * before formatting. Example: getDocnum returning 7 with defaultValue "100" passes "107" on.
     */
    public Document xTypeMDocnum(BpmList bpmList, Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                setText(els.tagName("span"), value);
            } else {
                els.tagName("span").html("");
            }
        } else {
            els.parents().attr("style", "background-color:rgb(221, 237, 251);");
            if (value != null) {
                els.val(value);
            } else {
                String tempValue = "";
                String modelString = els.attr("model");
                String defaultValue = els.attr("defaultValue");
                if (StringUtils.isNotBlank(modelString)) {
                    int i = bpmListService.getDocnum(bpmList.getOrgId(), bpmList.getFlowId(), Integer.parseInt(bpmList.getId() + ""));
                    if (StringUtils.isNotBlank(defaultValue)) {
                        i += Integer.parseInt(defaultValue);
                    }
                    tempValue = SysTools.autoGenericCode(i + "", Integer.parseInt(modelString));
                }
                els.val(tempValue);
            }
        }
        return htmlDoc;
    }


    /**
     * Greys elements for display: removes form-control and appends a grey background declaration
     * to the style. The style is read from the first element that has one, and the merged result
     * is written to all. Example: "width:100px;" splits into one item, because split drops the
     * trailing empty piece, giving "width:100px;background-color: #eeeeee!important;". Returns the
     * same Elements so calls can chain.
     */
    public Elements setDisabledCss(Elements els) {
        String style = els.attr("style");
        els.removeClass("form-control");
        if (StringUtils.isNotBlank(style)) {
            String[] styleArr = style.split(";");
            List<String> styleList = new ArrayList<String>(Arrays.asList(styleArr));
            styleList.add("background-color: #eeeeee!important;");
            els.attr("style", StringUtils.join(styleList.toArray(), ";"));
        } else {
            els.attr("style", "background-color: #eeeeee!important;");
        }
        return els;
    }

    /**
     * Replaces each element's children with a text node. jsoup escapes that text on output, so
     * saved markup shows as literal characters.
     */
    private static void setText(Elements els, String text) {
        for (Element el : els) {
            el.text(text);
        }
    }

}
