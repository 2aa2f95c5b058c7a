/*
 * Base for a response that carries a status code from NetClient (REQ_NONE, REQ_DONE, REQ_FAIL or
 * REQ_ERROR). Subclasses supply the body stream, headers and result code. The read and write
 * helpers here touch the body only when the status is REQ_DONE; otherwise they return false or
 * null. The JSON readers parse the body text with LangUtil.text2Json and then keep only the wanted
 * type.
 */
package com.elleno.net;

import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NetBaseRes {
    protected int status;
    public NetBaseRes(int s) {
        status = s;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int s) {
        status = s;
    }

    // --  Methods --------------------------------

    public abstract void reset();
    public abstract boolean hasResultHeader();
    public abstract int getResultCode();
    public abstract String getResultMessage();

    public abstract boolean isAborted();
    public abstract void abort();
    public abstract void consume();

    public abstract String getHeaderValue(String name);
    public abstract String[] getHeaderGroup(String name);

    public abstract int getStatusCode();
    public abstract Object getLink();

    // -- ReadBytes ------------------------------------

    public abstract InputStream getInputStream();

    /**
     * Returns false when the request is not done or there is no stream; otherwise it returns the
     * result of DataUtil.copyTo.
     */
    public boolean writeTo(OutputStream os) {
        if (status == NetClient.REQ_DONE) {
            InputStream is = getInputStream();
            if (is != null) return DataUtil.copyTo(is, os);
        }
        return false;
    }

    public boolean writeTo(File file) {
        if (status == NetClient.REQ_DONE) {
            InputStream is = getInputStream();
            if (is != null) {
                // The body goes first to the path plus ".tmp" and is then renamed, so the target
                // name appears only after a complete copy; a failed copy deletes the partial temp
                // file.
                File tmp = new File(file.getAbsolutePath() + NetClient.TEMPORARY_FILE_SUFFIX);
                if (DataUtil.copyTo(is, tmp)) return tmp.renameTo(file);
                tmp.delete();
            }
        }
        return false;
    }

    public boolean writeTo(String file) {
        return writeTo(new File(file));
    }

    public InputStream readInputStream() {
        return (status == NetClient.REQ_DONE ? getInputStream() : null);
    }

    /**
     * Same REQ_DONE and non-null stream checks as writeTo, but the result is the whole body as
     * bytes, or null.
     */
    public byte[] readByteArray() {
        if (status == NetClient.REQ_DONE) {
            InputStream is = getInputStream();
            if (is != null) return DataUtil.readFrom(is);
        }
        return null;
    }

    public String readText() {
        if (status == NetClient.REQ_DONE) {
            InputStream is = getInputStream();
            if (is != null) return DataUtil.readText(is);
        }
        return null;
    }

    // -- ReadJSON ------------------------------------

    public Object readJSON() {
        if (status == NetClient.REQ_DONE) {
            InputStream is = getInputStream();
            // The body is read as text and parsed in one step, so the stream is used up by this
            // call.
            if (is != null) return LangUtil.text2Json(DataUtil.readText(is));
        }
        return null;
    }

    public JSONObject readJSONObject() {
        Object obj = readJSON();
        // Any other result, including a JSONArray or null, yields null.
        if (obj instanceof JSONObject) obj = (JSONObject)obj;
        else obj = null;
        return (JSONObject)obj;
    }

    public JSONArray readJSONArray() {
        Object obj = readJSON();
        // Mirror of readJSONObject: a JSONObject or null yields null.
        if (obj instanceof JSONArray) obj = (JSONArray)obj;
        else obj = null;
        return (JSONArray)obj;
    }

    public JsonModal readModal() {
        Object obj = readJSON();
        // Wraps whichever JSON value was parsed, object or array, and returns null only when
        // nothing was read.
        return (obj != null ? new JsonModal(obj) : null);
    }

}
