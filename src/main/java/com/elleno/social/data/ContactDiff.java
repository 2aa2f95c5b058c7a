/*
 * Holds six contact columns by @Column name; the uid field is bound to the rel_uid column, not to
 * uid.
 */
package com.elleno.social.data;

import com.elleno.sqlite.Column;

public class ContactDiff {
    @Column("rel_uid")
    public Object uid;
    @Column("avatar_modified")
    public Object avatarModified;

    @Column("avatar_type")
    public Object avatarType;
    @Column("org_id")
    public Object orgId;
    @Column("org_title")
    public Object orgTitle;
    @Column("job_title")
    public Object jobTitle;
}
