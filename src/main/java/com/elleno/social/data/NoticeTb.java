/*
 * Holds one notice row of nine columns, each public Object field named exactly as the column its
 * @Column annotation gives.
 */
package com.elleno.social.data;

import com.elleno.sqlite.Column;

public class NoticeTb {
    @Column("cid")
    public Object cid;
    @Column("uid")
    public Object uid;
    @Column("ctype")
    public Object ctype;
    @Column("mtype")
    public Object mtype;
    @Column("status")
    public Object status;
    @Column("title")
    public Object title;
    @Column("content")
    public Object content;
    @Column("created")
    public Object created;
    @Column("extras")
    public Object extras;
}
