/*
 * Spring service that looks up one database source row by example; returns null when no row
 * matches.
 */
package com.dradavik.service.sys;

import com.dradavik.bean.sys.SysDbSource;
import com.dradavik.mapper.sys.SysDbSourceMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysDbSourceService {
    @Autowired
    private SysDbSourceMapper sysDbSourceMapper;

    public SysDbSource selectOne(SysDbSource sysDbSource) {
        return sysDbSourceMapper.selectOne(sysDbSource);
    }
}
