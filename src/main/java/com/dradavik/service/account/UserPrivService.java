/*
 * Counts and inserts UserPriv rows.
 */
package com.dradavik.service.account;

import com.dradavik.bean.account.UserPriv;
import com.dradavik.mapper.account.UserPrivMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserPrivService {
    @Autowired
    private UserPrivMapper userPrivMapper;

    public int userPrivIsExist(String orgId) {
        UserPriv userPriv = new UserPriv();
        userPriv.setOrgId(orgId);
        // Counts the org's rows; any value above 0 means the org already has permission rows.
        return userPrivMapper.selectCount(userPriv);
    }

    public int insertUserPriv(UserPriv userPriv) {
        return userPrivMapper.insert(userPriv);
    }
}
