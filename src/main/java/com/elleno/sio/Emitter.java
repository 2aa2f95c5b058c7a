/*
 * Keeps at most one listener per event type and calls it synchronously from proc with the given
 * arguments; on replaces any listener already set for that type.
 */
package com.elleno.sio;

import java.util.HashMap;

public class Emitter {
    private HashMap<String, Listener> map;
    public interface Listener {
        public void call(Object ...objs);
    }

    public Emitter(){}
    /**
     * Only this constructor, given true, creates the map; on, off, proc and hasListeners all need
     * it.
     */
    public Emitter(boolean proc){
        if(proc){
            this.map = new HashMap<String, Listener>();
        }
    }

    public Emitter on(String type, Listener listener){
        this.map.put(type, listener);
        return this;
    }

    public Emitter off(String type){
        this.map.remove(type);
        return this;
    }

    public Emitter off(){
        this.map.clear();
        return this;
    }

    public void proc(String type, Object ...objs){
        Listener l = this.map.get(type);
        if (l != null) l.call(objs);
    }

    public boolean hasListeners(String type){
        return this.map.containsKey(type);
    }

    public void emit(String type, Object ...objs) {

    }

    public void emitRaw(String data){

    }
}
