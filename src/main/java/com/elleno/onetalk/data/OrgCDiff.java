/*
 * Binds ten columns, all also mapped by OrgCTb, to public Object fields; the Java names are
 * camelCase versions of the @Column names, except rel_uid, which lands in uid.
 */
package com.elleno.onetalk.data;

import com.elleno.sqlite.Column;

public class OrgCDiff {
    @Column("org_id") public Object orgId;
    @Column("org_title") public Object orgTitle;
    @Column("rel_uid") public Object uid;
    @Column("open_flag") public Object openFlag;
    @Column("show_order") public Object showOrder;
    @Column("job_title") public Object jobTitle;
    @Column("admin_flag") public Object adminFlag;
    @Column("real_name") public Object realName;
    @Column("avatar_type") public Object avatarType;
    @Column("avatar_modified") public Object avatarModified;
}
