/*
 * Fetches one BpmForm row whose non-null fields equal those of the probe object, or null.
 */
package com.dradavik.service.bpm;

import com.dradavik.bean.bpm.BpmForm;
import com.dradavik.mapper.bpm.BpmFormMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmFormService {
    @Autowired
    private BpmFormMapper bpmFormMapper;

    public BpmForm selectOneBpmForm(BpmForm bpmForm) {
        return bpmFormMapper.selectOne(bpmForm);
    }
}
