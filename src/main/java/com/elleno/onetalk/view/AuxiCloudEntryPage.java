/*
 * Builds the cloud-storage entry page. It shows a locally built list of entries: my files, shares,
 * a "file category" header and five category filters. When the "loaded" message arrives, it
 * requests storage.listEntry and replaces that list with the reply. Tapping an entry opens the
 * share, explorer or filter page depending on its entry type, and the "search" message opens the
 * search page. FixCoreView is both the returned view and the agent that receives page messages.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.TaskActivity;
import com.elleno.onetalk.data.CloudEntryInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.cloud.CloudEntryAdapter;
import com.elleno.onetalk.fix.cloud.EntrySection;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.List;

/**
 * 网盘入口，进入后会触发更新
 */
public class AuxiCloudEntryPage implements AuxiPort, AuxiPost, BaseQuickAdapter.OnItemClickListener{
    private CoreActivity main;
    private FixCoreView core;
    private CloudEntryAdapter mAdapter;
    //--------------------------------------------------------------------------------------
    @Override
    public View onLoad(Object modal, int width, int height, JsonModal data) {
        AuxiModal am = new AuxiModal(modal); // 模板控制器对象
        main = am.getMain(); // 主框架实例
        core = new FixCoreView(main); // 自定义的视图管理类，它在自定义代码中使用；
        core.parent = am.getParent();
        // The layout is inflated straight into core, which is the view onLoad returns.
        core.getScaledLayout(R.layout.auxi_cloud_entry_page, core, true);
        core.setAgency(this); // 设置侦听器
        core.setQuickGestureMode(1);  // 快速启用侧滑返回
        initView();
        return core;
    }

    @TargetApi(21)
    private void initView() {
        RecyclerView rvEntry = (RecyclerView) core.findViewById(R.id.rv_entry);
        rvEntry.addItemDecoration(new ItemDividerDecoration(main, 1));
        rvEntry.setNestedScrollingEnabled(false);

        // The adapter uses one layout for normal entries and another for section headers such as
        // "file category".
        mAdapter = new CloudEntryAdapter(R.layout.item_cloud_entry, R.layout.item_cloud_entry_section, new ArrayList<EntrySection>());
        mAdapter.setOnItemClickListener(this);

        // This built-in list is shown until onUpdateEntry replaces it with the server's entries.
        mAdapter.addData(new EntrySection(new CloudEntryInfo("我的文件", 0, 0, null, 0)));
        mAdapter.addData(new EntrySection(new CloudEntryInfo("文件分享", 0, -1, null, 1)));
        mAdapter.addData(new EntrySection(true, "文件分类"));
        mAdapter.addData(new EntrySection(new CloudEntryInfo(main.getString(R.string.cloud_filter_doc), 0, 0, "doc", 3)));
        mAdapter.addData(new EntrySection(new CloudEntryInfo(main.getString(R.string.cloud_filter_image), 0, 0, "image", 4)));
        mAdapter.addData(new EntrySection(new CloudEntryInfo(main.getString(R.string.cloud_filter_video), 0, 0, "video", 5)));
        mAdapter.addData(new EntrySection(new CloudEntryInfo(main.getString(R.string.cloud_filter_audio), 0, 0, "audio", 6)));
        mAdapter.addData(new EntrySection(new CloudEntryInfo(main.getString(R.string.cloud_filter_other), 0, 0, "other", 7)));
        rvEntry.setAdapter(mAdapter);
    }

    @Override
    public void onMessage(View view, String data, String target) {
        if (TextUtils.equals(target, "loaded")) {
            // The request has no parameters. The name before @ routes the reply to onUpdateEntry.
            AjwxUtil.runAjwxTask(main, "onUpdateEntry@storage.listEntry", null, this);
        } else if (TextUtils.equals(target, "search")) {
            JsonModal title = new JsonModal(false);
            title.put("key", "AuxiTitleBarT9");
            title.put("entry", "search");
            title.put("text", "搜索");
            FixUtil.openPage(core, AuxiCloudSearchPage.class, title, null);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        EntrySection entrySection = (EntrySection) adapter.getItem(position);
        // Header rows have no entry info, so taps on them do nothing.
        if (entrySection != null && !entrySection.isHeader) {
            JsonModal jsonModal = new JsonModal(false);
            // Types 0 and 2 open the explorer with driver type, id and title. Type 1 opens the
            // share page. Types 3–7 open the filter page with the entry's org id sent as ctype.
            // Any other type does nothing.
            switch (entrySection.t.getEntryType()) {
                case 1:
                    FixUtil.openPage(core, AuxiCloudSharePage.class, "文件分享", null);
                    break;
                case 2:
                case 0:   // 存储空间
                    jsonModal.put("driverType", entrySection.t.getDriverType());
                    jsonModal.put("driverId", entrySection.t.getOrgId());
                    jsonModal.put("title", entrySection.t.getTitle());
                    FixUtil.openPage(core, AuxiCloudExplorerPage.class, TaskActivity.class, entrySection.t.getTitle(), "search", "home_edit3", jsonModal);
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:    // 分类浏览
                    jsonModal.put("driverType", entrySection.t.getDriverType());
                    jsonModal.put("ctype", entrySection.t.getOrgId());
                    FixUtil.openPage(core, AuxiCloudFilterPage.class, TaskActivity.class, entrySection.t.getTitle(), "search", "home_edit3", jsonModal);
                    break;
            }
        }
    }

    public void onUpdateEntry(Object value) {
        if (value != null) {
            // The reply must already be a List of EntrySection for this unchecked cast to work. A
            // null reply leaves the current list unchanged and shows no message.
            mAdapter.setNewData((List<EntrySection>) value);
        }
    }
}
