/*
 * Inserts one message row, taking the module separately from the message object.
 */
package com.dradavik.mapper.sys;

import com.dradavik.bean.sys.MsgBody;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;

public interface MsgBodyMapper {
    /**
     * Every other column comes from msgBody. The receiver id is read through its account property
     * as msg.account.accountId.
     */
    @Insert("INSERT INTO msg_body (module, title, content, send_time, account_id, from_account_id, form_user_name, other_field, redirect_url, org_id)"
            + " VALUES (#{module}, #{msg.title}, #{msg.content}, #{msg.sendTime}, #{msg.account.accountId}, #{msg.fromAccountId},"
            + " #{msg.formUserName}, #{msg.otherField}, #{msg.redirectUrl}, #{msg.orgId})")
    int insertMsgBody(@Param("module") String module, @Param("msg") MsgBody msgBody);
}
