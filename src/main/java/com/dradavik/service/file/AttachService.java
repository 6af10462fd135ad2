/*
 * Spring service that reads one attachment row by example and inserts new ones through the
 * injected AttachMapper.
 */
package com.dradavik.service.file;

import com.dradavik.bean.file.Attach;
import com.dradavik.mapper.file.AttachMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AttachService {
    @Autowired
    private AttachMapper attachMapper;

    public Attach getAttachById(Attach attach) {
        // Matches on every non-null field of attach, not only the id; returns null on no match.
        return attachMapper.selectOne(attach);
    }

    public int insert(Attach attach) {
        return attachMapper.insert(attach);
    }
}
