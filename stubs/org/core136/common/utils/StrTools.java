/*
 * Stand-in for org.core136.common.utils.StrTools of the maker's common library, which is not served.
 */
package org.core136.common.utils;

public class StrTools {
    /**
     * 驼峰转下划线："createTime" 得 "create_time"；已是大写加下划线的名称（"DATA_1"）不变
     */
    public static String upperCharToUnderLine(String name) {
        if (name == null || name.equals(name.toUpperCase())) {
            return name;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (Character.isUpperCase(c)) {
                sb.append('_').append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
