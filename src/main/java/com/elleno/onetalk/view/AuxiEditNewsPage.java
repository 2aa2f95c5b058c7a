/*
 * Edits one news entry, chosen by the "id" setting, in a scrollable form with a title, a created
 * time, a summary, three editable tag grids and one channel-choice grid. The host's "loaded"
 * message starts an Ajwx load; onLoadNews fills the form and then requests topics, and
 * onLoadTopics merges that list with the channels already shown. The "save" message pushes
 * onSaveNews to TaskDispatcher, which collects only flagged tags and sends a PUT to
 * "notice.entry". isLock keeps saves from overlapping. In the editable grids a Tag's flag marks a
 * real tag as opposed to the "+" placeholder, and in the choice grid it marks a selected channel.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.codbking.widget.DatePickDialog;
import com.codbking.widget.OnSureLisener;
import com.codbking.widget.bean.DateType;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 编辑新闻
 */

public class AuxiEditNewsPage implements AuxiPort, AuxiPost,
        View.OnClickListener, BaseQuickAdapter.OnItemClickListener,
        BaseQuickAdapter.OnItemChildClickListener {
    private FixCoreView core;
    private EditText mTitle;
    private TextView mCreate;
    private EditText mSummary;
    private EditableTagAdapter mLocationAdapter;
    private EditableTagAdapter mProjectsAdapter;
    private EditableTagAdapter mDisasterAdapter;
    private ChoiceTagAdapter mChannelsAdapter;
    /**
     * mId is used both as the load argument and as the save URL path; mDoctype, when loaded, is
     * appended to that URL as a query.
     */
    private String mId, mDoctype;
    /**
     * Set while a save is pending so repeated "save" messages are ignored until onSaveNews
     * finishes.
     */
    private boolean isLock;

    @Override
    public View onLoad(Object arg, int width, int height, JsonModal setting) {
        mId = setting.optString("id");
        CoreModal modal = new CoreModal(arg);
        core = new FixCoreView(modal.getMain());
        core.parent = modal.getWeb();
        NestedScrollView scroll = new NestedScrollView(core.main);
        View layout = core.getScaledLayout(R.layout.auxi_news_edit_page,
                scroll, true);
        core.addView(layout);
        core.setAgency(this);
        initView();
        return core;
    }

    private void initView() {
        mTitle = (EditText) core.findViewById(R.id.et_title);
        mCreate = (TextView) core.findViewById(R.id.tv_created);
        mSummary = (EditText) core.findViewById(R.id.et_summary);
        mLocationAdapter = initEditable(R.id.rv_location);
        mProjectsAdapter = initEditable(R.id.rv_projects);
        mDisasterAdapter = initEditable(R.id.rv_disaster);
        mChannelsAdapter = initChoice(R.id.rv_channels);
        mCreate.setOnClickListener(this);
    }

    private EditableTagAdapter initEditable(int id) {
        RecyclerView rv = (RecyclerView) core.findViewById(id);
        rv.setNestedScrollingEnabled(false);
        // Four columns with 10 scaled pixels between cells.
        rv.addItemDecoration(new GridSpacesItemDecoration(core.getScaledSize(10), 4, true));
        rv.setLayoutManager(new GridLayoutManager(core.main, 4));
        EditableTagAdapter adapter = new EditableTagAdapter();
        adapter.setOnItemClickListener(this);
        adapter.setOnItemChildClickListener(this);
        // Each editable grid starts with an unflagged "+" placeholder; tapping it opens editTag,
        // which inserts the new tag at its position and pushes "+" one cell right.
        adapter.addData(new Tag("+", 0, false));
        rv.setAdapter(adapter);
        return adapter;
    }

    private ChoiceTagAdapter initChoice(int id) {
        RecyclerView rv = (RecyclerView) core.findViewById(id);
        rv.setNestedScrollingEnabled(false);
        rv.addItemDecoration(new GridSpacesItemDecoration(
                core.getScaledSize(10), 2, true));
        rv.setLayoutManager(new GridLayoutManager(core.main, 2));
        ChoiceTagAdapter adapter = new ChoiceTagAdapter();
        adapter.setOnItemClickListener(this);
        // Initial channels come from the pager in the app settings, all unselected; with no pager
        // or an empty list the grid stays empty until topics arrive.
        CoreInfo info = (CoreInfo) core.main.getSetting();
        JsonModal m = info.getPager();
        if(m != null) {
            List<Tag> list = wrapTagList(m, false);
            if(list.size() > 0) adapter.setNewData(list);
        }
        rv.setAdapter(adapter);
        return adapter;
    }

    @Override
    public void onMessage(View sender, String value, String type) {
        if(TextUtils.equals(type, "loaded")) {
            loadNews();
        } else if(TextUtils.equals(type, "save")) {
            saveNews();
        }
    }

    @Override
    public void onClick(View v) {
        editDate();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int pos) {
        Tag tag = (Tag) adapter.getItem(pos);
        // Channel tags toggle selection in place; editable tags, including the placeholder, open
        // the edit dialog.
        if(tag.mode == 1) { // topic/channel choice tag
            tag.flag = !tag.flag;
            adapter.notifyItemChanged(pos);
        } else editTag(adapter, tag, pos);
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int pos) {
        // The only child click registered is iv_delete in EditableTagAdapter, and it is hidden on
        // the placeholder, so only real tags are removed.
        adapter.remove(pos);
    }

    private void loadNews() {
        JsonModal args = new JsonModal(false);
        args.put("id", mId);
        // The text before "@" matches the public callback onLoadNews, and this object is passed as
        // the target.
        AjwxUtil.runAjwxTask(core.parent, "onLoadNews@notice.entry", args, this);
    }

    private void loadTopic() {
        JsonModal args = new JsonModal(false);
        args.put("from", 0);
        // Asks for topics from offset 0, up to 999 of them; the name before "@" matches
        // onLoadTopics.
        args.put("count", 999);
        AjwxUtil.runAjwxTask(core.parent, "onLoadTopics@notice.topics", args, this);
    }

    private void saveNews() {
        if(isLock) return;
        isLock = true; // lock
        // onSaveNews is named by string in TaskReflex, so it must stay public and keep that name.
        TaskDispatcher.push(new TaskReflex(this, "onSaveNews"));
    }

    private void wrapTagList(JsonModal m, String name,
                             BaseQuickAdapter<Tag, BaseViewHolder> adapter, int mode) {
        // asModal descends into the named array, so length and optString(i) then read that array's
        // items; pop runs only when the descent succeeded, which keeps the cursor balanced.
        if (m.asModal(name) != null) {
            int size = m.length();
            // An empty array leaves the adapter's current data untouched.
            if (size > 0) {
                List<Tag> list = new ArrayList<>();
                for (int i = 0; i < size; i++) list
                        .add(new Tag(m.optString(i), mode, true));
                // Editable grids get the "+" placeholder back at the end after a reload.
                if(mode == 0) list.add(new Tag("+", 0, false));
                adapter.setNewData(list);
            }
            m.pop();
        }
    }

    public void onLoadNews(Object result) {
        if (result != null) {
            JsonModal m = (JsonModal) result;
            mDoctype = m.optString("doctype");
            mTitle.setText(m.optString("title"));
            String create = m.optString("created");
            // The T at index 10 becomes a space and anything after index 19, such as a fraction or
            // zone, is dropped; a string shorter than 19 characters throws
            // StringIndexOutOfBoundsException.
            mCreate.setText(create.substring(0, 10) + " " + create.substring(11, 19));
            // Summary and every tag list are read from the nested "props" object.
            if (m.asModal("props") != null) {
                mSummary.setText(m.optString("summary"));
                wrapTagList(m, "location", mLocationAdapter, 0);
                wrapTagList(m, "tag_projects", mProjectsAdapter, 0);
                wrapTagList(m, "tag_disaster", mDisasterAdapter, 0);
                wrapTagList(m, "ch_news", mChannelsAdapter, 1);
                m.pop();
            }
            // Topics are fetched only after the entry's channels are in the grid, so onLoadTopics
            // can keep their selection.
            loadTopic();
        } else CommonUtil.toast("网络异常，请稍后再试");
    }

    private List<Tag> wrapTagList(JsonModal m, boolean selected) {
        List<Tag> list = new ArrayList<>();
        int len = m.length();
        for (int i = 0; i < len; i++) {
            // Each element of the array is entered in turn; elements whose id is "RE" are skipped,
            // and the rest become mode-1 tags with the given selection.
            m.ofModal(i);
            if(!"RE".equals(m.opt("id"))) { // skip the "RE" entry
                list.add(new Tag(m.optString("title"), 1, selected));
            }
            m.pop();
        }
        return list;
    }

    public void onLoadTopics(Object result) {
        if(result != null) {
            JsonModal m = (JsonModal) result;
            if (m.asModal("topic") != null) {
                List<Tag> list = wrapTagList(m, false);
                if (list.size() > 0) { // keep selected and custom topic
                    List<Tag> old = mChannelsAdapter.getData();
                    if (old.size() > 0) {
                        for(int i=0; i<old.size(); i++) {
                            // indexOf relies on Tag.equals, which compares titles, so an existing
                            // tag replaces a fresh unselected one and keeps its flag, and unknown
                            // old tags are appended; e.g. topics [A, B] with old [B selected, X
                            // selected] give [A, B selected, X selected].
                            int index = list.indexOf(old.get(i));
                            if(index == -1) list.add(old.get(i));
                            else list.set(index, old.get(i));
                        }
                    }
                    mChannelsAdapter.setNewData(list);
                }
                m.pop();
            }
        }
    }

    private void editTag(final BaseQuickAdapter<Tag, BaseViewHolder> adapter,
                         final Tag tag, final int pos) {
        String title;
        // The dialog title is picked by adapter identity; any adapter other than the projects or
        // disaster grid is treated as location.
        if(adapter == mProjectsAdapter) {
            title = core.main.getString(R.string.news_tag_projects);
        } else if(adapter == mDisasterAdapter) {
            title = core.main.getString(R.string.news_tag_disaster);
        } else title = core.main.getString(R.string.news_location);
        Context tc = AssistUtil.newCompactTheme(core.main);
        int pad = core.main.getResDimensionPixelSize(
                R.dimen.page_button_margin_horizontal);
        final EditText et = new EditText(tc);
        // Existing tags are prefilled for renaming; the placeholder opens empty.
        if(tag.flag) et.setText(tag.title);
        AlertDialog.Builder b = AssistUtil.newCompactBuilder(tc).setMessage(title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = et.getText().toString();
                        // Empty input changes nothing; otherwise a real tag is renamed in place,
                        // or a new tag is inserted before the placeholder.
                        if(!TextUtils.isEmpty(text)) {
                            if(tag.flag) {
                                tag.title = text;
                                adapter.notifyItemChanged(pos);
                            } else adapter.addData(pos, new Tag(text, 0, true));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setView(et, pad, 0, pad, 0);
        AssistUtil.focueEditText(b.create(), et);
    }

    private void editDate() {
        String text = mCreate.getText().toString();
        Date date = null;
        // Parses the same "yyyy-MM-dd HH:mm:ss" text that onLoadNews and onSure write; empty or
        // unparsable text falls back to the current time.
        if(!TextUtils.isEmpty(text)) try {
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.US);
            date = sdf.parse(text);
        } catch (Exception e) { /* no-act */ }
        if(date == null) {
            Calendar cal = Calendar.getInstance();
            date = cal.getTime();
        }
        showDatePickDialog(date);
    }

    private void showDatePickDialog(Date date) {
        DatePickDialog dialog = new DatePickDialog(core.main);
        dialog.setYearLimt(5);
        dialog.setTitle("创建时间");
        dialog.setType(DateType.TYPE_ALL);
        dialog.setMessageFormat("yyyy-MM-dd HH:mm");
        dialog.setStartDate(date);
        dialog.setOnChangeLisener(null);
        dialog.setOnSureLisener(new OnSureLisener() {
            @Override
            public void onSure(Date date) {
                if(date != null) {
                    // %< reuses the single Date argument for each field, giving "yyyy-MM-dd
                    // HH:mm:ss", the layout that editDate parses and onSaveNews slices.
                    String sure = String.format(Locale.US, "%tY-%<tm-%<td %<tH:%<tM:%<tS", date);
                    mCreate.setText(sure);
                }
            }
        }, true);
        dialog.show();
    }

    private void getTagList(JsonModal m, String name,
                            BaseQuickAdapter<Tag, BaseViewHolder> adapter) {
        // Writes an array under name holding only flagged titles, so the "+" placeholder and
        // unselected channels are never sent.
        m.push(name, true);
        List<Tag> list = adapter.getData();
        for(int i=0; i<list.size(); i++) {
            if(list.get(i).flag) m.put(list.get(i).title);
        }
        m.pop();
    }

    public void onSaveNews() {
        String url = mId;
        // Builds a path relative to the "notice.entry" request, e.g. an id with doctype "news"
        // gives "<id>?doctype=news".
        if(mDoctype != null) url += "?doctype=" + mDoctype;
        JsonModal data = new JsonModal(false);
        data.put("title", mTitle.getText().toString());
        String time = mCreate.getText().toString();
        // Turns "yyyy-MM-dd HH:mm:ss" into "yyyy-MM-ddTHH:mm:ssZ" by slicing around index 10; an
        // empty field omits "created".
        if(time.length() > 0) {
            time = time.substring(0, 10) + "T"
                    + time.substring(11, 19) + "Z";
            data.put("created", time);
        }
        data.put("summary", mSummary.getText().toString());
        getTagList(data, "location", mLocationAdapter);
        getTagList(data, "tag_projects", mProjectsAdapter);
        getTagList(data, "tag_disaster", mDisasterAdapter);
        getTagList(data, "ch_news", mChannelsAdapter);
        NetReqBody body = new NetReqBody("PUT", data);
        // The call returns its result code directly, and 0 is reported as success.
        int code = core.main.getMainHttp().reqCode("notice.entry", new Object[]{url}, body, NetClient.AUXI_TEXT);
        // The toast is skipped while the activity is finishing.
        if(!core.main.isFinishing()) {
            CommonUtil.toast("新闻修改" + (code == 0 ? "成功" : "失败"));
        }
        isLock = false;
    }

    private class EditableTagAdapter extends BaseQuickAdapter<Tag, BaseViewHolder> {
        EditableTagAdapter() {
            super(R.layout.item_topic_selected, null);
        }

        @Override
        protected void convert(BaseViewHolder helper, Tag item) {
            // The delete icon shows only for flagged tags, and registering iv_delete routes its
            // taps to onItemChildClick.
            helper.setText(R.id.tv_title, item.title).setVisible(R.id.iv_delete, item.flag)
                    .addOnClickListener(R.id.iv_delete);
        }
    }

    private class ChoiceTagAdapter extends BaseQuickAdapter<Tag, BaseViewHolder> {
        ChoiceTagAdapter() {
            super(R.layout.item_news_tag, null);
        }

        @Override
        protected void convert(BaseViewHolder helper, Tag item) {
            // Selection drives both the background and the text colour.
            helper.itemView.setBackgroundResource(item.flag ?
                    R.drawable.news_tag_selected : R.drawable.news_tag_normal);
            helper.setTextColor(R.id.tv_title, core.main.getResColor(
                    item.flag ? R.color.alert_wrap : R.color.page_cell_value_light));
            helper.setText(R.id.tv_title, item.title);
        }
    }

    private static class Tag {
        Tag(String title, int mode, boolean flag) {
            this.title = title;
            this.mode = mode;
            this.flag = flag;
        }

        String title;
        int mode; // 0: tag; 1: topic
        /**
         * In mode 0 it separates real tags from the "+" placeholder; in mode 1 it marks a selected
         * channel.
         */
        boolean flag;

        @Override
        public boolean equals(Object obj) {
            // Equality is by title alone, and a Tag also equals a String with the same title,
            // which is what lets indexOf in onLoadTopics merge lists by title.
            if(obj instanceof Tag) {
                return title.equals(((Tag) obj).title);
            } else if(obj instanceof String) {
                return title.equals(obj);
            } else return false;
        }
    }
}
