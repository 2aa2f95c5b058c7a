/*
 * Binds ten columns, all also mapped by OrgTTb, to public Object fields whose camelCase names
 * follow the @Column names, such as parentOrgId for parent_org_id.
 */
package com.elleno.onetalk.data;

import com.elleno.sqlite.Column;

public class OrgTDiff {
    @Column("org_id") public Object orgId;
    @Column("org_title") public Object orgTitle;
    @Column("org_type") public Object orgType;
    @Column("parent_org_id") public Object parentOrgId;
    @Column("root_org_id") public Object rootOrgId;
    @Column("show_order") public Object showOrder;
    @Column("person_num") public Object personNum;
    @Column("sub_org_num") public Object subOrgNum;
    @Column("chat_flag") public Object chatFlag;
    @Column("avatar_modified") public Object avatarModified;
}
