/*
 * Stand-in for org.core136.common.utils.SysTools of the maker's common library, which is not served.
 * isRegist is the licence check: it always refuses.
 */
package org.core136.common.utils;

import com.dradavik.bean.account.Account;
import com.dradavik.bean.account.Unit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class SysTools {
    public static String getGUID() {
        return UUID.randomUUID().toString();
    }

    public static String getTime(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }

    public static String getMapValue(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * 扩展名，带点（".txt"）
     */
    public static String getExtName(String fileName) {
        int index = fileName.lastIndexOf(".");
        return index < 0 ? "" : fileName.substring(index);
    }

    public static String randFileName(String fileName) {
        return UUID.randomUUID().toString().replace("-", "") + getExtName(fileName);
    }

    /**
     * 左补零："7"、3 得 "007"
     */
    public static String autoGenericCode(String code, int length) {
        return StringUtils.leftPad(code, length, '0');
    }

    public static String getIpAddress(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(ip)) {
            return ip.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }

    /**
     * 填充编号规则中的日期代码 [YYYY]、[MM]、[DD]
     */
    public static String getCode(Account account, String rule) {
        return rule.replace("[YYYY]", getTime("yyyy")).replace("[MM]", getTime("MM")).replace("[DD]", getTime("dd"));
    }

    /**
     * 授权检查：本安装未授权，总是拒绝
     */
    public static boolean isRegist(String targetpath, Unit unit, int orgCount, int accountCount) {
        return false;
    }
}
