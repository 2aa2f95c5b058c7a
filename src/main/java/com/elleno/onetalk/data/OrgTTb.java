/*
 * Binds fourteen columns to same-named public Object fields through @Column, including the
 * parent_org_id and root_org_id columns. OrgTDiff maps ten of these columns, leaving out uid,
 * status, extras and modified.
 */
package com.elleno.onetalk.data;

import com.elleno.sqlite.Column;

/**
 * 组织表的映射关系
 */
public class OrgTTb {
    @Column("org_id") public Object org_id;
    @Column("uid") public Object uid;
    @Column("org_title") public Object org_title;
    @Column("org_type") public Object org_type;
    @Column("parent_org_id") public Object parent_org_id;
    @Column("root_org_id") public Object root_org_id;
    @Column("show_order") public Object show_order;
    @Column("person_num") public Object person_num;
    @Column("status") public Object status;
    @Column("chat_flag") public Object chat_flag;
    @Column("avatar_modified") public Object avatar_modified;
    @Column("extras") public Object extras;
    @Column("modified") public Object modified;
    @Column("sub_org_num") public Object sub_org_num;
}
