/*
 * Holds one call record as plain fields with getters and setters. The shown adapters read state,
 * type, sub, title, actorsName, s_from_id, duration and created to build each row, and they read
 * no other field. The snake_case names such as s_from_id stay as they are.
 */
package com.elleno.onetalk.fix.talk;

import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;

public class TalkRecordInfo extends JsonClass {
	private String s_sid;
	/**
	 * Both adapters pass this to ChatDateTime.getNiceTime for the time column.
	 */
	private long created;
	private long begin;
	private long end;
	/**
	 * Seconds, as given to TalkRecordAdapter.secToTime; zero or less shows no duration text.
	 */
	private int duration ;//时长
	private int state;//1|进行中, 2|进行中, 3|未接听, 4|正常接挂
	private int type;// 0=单人1:1呼叫, 1=群组呼叫
	/**
	 * Caller's id; when it equals the adapter's uid the record is outgoing and the call-out icon
	 * is shown.
	 */
	private String s_from_id;
	private JsonModal actors;
	//通话时还未创建群，群组名
	private String title;
	/**
	 * Shown as the row name when title is empty, and for one-to-one records; the list adapter also
	 * requires sub not equal to 1.
	 */
	private String actorsName;
	private String s_from_name;
	private String s_to_name;
	private String s_to_id;
	private boolean drawpad;
	private String s_rtcapp;
	private String s_rtcappsid;
	private int rtcmeeting;
	/**
	 * The list adapter shows the title of a type 0 record when this is 1; the detail adapter
	 * ignores it.
	 */
	private int sub;// 备用字段（0：单一，1：群创 ,2:群转）

	public int getRtcmeeting() {
		return rtcmeeting;
	}

	public void setRtcmeeting(int rtcmeeting) {
		this.rtcmeeting = rtcmeeting;
	}

	public String getS_rtcapp() {
		return s_rtcapp;
	}

	public void setS_rtcapp(String s_rtcapp) {
		this.s_rtcapp = s_rtcapp;
	}

	public String getS_rtcappsid() {
		return s_rtcappsid;
	}

	public void setS_rtcappsid(String s_rtcappsid) {
		this.s_rtcappsid = s_rtcappsid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getActorsName() {
		return actorsName;
	}

	public void setActorsName(String actorsName) {
		this.actorsName = actorsName;
	}

	public String getS_sid() {
		return s_sid;
	}

	public void setS_sid(String s_sid) {
		this.s_sid = s_sid;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public long getBegin() {
		return begin;
	}

	public void setBegin(long begin) {
		this.begin = begin;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getS_from_id() {
		return s_from_id;
	}

	public void setS_from_id(String s_from_id) {
		this.s_from_id = s_from_id;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getS_from_name() {
		return s_from_name;
	}

	public void setS_from_name(String s_from_name) {
		this.s_from_name = s_from_name;
	}

	public JsonModal getActors() { return actors; }

	public void setActors(JsonModal actors) { this.actors = actors; }

	public String getS_to_name() {
		return s_to_name;
	}

	public void setS_to_name(String s_to_name) {
		this.s_to_name = s_to_name;
	}

	public String getS_to_id() {
		return s_to_id;
	}

	public void setS_to_id(String s_to_id) {
		this.s_to_id = s_to_id;
	}

	public boolean isDrawpad() {
		return drawpad;
	}

	public void setDrawpad(boolean drawpad) {
		this.drawpad = drawpad;
	}

	public int getSub() { return sub; }

	public void setSub(int sub) { this.sub = sub; }
}
