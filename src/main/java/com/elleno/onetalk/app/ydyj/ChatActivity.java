/*
 * Chat screen whose state comes from a ChatAdapter stored as the tag of the layout's front view.
 * Opening a chat from another chat replaces the earlier screen. On activation, background work is
 * posted to the adapter, and finishing sends "updateDraft" to the front view first.
 */
package com.elleno.onetalk.app.ydyj;

import android.os.Bundle;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;

public class ChatActivity extends TaskActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The earlier chat screen's parent is adopted before that screen is finished, so the back
        // stack skips it and chats opened from chats don't pile up.
        if (parent != null && parent instanceof ChatActivity) {
            CoreActivity p = parent;
            parent = p.parent;
            p.finish();
        }
    }

    @Override
    protected void onActivate() {
        // Does nothing when there is no layout, no front view, or a tag that is not a ChatAdapter.
        if (baseLayout != null) {
            View view = baseLayout.getFrontPort();
            if (view == null)
                return;
            Object tag = view.getTag();
            if (tag instanceof ChatAdapter) {
                final ChatAdapter adapter = (ChatAdapter) tag;
                // Posted through TaskDispatcher, so fetchAfter and then nextReceipt run outside
                // this callback, in that order.
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.fetchAfter();
                        adapter.nextReceipt();
                    }
                });
            }
        }
    }

    @Override
    public void finish() {
        // The draft message is sent while the view still exists, before super.finish starts the
        // teardown.
        if (baseLayout != null) {
            View view = baseLayout.getFrontPort();
            if (view != null) {
                ((AuxiPost) view).onMessage(view, null, "updateDraft");
            }
        }
        super.finish();
    }

    /**
     * Returns null when there is no layout, no front view, or the tag is not a ChatAdapter;
     * getChatId and getPeerUid then also return null.
     */
    public ChatAdapter getChatAdapter() {
        ChatAdapter chatAdapter =  null;
        if (baseLayout != null) {
            View view = baseLayout.getFrontPort();
            if (view != null) {
                Object tag = view.getTag();
                if (tag instanceof ChatAdapter) {
                    chatAdapter = (ChatAdapter) tag;
                }
            }
        }
        return chatAdapter;
    }

    public String getChatId() {
        ChatAdapter chatAdapter = getChatAdapter();
        return chatAdapter != null ? chatAdapter.getChatId() : null;
    }

    public String getPeerUid() {
        ChatAdapter chatAdapter = getChatAdapter();
        return chatAdapter != null ? chatAdapter.getPeerUid() : null;
    }
}
