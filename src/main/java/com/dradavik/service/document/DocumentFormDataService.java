/*
 * Builds the HTML of a document form filled with one run's stored data, for handling on PC or
 * mobile and for printing. Each entry point finds the form through the run's flow and takes the
 * writable field names from the current step (none when printing). It then hands them to
 * createFormDataBean, which loads the run's row and walks the template's xtype elements in
 * document order. For each element, renderElement calls the matching PlatformFormFieldUtils
 * renderer, which edits the parsed document in place. The resulting body HTML is returned together
 * with the DocumentList.
 */
package com.dradavik.service.document;

import com.dradavik.bean.account.Account;
import com.dradavik.bean.document.DocumentFlow;
import com.dradavik.bean.document.DocumentForm;
import com.dradavik.bean.document.DocumentList;
import com.dradavik.bean.document.DocumentProcess;
import com.dradavik.bean.document.DocumentRunProcess;
import com.dradavik.service.platform.PlatformFormFieldUtils;
import com.dradavik.unit.document.DocumentFormDataBean;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.core136.common.utils.StrTools;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 公文表单与数据合成HTML的服务
 */
@Service
public class DocumentFormDataService {
    @Autowired
    private DocumentFlowService documentFlowService;
    @Autowired
    private DocumentFormService documentFormService;
    @Autowired
    private DocumentProcessService documentProcessService;
    @Autowired
    private DocumentTableService documentTableService;
    @Autowired
    private PlatformFormFieldUtils platformFormFieldUtils;

    /**
     * 办理时的PC表单：步骤的可写字段可编辑
     */
    public DocumentFormDataBean createFormDataHtml(HttpServletRequest request, Account account, DocumentList documentList, DocumentRunProcess documentRunProcess) throws Exception {
        DocumentForm documentForm = getDocumentForm(documentList);
        return createFormDataBean(request, account, documentList, documentForm, documentForm.getHtmlCode(), getWriterField(documentRunProcess), false);
    }

    /**
     * 办理时的手机表单
     */
    public DocumentFormDataBean createMFormDataHtml(HttpServletRequest request, Account account, DocumentList documentList, DocumentRunProcess documentRunProcess) throws Exception {
        DocumentForm documentForm = getDocumentForm(documentList);
        // Same lookups as the PC form, but with mobileHtmlCode and mobile set to true, so field
        // types that have a mobile renderer use it.
        return createFormDataBean(request, account, documentList, documentForm, documentForm.getMobileHtmlCode(), getWriterField(documentRunProcess), true);
    }

    /**
     * 打印用表单：全部字段只读
     */
    public DocumentFormDataBean getFormPrintData(HttpServletRequest request, Account account, DocumentList documentList) throws Exception {
        DocumentForm documentForm = getDocumentForm(documentList);
        // An empty writable list leaves every field read-only, and no step is consulted, so
        // printing needs no DocumentRunProcess.
        return createFormDataBean(request, account, documentList, documentForm, documentForm.getHtmlCode(), new String[0], false);
    }

    /**
     * Two lookups in the run's org: the flow by the run's flowId, then the form by that flow's
     * formId.
     */
    private DocumentForm getDocumentForm(DocumentList documentList) {
        DocumentFlow documentFlow = new DocumentFlow();
        documentFlow.setFlowId(documentList.getFlowId());
        documentFlow.setOrgId(documentList.getOrgId());
        documentFlow = documentFlowService.selectOneDocumentFlow(documentFlow);
        DocumentForm documentForm = new DocumentForm();
        documentForm.setFormId(documentFlow.getFormId());
        documentForm.setOrgId(documentList.getOrgId());
        return documentFormService.selectOneDocumentForm(documentForm);
    }

    private String[] getWriterField(DocumentRunProcess documentRunProcess) {
        DocumentProcess documentProcess = new DocumentProcess();
        documentProcess.setProcessId(documentRunProcess.getProcessId());
        documentProcess.setOrgId(documentRunProcess.getOrgId());
        // The step row is found by the run process's processId and orgId. writerField holds
        // comma-separated field names.
        String writerField = documentProcessService.selectOne(documentProcess).getWriterField();
        // null gives no writable fields. "title,docNo" gives two names, while an empty string
        // gives one empty name.
        return writerField == null ? new String[0] : writerField.split(",");
    }

