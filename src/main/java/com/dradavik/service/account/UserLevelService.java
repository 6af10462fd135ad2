/*
 * Single-row lookup of UserLevel by the non-null fields of the probe object.
 */
package com.dradavik.service.account;

import com.dradavik.bean.account.UserLevel;
import com.dradavik.mapper.account.UserLevelMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserLevelService {
    @Autowired
    private UserLevelMapper userLevelMapper;

    public UserLevel selectOne(UserLevel userLevel) {
        // Returns null when nothing matches.
        return userLevelMapper.selectOne(userLevel);
    }
}
