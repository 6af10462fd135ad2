/*
 * Adds user_info queries that take account ids as one comma-separated string matched by MySQL
 * FIND_IN_SET. For isInUserPriv with accountId "a,b,c", userPriv "a" and deptPriv "d1", where only
 * b is in d1, the count is 2.
 */
package com.dradavik.mapper.account;

import com.dradavik.bean.account.UserInfo;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import tk.mybatis.mapper.common.Mapper;

public interface UserInfoMapper extends Mapper<UserInfo> {
    /**
     * 账号列表中在步骤的人员、部门或级别范围内的人数
     */
    @Select("SELECT COUNT(*) FROM user_info WHERE org_id = #{orgId} AND FIND_IN_SET(account_id, #{accountId})"
            + " AND (FIND_IN_SET(account_id, #{userPriv}) OR FIND_IN_SET(dept_id, #{deptPriv}) OR FIND_IN_SET(lead_leave, #{leavePriv}))")
    int isInUserPriv(@Param("orgId") String orgId, @Param("accountId") String accountId, @Param("userPriv") String userPriv,
                     @Param("deptPriv") String deptPriv, @Param("leavePriv") String leavePriv);

    /**
     * Returns one map per listed account found in the org, keyed accountId, userName and deptId.
     * Rows are sorted by sort_no, not by list order, and ids with no row are absent.
     */
    @Select("SELECT account_id AS accountId, user_name AS userName, dept_id AS deptId FROM user_info"
            + " WHERE org_id = #{orgId} AND FIND_IN_SET(account_id, #{accountId}) ORDER BY sort_no")
    List<Map<String, String>> getAllUserInfoByAccountList(@Param("orgId") String orgId, @Param("accountId") String accountId);
}
