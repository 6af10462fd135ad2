/*
 * Reads the logged-in account and user info from Redis, and wraps generic account queries.
 */
package com.dradavik.service.account;

import com.dradavik.bean.account.Account;
import com.dradavik.bean.account.UserInfo;
import com.dradavik.mapper.account.AccountMapper;
import com.dradavik.unit.RedisUtil;

import javax.servlet.http.HttpServletRequest;

import org.core136.common.auth.LoginAccountInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

@Service
public class AccountService {
    @Autowired
    private AccountMapper accountMapper;
    @Autowired
    private RedisUtil redisUtil;

    /**
     * 当前登录的账号，取自Redis中的"account_" + 会话id
     */
    public Account getRedisAccount(HttpServletRequest request) {
        return getLoginAccountInfo(request).getAccount();
    }

    /**
     * 当前登录的用户信息
     */
    public UserInfo getRedisUserInfo(HttpServletRequest request) {
        return getLoginAccountInfo(request).getUserInfo();
    }

    private LoginAccountInfo getLoginAccountInfo(HttpServletRequest request) {
        // The key is "account_" plus the servlet session id, so each session has its own entry.
        // getSession() creates a session when none exists.
        return (LoginAccountInfo) redisUtil.get("account_" + request.getSession().getId());
    }

    public Account selectOneAccount(Account account) {
        return accountMapper.selectOne(account);
    }

    public int isExistAccount(String accountId) {
        Account account = new Account();
        account.setAccountId(accountId);
        // Only accountId is set, so only rows with that id are counted; 0 means no such account.
        return accountMapper.selectCount(account);
    }

    public int getAllUserCount() {
        // An entity with no fields set adds no conditions, so every account row is counted.
        return accountMapper.selectCount(new Account());
    }

    public int updateAccount(Account account, Example example) {
        // Writes only the non-null fields of account, to every row the example matches, and
        // returns the number of rows updated.
        return accountMapper.updateByExampleSelective(account, example);
    }
}
