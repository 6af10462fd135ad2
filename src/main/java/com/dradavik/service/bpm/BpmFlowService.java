/*
 * Fetches one BpmFlow row whose non-null fields equal those of the probe object.
 */
package com.dradavik.service.bpm;

import com.dradavik.bean.bpm.BpmFlow;
import com.dradavik.mapper.bpm.BpmFlowMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmFlowService {
    @Autowired
    private BpmFlowMapper bpmFlowMapper;

    public BpmFlow selectOne(BpmFlow bpmFlow) {
        return bpmFlowMapper.selectOne(bpmFlow);
    }
}
