/*
 * Holds one chat message as a JsonClass with a plain getter and setter for each field. The ctype
 * constants tell the kind of message; the browser adapter in this package uses C_TYPE_IMG and
 * C_TYPE_FILE to choose a row layout, reads modified as the time shown, content as a file name,
 * and extras for url, s_url and size. Two isSelf overloads compare the stored uid with a given id
 * or with from_uid.
 */
package com.elleno.onetalk.fix.chat;

import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;

public class ChatInfo extends JsonClass {
    /**
     * Codes stored in ctype. The values run 0 to 15, then 100 to 102, plus 1000, so code testing
     * ctype should compare against these constants rather than assume a contiguous range.
     */
    public final static int C_TYPE_SYSTEM         = 1000;
    public final static int C_TYPE_TEXT           = 0;
    public final static int C_TYPE_IMG            = 1;
    public final static int C_TYPE_FILE           = 2;
    public final static int C_TYPE_CV             = 3;
    public final static int C_TYPE_LOCATION       = 4;
    public final static int C_TYPE_AUDIO          = 5;
    public final static int C_TYPE_CALENDAR       = 6;
    public final static int C_TYPE_URL            = 7;
    public final static int C_TYPE_TASK_CARD      = 8;
    public final static int C_TYPE_TALK           = 9;
    public final static int C_TYPE_VIDEO          = 10;
    public final static int C_TYPE_CLOUD_SHARE    = 11;
    public final static int C_TYPE_CHAT_RECORD    = 12;
    public final static int C_TYPE_CHAT_HINT      = 13;
    public final static int C_TYPE_ARTICLE        = 14;
    public final static int C_TYPE_ARTICLES       = 15;
    public final static int C_TYPE_PROJECT        = 100;
    public final static int C_TYPE_MEETING        = 101;
    public final static int C_TYPE_RESUME         = 102;
    private long id;
    private String cid;
    private long modified;
    private String chat_id;
    private int ctype;
    private int ack;
    private int ack_send;
    private int ack_num;
    private int ack_all;
    private String title;
    private String content;
    /**
     * Optional JSON payload; callers in this package check it for null before reading keys such as
     * url.
     */
    private JsonModal extras;
    private String uid;
    private String from_uid;
    private int status;
    private String format;
    private JsonModal ref;

    /**
     * Leaves every field at its Java default, with uid null, so isSelf must not be called until
     * uid is set.
     */
    public ChatInfo() {
    }

    /**
     * True when the stored uid equals the given one; equals is called on the field, so a ChatInfo
     * whose uid is null throws NullPointerException, while a null argument just gives false.
     */
    public boolean isSelf(String uid){
        return this.uid.equals(uid);
    }
    /**
     * True when the message's uid equals its from_uid; uid must be set here too, and a null
     * from_uid gives false.
     */
    public boolean isSelf(){
        return uid.equals(from_uid);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public String getChat_id() {
        return chat_id;
    }

    public void setChat_id(String chat_id) {
        this.chat_id = chat_id;
    }

    public int getCtype() {
        return ctype;
    }

    public void setCtype(int ctype) {
        this.ctype = ctype;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public JsonModal getExtras() {
        return extras;
    }

    public void setExtras(JsonModal extras) {
        this.extras = extras;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getFrom_uid() {
        return from_uid;
    }

    public void setFrom_uid(String from_uid) {
        this.from_uid = from_uid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getAck() {
        return ack;
    }

    public void setAck(int ack) {
        this.ack = ack;
    }

    public int getAck_send() {
        return ack_send;
    }

    public void setAck_send(int ack_send) {
        this.ack_send = ack_send;
    }

    public int getAck_num() {
        return ack_num;
    }

    public void setAck_num(int ack_num) {
        this.ack_num = ack_num;
    }

    public int getAck_all() {
        return ack_all;
    }

    public void setAck_all(int ack_all) {
        this.ack_all = ack_all;
    }

    public JsonModal getRef() {
        return ref;
    }

    public void setRef(JsonModal ref) {
        this.ref = ref;
    }
}
