/*
 * Lists the organizations the user belongs to, marks the current one, and switches to another
 * after a confirm dialog. Data arrives after the host sends loaded: onLoadInfo fills the adapter
 * and picks the checked row by matching orgId. Choosing a different row sends a change request,
 * and its reply in onChanged posts a changeOrg script call with the new id and title, then closes
 * the page. isLock and mDepInfo are shared between the dialog and that reply, so only one change
 * is in flight at a time. A more menu leads to the application list or the personal info page.
 */
package com.elleno.onetalk.view;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.TaskActivity;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.List;

public class AuxiDepReadPage implements
        AuxiPort, AuxiPost, BaseQuickAdapter.OnItemClickListener {
    private CoreActivity main;
    private CoreModal modal;
    private FixCoreView core;

    private DepAdapter mDepAdapter;
    private TextView mTipsTv;
    /**
     * Row picked in the latest click; onChanged reads its id and title when the reply arrives.
     */
    private AuxiDepEditPage.DepInfo mDepInfo;
    /**
     * Built once and reused; its message and both buttons are reset on every click.
     */
    private AlertDialog.Builder confirmBuilder;
    /**
     * True from sending the change request until onChanged runs, and blocks new dialogs meanwhile.
     */
    private boolean isLock;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();

        core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_dep_read_page);
        core.setAgency(this);

        initView();
        return core;
    }

    private void initView() {
        RecyclerView rvList = (RecyclerView) core.findViewById(R.id.rv_list);
        mDepAdapter = new DepAdapter();
        mDepAdapter.setOnItemClickListener(this);
        View emptyView = modal.getScaledLayout(R.layout.view_empty_list);
        mTipsTv = (TextView) emptyView.findViewById(R.id.tv_hint);
        mDepAdapter.setEmptyView(emptyView);
        rvList.setAdapter(mDepAdapter);
        // With no animator, the two notifyItemChanged calls in setCheckedPos redraw rows without a
        // change animation.
        rvList.setItemAnimator(null);
        rvList.addItemDecoration(new ItemDividerDecoration(main, 1));
    }

    public void onLoadInfo(Object o) {
        if (o instanceof JsonModal) {
            JsonModal result = (JsonModal) o;
            List<AuxiDepEditPage.DepInfo> dataList = null;
            // The list is built only when both attrs and myOrgs are found, and each asModal that
            // returns non-null is followed by a pop before orgId is read.
            if (result.asModal("attrs") != null) {
                if (result.asModal("myOrgs") != null) {
                    dataList = result.toList(AuxiDepEditPage.DepInfo.class);
                    mDepAdapter.setNewData(dataList);
                    result.pop();
                }
                result.pop();
            }

            // The first row whose id equals orgId is marked checked; if none matches,
            // setCheckedPos is not called.
            if (dataList != null) {
                String orgId = result.optString("orgId");
                if (orgId != null) {
                    int size = dataList.size();
                    for (int i = 0; i < size; i++) {
                        AuxiDepEditPage.DepInfo info = dataList.get(i);
                        if (TextUtils.equals(orgId, info.getId())) {
                            mDepAdapter.setCheckedPos(i);
                            break;
                        }
                    }
                }
            }
            // Missing or empty data clears the adapter so the empty view shows, with a hint about
            // applying to join an organization.
            if (dataList == null || dataList.size() == 0) {
                mDepAdapter.setNewData(null);
                mTipsTv.setText("您还没有加入单位\n点击右上角可申请加入单位~~");
            }
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
    }

    @Override
    public void onItemClick(final BaseQuickAdapter adapter, View view, int position) {
        // While a change request is pending, taps open no dialog.
        if (!isLock) {
            // Copied to a final local so the dialog listener can compare it with checkedPos when
            // the user confirms.
            final int newPosition = position;
            mDepInfo = (AuxiDepEditPage.DepInfo) adapter.getItem(position);
            if (confirmBuilder == null) {
                confirmBuilder = AssistUtil.buildDialog(main);
                confirmBuilder.setTitle("");
            }
            String tip = "设置\"" + mDepInfo.getTitle() + "\"为当前单位?";
            confirmBuilder.setMessage(tip);
            confirmBuilder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
            confirmBuilder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (mDepInfo != null) {
                                // Confirming the row that is already checked sends nothing and
                                // just closes the page.
                                if (newPosition == mDepAdapter.checkedPos) {
                                    main.finish();
                                } else {
                                    isLock = true;
                                    JsonModal jsonModal = new JsonModal(false);
                                    jsonModal.put("orgId", mDepInfo.getId());
                                    AjwxUtil.runAjwxTask(modal.getWeb(),
                                            "onChanged@user.checkApps", jsonModal, AuxiDepReadPage.this);
                                }
                            }
                        }
                    });
            confirmBuilder.show();
        }
    }

    public void onChanged(Object result) {
        if (result instanceof String) {
            // result is inserted unquoted as the first argument, and id and title are escaped for
            // single quotes. For result 1, id 7 and title O'Neil the script is
            // changeOrg(1,'7','O\'Neil').
            main.setFreePost(true,
                    String.format("changeOrg(%s,'%s','%s')", result, escapeQuoted(mDepInfo.getId()),
                            escapeQuoted(mDepInfo.getTitle())),
                    null);
            main.finish();
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }

        // Cleared on both outcomes so a failed change can be retried.
        isLock = false;
    }

    // Escapes a value placed inside a single-quoted script string literal
    private static String escapeQuoted(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again: a\b' becomes a\\b\'.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public void onMessage(View view, String data, String target) {
        // loaded requests the info that onLoadInfo handles. more opens a two-item menu named menu,
        // and the menu branch handles index 0, my applications, and 1, join an organization, which
        // opens the edit page with hideSkip set.
        if (TextUtils.equals(target, "loaded")) {
            AjwxUtil.runAjwxTask(modal.getWeb(), "onLoadInfo@user.info", null, this);
        } else if (TextUtils.equals(target, "menu")) {
            // The top layer is closed before either page is opened.
            FixUtil.closeTop(main);
            if (TextUtils.equals(data, "0")) {
                FixUtil.openPage(modal.getWeb(), AuxiDepApplyPage.class, "我的申请", null);
            } else if (TextUtils.equals(data, "1")) {
                JsonModal jsonModal = new JsonModal(false);
                jsonModal.put("hideSkip", true);
                FixUtil.openPage(modal.getWeb(), AuxiDepEditPage.class, TaskActivity.class, "个人信息", jsonModal);
            }
        } else if (TextUtils.equals(target, "more")) {
            FixUtil.openMenu(main, "menu", new String[]{"我的申请", "加入单位"});
        }
    }

    /**
     * Shows each organization's title and reveals the selected marker only on the row at
     * checkedPos, which starts at 0.
     */
    private static class DepAdapter extends BaseQuickAdapter<AuxiDepEditPage.DepInfo, BaseViewHolder> {
        private int checkedPos;

        DepAdapter() {
            super(R.layout.item_dep_read);
        }

        @Override
        protected void convert(BaseViewHolder helper, AuxiDepEditPage.DepInfo item) {
            helper.setText(R.id.tv_org, item.getTitle())
                    .setVisible(R.id.iv_selected, helper.getAdapterPosition() == checkedPos);
        }

        /**
         * Both the new and the previous row are redrawn so the marker moves; when they are equal,
         * the row is simply notified twice.
         */
        void setCheckedPos(int checkedPos) {
            int lastChecked = this.checkedPos;
            this.checkedPos = checkedPos;

            notifyItemChanged(checkedPos);
            notifyItemChanged(lastChecked);
        }
    }
}
