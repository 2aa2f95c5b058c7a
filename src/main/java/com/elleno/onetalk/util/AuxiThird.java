/*
 * Interface for opening tasks by menu index, choosing users, and adding or removing named RTC and
 * chat listeners, each result reported through the AjwxTask or a boolean.
 */
package com.elleno.onetalk.util;

import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;

public interface AuxiThird {
    boolean openTask(int iMenu, AjwxTask task);

    boolean openTask(int iMenu, Object value, AjwxTask task);

    boolean selectUser(JsonModal args, AjwxTask task);

    void addRtcListener(String name, String from);

    void removeRtcListener(String name);

    void addChatListener(String name, String from, boolean live);

    void removeChatListener(String name);
}
