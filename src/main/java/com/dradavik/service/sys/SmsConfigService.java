/*
 * Spring service that looks up one SMS configuration row by example; non-null fields are the
 * equality filter.
 */
package com.dradavik.service.sys;

import com.dradavik.bean.sys.SmsConfig;
import com.dradavik.mapper.sys.SmsConfigMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SmsConfigService {
    @Autowired
    private SmsConfigMapper smsConfigMapper;

    public SmsConfig selectOne(SmsConfig smsConfig) {
        return smsConfigMapper.selectOne(smsConfig);
    }
}
