/*
 * Holds one full chat row of eighteen columns, each field named exactly as its @Column. Every
 * column in ChatsDiff also appears here, under a snake-case field rather than a camel-case one.
 */
package com.elleno.social.data;

import com.elleno.sqlite.Column;

public class ChatsTb {
    /**
     * Fields are typed Object, so this class fixes no SQL type for any column.
     */
    @Column("uid")
    public Object uid;
    @Column("chat_id")
    public Object chat_id;
    @Column("type")
    public Object type;
    @Column("status")
    public Object status;
    @Column("modified")
    public Object modified;
    @Column("avatar_modified")
    public Object avatar_modified;
    @Column("avatar_type")
    public Object avatar_type;
    @Column("members_modified")
    public Object members_modified;
    @Column("title")
    public Object title;
    @Column("notice")
    public Object notice;
    @Column("top")
    public Object top;
    @Column("alias")
    public Object alias;
    @Column("member")
    public Object member;
    @Column("admin")
    public Object admin;
    @Column("quiet")
    public Object quiet;
    @Column("top_msg")
    public Object top_msg;
    @Column("open_flag")
    public Object open_flag;
    @Column("ext_flag")
    public Object ext_flag;
}
