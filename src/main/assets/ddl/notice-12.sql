create table if not exists notice (id integer primary key autoincrement, uid text not null, cid text, ctype integer default 0, mtype integer default 0, status integer default 0, title text, content text, created integer default 0, extras text);
create index if not exists notice_uid_ctype on notice (uid, ctype, created)
