/*
 * Spring service that gives callers a single-row lookup of document forms through the injected
 * DocumentFormMapper.
 */
package com.dradavik.service.document;

import com.dradavik.bean.document.DocumentForm;
import com.dradavik.mapper.document.DocumentFormMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DocumentFormService {
    @Autowired
    private DocumentFormMapper documentFormMapper;

    /**
     * Non-null fields of the argument become equality conditions. The result is null when no row
     * matches, and selectOne throws when several rows match.
     */
    public DocumentForm selectOneDocumentForm(DocumentForm documentForm) {
        return documentFormMapper.selectOne(documentForm);
    }
}
