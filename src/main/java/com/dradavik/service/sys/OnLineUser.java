package com.dradavik.service.sys;

import com.dradavik.unit.RedisUtil;
import com.dradavik.unit.SpringUtils;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.core136.common.SessionMap;
import org.core136.common.auth.LoginAccountInfo;

public class OnLineUser implements HttpSessionBindingListener {
    String accountId;

    public OnLineUser(String accountId) {
        this.accountId = accountId;
    }

    @Override
    public void valueBound(HttpSessionBindingEvent httpSessionBindingEvent) {
        // Binding this object into a session adds the account to the online set.
        SessionMap.addOnLineAccountId(accountId);
    }

    @Override
    public void valueUnbound(HttpSessionBindingEvent httpSessionBindingEvent) {
        HttpSession session = httpSessionBindingEvent.getSession();
        RedisUtil redisUtil = SpringUtils.getApplicationContext().getBean(RedisUtil.class);
        // On unbind, the account comes from the Redis entry keyed by session id, or from accountId
        // when that entry has expired. It must be read before the entry is deleted.
        LoginAccountInfo loginAccountInfo = (LoginAccountInfo) redisUtil.get("account_" + session.getId());
        SessionMap.removeOnLineAccountId(loginAccountInfo == null ? accountId : loginAccountInfo.getAccount().getAccountId());
        redisUtil.del("account_" + session.getId());
    }
}
