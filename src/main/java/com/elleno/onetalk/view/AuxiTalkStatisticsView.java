/*
 * Shows a call-statistics overlay: a header with overall sent/received totals and rates, then a
 * list grouped into a video section and an audio section with one row per reported track. onLoad
 * builds the view tree and seeds the list with the two section title rows. onMessage parses each
 * tab-separated "talk_report" into per-track updates, refreshes the header totals and schedules
 * removal of rows whose track is missing from the report. StatisticAdapter keeps audioPos, the
 * index of the audio title row, so inserts and removals keep video rows above it and audio rows
 * below it. Clicks and the back key close the overlay through a layout task.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AuxiTalkStatisticsView implements AuxiPort, AuxiPost, CoreFree, View.OnKeyListener, View.OnClickListener, BaseQuickAdapter.OnItemChildClickListener {

    /**
     * Root container returned from onLoad; its isClosed flag stops report handling once the
     * overlay is closed.
     */
    private FixCoreView core;
    private StatisticAdapter mAdapter;
    private CoreActivity main;

    @Override
    public View onLoad(Object hand, int windowWidth, int windowHeight, JsonModal appArgs) {
        // The host activity taken from the handle supplies resources, dimensions and the base
        // layout used for messaging.
        CoreModal modal = new CoreModal(hand);
        main = modal.getMain();
        core = new FixCoreView(main);
        core.setBackgroundColor(main.getResources().getColor(R.color.alert_shadow));
        // Clicks on the root, the list, the header and any row's child item all lead to close(),
        // so a tap anywhere dismisses the overlay.
        core.setOnClickListener(this);
        core.setOnKeyListener(this);
        RecyclerView mRecyclerView = new RecyclerView(core.getContext());
        mRecyclerView.setBackgroundColor(Color.BLACK);
        int margin = main.getResDimensionPixelSize(com.chad.library.R.dimen.dp_10);
        mRecyclerView.setPadding(margin, margin, margin, margin);
        mRecyclerView.setOnClickListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(main));
        //去掉局部刷新的闪烁感
        mRecyclerView.getItemAnimator().setChangeDuration(0);
        // The two seed rows have no id, so getItemType reports them as section titles; video is
        // index 0 and audio index 1, matching audioPos's starting value.
        List<StatisticInfo> datas = new ArrayList<>();
        datas.add(new StatisticInfo("video"));
        datas.add(new StatisticInfo("audio"));
        mAdapter = new StatisticAdapter(datas);
        mAdapter.setHeaderView(createHeadView(mRecyclerView));
        mAdapter.setOnItemChildClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        // Wrap-content height lets the root's own background show below a short list.
        core.addView(mRecyclerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        core.setAgency(this);
        return core;
    }

    /**
     * Fills a horizontal row with equal-width white cells, one per value. The first call creates
     * the TextViews; later calls only replace their text, so the number of values must not grow or
     * shrink between calls. Null, empty or missing input is ignored.
     */
    private void setHeadText(final LinearLayout layout, Object[] texts) {
        if (layout == null || texts == null || texts.length == 0) {
            return;
        }
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams layoutParams = null;
                for (int i = 0; i < texts.length; i++) {
                    // A missing child means this row has not been filled yet.
                    View child = layout.getChildAt(i);
                    if (child == null) {
                        TextView tv = new TextView(layout.getContext());
                        tv.setGravity(Gravity.CENTER);
                        tv.setText(String.valueOf(texts[i]));
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
                        tv.setTextColor(Color.WHITE);
                        // One params object with width 0 and weight 1 is shared by every new cell,
                        // splitting the row evenly; four values give four quarter-width columns.
                        if (layoutParams == null) {
                            layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                        }
                        layout.addView(tv, layoutParams);
                    } else {
                        ((TextView) child).setText(String.valueOf(texts[i]));
                    }
                }
            }
        });
    }

    /**
     * Builds the header as a vertical stack: title (child 0), divider (1), column labels (2) and
     * the numeric totals row (3). onMessage reaches the totals row by that index, so the order
     * must be kept.
     */
    private View createHeadView(RecyclerView parent) {
        LinearLayout headLayout = new LinearLayout(parent.getContext());
        headLayout.setOrientation(LinearLayout.VERTICAL);
        headLayout.setOnClickListener(this);
        TextView tvTitle = new TextView(headLayout.getContext());
        tvTitle.setText("总览");
        tvTitle.setTextColor(Color.WHITE);
        headLayout.addView(tvTitle);
        View view = new View(headLayout.getContext());
        view.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, main.getResDimensionPixelSize(R.dimen.page_content_divider_height));
        int margin = main.getResDimensionPixelSize(R.dimen.page_content_margin_horizontal);
        lp.topMargin = margin;
        lp.bottomMargin = margin;
        headLayout.addView(view, lp);

        LinearLayout headRow = new LinearLayout(headLayout.getContext());
        headRow.setOrientation(LinearLayout.HORIZONTAL);
        setHeadText(headRow, new String[]{"发送数据量(mb)", "接收数据量(mb)", "发送速率(kb/s)", "接收速率(kb/s)"});
        headLayout.addView(headRow);

        LinearLayout itemRow = new LinearLayout(headLayout.getContext());
        itemRow.setOrientation(LinearLayout.HORIZONTAL);
        // Starts every total at 0 so the first report's rate is computed against zero.
        setHeadText(itemRow, new Object[]{0,0,0,0});
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rowLp.topMargin = main.getResDimensionPixelSize(R.dimen.page_content_margin_horizontal);
        headLayout.addView(itemRow, rowLp);
        return headLayout;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
        close();
    }

    /**
     * Removal is posted through TaskDispatcher.postLatch with 5 * 1000, the same argument used for
     * row updates in onMessage, and removes by index at the time it runs.
     */
    private void removeTrackOnUi(final int position) {
        TaskDispatcher.postLatch(new Runnable() {
            @Override
            public void run() {
                mAdapter.remove(position);
            }
        }, 5 * 1000);
    }

    @Override
    public void onMessage(final View view, String args, final String name) {
        // Announces to the base layout that the statistics panel opened; destroy sends the
        // matching "close".
        if (TextUtils.equals(name, "loaded")) {
            main.baseLayout.postToBehind("open", "rtc_statistics");
        } else if (TextUtils.equals(name, "talk_report")) {
            String[] metrics = args.split("\t");
            int len = metrics.length;
            // Shorter reports, and any report after the root is closed, are ignored.
            if (len >= 8 && !core.isClosed) {
                List<String> videoIds = new ArrayList<>();
                List<String> audioIds = new ArrayList<>();
                float totalSent = 0;
                float totalReceive = 0;
                // each track is reported as a group of 8 tab-separated fields
                for (int i=0;i <= len - 8;i+=8) {
                    // Each group becomes a JsonModal whose keys match StatisticInfo's fields, so
                    // updateData can turn an unknown track into a row with toClass.
                    final JsonModal info = new JsonModal(false);
                    info.put("id", metrics[i]);
                    info.put("name", metrics[i + 1]);
                    boolean isSent = Boolean.parseBoolean(metrics[i + 2]);
                    info.put("sent", isSent);
                    info.put("mediaType", metrics[i + 3]);
                    // Any media type other than "video" is counted as audio.
                    if (TextUtils.equals(metrics[i + 3], "video")) {
                        videoIds.add(info.optString("id"));
                    } else {
                        audioIds.add(info.optString("id"));
                    }
                    info.put("codec", metrics[i + 4]);
                    String byteSize = metrics[i + 5];
                    info.put("byteSize", byteSize);
                    // Byte sizes are added into the sent or received total by the group's boolean
                    // field; a non-numeric size makes Float.parseFloat throw.
                    if (isSent) {
                        totalSent += Float.parseFloat(byteSize);
                    } else {
                        totalReceive += Float.parseFloat(byteSize);
                    }
                    info.put("rate", metrics[i+5]);
                    info.put("lost", metrics[i+6]);
                    // Each track update is applied later through TaskDispatcher.postLatch rather
                    // than inside this loop.
                    TaskDispatcher.postLatch(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.updateData(info);
                        }
                    }, 5 * 1000);
                }
                // The adapter's header layout wraps the view built by createHeadView, so child 0
                // is that view and child 3 is its totals row.
                LinearLayout headLayout = (LinearLayout) mAdapter.getHeaderLayout().getChildAt(0);
                LinearLayout itemRow = (LinearLayout) headLayout.getChildAt(3);
                String lastSent = ((TextView) itemRow.getChildAt(0)).getText().toString();
                String lastReceive = ((TextView) itemRow.getChildAt(1)).getText().toString();
                // The header shows totals divided by 1024, so the previous total is rebuilt by
                // multiplying the shown value back. Example: shown "1.50" gives 1536; a new total
                // of 1600 gives a rate of 64. On the first report the shown "0" makes the rate
                // equal to the whole total.
                int rateSent = Math.round(totalSent - Float.parseFloat(lastSent) * 1024);
                int rateReceive = Math.round(totalReceive - Float.parseFloat(lastReceive) * 1024);
                // Totals use Locale.US so the decimal point stays a dot and parses back on the
                // next report; totalSent 1600 shows as "1.56".
                setHeadText(itemRow, new Object[]{String.format(Locale.US, "%.2f", totalSent / 1024), String.format(Locale.US, "%.2f", totalReceive / 1024), rateSent, rateReceive});
                // Scans audio rows from the end down to just past the audio title, scheduling
                // removal of any whose id was absent from this report.
                for (int j = mAdapter.getData().size() - 1; j > mAdapter.getAudioPos(); j--) {
                    if (!audioIds.contains(mAdapter.getData().get(j).getId())) {
                        removeTrackOnUi(j);
                    }
                }
                // Scans video rows from just above the audio title down to index 1, so the video
                // title at index 0 is never checked.
                for (int j = mAdapter.getAudioPos() - 1; j > 0; j--) {
                    if (!videoIds.contains(mAdapter.getData().get(j).getId())) {
                        removeTrackOnUi(j);
                    }
                }
            }
        }
    }

    /**
     * Multi-type list adapter: rows without an id use the section-title layout, other rows use the
     * per-track layout.
     */
    private static class StatisticAdapter extends BaseMultiItemQuickAdapter<StatisticInfo, BaseViewHolder> {

        /**
         * Index of the audio title row in mData; it moves up by one for each video row added and
         * down by one for each video row removed.
         */
        private int audioPos = 1;

        public StatisticAdapter(List<StatisticInfo> datas) {
            super(datas);
            addItemType(StatisticInfo.TYPE_TITLE, R.layout.item_talk_statistic_head);
            addItemType(StatisticInfo.TYPE_LIST, R.layout.item_talk_statistic);
        }

        @Override
        protected void convert(BaseViewHolder helper, StatisticInfo item) {
            switch (helper.getItemViewType()) {
                case StatisticInfo.TYPE_TITLE:
                    // Title rows label their columns by section: video shows resolution and size
                    // in mb, audio shows codec and size in kb.
                    helper.setText(R.id.tv_title, item.isVideo() ? "视频：" : "音频：")
                            .setText(R.id.tv_codec, item.isVideo() ? "分辨率" : "编码")
                            .setText(R.id.tv_size, String.format("数据量(%s)", item.isVideo() ? "mb" : "kb"));
                    break;
                case StatisticInfo.TYPE_LIST:
                    // Video sizes are shown divided by 1024 with two decimals; audio sizes are
                    // shown exactly as reported.
                    helper.setText(R.id.tv_name, item.getName())
                            .setText(R.id.tv_type, item.isSent() ? "发" : "收")
                            .setText(R.id.tv_codec, item.getCodec())
                            .setText(R.id.tv_size, item.isVideo() ? String.format("%.2f", Float.parseFloat(item.getByteSize()) / 1024) : item.getByteSize())
                            .setText(R.id.tv_rate, item.getRate())
                            .setText(R.id.tv_lost, item.getLost());
                    break;
            }
            // 设置点击
            helper.addOnClickListener(com.zhihu.matisse.R.id.list_item);
        }

        public int getAudioPos() {
            return audioPos;
        }

        /**
         * Updates the row whose id and media type both match; otherwise adds a new row. The
         * per-row rate is the rounded difference between the new and the stored byte size, so it
         * must be computed before setByteSize overwrites the old value. Example: stored "2048",
         * new "2560" gives rate 512.
         */
        private void updateData(JsonModal info) {
            String id = info.optString("id");
            String mediaType = info.optString("mediaType");
            for (int i = 0; i < mData.size(); i++) {
                StatisticInfo row = mData.get(i);
                if (TextUtils.equals(id, row.getId()) && TextUtils.equals(mediaType, row.getMediaType())) {
                    row.setCodec(info.optString("codec"));
                    row.setLost(info.optString("lost"));
                    String newByteSize = info.optString("byteSize");
                    int rate = Math.round(Float.parseFloat(newByteSize) - Float.parseFloat(row.getByteSize()));
                    row.setRate(String.valueOf(rate));
                    row.setByteSize(newByteSize);
                    // The header occupies adapter positions before the data, so its count is added
                    // to the data index.
                    notifyItemChanged(getHeaderLayoutCount() + i );
                    return;
                }
            }
            // A track seen for the first time becomes a row through reflection-based conversion
            // and is placed by the addData override below.
            StatisticInfo entry = info.toClass(StatisticInfo.class);
            this.addData(entry);
        }

        @Override
        public void addData(@NonNull StatisticInfo data) {
            // Sent video goes right after the video title and received video just before the audio
            // title. With only the two titles (audioPos 1), a received video row lands at 1 and
            // audioPos becomes 2.
            if (data.isVideo()) {
                // video rows stay above the audio title row
                super.addData((data.isSent() ? 1 : audioPos), data);
                audioPos++;
            } else if (data.isSent()) {
                super.addData(audioPos + 1, data);
            } else {
                super.addData(data);
            }
        }

        @Override
        public void remove(int position) {
            // The row is read before removal so a removed video row can move audioPos back up.
            StatisticInfo data = mData.get(position);
            if (data.isVideo()) {
                audioPos--;
            }
            super.remove(position);
        }
    }

    /**
     * Row model for both title rows and track rows, filled through setters or JsonClass conversion
     * from a report's JsonModal.
     */
    public static class StatisticInfo extends JsonClass implements MultiItemEntity {

        public static final int TYPE_TITLE = 0;
        public static final int TYPE_LIST = 1;
        private String id;
        private String name;
        private boolean sent;
        private String mediaType;
        private String codec;
        private String byteSize;
        private String rate;
        private String lost;

        public StatisticInfo() {
        }

        /**
         * Used only for section titles: with no id, getItemType returns TYPE_TITLE.
         */
        public StatisticInfo(String type) {
            this.mediaType = type;
        }

        public boolean isVideo() {
            return TextUtils.equals(mediaType, "video");
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isSent() {
            return sent;
        }

        public void setSent(boolean sent) {
            this.sent = sent;
        }

        public String getMediaType() {
            return mediaType;
        }

        public void setMediaType(String mediaType) {
            this.mediaType = mediaType;
        }

        public String getCodec() {
            return codec;
        }

        public void setCodec(String codec) {
            this.codec = codec;
        }

        public String getByteSize() {
            return byteSize;
        }

        public void setByteSize(String byteSize) {
            this.byteSize = byteSize;
        }

        public String getRate() {
            return rate;
        }

        public void setRate(String rate) {
            this.rate = rate;
        }

        public String getLost() {
            return lost;
        }

        public void setLost(String lost) {
            this.lost = lost;
        }

        @Override
        public int getItemType() {
            if (TextUtils.isEmpty(id)) {
                return TYPE_TITLE;
            }
            return TYPE_LIST;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The back key is consumed on both press and release, but closes only on release, so
        // close() runs once per press.
        boolean key = false;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if (event.getAction() == KeyEvent.ACTION_UP) close();
            key = true;
        }
        return key;
    }

    @Override
    public void onClick(View v) {
        close();
    }

    /**
     * Asks the host layout, through an AjwxUtil task, to remove this overlay.
     */
    private void close() {
        JsonModal data = new JsonModal(false);
        data.put("type", "$t");
        data.put("remove", -1);
        AjwxUtil.runAjwxTask(main, "layout", data, null);
    }

    /**
     * Pairs with the "open" message sent on "loaded", telling the base layout the statistics panel
     * is gone.
     */
    @Override
    public void destroy() {
        main.baseLayout.postToBehind("close", "rtc_statistics");
    }
}
