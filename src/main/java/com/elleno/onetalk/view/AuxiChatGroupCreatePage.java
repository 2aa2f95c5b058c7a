/*
 * Gathers people into a new group chat around a shared code. onLoad reads "code", shows it and
 * builds a ChatCreator with this object as the callback. The "loaded" message then starts the
 * creator with that code. Creator events keep the actor list current: onJoin fills it or adds to
 * it, onLeave removes actors who have not joined, and onBroadcast marks the sender as joined and
 * records its eid in mMembers. The create button calls create() only while unlocked. onCreate
 * reports the result, and on success it refreshes the parent's chats, opens the new chat and
 * finishes.
 */
package com.elleno.onetalk.view;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.chat.ChannelActorAdapter;
import com.elleno.onetalk.fix.chat.ChannelActorInfo;
import com.elleno.onetalk.util.ChatCreator;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuxiChatGroupCreatePage implements AuxiPort, AuxiPost,
        CoreFree, ChatCreator.Callback, View.OnClickListener {
    private FixCoreView core;
    private CoreActivity main;
    private CoreModal modal;
    private ChatCreator mChatCreator;
    private ChannelActorAdapter mChannelActorAdapter;
    /**
     * Starts as true, so the create button is ignored until onStart. It is also set while a create
     * is pending, until onCreate.
     */
    private boolean isLock = true;
    private String code;

    /**
     * Eids of actors marked joined through a broadcast. onJoin uses them to restore the joined
     * flag when a whole new list arrives.
     */
    private Set<String> mMembers;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        this.modal = new CoreModal(handle);
        this.main = modal.getMain();

        this.code = data.optString("code");

        this.mChatCreator = new ChatCreator(this.main, this);

        mMembers = new HashSet<>();

        core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_chat_group_create_page);
        core.setAgency(this);
        core.setQuickGestureMode(1);

        initView();

        return core;
    }

    private void initView() {
        core.findViewById(R.id.btn_create).setOnClickListener(this);
        ((TextView) core.findViewById(R.id.tv_code)).setText(code);

        RecyclerView rv = (RecyclerView) core.findViewById(R.id.rv_list);
        mChannelActorAdapter = new ChannelActorAdapter((CoreInfo) main.getSetting());
        rv.setAdapter(mChannelActorAdapter);
    }

    @Override
    public void destroy() {
        if (mChatCreator != null) {
            mChatCreator.close();
            mChatCreator = null;
        }
    }

    @Override
    public void onStart(JsonModal data) {
        isLock = false;
    }

    @Override
    public void onJoin(JsonModal data) {
        // A full "actors" list replaces the adapter data, while a single "actor" is appended. Each
        // branch that enters a child with asModal ends with pop.
        if(data.asModal("actors") != null) {
            List<ChannelActorInfo> list = (List) data.toList(ChannelActorInfo.class);
            for (ChannelActorInfo info: list) {
                // The newly parsed objects do not carry earlier join state, so it is copied back
                // from mMembers.
                if(mMembers.contains(info.getEid())) {
                    info.setJoin(true);
                }
            }
            mChannelActorAdapter.setNewData(list);
            data.pop();
        } else if(data.asModal("actor") != null) {
            mChannelActorAdapter.addData(data.toClass(ChannelActorInfo.class));
            data.pop();
        }
    }

    @Override
    public void onLeave(JsonModal data) {
        if(data.asModal("actor") != null) {
            String eid = data.optString("eid");
            if(eid != null) {
                int pos = mChannelActorAdapter.findItemById(eid);
                if(pos != -1) {
                    ChannelActorInfo info = mChannelActorAdapter.getItem(pos);
                    // Actors who have joined stay listed after they leave; only those who have not
                    // joined are removed.
                    if(info != null && !info.isJoin()) {
                        mChannelActorAdapter.remove(pos);
                    }
                }
            }
            data.pop();
        }
    }

    @Override
    public void onBroadcast(JsonModal data) {
        if(data.asModal("message") != null) {
            // The eid is read inside the "message" child, so the sender of a broadcast is the one
            // marked as joined.
            String eid = data.optString("eid");
            int pos = mChannelActorAdapter.findItemById(eid);
            if(pos != -1) {
                ChannelActorInfo info = mChannelActorAdapter.getItem(pos);
                if(info != null) {
                    info.setJoin(true);
                    mMembers.add(eid);
                    mChannelActorAdapter.setData(pos, info);
                }
            }
            data.pop();
        }
    }

    @Override
    public void onCreate(JsonModal data) {
        String chat_id = null;
        if(data != null) {
            chat_id = data.optString("chat_id");
        }

        // A null data object and a missing chat_id both count as failure.
        if(chat_id != null) {
            main.parent.setPost("onUpdateChats(true)", null);

            JsonModal info = new JsonModal(false);
            info.put("chat_id", chat_id);

            FixUtil.openChatting(this.modal.getWeb(), null, chat_id, 1);

            CommonUtil.toast("创建群聊成功");
            // This page closes after the new chat has been opened and the parent told to refresh.
            this.main.finish();
        } else {
            CommonUtil.toast("创建群聊失败");
        }

        // The lock is released on both outcomes, so a failed create can be retried.
        isLock = false;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_create && !isLock) {
            isLock = true;
            mChatCreator.create();
        }
    }

    @Override
    public void onMessage(View view, String data, String target) {
        if(TextUtils.equals(target, "loaded")) {
            mChatCreator.start(code);
        }
    }
}
