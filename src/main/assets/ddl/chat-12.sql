create table if not exists message (id integer primary key autoincrement, uid text not null, cid text not null, chat_id text, from_uid text, ctype integer default 0, ref text, format text, title text, content text, extras text, ack integer default 0, ack_send integer default 0, ack_num integer default 0, ack_all integer default 0, modified integer default 0, status integer default 0);
create index if not exists message_uid_chat on message (uid, chat_id, modified);
create unique index if not exists message_uid_cid on message (uid, cid);
create table if not exists receipt (id integer primary key autoincrement, uid text not null, origin_cid text, topic text, from_uid text, ctype integer, ack_type integer, ack_time integer, extras text);
create index if not exists receipt_uid_origin on receipt (uid, origin_cid);
create table if not exists chats (id integer primary key autoincrement, uid text not null, chat_id text not null, type integer default 0, status integer default 1, modified integer default 0, avatar_modified integer default 0, avatar_type integer default 0, members_modified integer default 0, title text, notice text, top integer default 0, alias text, member text, admin integer default 0, quiet integer default 0, top_msg text, open_flag integer default 0, ext_flag integer default 0);
create index if not exists chats_uid_chat on chats (uid, chat_id)
