/*
 * Adapts platform forms to the macro and SQL helpers of BpmUnitsService. The flow-run arguments
 * that those helpers take are filled with nulls or an empty BpmList, and every result is returned
 * unchanged.
 */
package com.dradavik.service.platform;

import com.dradavik.bean.account.Account;
import com.dradavik.bean.account.UserInfo;
import com.dradavik.bean.bpm.BpmList;
import com.dradavik.bean.sys.SysDbSource;
import com.dradavik.service.bpm.BpmUnitsService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 平台表单的宏与SQL控件，不涉及流程，交由BpmUnitsService处理
 */
@Service
public class PlatformUnitsService {
    @Autowired
    private BpmUnitsService bpmUnitsService;

    /**
     * 不需要流程的宏：时间、当前用户的姓名、部门、级别、领导与IP
     */
    public String getXmacroVal(HttpServletRequest request, String modelJsonStr, Account account, Map<String, Object> formData) throws Exception {
        // The four nulls fill the flow, run and step arguments, which a platform form does not
        // have; request, account and form data pass through.
        return bpmUnitsService.getXmacroVal(request, modelJsonStr, account, null, null, null, null, formData);
    }

    /**
     * 填充{FORM_DATA_x}、{ORG_ID}、{ACCOUNT_ID}、{DEPT_ID}
     */
    public String getSql(UserInfo userInfo, Map<String, Object> formData, String sql) {
        // A new empty BpmList is passed rather than null, so the helper receives a list object
        // with no fields set.
        return bpmUnitsService.getSql(userInfo, new BpmList(), formData, sql);
    }

    public String getXsqlByPlatformTableHtml(String eName, SysDbSource sysDbSource, String sql) {
        // The element name, data source and SQL go to the bpm table variant unchanged.
        return bpmUnitsService.getXsqlByBpmTableHtml(eName, sysDbSource, sql);
    }

    public String getXsqlByPlatformSelectHtml(String eName, SysDbSource sysDbSource, String sql) {
        return bpmUnitsService.getXsqlByBpmSelectHtml(eName, sysDbSource, sql);
    }
}
