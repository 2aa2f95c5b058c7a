/*
 * Runs the topic editing page: a four-column grid of the user's chosen topics above a grid of the
 * remaining ones. The page waits for a "loaded" message, then reads the saved choice from the
 * CoreInfo setting and fills the selected grid. Only after that does it fetch all topics, so the
 * ones already chosen can be left out. Adding or removing a topic, leaving edit mode and a
 * "save_topic" message each call saveUserTopic. That method sends the ids in grid order and, on
 * success, writes the list back as the setting's pager. isLock and isPending keep one save in
 * flight at a time.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TopicInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 话题页面控制
 */
public class AuxiTopicPage implements AuxiPort, AuxiPost,
        BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemChildClickListener {
    /**
     * Id from the launch data; the selected grid draws the matching topic's title in red.
     */
    private String topic;
    private FixCoreView core;
    private CoreActivity main;
    private CoreModal modal;
    private TextView tvEditMode;
    private TextView tvSelectedHint;
    /**
     * Set while a save request is in flight; further saves are deferred until onSaveUserTopic
     * clears it.
     */
    private boolean isLock;
    /**
     * Set when a save is requested while another is in flight; onSaveUserTopic then saves again.
     */
    private boolean isPending;
    private SelectedTopicAdapter mSelectedTopicAdapter;
    private UnselectedTopicAdapter mUnselectedTopicAdapter;
    /**
     * Cleared by every add or remove, so those automatic saves never show the success toast;
     * leaving edit mode sets it back to true.
     */
    private boolean needShowToast;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        core = new FixCoreView(main);
        topic = data.optString("topic");

        View view = core.getScaledLayout(R.layout.auxi_topic_page);
        core.setLinear((LinearLayout) view);
        core.setAgency(this);
        // The root scroll view fills the viewport, and both grids disable nested scrolling below,
        // so the page scrolls as one.
        core.getScroll().setFillViewport(true);
        initView();
        return core;
    }

    @TargetApi(21)
    private void initView() {
        tvEditMode = core.findViewById(R.id.tv_edit);
        tvSelectedHint = core.findViewById(R.id.tv_selected_hint);
        RecyclerView rvSelected = core.findViewById(R.id.rv_selected);
        RecyclerView rvUnselected = core.findViewById(R.id.rv_unselected);

        rvSelected.setNestedScrollingEnabled(false);
        rvSelected.addItemDecoration(new GridSpacesItemDecoration(core.getScaledSize(10), 4, true));
        rvSelected.setLayoutManager(new GridLayoutManager(main, 4));

        mSelectedTopicAdapter = new SelectedTopicAdapter(false);

        // Drop checks use the dragged item, and a fixed topic cannot be dropped. When no item is
        // at that position, the library's own rule decides.
        ItemDragAndSwipeCallback itemDragAndSwipeCallback = new ItemDragAndSwipeCallback(mSelectedTopicAdapter) {
            @Override
            public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
                int pos = current.getAdapterPosition();
                TopicInfo topicInfo = mSelectedTopicAdapter.getItem(pos);
                return topicInfo == null ? super.canDropOver(recyclerView, current, target) : !topicInfo.isFixed();
            }
        };
        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemDragAndSwipeCallback);
        itemTouchHelper.attachToRecyclerView(rvSelected);
        // A drag starts only from a long press in edit mode on a non-fixed topic. Returning false
        // in every other case leaves the press unhandled here.
        mSelectedTopicAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                if (mSelectedTopicAdapter.isEdit()) {
                    TopicInfo topicInfo = mSelectedTopicAdapter.getItem(position);
                    if (topicInfo != null && !topicInfo.isFixed()) {
                        itemTouchHelper.startDrag(rvSelected.getChildViewHolder(view));
                        return true;
                    }
                }
                return false;
            }
        });
        mSelectedTopicAdapter.setOnItemClickListener(this);
        mSelectedTopicAdapter.setOnItemChildClickListener(this);
        rvSelected.setAdapter(mSelectedTopicAdapter);

        rvUnselected.setNestedScrollingEnabled(false);
        rvUnselected.addItemDecoration(new GridSpacesItemDecoration(core.getScaledSize(10), 4, true));
        rvUnselected.setLayoutManager(new GridLayoutManager(main, 4));
        mUnselectedTopicAdapter = new UnselectedTopicAdapter();
        mUnselectedTopicAdapter.setOnItemClickListener(this);
        rvUnselected.setAdapter(mUnselectedTopicAdapter);

        // setZ exists only from API 21, so older devices keep the selected grid's default
        // elevation.
        if (Build.VERSION.SDK_INT >= 21) {
            rvSelected.setZ(5);
        }

        tvEditMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // changeMode takes the current state and flips it, so each click toggles edit
                // mode.
                changeMode(mSelectedTopicAdapter.isEdit());
            }
        });
    }

    /**
     * Entering edit mode only changes the labels and shows delete icons. Leaving it also saves the
     * current order with the success toast enabled. For example, a click while not editing passes
     * false, isEdit becomes true, and the button reads save.
     */
    private void changeMode(boolean isEdit) {
        isEdit = !isEdit;
        String editModeStr;
        String selectedHintStr;
        if (isEdit) {
            editModeStr = main.getString(R.string.save);
            selectedHintStr = main.getString(R.string.topic_selected_hint_edit);
        } else {
            editModeStr = main.getString(R.string.edit);
            selectedHintStr = main.getString(R.string.topic_selected_hint);
            needShowToast = true;
            saveUserTopic();
        }
        tvEditMode.setText(editModeStr);
        tvSelectedHint.setText(selectedHintStr);
        // Rebinds every cell so the delete icons appear or disappear with the mode.
        mSelectedTopicAdapter.changeEditMode(isEdit);
    }

    @Override
    public void onMessage(View view, String data, String target) {
        if (TextUtils.equals(target, "loaded")) {
            // The highlight id is set before the list loads, so the first binding already colours
            // the current topic.
            mSelectedTopicAdapter.setTopic(topic);
            loadUserTopic();
        } else if (TextUtils.equals(target, "save_topic")) {
            saveUserTopic();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (adapter instanceof SelectedTopicAdapter) {
            // In edit mode, taps on chosen topics do nothing. Outside edit mode, the tapped
            // position becomes the active pager and the page closes.
            if (!mSelectedTopicAdapter.isEdit()) {
                //点击切换显示界面
                CoreInfo info = (CoreInfo) main.getSetting();
                info.setActivePager(position);
                main.finish();
            }
        } else if (adapter instanceof UnselectedTopicAdapter) {
            //点击添加话题
            needShowToast = false;
            TopicInfo topicInfo = (TopicInfo) adapter.getItem(position);
            if (topicInfo != null) {
                // The topic moves from the unselected grid to the end of the selected one, and the
                // change is saved at once without a toast.
                adapter.remove(position);
                mSelectedTopicAdapter.addData(topicInfo);
                saveUserTopic();
            }
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Only the delete icon is registered as a child view, and only in the selected grid, so
        // this removes a chosen topic. Fixed topics stay, and a removed topic goes to the front of
        // the unselected grid.
        TopicInfo topicInfo = (TopicInfo) adapter.getItem(position);
        if (topicInfo != null && !topicInfo.isFixed()) {
            adapter.remove(position);
            mUnselectedTopicAdapter.addData(0, topicInfo);
            needShowToast = false;
            saveUserTopic();
        }
    }

    private void loadTopic() {
        // Asks for topics from index 0 with a count of 999, so one request covers the list. The
        // part of the task name before '@' matches onLoadTopics, which receives the reply.
        JsonModal jsonModal = new JsonModal(false);
        jsonModal.put("from", 0);
        jsonModal.put("count", 999);
        AjwxUtil.runAjwxTask(modal.getWeb(), "onLoadTopics@notice.topics", jsonModal, this);
    }

    private void loadUserTopic() {
        CoreInfo info = (CoreInfo) main.getSetting();
        // A user without a saved pager falls back to the default, which is passed to
        // onLoadUserTopic directly rather than through a network task.
        JsonModal m = info.getPager();
        if (m == null) {
            m = info.getDefaultPager();
        }
        onLoadUserTopic(m);
    }

    private void saveUserTopic() {
        // A change made while a save is pending is saved again once that save completes.
        if (isLock) {
            isPending = true;
            return;
        }
        isLock = true;
        JsonModal jsonModal = new JsonModal(false);
        // The ids are joined in grid order: topics 3, 7 and 9 give "3,7,9", and an empty grid
        // gives an empty string.
        jsonModal.put("topicIds", TextUtils.join(",", getSelectedIds()));
        AjwxUtil.runAjwxTask(main, "onSaveUserTopic@user.setTopic", jsonModal, this);
    }

    /**
     * Reads ids from the selected adapter in display order, so a drag changes the order that gets
     * saved.
     */
    private String[] getSelectedIds() {
        List<TopicInfo> list = mSelectedTopicAdapter.getData();
        String[] ids = new String[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.get(i).getId();
        }
        return ids;
    }

    public void onLoadTopics(Object o) {
        if (o != null) {
            JsonModal jsonModal = (JsonModal) o;
            // Without a "topic" entry, the unselected grid is left as it was. Each ofModal is
            // paired with a pop, and the last pop leaves the entry opened by asModal.
            if (null != jsonModal.asModal("topic")) {
                List<TopicInfo> list = new ArrayList<>();
                int count = jsonModal.length();
                for (int i = 0; i < count; i++) {
                    jsonModal.ofModal(i);
                    list.add(jsonModal.toClass(TopicInfo.class));
                    jsonModal.pop();
                }
                jsonModal.pop();
                // Removes topics already chosen: with chosen ids 1 and 3 and fetched topics 1 to
                // 4, only 2 and 4 remain. Removing through the iterator keeps the loop valid while
                // the list shrinks.
                String[] ids = getSelectedIds();
                Iterator<TopicInfo> infoIterator = list.iterator();
                while (infoIterator.hasNext()) {
                    TopicInfo topicInfo = infoIterator.next();
                    for (String id : ids) {
                        if (TextUtils.equals(id, topicInfo.getId())) {
                            infoIterator.remove();
                            break;
                        }
                    }
                }
                mUnselectedTopicAdapter.setNewData(list);
            }
        }
    }

    /**
     * Fills the selected grid first and fetches the full list afterwards, because onLoadTopics
     * filters against the selected ids. A null reply shows a network error toast and loads nothing
     * more.
     */
    public void onLoadUserTopic(Object o) {
        if (o != null) {
            JsonModal jsonModal = (JsonModal) o;
            List<TopicInfo> list = new ArrayList<>();
            int count = jsonModal.length();
            for (int i = 0; i < count; i++) {
                jsonModal.ofModal(i);
                list.add(jsonModal.toClass(TopicInfo.class));
                jsonModal.pop();
            }
            mSelectedTopicAdapter.setNewData(list);

            loadTopic();
        } else {
            CommonUtil.toast("网络异常，请稍后再试");
        }
    }

    /**
     * Receives the save result as an integer code, where 0 means success. Only then is the
     * selected list stored as the setting's pager, which loadUserTopic reads next time.
     */
    public void onSaveUserTopic(Object o) {
        if (o != null) {
            int code = (int) o;
            if (code == 0) {
                if (needShowToast) {
                    CommonUtil.toast("保存成功");
                }
                CoreInfo info = (CoreInfo) main.getSetting();
                info.setPager(new JsonModal(mSelectedTopicAdapter.getData()));
            } else {
                CommonUtil.toast("保存失败");
            }
        } else {
            CommonUtil.toast("网络异常，请稍后再试");
        }
        // The lock is released on every outcome so later saves are not blocked. Because isPending
        // is a single flag, several changes made during one save lead to one follow-up save of the
        // current selection.
        isLock = false;
        if (isPending) {
            isPending = false;
            saveUserTopic();
        }
    }

    /**
     * Plain grid of topics not chosen; it binds only the title and has no drag or child clicks.
     */
    private static class UnselectedTopicAdapter extends BaseQuickAdapter<TopicInfo, BaseViewHolder> {

        UnselectedTopicAdapter() {
            super(R.layout.item_topic_unselected, null);
        }

        @Override
        protected void convert(BaseViewHolder helper, TopicInfo item) {
            helper.setText(R.id.tv_title, item.getTitle());
        }
    }

    /**
     * Draggable grid of chosen topics that tracks edit mode and the highlighted id.
     */
    private static class SelectedTopicAdapter extends BaseItemDraggableAdapter<TopicInfo, BaseViewHolder> {
        private boolean isEdit;
        private String topic;

        SelectedTopicAdapter() {
            super(R.layout.item_topic_selected, null);
        }

        SelectedTopicAdapter(boolean isEdit) {
            super(R.layout.item_topic_selected, null);
            this.isEdit = isEdit;
        }

        public boolean isEdit() {
            return isEdit;
        }

        public void setTopic(String topic) {
            this.topic = topic;
        }

        public void changeEditMode(boolean isEdit) {
            this.isEdit = isEdit;
            notifyDataSetChanged();
        }

        @Override
        protected void convert(BaseViewHolder helper, TopicInfo item) {
            // Registers the delete icon for child clicks and colours the title red only for the
            // highlighted id. The icon is shown only in edit mode and only for non-fixed topics.
            helper.addOnClickListener(R.id.iv_delete)
                    .setText(R.id.tv_title, item.getTitle())
                    .setTextColor(R.id.tv_title, ContextCompat.getColor(mContext,
                            TextUtils.equals(item.getId(), topic)
                                    ? com.elleno.imageeditor.R.color.image_color_red
                                    : R.color.page_cell_value))
                    .setGone(R.id.iv_delete, isEdit && !item.isFixed());
        }

        @Override
        public void onItemDragMoving(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // A move onto a fixed target is skipped, so the dragged item is not swapped with a
            // fixed topic.
            int to = getViewHolderPosition(target);
            TopicInfo topicInfo = getItem(to);
            if (topicInfo == null || !topicInfo.isFixed()) {
                super.onItemDragMoving(source, target);
            }
        }
    }
}