    private DocumentFormDataBean createFormDataBean(HttpServletRequest request, Account account, DocumentList documentList, DocumentForm documentForm,
                                                    String htmlCode, String[] wField, boolean mobile) throws Exception {
        Map<String, Object> formDataMap = new HashMap<>();
        // The data table name is "D_" plus the form's upper-cased table name, e.g. form table
        // receive reads D_RECEIVE. All columns of the run's row are loaded.
        Map<String, Object> tableData = documentTableService.getTableData("*", "D_" + documentForm.getTableName().toUpperCase(), documentList.getOrgId(), documentList.getRunId());
        // With no row, formDataMap stays empty.
        if (tableData != null) {
            formDataMap.putAll(tableData);
        }
        Document htmlDoc = Jsoup.parse(htmlCode);
        // The LinkedHashMap keeps the template's element order. Elements that share a name
        // collapse into one entry holding the last xtype seen, and unnamed elements share the key
        // "", since jsoup returns an empty string for a missing attribute.
        Map<String, String> elementMap = new LinkedHashMap<>();
        for (Element el : htmlDoc.select("[xtype]")) {
            elementMap.put(el.attr("name"), el.attr("xtype"));
        }
        for (Map.Entry<String, String> element : elementMap.entrySet()) {
            String eName = element.getKey();
            // Values are stored under column-style keys, so the element name is converted with
            // StrTools.upperCharToUnderLine and upper-cased before the lookup. On a hit, the value
            // is also stored under the element name itself, which is the key the renderers
            // receive.
            Object value = formDataMap.get(StrTools.upperCharToUnderLine(eName).toUpperCase());
            // A missing column or a null value leaves the element name unset.
            if (value != null) {
                formDataMap.put(eName, value);
            }
            // The renderer edits htmlDoc in place, which is why nothing is returned here.
            renderElement(htmlDoc, element.getValue(), formDataMap, wField, eName, request, account, mobile);
        }
        DocumentFormDataBean documentFormDataBean = new DocumentFormDataBean();
        documentFormDataBean.setDocumentList(documentList);
        // Only the inner HTML of body is kept; anything the parser placed in head is dropped.
        documentFormDataBean.setDocumentFormHtml(htmlDoc.body().html());
        return documentFormDataBean;
    }

