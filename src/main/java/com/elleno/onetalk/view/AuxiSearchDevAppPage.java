/*
 * Searches a list of developer apps handed over through the activity's shared store under the
 * entry key. The tapped app is returned under "info", and then the page finishes. onMessage treats
 * the type of every incoming message as search text, and searchApp replaces the adapter's data
 * with the apps whose titles contain it.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.view.AuxiDevAppPage.DevAppAdapter;
import com.elleno.onetalk.view.AuxiDevAppPage.DevAppInfo;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

import java.util.ArrayList;
import java.util.List;

public class AuxiSearchDevAppPage implements AuxiPort, AuxiPost, OnShowEvent, BaseQuickAdapter.OnItemClickListener {

    private CoreActivity main;
    private CoreModal modal;

    private RecyclerView mRecyclerView;

    private String entry;
    private List<DevAppInfo> dataList;
    private DevAppAdapter devAppAdapter;

    @Override
    public View onLoad(final Object window, final int whiteHeight, final int blackHeight, final JsonModal vars) {

        this.modal = new CoreModal(window);
        this.main = this.modal.getMain();
        this.entry = vars.optString("entry");
        // Each search filters this same list, and nothing here modifies it.
        this.dataList = (List<DevAppInfo>) main.getShared(entry, true);
        this.core = (FixCoreView) this.modal.getScaledLayout(R.layout.auxi_search_org_page);
        this.core.setQuickGestureMode(0);
        this.core.setAgency(this);

        initView();
        return this.core;
    }

    private FixCoreView core;


    private void initView() {
        mRecyclerView = core.findViewById(R.id.rv_list);
        mRecyclerView.addItemDecoration(new ItemDividerDecoration(main, DividerItemDecoration.VERTICAL));

        devAppAdapter = new AuxiDevAppPage.DevAppAdapter();
        devAppAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(devAppAdapter);
    }

    @Override
    public void onShow(View v) {
        // Each time the page is shown it posts an empty event with no data to the page behind.
        main.baseLayout.postToBehind("", null);
    }

    @Override
    public void onMessage(View v, String type, String data) { //接收到的消息
        // Any message is taken as a search, with type as the text and data ignored.
        searchApp(type);
    }

    private void searchApp(String data) {
        if (data != null) {
            // Blank input, such as spaces only, shows a tip and keeps the current results.
            if (data.trim().length() == 0) {
                CommonUtil.toast(main.getResources().getString(R.string.search_input_tips));
            } else {
                List<DevAppInfo> newDataList = new ArrayList<>();
                for (DevAppInfo devAppInfo : dataList) {
                    // Case-sensitive substring match on the untrimmed input, so "Mail" does not
                    // match "mail"; untitled apps never match.
                    if (devAppInfo.getTitle() != null && devAppInfo.getTitle().contains(data)) {
                        newDataList.add(devAppInfo);
                    }
                }
                // No match still replaces the list, so the page empties and a tip says why.
                if (newDataList.size() == 0) {
                    CommonUtil.toast(main.getResources().getString(R.string.search_center_tips1));
                }
                devAppAdapter.setNewData(newDataList);
            }
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

        InputMethodManager imm = (InputMethodManager) modal.getMain().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard for the tapped row's window before the page closes.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        DevAppInfo info = (DevAppInfo) adapter.getItem(position);
        if (info != null) {
            // Return path: the app goes under "info", entry is posted and the page closes.
            main.setShared("info", info);
            main.setFreePost(true, null, entry);
            main.finish();
        }
    }

}
