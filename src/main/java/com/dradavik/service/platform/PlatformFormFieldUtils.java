/*
 * Renders a saved form template: each xType method finds the control named eName in a jsoup
 * Document, fills it from formDataMap and returns that same mutated Document, so calls for many
 * fields can run in turn on one Document. For methods taking wField, null leaves the control
 * editable, an array containing eName keeps it editable, and any other array makes it read-only,
 * usually a span styled by setDisabledCss. Most methods with an M after xType require a non-null
 * wField and colour the ancestors of editable controls. Some controls pull data through the
 * injected services: macro values, attachments, SQL output and process runs.
 */
package com.dradavik.service.platform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dradavik.bean.account.Account;
import com.dradavik.bean.account.UserInfo;
import com.dradavik.bean.file.Attach;
import com.dradavik.bean.sys.SysDbSource;
import com.dradavik.service.account.AccountService;
import com.dradavik.service.bpm.BpmListService;
import com.dradavik.service.file.AttachService;
import com.dradavik.service.sys.SysDbSourceService;

import java.io.File;
import java.io.IOException;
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
 * Keeps no fields beyond the injected services, so all per-call data lives in the arguments and in
 * the Document being edited.
 */
@Service
public class PlatformFormFieldUtils {
    /**
     * Looks up attachment records by id and organisation; xTypeHtml reads the file at the returned
     * path when no saved value exists.
     */
    @Autowired
    private AttachService attachService;
    /**
     * Resolves a data source by id and organisation for the SQL-driven controls when the model
     * names something other than SYS_DB.
     */
    @Autowired
    private SysDbSourceService sysDbSourceService;
    /**
     * Supplies the current user info and account from the request; the user info goes to getSql
     * with the form data, and the account's org id scopes data-source lookups.
     */
    @Autowired
    private AccountService accountService;
    /**
     * Provides getXmacroVal, getSql and the two getXsql...Html calls whose returned strings are
     * spliced into the form.
     */
    @Autowired
    private PlatformUnitsService platformUnitsService;
    /**
     * Returns rows read by their runId and flowTitle keys for a list of run ids within an
     * organisation; used by the two createXBpm...Html builders.
     */
    @Autowired
    private BpmListService bpmListService;
    // stored field HTML keeps its markup, form controls and relative links, but no script or event handlers
    private static final Safelist FORM_HTML = Safelist.relaxed().addTags("input", "textarea", "select", "option")
            .addAttributes(":all", "style", "class", "name", "value", "type", "checked", "selected", "xtype").preserveRelativeLinks(true);


    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 单行文本框输入框
     * @return Document
     */
    public Document xTypeInput(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // Matches every input whose name equals eName; all later calls act on the whole match set,
        // so inputs sharing a name are filled and converted together.
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        // value may be null; here the read-only branch then falls back to the template's
        // defaultValue attribute.
        String value = SysTools.getMapValue(formDataMap, eName);
        // No writable-field list: the control stays an input and receives the value.
        if (wField == null) {
            els.val(value);
        } else {
            // eName is not writable for this viewer: the input is restyled by setDisabledCss and
            // then renamed to a span so it shows text instead of an editable box.
            if (!Arrays.asList(wField).contains(eName)) {
                els = setDisabledCss(els);
                if (value != null) {
                    // htmlEscape keeps saved text literal: value a<b becomes a&lt;b, which html()
                    // parses back to the visible text a<b rather than a tag.
                    els.tagName("span").html(HtmlUtils.htmlEscape(value));
                } else {
                    // tagName changes only the element name, so defaultValue from the template is
                    // still readable here; its text is inserted as HTML.
                    els.tagName("span").html(els.attr("defaultValue"));
                }
            } else {
                // Writable field: the input stays editable and shows the saved value.
                els.val(value);
            }
        }
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 文本框输入框
     * @return Document
     */
    public Document xTypeMInput(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // Same read-only path as xTypeInput, but wField is passed straight to Arrays.asList, so
        // callers must supply a non-null array.
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                els.tagName("span").html(HtmlUtils.htmlEscape(value));
            } else {
                els.tagName("span").html(els.attr("defaultValue"));
            }
        } else {
            // Elements.parents() yields every ancestor element of each match, and attr replaces
            // their whole style attribute with this single background rule, dropping any style
            // they had.
            els.parents().attr("style", "background-color:rgb(221, 237, 251);");
            els.val(value);
        }
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 多行输入框
     * @return Document
     */
    public Document xTypeTextarea(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // Textarea counterpart of xTypeInput; for a textarea, val sets its text content rather
        // than a value attribute.
        Elements els = htmlDoc.select("textarea[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (wField == null) {
            // A missing value clears whatever text the template put inside the textarea, so an
            // unsaved form starts empty.
            if (value == null) {
                els.val("");
            } else {
                els.val(value);
            }
        } else {
            if (!Arrays.asList(wField).contains(eName)) {
                els = setDisabledCss(els);
                if (value != null) {
                    els.tagName("span").html(HtmlUtils.htmlEscape(value));
                } else {
                    els.tagName("span").html(els.attr("defaultValue"));
                }
            } else {
                // The writable path repeats the unrestricted one: saved text, or empty when
                // nothing is saved.
                if (value == null) {
                    els.val("");
                } else {
                    els.val(value);
                }
            }
        }
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 多行输入框
     * @return Document
     */
    public Document xTypeMTextarea(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // Requires a non-null wField; writable textareas get their ancestors coloured before the
        // value is set.
        Elements els = htmlDoc.select("textarea[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                els.tagName("span").html(HtmlUtils.htmlEscape(value));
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
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 宏控件
     * @return Document
     */
    public Document xTypeMacro(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName, HttpServletRequest request, Account account) throws Exception {
        // Macro inputs carry a JSON model attribute used to compute a value when none is saved;
        // the throws clause lets failures from the macro lookup reach the caller.
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (wField == null) {
            // Tests the raw map entry rather than value: a key mapped to null counts as unsaved
            // and triggers the macro lookup.
            if (formDataMap.get(eName) != null) {
                els.val(value);
            } else {
                String modelJson = els.attr("model");
                // getXmacroVal receives the request, the model JSON, the account and the whole
                // formDataMap; a null result falls back to the template's defaultValue.
                String mvalue = platformUnitsService.getXmacroVal(request, modelJson, account, formDataMap);
                if (mvalue != null) {
                    els.val(mvalue);
                } else {
                    els.val(els.attr("defaultValue"));
                }
            }
        } else {
            // Read-only macro fields never run the lookup; they show the saved value or
            // defaultValue as escaped text in a span.
            if (!Arrays.asList(wField).contains(eName)) {
                els = setDisabledCss(els);
                if (value != null) {
                    els.tagName("span").html(HtmlUtils.htmlEscape(value));
                } else {
                    els.tagName("span").html(els.attr("defaultValue"));
                }
            } else {
                if (formDataMap.get(eName) != null) {
                    els.val(value);
                } else {
                    String modelJson = els.attr("model");
                    String mvalue = platformUnitsService.getXmacroVal(request, modelJson, account, formDataMap);
                    if (mvalue != null) {
                        els.val(mvalue);
                    } else {
                        els.val(els.attr("defaultValue"));
                    }
                }
            }
        }
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 抓取文本框
     * @return Document
     */
    public Document xTypeFetch(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // Same shape as xTypeInput, except the writable path writes an empty string when nothing
        // is saved, while the unrestricted path passes value through unchanged.
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (wField == null) {
            els.val(value);
        } else {
            if (!Arrays.asList(wField).contains(eName)) {
                els = setDisabledCss(els);
                if (value != null) {
                    els.tagName("span").html(HtmlUtils.htmlEscape(value));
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
        }
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 抓取文本框
     * @return Document
     */
    public Document xTypeMFetch(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // Non-null wField required; mirrors xTypeMInput with an explicit empty value for unsaved
        // writable fields.
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                els.tagName("span").html(HtmlUtils.htmlEscape(value));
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
     * @param htmlDoc
     * @param eName
     * @Description 列表控件
     * @return Document
     */
    public Document xTypeList(Document htmlDoc, String eName) {
        // List controls sit in the template as img placeholders; the method ignores form data and
        // viewer rights and only reshapes markup.
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        // Inserts an empty div whose id is toobar_ plus eName before each placeholder, so eName
        // items gives id toobar_items, sitting outside the new table.
        els.before("<div id='toobar_" + eName + "'></div>");
        // Removing src before renaming keeps the table free of the image URL; other attributes
        // such as name and model stay on it.
        els.removeAttr("src").tagName("table");
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param eName
     * @return Document
     * @Description 列表控件
     */
    public Document xTypeMList(Document htmlDoc, String eName) {
        // Identical to xTypeList; this variant takes no wField either.
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        els.before("<div id='toobar_" + eName + "'></div>");
        els.removeAttr("src").tagName("table");
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 区域HTML控件
     * @throws IOException
     * @return Document
     */
    public Document xTypeHtml(Account account, Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) throws IOException {
        // HTML-area controls are img placeholders whose model attribute is JSON that may name an
        // attachId holding the initial HTML.
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        String model = els.attr("model");
        String attachId = "";
        // A blank or absent model leaves attachId as the empty string set above.
        if (StringUtils.isNotBlank(model)) {
            JSONObject modelJson = JSONObject.parseObject(model);
            attachId = modelJson.getString("attachId");
        }
        String value = SysTools.getMapValue(formDataMap, eName);
        if (wField == null) {
            if (StringUtils.isNotBlank(attachId)) {
                if (value != null) {
                    // Saved HTML passes through FORM_HTML; the localhost base URI lets jsoup check
                    // relative links, which preserveRelativeLinks then keeps relative in the
                    // output.
                    els.tagName("span").html(Jsoup.clean(value, "http://localhost/", FORM_HTML));
                } else {
                    Attach attach = new Attach();
                    attach.setAttachId(attachId);
                    attach.setOrgId(account.getOrgId());
                    // The lookup combines attachId with the viewer's organisation; a null result
                    // produces an empty span.
                    attach = attachService.getAttachById(attach);
                    if (attach != null) {
                        // readFileToString without a charset argument decodes with the platform
                        // default charset; a read failure propagates as the declared IOException.
                        String context = FileUtils.readFileToString(new File(attach.getPath()));
                        els.tagName("span").html(context);
                    } else {
                        els.tagName("span").html("");
                    }
                }
            }
        } else {
            // Read-only path: the HTML is parsed into a scratch document so every input, textarea
            // and select in it can be marked disabled before it is copied into the span.
            if (!Arrays.asList(wField).contains(eName)) {
                if (value != null) {
                    // Cleaning happens before parsing, so the disabled attributes added next sit
                    // on already filtered markup.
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
                    // tmpDoc.html() serialises the scratch document, and html() on the span parses
                    // that string as its new children.
                    els.tagName("span").html(tmpDoc.html());
                } else {
                    Attach attach = new Attach();
                    attach.setAttachId(attachId);
                    attach.setOrgId(account.getOrgId());
                    attach = attachService.getAttachById(attach);
                    if (attach != null) {
                        String context = FileUtils.readFileToString(new File(attach.getPath()));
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
                // The saved value and the attachment are used only when the model names an
                // attachId; otherwise the img placeholder is left as it is.
                if (StringUtils.isNotBlank(attachId)) {
                    if (value != null) {
                        els.tagName("span").html(Jsoup.clean(value, "http://localhost/", FORM_HTML));
                    } else {
                        Attach attach = new Attach();
                        attach.setAttachId(attachId);
                        attach.setOrgId(account.getOrgId());
                        attach = attachService.getAttachById(attach);
                        if (attach != null) {
                            String context = FileUtils.readFileToString(new File(attach.getPath()));
                            els.tagName("span").html(context);
                        } else {
                            els.tagName("span").html("");
                        }
                    }
                }
            }
        }
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 文本编辑器
     * @return Document
     */
    public Document xTypeTextuedit(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // Text-editor controls are img placeholders that are always renamed to spans.
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (wField == null) {
            // In editable use the saved markup goes into the span's defaultValue attribute, not
            // its content; an unsaved field gets an empty span.
            if (formDataMap.get(eName) == null) {
                els.tagName("span").html("");
            } else {
                els.tagName("span").attr("defaultValue", value);
            }
        } else {
            // Read-only editors show the saved HTML after FORM_HTML cleaning, without the
            // setDisabledCss styling that xTypeMTextuedit applies.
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
        }
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 文本编辑器
     * @return Document
     */
    public Document xTypeMTextuedit(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // Non-null wField required; read-only spans get setDisabledCss styling, writable ones get
        // coloured ancestors and the saved markup in defaultValue.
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
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 下拉控件
     * @return Document
     */
    public Document xTypeSelect(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // The select's model attribute is a JSON array of objects with vals (option value), option
        // (label) and checked (default selection); the option list is rebuilt from it.
        Elements els = htmlDoc.select("select[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (wField == null) {
            // With a saved value the matching entry is selected: model entries vals 1 option Yes
            // and vals 2 option No with value 2 yield the Yes option plain and the No option with
            // selected='selected'.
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
                // els.html replaces all existing options of every matched select with the
                // generated list.
                els.html(html);
            } else {
                // Without a saved value, each entry whose checked is true is selected;
                // getBooleanValue reads a missing checked as false.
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
        } else {
            // Read-only select: it is disabled and styled first, then, when the saved value
            // matches a model entry, renamed to a span showing that entry's label with the raw
            // value in value-data.
            if (!Arrays.asList(wField).contains(eName)) {
                els.attr("disabled", "disabled");
                els = setDisabledCss(els);
                // With no entry for eName, or no matching vals, the element stays a disabled
                // select carrying its template options.
                if (formDataMap.get(eName) != null) {
                    JSONArray modelJson = JSONArray.parseArray(els.attr("model"));
                    for (int j = 0; j < modelJson.size(); j++) {
                        if (value.equals(modelJson.getJSONObject(j).getString("vals"))) {
                            els.tagName("span").attr("value-data", value).html(modelJson.getJSONObject(j).getString("option"));
                        }
                    }
                }
            } else {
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
        }
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 下拉控件
     * @return Document
     */
    public Document xTypeMSelect(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // Non-null wField required; same option building as xTypeSelect, with coloured ancestors
        // on the writable path.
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
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 多选框控件
     * @return Document
     */
    public Document xTypeCheckbox(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // The quoted selector picks every checkbox sharing eName; each box is one choice in the
        // group.
        Elements els = htmlDoc.select("input[name='" + eName + "']");
        String value = SysTools.getMapValue(formDataMap, eName);
        // The null and writable paths reconcile checked state alone; the read-only path also
        // disables each box and styles the group.
        if (wField != null) {
            if (!Arrays.asList(wField).contains(eName)) {
                els = setDisabledCss(els);
                // Each box is handled on its own; with a null value its template checked state is
                // kept, though here it is still disabled.
                for (Element el : els) {
                    if (value != null) {
                        // The saved value is a comma-separated list; wrapping both sides in commas
                        // matches whole items: value a,bc gives ,a,bc, which contains ,a, and ,bc,
                        // but not ,b, so box b is unchecked.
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
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 多选框控件
     * @return Document
     */
    public Document xTypeMCheckbox(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // Non-null wField required; same comma matching as xTypeCheckbox, with coloured ancestors
        // on the writable path.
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
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 单选框
     * @return Document
     */
    public Document xTypeRadio(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // Selects every radio button in the group named eName.
        Elements els = htmlDoc.select("input[name='" + eName + "']");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (wField == null) {
            for (Element el : els) {
                if (value != null) {
                    // A radio group saves one choice, so matching is exact string equality rather
                    // than the comma search used for checkboxes: value 2 checks the button whose
                    // value is 2 and clears the rest.
                    if (el.attr("value").equals(value)) {
                        el.attr("checked", "checked");
                    } else {
                        el.removeAttr("checked");
                    }
                }
            }
        } else {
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
                    // Read-only radios remain inputs, disabled one by one after their checked
                    // state is set.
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
        }
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 单选框
     * @return Document
     */
    public Document xTypeMRadio(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // Non-null wField required; same exact-match rule as xTypeRadio.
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
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 计算控件
     * @return Document
     */
    public Document xTypeCalculate(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // Calculation inputs are filled like text inputs; an unsaved editable field is set to an
        // empty string.
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (wField == null) {
            if (value == null) {
                els.val("");
            } else {
                els.val(value);
            }
        } else {
            if (!Arrays.asList(wField).contains(eName)) {
                els = setDisabledCss(els);
                if (value != null) {
                    els.tagName("span").html(HtmlUtils.htmlEscape(value));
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
        }
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 计算控件
     * @return Document
     */
    public Document xTypeMCalculate(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // Non-null wField required; read-only values show as escaped text in a span.
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                els.tagName("span").html(HtmlUtils.htmlEscape(value));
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
     * @param runId
     * @param account
     * @return String
     * @Description 读取已发流程
     */
    public String createXBpmDataHtml(Account account, String runId) {
        // Returns an empty string for a blank runId, so callers can concatenate the result without
        // a null check.
        String returnStr = "";
        if (StringUtils.isNotBlank(runId)) {
            // One trailing comma is dropped before splitting, so r1,r2, and r1,r2 give the same
            // list.
            if (runId.endsWith(",")) {
                runId = runId.substring(0, runId.length() - 1);
            }
            String[] runIdArr;
            // split runs when a comma sits after the first character: r1,r2 becomes [r1, r2],
            // while a lone r1 becomes a one-element array.
            if (runId.lastIndexOf(",") > 0) {
                runIdArr = runId.split(",");
            } else {
                runIdArr = new String[]{runId};
            }
            List<String> list = Arrays.asList(runIdArr);
            // The account's org id scopes the lookup; rows are rendered in the order the service
            // returns them.
            List<Map<String, String>> mylist = bpmListService.getXBpmList(account.getOrgId(), list);
            for (int i = 0; i < mylist.size(); i++) {
                // Each row becomes a link whose data-value carries the runId for the readbpm
                // handler; the title is HTML-escaped, and String.valueOf renders a null title as
                // the text null.
                returnStr += "<div><a onclick='readbpm(this)' data-value='" + mylist.get(i).get("runId") + "' style='cursor: pointer;' >" + HtmlUtils.htmlEscape(String.valueOf(mylist.get(i).get("flowTitle"))) + "</a></div>";
            }
        }
        return returnStr;
    }

    /**
     * @param eName
     * @param model 类型
     * @return String
     * @Description 流程按钮
     */
    public String createXPlatformOptHtml(String eName, String model) {
        // A blank model yields an empty string, so no selection button is shown.
        String returnStr = "";
        if (StringUtils.isNotBlank(model)) {
            JSONObject json = JSONObject.parseObject(model);
            // model is JSON whose type entry goes into data-value; data-parent ties the button to
            // the control named eName.
            returnStr += "<div><a class='btn btn-magenta' onclick='selectbpm(this)' data-value='" + json.getString("type") + "' style='cursor: pointer;' data-parent='" + eName + "'>选择流程</a></div>";
        }
        return returnStr;
    }

    /**
     * @param account
     * @param runId
     * @param eName
     * @Description 可编辑流程流程数据拼接
     * @return String
     */
    public String createXBpmDataEditHtml(Account account, String runId, String eName) {
        // Splits runId and fetches rows exactly as createXBpmDataHtml does; only the markup per
        // row differs.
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
                // Each run becomes a dismissible alert box holding the readbpm link; the
                // js-bpmlist- class suffixed with eName groups one control's entries, so eName
                // flows gives class js-bpmlist-flows.
                returnStr += "<div class='alert alert-info fade in js-bpmlist-" + eName + "' style='margin-bottom: 2px;margin-top:2px;'><button class='close' data-dismiss='alert'>×</button><a onclick='readbpm(this)' data-value='" + mylist.get(i).get("runId") + "' style='cursor: pointer;color: #FFFFFF;' >" + HtmlUtils.htmlEscape(String.valueOf(mylist.get(i).get("flowTitle"))) + "</a></div>";
            }
        }
        return returnStr;
    }

    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @param account
     * @Description 流程按钮控件
     * @return Document
     */
    public Document xTypeBpm(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName, Account account) {
        // Process controls are img placeholders; model is read once and handed to
        // createXPlatformOptHtml.
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        String model = els.attr("model");
        // Editable output is the list of chosen runs followed by the selection button; with
        // nothing saved only the button appears.
        if (wField == null) {
            if (value == null) {
                els.tagName("span").html(createXPlatformOptHtml(eName, model));
            } else {
                String html = createXBpmDataEditHtml(account, value, eName) + createXPlatformOptHtml(eName, model);
                els.tagName("span").html(html);
            }
        } else {
            // Read-only output uses createXBpmDataHtml, which lists runs without close buttons or
            // the selection button; an unsaved field becomes an empty span.
            if (!Arrays.asList(wField).contains(eName)) {
                els = setDisabledCss(els);
                if (value != null) {
                    els.tagName("span").html(createXBpmDataHtml(account, value));
                } else {
                    els.tagName("span").html("");
                }
            } else {
                if (value == null) {
                    els.tagName("span").html(createXPlatformOptHtml(eName, model));
                } else {
                    String html = createXBpmDataEditHtml(account, value, eName) + createXPlatformOptHtml(eName, model);
                    els.tagName("span").html(html);
                }
            }
        }
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @param account
     * @Description 多流程模式
     * @return Document
     */
    public Document xTypeMBpm(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName, Account account) {
        // Non-null wField required; same output as xTypeBpm plus coloured ancestors on the
        // writable path.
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
                els.tagName("span").html(createXPlatformOptHtml(eName, model));
            } else {
                String html = createXBpmDataEditHtml(account, value, eName) + createXPlatformOptHtml(eName, model);
                els.tagName("span").html(html);
            }
        }
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 文件附件
     * @return Document
     */
    public Document xTypeUpload(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        // Overwrites the input's style before any branch; in the read-only path setDisabledCss
        // then appends its rule to height:100%.
        els.attr("style", "height:100%");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (wField == null) {
            if (value == null) {
                // Editable upload: the input becomes a span with id eName holding an empty show_
                // container and a file input whose id and name are eName plus attach; for eName
                // doc these are show_docattach and docattach.
                String html = "<div id=\"show_" + eName + "attach\"></div>" +
                        "<a class=\"addfile\" href=\"javascript:void(0)\">" +
                        "附件上传" +
                        " <input type=\"file\" onchange=\"fileUpLoad('bpm','" + eName + "attach');\" hidefocus=\"true\" size=\"1\" id=\"" + eName + "attach\"\r\n" +
                        "name=\"" + eName + "attach\" class=\"addfile\" multiple=\"multiple\"></a>";
                els.tagName("span").html(html).attr("id", eName);
            } else {
                // The saved value is escaped because it is spliced into markup text; html() parses
                // it back, so data_value holds the original string.
                String html = "<div id=\"show_" + eName + "attach\"></div>" +
                        "<a class=\"addfile\" href=\"javascript:void(0)\">" +
                        "附件上传" +
                        " <input data_value=\"" + HtmlUtils.htmlEscape(value) + "\" type=\"file\" onchange=\"fileUpLoad('bpm','" + eName + "attach');\" hidefocus=\"true\" size=\"1\" id=\"" + eName + "attach\"\r\n" +
                        "name=\"" + eName + "attach\" class=\"addfile\" multiple=\"multiple\"></a>";
                els.tagName("span").html(html).attr("id", eName);
            }
        } else {
            // Read-only upload keeps just the show_ container; the span's id is eName plus attach,
            // and data_value gets the raw value because attr() values are escaped by jsoup when
            // written out.
            if (!Arrays.asList(wField).contains(eName)) {
                els = setDisabledCss(els);
                // Without a saved value the read-only control is left as the restyled input.
                if (value != null) {
                    String html = "<div id=\"show_" + eName + "attach\"></div>";
                    els.tagName("span").html(html).attr("data_value", value).attr("id", eName + "attach");
                }
            } else {
                if (value == null) {
                    String html = "<div id=\"show_" + eName + "attach\"></div>" +
                            "<a class=\"addfile\" href=\"javascript:void(0)\">" +
                            "附件上传" +
                            " <input type=\"file\" onchange=\"fileUpLoad('bpm','" + eName + "attach');\" hidefocus=\"true\" size=\"1\" id=\"" + eName + "attach\"\r\n" +
                            "name=\"" + eName + "attach\" class=\"addfile\" multiple=\"multiple\"></a>";
                    els.tagName("span").html(html).attr("id", eName);
                } else {
                    String html = "<div id=\"show_" + eName + "attach\"></div>" +
                            "<a class=\"addfile\" href=\"javascript:void(0)\">" +
                            "附件上传" +
                            " <input data_value=\"" + HtmlUtils.htmlEscape(value) + "\" type=\"file\" onchange=\"fileUpLoad('bpm','" + eName + "attach');\" hidefocus=\"true\" size=\"1\" id=\"" + eName + "attach\"\r\n" +
                            "name=\"" + eName + "attach\" class=\"addfile\" multiple=\"multiple\"></a>";
                    els.tagName("span").html(html).attr("id", eName);
                }
            }
        }
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 文件附件
     * @return Document
     */
    public Document xTypeMUpload(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // Non-null wField required; differs from xTypeUpload by dropping the form-control class
        // instead of setting a height.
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
                String html = "<div id=\"show_" + eName + "attach\"></div>" +
                        "<a class=\"addfile\" href=\"javascript:void(0)\">" +
                        "附件上传" +
                        " <input type=\"file\" onchange=\"fileUpLoad('bpm','" + eName + "attach');\" hidefocus=\"true\" size=\"1\" id=\"" + eName + "attach\"\r\n" +
                        "name=\"" + eName + "attach\" class=\"addfile\" multiple=\"multiple\"></a>";
                els.tagName("span").html(html).attr("id", eName);
            } else {
                String html = "<div id=\"show_" + eName + "attach\"></div>" +
                        "<a class=\"addfile\" href=\"javascript:void(0)\">" +
                        "附件上传" +
                        " <input data_value=\"" + HtmlUtils.htmlEscape(value) + "\" type=\"file\" onchange=\"fileUpLoad('bpm','" + eName + "attach');\" hidefocus=\"true\" size=\"1\" id=\"" + eName + "attach\"\r\n" +
                        "name=\"" + eName + "attach\" class=\"addfile\" multiple=\"multiple\"></a>";
                els.tagName("span").html(html).attr("id", eName);
            }
        }
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param eName
     * @Description 嵌套页面控件
     * @return Document
     */
    public Document xTypeIframe(Document htmlDoc, String eName) {
        // Ignores form data and viewer rights: the placeholder img becomes an iframe whose id is
        // eName and whose src is the template's defaultvalue attribute.
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        String url = els.attr("defaultvalue");
        els.tagName("iframe").attr("id", eName).attr("src", url);
        return htmlDoc;
    }


    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @param request
     * @Description 单据查选择器
     * @return Document
     */
    public Document xTypeSql(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName, HttpServletRequest request) {
        // SQL query controls are inputs whose model attribute is JSON with dbSource and sql
        // entries; the input is replaced by generated markup rather than filled.
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (wField == null) {
            // The query runs only when nothing is saved; a saved value is inserted as HTML after
            // FORM_HTML cleaning.
            if (value == null) {
                String modelString = els.attr("model");
                JSONObject modelJson = JSONObject.parseObject(modelString);
                String dbSourceId = modelJson.getString("dbSource");
                String sql = modelJson.getString("sql");
                UserInfo userInfo = accountService.getRedisUserInfo(request);
                Account account = accountService.getRedisAccount(request);
                // getSql receives the viewer's user info and the form data together with the model
                // SQL and returns the statement passed on.
                sql = platformUnitsService.getSql(userInfo, formDataMap, sql);
                SysDbSource sysDbSource = new SysDbSource();
                // SYS_DB selects the system source by type alone; any other id is looked up with
                // the viewer's organisation, and the found record replaces the probe object.
                if (dbSourceId.equals("SYS_DB")) {
                    sysDbSource.setDbSourceType("sys");
                } else {
                    sysDbSource.setDbSourceId(dbSourceId);
                    sysDbSource.setOrgId(account.getOrgId());
                    sysDbSource = sysDbSourceService.selectOne(sysDbSource);
                }
                String valueString = platformUnitsService.getXsqlByPlatformTableHtml(eName, sysDbSource, sql);
                // before() must run while the input is still in the tree, since it inserts
                // relative to it; remove() then drops the input so only the generated markup
                // remains.
                els.before(valueString).remove();
            } else {
                els.before(Jsoup.clean(value, "http://localhost/", FORM_HTML)).remove();
            }
        } else {
            // Read-only: saved HTML is shown cleaned; with nothing saved the input becomes an
            // empty span and no query runs.
            if (!Arrays.asList(wField).contains(eName)) {
                els = setDisabledCss(els);
                if (value != null) {
                    els.before(Jsoup.clean(value, "http://localhost/", FORM_HTML)).remove();
                } else {
                    els.tagName("span").html("");
                }
            } else {
                // The writable path repeats the unrestricted one step for step.
                if (value == null) {
                    String modelString = els.attr("model");
                    JSONObject modelJson = JSONObject.parseObject(modelString);
                    String dbSourceId = modelJson.getString("dbSource");
                    String sql = modelJson.getString("sql");
                    UserInfo userInfo = accountService.getRedisUserInfo(request);
                    Account account = accountService.getRedisAccount(request);
                    sql = platformUnitsService.getSql(userInfo, formDataMap, sql);
                    SysDbSource sysDbSource = new SysDbSource();
                    if (dbSourceId.equals("SYS_DB")) {
                        sysDbSource.setDbSourceType("sys");
                    } else {
                        sysDbSource.setDbSourceId(dbSourceId);
                        sysDbSource.setOrgId(account.getOrgId());
                        sysDbSource = sysDbSourceService.selectOne(sysDbSource);
                    }
                    String valueString = platformUnitsService.getXsqlByPlatformTableHtml(eName, sysDbSource, sql);
                    els.before(valueString).remove();
                } else {
                    els.before(Jsoup.clean(value, "http://localhost/", FORM_HTML)).remove();
                }
            }
        }
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @param request
     * @Description 下拉SQL控件
     * @return Document
     */
    public Document xTypeSqlSelect(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName, HttpServletRequest request) {
        // Select-type SQL controls save a JSON value with vkey, the chosen option value, and
        // value, the displayed text.
        Elements els = htmlDoc.select("input[name=" + eName + "]");
        String value = SysTools.getMapValue(formDataMap, eName);
        if (wField == null) {
            // In the unrestricted and writable paths the option list is regenerated from the model
            // SQL every time, even when a value is saved.
            String modelString = els.attr("model");
            JSONObject modelJson = JSONObject.parseObject(modelString);
            String dbSourceId = modelJson.getString("dbSource");
            String sql = modelJson.getString("sql");
            UserInfo userInfo = accountService.getRedisUserInfo(request);
            Account account = accountService.getRedisAccount(request);
            sql = platformUnitsService.getSql(userInfo, formDataMap, sql);
            SysDbSource sysDbSource = new SysDbSource();
            if (dbSourceId.equals("SYS_DB")) {
                sysDbSource.setDbSourceType("sys");
            } else {
                sysDbSource.setDbSourceId(dbSourceId);
                sysDbSource.setOrgId(account.getOrgId());
                sysDbSource = sysDbSourceService.selectOne(sysDbSource);
            }
            String valueString = platformUnitsService.getXsqlByPlatformSelectHtml(eName, sysDbSource, sql);
            if (formDataMap.get(eName) != null) {
                // The generated markup is parsed so the first option whose value equals vkey can
                // be marked selected; the loop stops at that first match.
                JSONObject json = JSONObject.parseObject(value);
                Document document = Jsoup.parse(valueString);
                Elements option = document.getElementsByTag("option");
                for (int s = 0; s < option.size(); s++) {
                    if (option.get(s).attr("value").equals(json.getString("vkey"))) {
                        option.get(s).attr("selected", "selected");
                        break;
                    }
                }
                document.val(json.getString("vkey"));
                // document.html() serialises the edited parse, which is then inserted in place of
                // the input.
                els.before(document.html()).remove();
            } else {
                els.before(valueString).remove();
            }
        } else {
            if (!Arrays.asList(wField).contains(eName)) {
                els = setDisabledCss(els);
                if (value != null) {
                    JSONObject json = JSONObject.parseObject(value);
                    // Read-only select shows just the saved display text, escaped, in place of the
                    // input; no query runs.
                    els.before(HtmlUtils.htmlEscape(json.getString("value"))).remove();
                } else {
                    els.tagName("span").html("");
                }
            } else {
                // The writable path regenerates the options exactly as the unrestricted path does.
                String modelString = els.attr("model");
                JSONObject modelJson = JSONObject.parseObject(modelString);
                String dbSourceId = modelJson.getString("dbSource");
                String sql = modelJson.getString("sql");
                UserInfo userInfo = accountService.getRedisUserInfo(request);
                Account account = accountService.getRedisAccount(request);
                sql = platformUnitsService.getSql(userInfo, formDataMap, sql);
                SysDbSource sysDbSource = new SysDbSource();
                if (dbSourceId.equals("SYS_DB")) {
                    sysDbSource.setDbSourceType("sys");
                } else {
                    sysDbSource.setDbSourceId(dbSourceId);
                    sysDbSource.setOrgId(account.getOrgId());
                    sysDbSource = sysDbSourceService.selectOne(sysDbSource);
                }
                String valueString = platformUnitsService.getXsqlByPlatformSelectHtml(eName, sysDbSource, sql);
                if (formDataMap.get(eName) != null) {
                    JSONObject json = JSONObject.parseObject(value);
                    Document document = Jsoup.parse(valueString);
                    Elements option = document.getElementsByTag("option");
                    for (int s = 0; s < option.size(); s++) {
                        if (option.get(s).attr("value").equals(json.getString("vkey"))) {
                            option.get(s).attr("selected", "selected");
                            break;
                        }
                    }
                    document.val(json.getString("vkey"));
                    els.before(document.html()).remove();
                } else {
                    els.before(valueString).remove();
                }
            }
        }
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 条码控件
     * @return Document
     */
    public Document xTypeBarcode(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // The template's defaultValue names another form field whose value is encoded, not this
        // control's own entry.
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        if (wField == null) {
            // Example: defaultValue orderNo and formDataMap holding orderNo = A12 give src
            // /sys/file/bpm/getBarcodeOne?codeStr=A12 by string concatenation; if the referenced
            // field has no entry, the img becomes an empty span.
            if (formDataMap.get(els.attr("defaultValue")) == null) {
                els.tagName("span").html("");
            } else {
                els.attr("src", "/sys/file/bpm/getBarcodeOne?codeStr=" + formDataMap.get(els.attr("defaultValue")));
            }
        } else {
            if (!Arrays.asList(wField).contains(eName)) {
                // Read-only barcodes get no setDisabledCss styling and still show the image when
                // the referenced field has a value.
                if (formDataMap.get(els.attr("defaultValue")) != null) {
                    els.attr("src", "/sys/file/bpm/getBarcodeOne?codeStr=" + formDataMap.get(els.attr("defaultValue")));
                } else {
                    els.tagName("span").html();
                }
            } else {
                if (formDataMap.get(els.attr("defaultValue")) == null) {
                    els.tagName("span").html("");
                } else {
                    els.attr("src", "/sys/file/bpm/getBarcodeOne?codeStr=" + formDataMap.get(els.attr("defaultValue")));
                }
            }
        }
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 条码控件
     * @return Document
     */
    public Document xTypeMBarcode(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // Non-null wField required; both paths produce the image or an empty span, and the
        // writable one also colours ancestors.
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        if (!Arrays.asList(wField).contains(eName)) {
            if (formDataMap.get(els.attr("defaultValue")) != null) {
                els.attr("src", "/sys/file/bpm/getBarcodeOne?codeStr=" + formDataMap.get(els.attr("defaultValue")));
            } else {
                els.tagName("span").html("");
            }

        } else {
            els.parents().attr("style", "background-color:rgb(221, 237, 251);");
            if (formDataMap.get(els.attr("defaultValue")) == null) {
                els.tagName("span").html("");
            } else {
                els.attr("src", "/sys/file/bpm/getBarcodeOne?codeStr=" + formDataMap.get(els.attr("defaultValue")));
            }
        }
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 二维码
     * @return Document
     */
    public Document xTypeQrcode(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // Same lookup through defaultValue as xTypeBarcode, pointing the img at the getQrcodeTwo
        // endpoint instead.
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        if (wField == null) {
            if (formDataMap.get(els.attr("defaultValue")) == null) {
                els.tagName("span").html("");
            } else {
                els.attr("src", "/sys/file/bpm/getQrcodeTwo?codeStr=" + formDataMap.get(els.attr("defaultValue")));
            }
        } else {
            if (!Arrays.asList(wField).contains(eName)) {
                if (formDataMap.get(els.attr("defaultValue")) != null) {
                    els.attr("src", "/sys/file/bpm/getQrcodeTwo?codeStr=" + formDataMap.get(els.attr("defaultValue")));
                } else {
                    els.tagName("span").html();
                }
            } else {
                if (formDataMap.get(els.attr("defaultValue")) == null) {
                    els.tagName("span").html("");
                } else {
                    els.attr("src", "/sys/file/bpm/getQrcodeTwo?codeStr=" + formDataMap.get(els.attr("defaultValue")));
                }
            }
        }
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 二维码
     * @return Document
     */
    public Document xTypeMQrcode(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // Non-null wField required; QR counterpart of xTypeMBarcode.
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        if (!Arrays.asList(wField).contains(eName)) {
            if (formDataMap.get(els.attr("defaultValue")) != null) {
                els.attr("src", "/sys/file/bpm/getQrcodeTwo?codeStr=" + formDataMap.get(els.attr("defaultValue")));
            } else {
                els.tagName("span").html("");
            }
        } else {
            els.parents().attr("style", "background-color:rgb(221, 237, 251);");
            if (formDataMap.get(els.attr("defaultValue")) == null) {
                els.tagName("span").html("");
            } else {
                els.attr("src", "/sys/file/bpm/getQrcodeTwo?codeStr=" + formDataMap.get(els.attr("defaultValue")));
            }
        }
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param autoStyle
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 电子印章控件
     * @return Document
     */
    public Document xTypeSeal(Document htmlDoc, String autoStyle, Map<String, Object> formDataMap, String[] wField, String eName) {
        Elements els = htmlDoc.select("img[name=" + eName + "]");
        // autoStyle 1 drops the form-control class; autoStyle must not be null because equals is
        // called on it, and wField must not be null either.
        if (autoStyle.equals("1")) {
            els.removeClass("form-control");
        }
        String value = SysTools.getMapValue(formDataMap, eName);
        // Read-only seal: setDisabledCss styles the img, which stays an img when a value is saved.
        if (!Arrays.asList(wField).contains(eName)) {
            els = setDisabledCss(els);
            if (value != null) {
                if (StringUtils.isNotBlank(value)) {
                    // The saved value supplies the rest of a data URI after the media type: value
                    // base64,XYZ gives src data:image/png;base64,XYZ; a blank value leaves the
                    // template src.
                    els.attr("src", "data:image/png;" + value);
                }
            } else {
                // Read-only with nothing saved: the seal image is replaced by an empty span.
                els.tagName("span").html("");
            }
        } else {
            if (value != null) {
                if (StringUtils.isNotBlank(value)) {
                    // Skips the template's placeholder image path so it is not turned into a data
                    // URI; the click handler is attached in both writable cases.
                    if (!value.equals("/module/ckeditor/plugins/xseal/code.jpg")) {
                        els.attr("src", "data:image/png;" + value);
                    }
                }
                els.attr("onclick", "showSealPlate(this);");
            } else {
                els.attr("onclick", "showSealPlate(this);");
            }
        }
        return htmlDoc;
    }

    /**
     * @param htmlDoc
     * @param formDataMap
     * @param wField
     * @param eName
     * @Description 电子印章控件
     * @return Document
     */
    public Document xTypeMSeal(Document htmlDoc, Map<String, Object> formDataMap, String[] wField, String eName) {
        // Like xTypeSeal without the autoStyle switch; here the read-only image with a saved value
        // also gets the click handler.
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
                if (StringUtils.isNotBlank(value)) {
                    if (!value.equals("/module/ckeditor/plugins/xseal/code.jpg")) {
                        els.attr("src", "data:image/png;" + value);
                    }
                }
                els.attr("onclick", "showSealPlate(this);");
            } else {
                els.attr("onclick", "showSealPlate(this);");
            }
        }
        return htmlDoc;
    }

    /**
     * 处理禁掉的CSS样式
     *
     * @param els
     * @return Elements
     */
    public Elements setDisabledCss(Elements els) {
        // Elements.attr reads the style of the first match that has one, and the combined style is
        // written to every match, so all matches end up with that first style plus the rule.
        String style = els.attr("style");
        els.removeClass("form-control");
        if (StringUtils.isNotBlank(style)) {
            // split drops trailing empty pieces, so height:100% and height:100%; both give one
            // item; joining with ; then yields height:100%;background-color: #eeeeee!important;
            // keeping the rule's own trailing semicolon.
            String[] styleArr = style.split(";");
            List<String> styleList = new ArrayList<>(Arrays.asList(styleArr));
            styleList.add("background-color: #eeeeee!important;");
            els.attr("style", StringUtils.join(styleList.toArray(), ";"));
        } else {
            // No existing style: the rule becomes the whole style attribute.
            els.attr("style", "background-color: #eeeeee!important;");
        }
        // Returns the same Elements object it was given, so callers can reassign and keep working
        // on it.
        return els;
    }
}
