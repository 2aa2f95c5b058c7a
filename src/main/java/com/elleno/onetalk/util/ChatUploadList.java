/*
 * Sends each item of a list to a chat page, one per run, and queues itself again through
 * addUploadTask while items remain; an empty list sends nothing.
 */
package com.elleno.onetalk.util;

import com.elleno.onetalk.view.AuxiChattingPage;

public class ChatUploadList implements Runnable {
    private int index;
    private AuxiChattingPage chat;
    private String target;
    private String[] list;

    public ChatUploadList(AuxiChattingPage chat, String target, String[] list) {
        this.chat = chat;
        this.target = target;
        this.list = list;
    }

    public boolean hasNext() {
        return index < this.list.length;
    }

    public void run() {
        if (!hasNext()) return;
        chat.onMessage(null, list[index], target);
        index++;
        if (hasNext()) {
            chat.addUploadTask(this);
        }
    }
}
