/*
 * Stores in-site messages by inserting rows through MsgBodyMapper, one insert call per message.
 */
package com.dradavik.service.sys;

import com.dradavik.bean.sys.MsgBody;
import com.dradavik.mapper.sys.MsgBodyMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 消息发送服务：站内消息，每条消息存为一行
 */
@Service
public class MessageUnitService {
    @Autowired
    private MsgBodyMapper msgBodyMapper;

    /**
     * Rows are inserted in list order under the given module. An empty list writes nothing, and a
     * null list throws NullPointerException in the loop.
     */
    public void sendMessage(String smsStatus, String module, List<MsgBody> msgBodyList) {
        for (MsgBody msgBody : msgBodyList) {
            msgBodyMapper.insertMsgBody(module, msgBody);
        }
    }
}
