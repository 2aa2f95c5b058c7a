/*
 * Hosts a single AuxiDepAuditTabView in search mode with status 0 for one orgId, and forwards
 * refresh and search messages to it. The view is built in onShow because the row count it requests
 * depends on the page height.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

public class AuxiDepAuditTabPage implements
        AuxiPort, AuxiPost, OnShowEvent {
    private CoreActivity main;
    private CoreModal modal;
    private FixCoreView core;
    private String orgId;
    private AuxiDepAuditTabView mAuditListView;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();

        orgId = data.optString("orgId");

        // A bare FixCoreView with no inflated layout; the list view is added to it in
        // setupPagerData.
        core = new FixCoreView(main);
        core.setQuickGestureMode(2);
        core.setAgency(this);

        return core;
    }

    private void setupPagerData(int count) {
        mAuditListView = new AuxiDepAuditTabView();
        mAuditListView.isSearch = true;

        JsonModal jsonModal = new JsonModal(false);
        jsonModal.put("orgId", orgId);

        jsonModal.put("status", 0);
        jsonModal.put("count", count);
        core.addView(mAuditListView.onLoad(main.baseLayout, 0, 0, jsonModal));
    }

    @Override
    public void onShow(View view) {
        // Unlike the list page, no header height is subtracted: height 900 with item height 150
        // gives 900 / 150 + 1 = 7 rows.
        int count = core.getHeight()
                / main.getResources().getDimensionPixelOffset(R.dimen.item_audit_height) + 1;
        setupPagerData(count);
    }

    /**
     * mAuditListView is null until onShow runs, so messages that come earlier are ignored. On
     * "search.2" an empty query clears the list instead of loading it.
     */
    @Override
    public void onMessage(View view, String data, String target) {
        if (mAuditListView == null) {
            return;
        }
        if (TextUtils.equals(target, "refresh")) {
            mAuditListView.onRefresh();
        } else if (TextUtils.equals(target, "search.1")) {
            // search.1 passes the text through even when it is empty, unlike search.2.
            mAuditListView.loadData(data);
        } else if (TextUtils.equals(target, "search.2")) {
            if (TextUtils.isEmpty(data)) {
                mAuditListView.clearData();
            } else {
                mAuditListView.loadData(data);
            }
        }
    }
}
