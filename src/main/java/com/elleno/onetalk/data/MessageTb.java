/*
 * Binds eleven message table columns to same-named public fields through @Column; each field is
 * typed Object, so this class holds a row's values without converting them.
 */
package com.elleno.onetalk.data;

import com.elleno.sqlite.Column;

/**
 * 消息表的映射关系
 */
public class MessageTb {
    @Column("chat_id") public Object chat_id;
    @Column("from") public Object from;
    @Column("ctype") public Object ctype;
    @Column("ref") public Object ref;
    @Column("format") public Object format;
    @Column("title") public Object title;
    @Column("content") public Object content;
    @Column("extras") public Object extras;
    @Column("ack") public Object ack;
    @Column("modified") public Object modified;
    @Column("cid") public Object cid;
}
