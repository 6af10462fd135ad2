/*
 * Reads flow instances from bpm_list: titles for a set of run ids, and an instance's sequence
 * number within its flow.
 */
package com.dradavik.service.bpm;

import com.dradavik.bean.bpm.BpmList;
import com.dradavik.mapper.bpm.BpmListMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

@Service
public class BpmListService {
    @Autowired
    private BpmListMapper bpmListMapper;

    /**
     * 关联流程的runId与标题
     */
    public List<Map<String, String>> getXBpmList(String orgId, List<String> list) {
        Example example = new Example(BpmList.class);
        example.createCriteria().andEqualTo("orgId", orgId).andIn("runId", list);
        List<Map<String, String>> returnList = new ArrayList<>();
        // Builds one map per instance found, with keys runId and flowTitle; run ids with no row
        // are simply absent.
        for (BpmList bpmList : bpmListMapper.selectByExample(example)) {
            Map<String, String> map = new HashMap<>();
            map.put("runId", bpmList.getRunId());
            map.put("flowTitle", bpmList.getFlowTitle());
            returnList.add(map);
        }
        return returnList;
    }

    /**
     * 该流程中id不大于本实例的实例数，即本实例的文号
     */
    public int getDocnum(String orgId, String flowId, int id) {
        Example example = new Example(BpmList.class);
        example.createCriteria().andEqualTo("orgId", orgId).andEqualTo("flowId", flowId).andLessThanOrEqualTo("id", id);
        // For example, if the flow has instances with ids 3, 7 and 12, id 7 gives 2. This matches
        // creation order only while ids grow as instances are created.
        return bpmListMapper.selectCountByExample(example);
    }
}
