/*
 * Stand-in for org.core136.common.retdataunit.RetDataTools of the maker's common library, which is
 * not served: builds RetDataBean results; Ok succeeds, NotOk and Error fail.
 */
package org.core136.common.retdataunit;

public class RetDataTools {
    public static RetDataBean Ok(String msg, Object data) {
        return create("200", msg, data);
    }

    public static RetDataBean Ok(String msg, String redirect, String data) {
        RetDataBean retDataBean = create("200", msg, data);
        retDataBean.setRedirect(redirect);
        return retDataBean;
    }

    public static RetDataBean NotOk(String msg) {
        return create("500", msg, null);
    }

    public static RetDataBean Error(String msg) {
        return create("100", msg, null);
    }

    private static RetDataBean create(String status, String msg, Object data) {
        RetDataBean retDataBean = new RetDataBean();
        retDataBean.setStatus(status);
        retDataBean.setMsg(msg);
        retDataBean.setData(data);
        return retDataBean;
    }
}
