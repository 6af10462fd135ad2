/*
 * Spring service that looks up one plugin registration row by example through the injected mapper.
 */
package com.dradavik.service.document;

import com.dradavik.bean.document.DocumentPluginsRegister;
import com.dradavik.mapper.document.DocumentPluginsRegisterMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DocumentPluginsRegisterService {
    @Autowired
    private DocumentPluginsRegisterMapper documentPluginsRegisterMapper;

    /**
     * Non-null fields of the argument are the equality filter. Returns null on no match, and
     * selectOne throws on several matches.
     */
    public DocumentPluginsRegister selectOneDocumentPluginsRegister(DocumentPluginsRegister documentPluginsRegister) {
        return documentPluginsRegisterMapper.selectOne(documentPluginsRegister);
    }
}