    /**
     * Dispatches on the xtype value to that type's renderer, choosing the mobile variant when
     * mobile is true and the type has one. xmacro, xhtml, xiframe, xsql and xsqlselect use one
     * renderer for both. Unknown xtypes fall to default and leave the element as the template has
     * it.
     */
    private void renderElement(Document htmlDoc, String xType, Map<String, Object> formDataMap, String[] wField, String eName,
                               HttpServletRequest request, Account account, boolean mobile) throws Exception {
        switch (xType) {
            case "xinput":
                if (mobile) {
                    platformFormFieldUtils.xTypeMInput(htmlDoc, formDataMap, wField, eName);
                } else {
                    platformFormFieldUtils.xTypeInput(htmlDoc, formDataMap, wField, eName);
                }
                break;
            case "xtextarea":
                if (mobile) {
                    platformFormFieldUtils.xTypeMTextarea(htmlDoc, formDataMap, wField, eName);
                } else {
                    platformFormFieldUtils.xTypeTextarea(htmlDoc, formDataMap, wField, eName);
                }
                break;
            case "xmacro":
                platformFormFieldUtils.xTypeMacro(htmlDoc, formDataMap, wField, eName, request, account);
                break;
            case "xfetch":
                if (mobile) {
                    platformFormFieldUtils.xTypeMFetch(htmlDoc, formDataMap, wField, eName);
                } else {
                    platformFormFieldUtils.xTypeFetch(htmlDoc, formDataMap, wField, eName);
                }
                break;
            case "xlist":
                if (mobile) {
                    // The xlist renderers get only the document and the name, not the stored data
                    // or the writable list.
                    platformFormFieldUtils.xTypeMList(htmlDoc, eName);
                } else {
                    platformFormFieldUtils.xTypeList(htmlDoc, eName);
                }
                break;
            case "xhtml":
                // xhtml takes the account first, unlike the other renderers.
                platformFormFieldUtils.xTypeHtml(account, htmlDoc, formDataMap, wField, eName);
                break;
            case "xtextuedit":
                if (mobile) {
                    platformFormFieldUtils.xTypeMTextuedit(htmlDoc, formDataMap, wField, eName);
                } else {
                    platformFormFieldUtils.xTypeTextuedit(htmlDoc, formDataMap, wField, eName);
                }
                break;
            case "xselect":
                if (mobile) {
                    platformFormFieldUtils.xTypeMSelect(htmlDoc, formDataMap, wField, eName);
                } else {
                    platformFormFieldUtils.xTypeSelect(htmlDoc, formDataMap, wField, eName);
                }
                break;
            case "xcheckbox":
                if (mobile) {
                    platformFormFieldUtils.xTypeMCheckbox(htmlDoc, formDataMap, wField, eName);
                } else {
                    platformFormFieldUtils.xTypeCheckbox(htmlDoc, formDataMap, wField, eName);
                }
                break;
            case "xradio":
                if (mobile) {
                    platformFormFieldUtils.xTypeMRadio(htmlDoc, formDataMap, wField, eName);
                } else {
                    platformFormFieldUtils.xTypeRadio(htmlDoc, formDataMap, wField, eName);
                }
                break;
            case "xcalculate":
                if (mobile) {
                    platformFormFieldUtils.xTypeMCalculate(htmlDoc, formDataMap, wField, eName);
                } else {
                    platformFormFieldUtils.xTypeCalculate(htmlDoc, formDataMap, wField, eName);
                }
                break;
            case "xbpm":
                if (mobile) {
                    // The xbpm renderers also receive the account.
                    platformFormFieldUtils.xTypeMBpm(htmlDoc, formDataMap, wField, eName, account);
                } else {
                    platformFormFieldUtils.xTypeBpm(htmlDoc, formDataMap, wField, eName, account);
                }
                break;
            case "xupload":
                if (mobile) {
                    platformFormFieldUtils.xTypeMUpload(htmlDoc, formDataMap, wField, eName);
                } else {
                    platformFormFieldUtils.xTypeUpload(htmlDoc, formDataMap, wField, eName);
                }
                break;
            case "xiframe":
                platformFormFieldUtils.xTypeIframe(htmlDoc, eName);
                break;
            case "xsql":
                // The SQL-driven types also receive the request.
                platformFormFieldUtils.xTypeSql(htmlDoc, formDataMap, wField, eName, request);
                break;
            case "xsqlselect":
                platformFormFieldUtils.xTypeSqlSelect(htmlDoc, formDataMap, wField, eName, request);
                break;
            case "xbarcode":
                if (mobile) {
                    platformFormFieldUtils.xTypeMBarcode(htmlDoc, formDataMap, wField, eName);
                } else {
                    platformFormFieldUtils.xTypeBarcode(htmlDoc, formDataMap, wField, eName);
                }
                break;
            case "xqrcode":
                if (mobile) {
                    platformFormFieldUtils.xTypeMQrcode(htmlDoc, formDataMap, wField, eName);
                } else {
                    platformFormFieldUtils.xTypeQrcode(htmlDoc, formDataMap, wField, eName);
                }
                break;
            case "xseal":
                if (mobile) {
                    platformFormFieldUtils.xTypeMSeal(htmlDoc, formDataMap, wField, eName);
                } else {
                    // The PC seal renderer takes an extra "0" argument that its mobile variant
                    // does not.
                    platformFormFieldUtils.xTypeSeal(htmlDoc, "0", formDataMap, wField, eName);
                }
                break;
            default:
                break;
        }
    }
}
