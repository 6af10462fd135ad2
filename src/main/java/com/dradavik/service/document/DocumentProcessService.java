/*
 * Spring service that looks up one document process row by example through the injected mapper.
 */
package com.dradavik.service.document;

import com.dradavik.bean.document.DocumentProcess;
import com.dradavik.mapper.document.DocumentProcessMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DocumentProcessService {
    @Autowired
    private DocumentProcessMapper documentProcessMapper;

    /**
     * Non-null fields are the equality filter. Returns null when none match, and selectOne throws
     * when more than one row matches.
     */
    public DocumentProcess selectOne(DocumentProcess documentProcess) {
        return documentProcessMapper.selectOne(documentProcess);
    }
}
