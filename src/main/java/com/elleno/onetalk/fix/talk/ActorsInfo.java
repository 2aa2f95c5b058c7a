/*
 * Holds a call record member's id and name; it has only getters, and nothing in this class sets
 * them.
 */
package com.elleno.onetalk.fix.talk;

import com.elleno.util.JsonClass;

/**
 * A member of a call record ("actors" of the record): the user's id and name. The field names
 * follow the JSON keys.
 */
public class ActorsInfo extends JsonClass {
    private String id;
    private String name;

    public String getId() { return id; }
    public String getName() { return name; }
}
