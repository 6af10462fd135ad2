/*
 * DocumentOptServiceTest registers this class's before method under two plugin ids, and each
 * call's four arguments are recorded here in order.
 */
package com.dradavik.service.document;

import com.dradavik.bean.account.Account;
import com.dradavik.bean.document.DocumentList;
import com.dradavik.bean.document.DocumentRunProcess;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** A before-plugin for the tests: records each call. */
public class DocumentPluginProbe {
    /**
     * Static, so tests read entries by index; a copy-on-write list keeps appends and reads
     * consistent across threads.
     */
    public static final List<Object[]> CALLS = new CopyOnWriteArrayList<>();

    public void before(Account account, DocumentList documentList, DocumentRunProcess documentRunProcess, Map<String, Object> paramMap) {
        CALLS.add(new Object[]{account, documentList, documentRunProcess, paramMap});
    }
}
