/*
 * Reads, inserts and updates document list rows through the injected tk.mybatis mapper, returning
 * each mapper result unchanged.
 */
package com.dradavik.service.document;

import com.dradavik.bean.document.DocumentList;
import com.dradavik.mapper.document.DocumentListMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

@Service
public class DocumentListService {
    @Autowired
    private DocumentListMapper documentListMapper;

    public DocumentList selectOne(DocumentList documentList) {
        return documentListMapper.selectOne(documentList);
    }

    /**
     * Only the non-null fields of documentList are written, to every row the Example matches.
     * Returns the number of rows changed, which is 0 when none match.
     */
    public int updateDocumentList(DocumentList documentList, Example example) {
        return documentListMapper.updateByExampleSelective(documentList, example);
    }

    /**
     * insert writes every field, nulls included.
     */
    public int insertDocumentList(DocumentList documentList) {
        return documentListMapper.insert(documentList);
    }
}
