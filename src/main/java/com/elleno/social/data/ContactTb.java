/*
 * Holds one full contact row of fifteen columns, each field named as its @Column; all six
 * ContactDiff columns appear here too.
 */
package com.elleno.social.data;

import com.elleno.sqlite.Column;

public class ContactTb {
    /**
     * Both uid and rel_uid are stored; ContactDiff keeps only rel_uid, under the field name uid.
     */
    @Column("uid")
    public Object uid;
    @Column("rel_uid")
    public Object rel_uid;
    @Column("status")
    public Object status;
    @Column("relation")
    public Object relation;
    @Column("modified")
    public Object modified;
    @Column("avatar_modified")
    public Object avatar_modified;
    @Column("alias")
    public Object alias;
    @Column("nickname")
    public Object nickname;
    @Column("avatar_type")
    public Object avatar_type;
    @Column("org_id")
    public Object org_id;
    @Column("org_title")
    public Object org_title;
    @Column("job_title")
    public Object job_title;
    @Column("job")
    public Object job;
    @Column("cns")
    public Object cns;
    @Column("org_cns")
    public Object org_cns;
}
