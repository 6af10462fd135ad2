/*
 * Stand-in for org.core136.common.retdataunit.RetDataBean of the maker's common library, which is
 * not served: the result of a call, with its status, message, data and redirect.
 */
package org.core136.common.retdataunit;

public class RetDataBean {
    private String status;
    private String msg;
    private Object data;
    private String redirect;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getRedirect() {
        return redirect;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }
}
