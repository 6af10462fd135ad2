/*
 * Stand-in for org.core136.common.SysRunConfig of the maker's common library, which is not served:
 * the static runtime settings that the application fills at start-up.
 */
package org.core136.common;

import com.dradavik.bean.sys.SysOrgConfig;

import java.util.ArrayList;
import java.util.List;

public class SysRunConfig {
    private static String dbType;
    private static boolean isRegist;
    private static int isRegistOrgCount;
    private static List<SysOrgConfig> sysOrgConfigList = new ArrayList<>();

    public static String getDbType() {
        return dbType;
    }

    public static void setDbType(String dbType) {
        SysRunConfig.dbType = dbType;
    }

    public static boolean getIsRegist() {
        return isRegist;
    }

    public static void setIsRegist(boolean isRegist) {
        SysRunConfig.isRegist = isRegist;
    }

    public static int getIsRegistOrgCount() {
        return isRegistOrgCount;
    }

    public static List<SysOrgConfig> getSysOrgConfigList() {
        return sysOrgConfigList;
    }

    public static void setSysOrgConfigList(List<SysOrgConfig> sysOrgConfigList) {
        SysRunConfig.sysOrgConfigList = sysOrgConfigList;
    }
}
