/*
 * Holds one participant's id, name and role. The empty constructor leaves the names null and the
 * role 0 until they are set; the other constructor sets all three.
 */
package com.elleno.onetalk.fix.chat;

import com.elleno.util.JsonClass;

/**
 * A participant of an event, a meeting or a live session; field names match the JSON keys
 * ("actorId", "actorName", "role"), so the lists read through JsonModal.toList and written back
 * through toString keep the same shape.
 */
public class ActorInfo extends JsonClass {
    private String actorId;
    private String actorName;
    private int role;

    public ActorInfo() {
    }

    public ActorInfo(String actorId, String actorName, int role) {
        this.actorId = actorId;
        this.actorName = actorName;
        this.role = role;
    }

    public String getActorId() {
        return actorId;
    }

    public void setActorId(String actorId) {
        this.actorId = actorId;
    }

    public String getActorName() {
        return actorName;
    }

    public void setActorName(String actorName) {
        this.actorName = actorName;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }
}
