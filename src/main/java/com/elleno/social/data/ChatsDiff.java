/*
 * Holds seven chat columns, each public Object field bound by @Column to a column name; the id
 * field is read from chat_id.
 */
package com.elleno.social.data;

import com.elleno.sqlite.Column;

public class ChatsDiff {
    @Column("chat_id")
    public Object id;
    @Column("avatar_modified")
    public Object avatarModified;
    @Column("members_modified")
    public Object membersModified;

    @Column("avatar_type")
    public Object avatarType;
    @Column("top_msg")
    public Object topMsg;
    @Column("open_flag")
    public Object openFlag;
    @Column("ext_flag")
    public Object extFlag;
}
