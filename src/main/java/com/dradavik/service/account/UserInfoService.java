/*
 * Looks up user info, checks step permission ranges, and creates an account together with its user
 * info.
 */
package com.dradavik.service.account;

import com.dradavik.bean.account.Account;
import com.dradavik.bean.account.UserInfo;
import com.dradavik.mapper.account.AccountMapper;
import com.dradavik.mapper.account.UserInfoMapper;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserInfoService {
    @Autowired
    private UserInfoMapper userInfoMapper;
    @Autowired
    private AccountMapper accountMapper;

    public UserInfo selectOneUserInfo(UserInfo userInfo) {
        return userInfoMapper.selectOne(userInfo);
    }

    /**
     * 账号（逗号分隔）中在步骤的人员、部门或级别范围内的人数
     */
    public int isInUserPriv(String orgId, String accountId, String userPriv, String deptPriv, String leavePriv) {
        // Returns a count, not a flag: 0 means none of the listed accounts is in range.
        return userInfoMapper.isInUserPriv(orgId, accountId, userPriv, deptPriv, leavePriv);
    }

    public List<Map<String, String>> getAllUserInfoByAccountList(String orgId, String accountId) {
        return userInfoMapper.getAllUserInfoByAccountList(orgId, accountId);
    }

    public int insertAccountAndUserInfo(Account account, UserInfo userInfo) {
        // Inserts the account before the user info and returns the sum of affected rows, which is
        // 2 when both inserts add a row.
        return accountMapper.insert(account) + userInfoMapper.insert(userInfo);
    }
}
