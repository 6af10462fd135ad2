/*
 * Stand-in for org.core136.common.auth.LoginAccountInfo of the maker's common library, which is not
 * served: the logged-in account and user, kept in Redis under "account_" + session id.
 */
package org.core136.common.auth;

import com.dradavik.bean.account.Account;
import com.dradavik.bean.account.UserInfo;

import java.io.Serializable;

public class LoginAccountInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Account account;
    private UserInfo userInfo;

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
