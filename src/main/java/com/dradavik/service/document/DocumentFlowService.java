/*
 * Fetches one DocumentFlow row matching the non-null fields of the probe, or null when none does.
 */
package com.dradavik.service.document;

import com.dradavik.bean.document.DocumentFlow;
import com.dradavik.mapper.document.DocumentFlowMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DocumentFlowService {
    @Autowired
    private DocumentFlowMapper documentFlowMapper;

    public DocumentFlow selectOneDocumentFlow(DocumentFlow documentFlow) {
        return documentFlowMapper.selectOne(documentFlow);
    }
}
