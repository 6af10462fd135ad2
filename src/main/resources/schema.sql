CREATE TABLE IF NOT EXISTS account (
    account_id varchar(255) DEFAULT NULL,
    pass_word varchar(255) DEFAULT NULL,
    user_priv varchar(255) DEFAULT NULL,
    not_login varchar(255) DEFAULT NULL,
    op_flag varchar(255) DEFAULT NULL,
    head_img varchar(255) DEFAULT NULL,
    org_id varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS unit (
    org_id varchar(255) DEFAULT NULL,
    org_name varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS unit_dept (
    dept_id varchar(255) DEFAULT NULL,
    dept_name varchar(255) DEFAULT NULL,
    org_leave_id varchar(255) DEFAULT NULL,
    dept_lead varchar(255) DEFAULT NULL,
    org_id varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_info (
    account_id varchar(255) DEFAULT NULL,
    user_name varchar(255) DEFAULT NULL,
    dept_id varchar(255) DEFAULT NULL,
    lead_id varchar(255) DEFAULT NULL,
    lead_leave varchar(255) DEFAULT NULL,
    sort_no int(11) DEFAULT NULL,
    org_id varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_level (
    level_id varchar(255) DEFAULT NULL,
    level_name varchar(255) DEFAULT NULL,
    org_id varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_priv (
    user_priv_id varchar(255) DEFAULT NULL,
    user_priv_name varchar(255) DEFAULT NULL,
    user_priv_str text DEFAULT NULL,
    sort_no int(11) DEFAULT NULL,
    remark varchar(255) DEFAULT NULL,
    org_id varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS bpm_flow (
    flow_id varchar(255) DEFAULT NULL,
    flow_name varchar(255) DEFAULT NULL,
    form_id varchar(255) DEFAULT NULL,
    doc_num_rule varchar(255) DEFAULT NULL,
    org_id varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS bpm_form (
    form_id varchar(255) DEFAULT NULL,
    table_name varchar(255) DEFAULT NULL,
    html_code longtext DEFAULT NULL,
    mobile_html_code longtext DEFAULT NULL,
    org_id varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS bpm_list (
    id int(11) NOT NULL AUTO_INCREMENT,
    run_id varchar(255) DEFAULT NULL,
    flow_id varchar(255) DEFAULT NULL,
    flow_title varchar(255) DEFAULT NULL,
    create_user varchar(255) DEFAULT NULL,
    create_time varchar(255) DEFAULT NULL,
    end_time varchar(255) DEFAULT NULL,
    status varchar(255) DEFAULT NULL,
    attach text DEFAULT NULL,
    org_id varchar(255) DEFAULT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS document_flow (
    flow_id varchar(255) DEFAULT NULL,
    flow_name varchar(255) DEFAULT NULL,
    form_id varchar(255) DEFAULT NULL,
    doc_num_rule varchar(255) DEFAULT NULL,
    org_id varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS document_form (
    form_id varchar(255) DEFAULT NULL,
    table_name varchar(255) DEFAULT NULL,
    html_code longtext DEFAULT NULL,
    mobile_html_code longtext DEFAULT NULL,
    org_id varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS document_list (
    id int(11) NOT NULL AUTO_INCREMENT,
    run_id varchar(255) DEFAULT NULL,
    flow_id varchar(255) DEFAULT NULL,
    flow_title varchar(255) DEFAULT NULL,
    create_user varchar(255) DEFAULT NULL,
    create_time varchar(255) DEFAULT NULL,
    del_flag varchar(255) DEFAULT NULL,
    org_id varchar(255) DEFAULT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS document_plugins_register (
    plugins_id varchar(255) DEFAULT NULL,
    pack_name varchar(255) DEFAULT NULL,
    class_name varchar(255) DEFAULT NULL,
    method varchar(255) DEFAULT NULL,
    status varchar(255) DEFAULT NULL,
    org_id varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS document_process (
    process_id varchar(255) DEFAULT NULL,
    flow_id varchar(255) DEFAULT NULL,
    prcs_name varchar(255) DEFAULT NULL,
    prcs_type varchar(255) DEFAULT NULL,
    op_rule varchar(255) DEFAULT NULL,
    writer_field text DEFAULT NULL,
    child_table_priv text DEFAULT NULL,
    before_class varchar(255) DEFAULT NULL,
    before_param varchar(255) DEFAULT NULL,
    auto_user_model varchar(255) DEFAULT NULL,
    s_prcs_auto varchar(255) DEFAULT NULL,
    user_priv text DEFAULT NULL,
    dept_priv text DEFAULT NULL,
    leave_priv text DEFAULT NULL,
    org_id varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS document_run_process (
    run_process_id varchar(255) DEFAULT NULL,
    run_id varchar(255) DEFAULT NULL,
    process_id varchar(255) DEFAULT NULL,
    account_id varchar(255) DEFAULT NULL,
    create_user varchar(255) DEFAULT NULL,
    create_time varchar(255) DEFAULT NULL,
    rec_time varchar(255) DEFAULT NULL,
    op_flag varchar(255) DEFAULT NULL,
    status varchar(255) DEFAULT NULL,
    send_id varchar(255) DEFAULT NULL,
    org_id varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS attach (
    attach_id varchar(255) DEFAULT NULL,
    old_name varchar(255) DEFAULT NULL,
    new_name varchar(255) DEFAULT NULL,
    ext_name varchar(255) DEFAULT NULL,
    file_size bigint(20) DEFAULT NULL,
    path varchar(500) DEFAULT NULL,
    up_time varchar(255) DEFAULT NULL,
    del_flag varchar(255) DEFAULT NULL,
    modules varchar(255) DEFAULT NULL,
    create_account varchar(255) DEFAULT NULL,
    org_id varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS code_class (
    code_class_id varchar(255) DEFAULT NULL,
    module varchar(255) DEFAULT NULL,
    code_name varchar(255) DEFAULT NULL,
    code_value varchar(255) DEFAULT NULL,
    org_id varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS msg_body (
    module varchar(255) DEFAULT NULL,
    title varchar(255) DEFAULT NULL,
    content text DEFAULT NULL,
    send_time varchar(255) DEFAULT NULL,
    account_id varchar(255) DEFAULT NULL,
    from_account_id varchar(255) DEFAULT NULL,
    form_user_name varchar(255) DEFAULT NULL,
    other_field varchar(255) DEFAULT NULL,
    redirect_url varchar(500) DEFAULT NULL,
    org_id varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_config (
    must_checked text DEFAULT NULL,
    org_id varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_db_source (
    db_source_id varchar(255) DEFAULT NULL,
    db_source_type varchar(255) DEFAULT NULL,
    db_link varchar(500) DEFAULT NULL,
    db_user_name varchar(255) DEFAULT NULL,
    db_pass_word varchar(255) DEFAULT NULL,
    org_id varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_menu (
    id int(11) NOT NULL AUTO_INCREMENT,
    sys_menu_id varchar(255) DEFAULT NULL,
    sys_menu_leave varchar(255) DEFAULT NULL,
    org_id varchar(255) DEFAULT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_org_config (
    org_id varchar(255) DEFAULT NULL,
    org_admin varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
