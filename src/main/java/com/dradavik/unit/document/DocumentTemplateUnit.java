/*
 * Parses a document form's HTML with jsoup and returns one name/xtype pair per distinct element
 * name, in first-seen order.
 */
package com.dradavik.unit.document;

import com.dradavik.bean.document.DocumentForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class DocumentTemplateUnit {

    /**
     * 获取公文表单的解析表单元素，同名的单选、复选组只取一次
     *
     * @param documentForm
     * @return List<DocumentTableBean>
     */
    public List<DocumentTableBean> getDocumentElement(DocumentForm documentForm) {
        Map<String, DocumentTableBean> elementMap = new LinkedHashMap<>();
        for (Element el : Jsoup.parse(documentForm.getHtmlCode()).select("[xtype]")) {
            DocumentTableBean documentTableBean = new DocumentTableBean();
            documentTableBean.setName(el.attr("name"));
            documentTableBean.setxType(el.attr("xtype"));
            // Keyed by name, a repeated name keeps its first position, but the later element's
            // xtype replaces the earlier one. Elements with no name all share the key "".
            elementMap.put(documentTableBean.getName(), documentTableBean);
        }
        return new ArrayList<>(elementMap.values());
    }
}
