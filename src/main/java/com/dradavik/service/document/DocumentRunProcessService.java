/*
 * Reads, counts, inserts and updates run-process rows through one injected tk.mybatis mapper. Each
 * lookup builds or takes a probe object whose non-null fields are matched by equality.
 */
package com.dradavik.service.document;

import com.dradavik.bean.document.DocumentRunProcess;
import com.dradavik.mapper.document.DocumentRunProcessMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

@Service
public class DocumentRunProcessService {
    @Autowired
    private DocumentRunProcessMapper documentRunProcessMapper;

    public int updateDocumentRunProcess(DocumentRunProcess documentRunProcess, Example example) {
        // Writes only the non-null fields of documentRunProcess into every row the Example
        // matches, and returns the count of rows changed.
        return documentRunProcessMapper.updateByExampleSelective(documentRunProcess, example);
    }

    public int insertDocumentRunRrocess(DocumentRunProcess documentRunProcess) {
        // Inserts every field, nulls included.
        return documentRunProcessMapper.insert(documentRunProcess);
    }

    /**
     * 该账号在该流程中的一个办理步骤
     */
    public DocumentRunProcess getDocumentRunProcess(String orgId, String runId, String runProcessId, String accountId) {
        // The probe carries exactly these four keys. A null argument drops that condition and
        // widens the match, and selectOne throws if more than one row then qualifies.
        DocumentRunProcess documentRunProcess = new DocumentRunProcess();
        documentRunProcess.setOrgId(orgId);
        documentRunProcess.setRunId(runId);
        documentRunProcess.setRunProcessId(runProcessId);
        documentRunProcess.setAccountId(accountId);
        return documentRunProcessMapper.selectOne(documentRunProcess);
    }

    /**
     * 符合条件的办理步骤数
     */
    public int haveOpUser(DocumentRunProcess documentRunProcess) {
        // Counts the rows whose columns equal the probe's non-null fields; 0 means there are none.
        return documentRunProcessMapper.selectCount(documentRunProcess);
    }

    public List<DocumentRunProcess> getDocumentRunProcessList(DocumentRunProcess documentRunProcess) {
        // Returns an empty list, not null, when nothing matches.
        return documentRunProcessMapper.select(documentRunProcess);
    }
}
