/*
 * Pairs a document list record with a form HTML string in one carrier object; both are null until
 * set.
 */
package com.dradavik.unit.document;

import com.dradavik.bean.document.DocumentList;

public class DocumentFormDataBean {
    private DocumentList documentList;
    private String documentFormHtml;

    public DocumentList getDocumentList() {
        return documentList;
    }

    public void setDocumentList(DocumentList documentList) {
        this.documentList = documentList;
    }

    public String getDocumentFormHtml() {
        return documentFormHtml;
    }

    public void setDocumentFormHtml(String documentFormHtml) {
        this.documentFormHtml = documentFormHtml;
    }
}
