/*
 * Test helper that gives a mock request a fresh session and stores a LoginAccountInfo for that
 * session in Redis.
 */
package com.dradavik;

import com.dradavik.bean.account.Account;
import com.dradavik.bean.account.UserInfo;

import java.util.UUID;

import org.core136.common.auth.LoginAccountInfo;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * Logs a user in as the login would: its LoginAccountInfo in Redis under "account_" + session id.
 */
public final class LoginSupport {
    private LoginSupport() {
    }

    public static <T extends MockHttpServletRequest> T login(RedisTemplate<Object, Object> redisTemplate, T request, Account account, UserInfo userInfo) {
        // A random id per call gives each login its own Redis key, so logins from different tests
        // don't overwrite each other.
        MockHttpSession session = new MockHttpSession(null, UUID.randomUUID().toString());
        request.setSession(session);
        LoginAccountInfo loginAccountInfo = new LoginAccountInfo();
        loginAccountInfo.setAccount(account);
        loginAccountInfo.setUserInfo(userInfo);
        redisTemplate.opsForValue().set("account_" + session.getId(), loginAccountInfo);
        // Returns the same request, typed as the caller's subclass, so callers can use it inline.
        return request;
    }
}
