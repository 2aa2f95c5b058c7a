/*
 * Binds eighteen columns to public Object fields named exactly as the columns through @Column.
 * Each row carries both a uid and a rel_uid column beside org_id. OrgCDiff maps ten of these same
 * columns under camelCase field names.
 */
package com.elleno.onetalk.data;

import com.elleno.sqlite.Column;

/**
 * 组织人员表的映射关系
 */
public class OrgCTb {
    @Column("org_id") public Object org_id;
    @Column("uid") public Object uid;
    @Column("rel_uid") public Object rel_uid;
    @Column("status") public Object status;
    @Column("org_title") public Object org_title;
    @Column("cns") public Object cns;
    @Column("real_name") public Object real_name;
    @Column("nickname") public Object nickname;
    @Column("admin_flag") public Object admin_flag;
    @Column("open_flag") public Object open_flag;
    @Column("show_order") public Object show_order;
    @Column("job_title") public Object job_title;
    @Column("job") public Object job;
    @Column("mobile") public Object mobile;
    @Column("email") public Object email;
    @Column("avatar_type") public Object avatar_type;
    @Column("avatar_modified") public Object avatar_modified;
    @Column("modified") public Object modified;
}
