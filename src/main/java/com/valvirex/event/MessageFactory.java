/*
 * Carries one event through the RxBus. The static factories are the only way to make one; each
 * fills the id and the arguments it takes, leaving the other ints at 0 and the object null. No
 * setter exists, so a message does not change after it is made.
 */
package com.valvirex.event;

/**
 * One event of the module's RxBus: an id (the code subscribers filter on), up to three int
 * arguments and an object.
 */
public class MessageFactory {

    private final int id;
    private int arg1;
    private int arg2;
    private int arg3;
    private Object object;

    private MessageFactory(int id) {
        this.id = id;
    }

    public static MessageFactory obtain(int id) {
        return new MessageFactory(id);
    }

    /**
     * obtain and create build the same thing; obtain(id) also equals create(id).
     */
    public static MessageFactory obtain(int id, Object object) {
        return create(id, object);
    }

    public static MessageFactory create(int id) {
        return new MessageFactory(id);
    }

    public static MessageFactory create(int id, int arg1) {
        MessageFactory m = new MessageFactory(id);
        m.arg1 = arg1;
        return m;
    }

    public static MessageFactory create(int id, Object object) {
        MessageFactory m = new MessageFactory(id);
        m.object = object;
        return m;
    }

    /**
     * Each longer create calls the next shorter one and adds one argument. For example, create(5,
     * 1, 2, obj) gives arg1 1, arg2 2 and arg3 0.
     */
    public static MessageFactory create(int id, int arg1, Object object) {
        MessageFactory m = create(id, object);
        m.arg1 = arg1;
        return m;
    }

    public static MessageFactory create(int id, int arg1, int arg2, Object object) {
        MessageFactory m = create(id, arg1, object);
        m.arg2 = arg2;
        return m;
    }

    public static MessageFactory create(int id, int arg1, int arg2, int arg3, Object object) {
        MessageFactory m = create(id, arg1, arg2, object);
        m.arg3 = arg3;
        return m;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the same value as getId, for subscribers that filter by code.
     */
    public int getCode() {
        return id;
    }

    public int getArg1() {
        return arg1;
    }

    public int getArg2() {
        return arg2;
    }

    public int getArg3() {
        return arg3;
    }

    public Object getObject() {
        return object;
    }

    @Override
    public String toString() {
        return "MessageFactory{id=" + id + ", arg1=" + arg1 + ", arg2=" + arg2 + ", arg3=" + arg3
                + ", object=" + object + "}";
    }
}
