/*
 * Base for gateway responses. parse stores the message either as a JSONObject built from its
 * string or as the raw SacMsg, then calls the matching parseJSON or parseTLV hook, which do
 * nothing here and are meant to be overridden. A given parse call sets only one of json and tlv.
 */
package com.garvira.sportal.gateway.msg;

import android.text.TextUtils;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.entry.SPLiteBundle;

import org.json.JSONObject;

//拆分为TLV/JSON基类，提供公用处理操作
public class GatewayRsp
{	
	public String msgid;
    public long reqid;
    public int errcode;
    public String errmsg;

    public int tag;
    public int len;

    public JSONObject json = null;
    public SacMsg tlv = null;
    
    /**
     * This class never reads callbackData or callbackObj; they carry caller data alongside the
     * response.
     */
    public SPLiteBundle callbackData = new SPLiteBundle();
    
    public Object callbackObj = null;
    
    public GatewayRsp(String msgid_, long reqid_)
    {
    	msgid = msgid_;
    	reqid = reqid_;
    }
    
    protected Object _data = null;
    
    @SuppressWarnings("unchecked")
	public <T> T getData()
	{
		// The cast is unchecked, so a wrong T fails only where the caller uses the result.
		return (T)_data;
	}
    
    public <T> void setData(T val)
	{
		this._data = val;
	}

    public final static String removeBOM(String brnBody)
	{
		//remove a leading BOM; empty input yields an empty string.
		if (!TextUtils.isEmpty(brnBody)) {
			// Only one leading U+FEFF mark is removed.
			if (brnBody.startsWith("\uFEFF"))
				brnBody = brnBody.substring(1);
		}
		else {
			brnBody = "";
		}
		return brnBody;
	}
    
    @Override
    public String toString()
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append("GatewayRsp[tag=").append(Long.toHexString(reqid));
    	sb.append(", error=").append(errcode).append("/").append(errmsg);
    	sb.append(", json=").append(json);
    	sb.append("]");
    	return sb.toString();
    }

	public void parse(SacMsg m, boolean isJson)
	{
		//compatible with JSONObject.
		if (isJson) {
			this.json = SPJSONUtil.parseObject(m.getStr());
			this.parseJSON();
		}
		else {
			this.tlv = m;
			this.parseTLV(m);
		}
	}

	protected void parseJSON()
	{
	}

	protected void parseTLV(SacMsg m)
	{
	}
}
