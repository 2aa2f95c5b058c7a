/*
 * Builds a screen that lists lite apps for the user's organization, with pull-to-refresh, an
 * organization picker in the header and tap-to-open rows. onLoad first builds the org id to title
 * map, then the views, then starts a location client whose fixes fill lat and lon for URL
 * placeholders. onShow and onRefresh call loadApps, whose request names onResult, which stops the
 * spinner and replaces the adapter data. onMessage takes "lite-app" messages that mark apps open
 * or closed, and "select_org" replies from the menu opened by onClick; both index the org map by
 * its iteration order, which stays fixed because the map is not changed after onLoad.
 */
package com.elleno.onetalk.view;

import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.map.LocateApi;
import com.elleno.map.LocateClient;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 轻应用列表
 */
public class AuxiLiteAppsView implements AuxiPort, AuxiPost,
        OnShowEvent, SwipeRefreshLayout.OnRefreshListener,
        BaseQuickAdapter.OnItemClickListener, LocateApi.LocationListener,
        View.OnClickListener {
    private CoreActivity main;
    private CoreModal modal;
    private LiveUtil mLive;
    private SwipeRefreshLayout mRefresh;
    private TextView tvOrgTitle;
    private CoreInfo mCoreInfo;
    /**
     * Maps orgId to orgTitle; stays null when the user has no orgs, and then the header shows no
     * picker and onClick is never wired.
     */
    private Map<String, String> mOrgMap;
    private AppAdapter mAdapter;
    /**
     * Organization sent with every apps request; when null the request carries no orgId.
     */
    private String mOrgId;
    /**
     * lat and lon stay 0.0 until the first fix with errorCode 0, so URLs built before that get
     * "0.0" for both placeholders.
     */
    private double lat;
    private double lon;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        mCoreInfo = (CoreInfo) main.getSetting();
        mLive = (LiveUtil) modal.getFix().getTag();
        JsonModal orgs = mCoreInfo.getUserOrgs();
        // For each non-null entry, its orgId and orgTitle are read, then pop is called before the
        // next index; a repeated orgId keeps the last title it was given.
        if (orgs != null && orgs.length() > 0) {
            mOrgMap = new HashMap<>(orgs.length());
            for (int i = 0; i < orgs.length(); i++) {
                if (orgs.asModal(i) != null) {
                    mOrgMap.put(orgs.optString("orgId"), orgs.optString("orgTitle"));
                    orgs.pop();
                }
            }
        }

        // mOrgMap and mLive must already be set here, because initView reads them through
        // initHeader and the AppAdapter constructor.
        AuxiLayout view = new AuxiLayout(main);
        View v = initView();
        view.addView(v);

        LocateClient client = new LocateClient();
        // Passing this as listener sends every fix to onLocationChanged.
        client.start(main, this, false);
        view.setAgency(this);

        return view;
    }

    private View initView() {
        LinearLayout linear = new LinearLayout(main);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.addView(initHeader(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                main.getResDimensionPixelSize(R.dimen.title_height)));

        mRefresh = new SwipeRefreshLayout(main);
        mRefresh.setColorSchemeColors(ContextCompat.getColor(main, R.color.title_wrap));
        mRefresh.setOnRefreshListener(this);

        RecyclerView recyclerView = new RecyclerView(main);
        recyclerView.addItemDecoration(new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(main));
        // Starts with no rows; the first data arrives when onShow triggers loadApps.
        mAdapter = new AppAdapter(null);
        View emptyView = modal.getScaledLayout(R.layout.view_empty_list);
        TextView tvEmpty = (TextView) emptyView.findViewById(R.id.tv_hint);
        tvEmpty.setText("暂无应用~~");
        mAdapter.setEmptyView(emptyView);
        mAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(mAdapter);

        mRefresh.addView(recyclerView);
        linear.addView(mRefresh);

        return linear;
    }

    private View initHeader() {
        FrameLayout headLayout = new FrameLayout(main);

        ImageView ivLogo = new ImageView(main);
        ivLogo.setImageResource(R.drawable.live_app);
        ivLogo.setColorFilter(0xFF000000);
        int size = modal.getScaledSize(24);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.leftMargin = modal.getScaledSize(16);
        lp.gravity = Gravity.CENTER_VERTICAL;
        headLayout.addView(ivLogo, lp);

        TextView tvTitle = new TextView(main);
        tvTitle.setText("应用");
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tvTitle.setTextColor(0xFF000000);
        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp1.leftMargin = modal.getScaledSize(48);
        lp1.gravity = Gravity.CENTER_VERTICAL;
        headLayout.addView(tvTitle, lp1);

        // The picker is added only when at least one org exists, which is also the only case where
        // tvOrgTitle is created.
        if (mOrgMap != null && mOrgMap.size() > 0) {
            LinearLayout ll = new LinearLayout(main);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(Gravity.CENTER_VERTICAL);

            tvOrgTitle = new TextView(main);
            // The session's orgId wins over the user's own orgId; if neither is a key in the map,
            // the title text is null.
            mOrgId = mLive.getSession().optString("orgId");
            if (mOrgId == null) mOrgId = mCoreInfo.getUserInfo().optString("orgId");
            tvOrgTitle.setText(mOrgMap.get(mOrgId));
            tvOrgTitle.setTextColor(main.getResColor(R.color.alert_text_negative));
            ll.addView(tvOrgTitle);

            ImageView ivArrow = new ImageView(main);
            ivArrow.setColorFilter(main.getResColor(R.color.alert_text_negative));
            ivArrow.setImageResource(R.drawable.arrow_down);
            size = modal.getScaledSize(12);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(size, size);
            llp.leftMargin = modal.getScaledSize(8);
            ll.addView(ivArrow, llp);

            lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp1.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            lp1.rightMargin = modal.getScaledSize(16);
            headLayout.addView(ll, lp1);

            ll.setOnClickListener(this);
        }

        View divider = new View(main);
        divider.setBackgroundColor(main.getResColor(R.color.alert_line));
        lp1 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                main.getResDimensionPixelSize(R.dimen.alert_line_size));
        lp1.gravity = Gravity.BOTTOM;
        headLayout.addView(divider, lp1);

        return headLayout;
    }

    /**
     * The spinner is cleared even on a null result, and a null result leaves the current rows
     * untouched.
     */
    public void onResult(Object result) {
        if (mRefresh != null && mRefresh.isRefreshing())
            mRefresh.setRefreshing(false);

        if (result != null) {
            JsonModal data = new JsonModal(result);
            if (data.asModal("app") != null) {
                @SuppressWarnings("unchecked")
                List<JsonModal> list = data.toList(JsonModal.class);
                mAdapter.setNewData(list);
                data.pop();
            } else {
                // A reply without an "app" entry empties the list so the "暂无应用~~" empty view
                // shows.
                mAdapter.setNewData(null);
            }
        }
    }

    private void loadApps(String orgId) {
        JsonModal jsonModal = new JsonModal(false);
        // The type is fixed at "6" for every request; only orgId varies.
        jsonModal.put("types", "6");
        if (orgId != null)
            jsonModal.put("orgId", orgId);
        AjwxUtil.runAjwxTask(modal.getWeb(), "onResult@notice.apps", jsonModal, this);
    }

    /**
     * Example: "/open?app={appId}&lat={lat}" with appid "42" and lat 31.2 gives
     * "/open?app=42&lat=31.2"; every occurrence of each placeholder is replaced, and a null url
     * yields null.
     */
    private String formatUrl(String url, String appid) {
        if (url == null) return null;
        return url.replace("{sid}", LiveUtil.getEid())
                .replace("{appId}", appid)
                .replace("{lon}", String.valueOf(lon))
                .replace("{lat}", String.valueOf(lat));
    }

    @Override
    public void onShow(View view) {
        // Shows the spinner and reloads every time the view is shown, not just the first time.
        if (mRefresh != null && !mRefresh.isRefreshing())
            mRefresh.setRefreshing(true);
        loadApps(mOrgId);
    }

    @Override
    public void onRefresh() {
        loadApps(mOrgId);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The open event is posted for every tap; only apps not already in the open set also get
        // the item passed along and an init-app event.
        JsonModal item = mAdapter.getData().get(position);
        String url = formatUrl(item.optString("url"), item.optString("id"));
        // 打开轻应用
        modal.post(item.optString("id"), "open_lite_app");
        if (mAdapter.isExistApp(item.optString("id"))) {
            FixUtil.openLitePage(modal.getFix(), url, item.optString("title"), true, "close_lite_app");
        } else {
            FixUtil.openLitePage(modal.getFix(), url, item.optString("title"), true, "close_lite_app", item);

            // 添加应用
            String uri = String.format("app:%s", item.optString("id"));
            JsonModal data = new JsonModal(false);
            data.push("extras", false);
            data.put("url", url);
            data.put("avatarType", item.optInt("avatarType"));
            data.put("title", item.optString("title"));
            data.put("description", item.optString("description"));
            data.pop();
            RtcUtil.appEvent(LiveUtil.getEid(), "init-app", uri, data);
        }
    }

    @Override
    public void onMessage(View view, String data, String target) {
        // Expects "flag\tpayload"; flag "1" marks the app open and any other flag marks it closed,
        // and messages with fewer than two fields are dropped.
        if (TextUtils.equals(target, "lite-app")) {
            final String[] arr = data.split("\t");
            if (arr.length < 2) return;
            // The adapter update is posted through TaskDispatcher rather than run inline, since it
            // touches the list's rows.
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.update(arr[1], TextUtils.equals(arr[0], "1"));
                }
            });

        } else if (TextUtils.equals(target, "select_org")) {
            // The index counts entries in mOrgMap iteration order, the same order onClick used to
            // build the menu; a negative index is ignored.
            int selected = Integer.valueOf(data);
            if (selected < 0) return;
            int position = 0;
            // An index past the last entry leaves mOrgId unchanged, but the apps are still
            // reloaded below.
            for (Map.Entry<String, String> entry : mOrgMap.entrySet()) {
                if (position++ == selected) {
                    mOrgId = entry.getKey();
                    // Stored in the session so initHeader picks this org first the next time the
                    // view is built.
                    mLive.setSession("orgId", mOrgId);
                    break;
                }
            }
            loadApps(mOrgId);
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    if (tvOrgTitle != null)
                        tvOrgTitle.setText(mOrgMap.get(mOrgId));
                }
            });
        }
    }

    @Override
    public void onLocationChanged(JsonModal location, int errorCode, String errorInfo, long time) {
        // Failed fixes keep the previous coordinates instead of resetting them.
        if (errorCode == 0) {
            lat = location.optDouble("latitude");
            lon = location.optDouble("longitude");
        }
    }

    @Override
    public void onClick(View v) {
        int position = 0;
        int selected = -1;
        // Titles are gathered in map iteration order and selected becomes the current org's index,
        // or stays -1 when mOrgId is not a key.
        int len = mOrgMap.size();
        String[] orgs = new String[len];
        for (Map.Entry<String, String> entry : mOrgMap.entrySet()) {
            if (TextUtils.equals(entry.getKey(), mOrgId)) {
                selected = position;
            }
            orgs[position++] = entry.getValue();
        }
        // The menu's reply arrives in onMessage under the same "select_org" target.
        mLive.openMenu(modal.getFix(), "select_org", orgs, selected, "选择单位");
    }

    /**
     * Keeps the ids of lite apps currently open so rows can show the in-use badge and taps can
     * skip the init-app event.
     */
    private class AppAdapter extends BaseQuickAdapter<JsonModal, BaseViewHolder> {
        private List<String> apps = new ArrayList<>();

        public AppAdapter(@Nullable List<JsonModal> data) {
            super(R.layout.item_live_app, data);
            // Seeds the open set from the session's "liteApps" entries, cutting the first four
            // characters of each uri, so "app:42" becomes "42".
            if (mLive.getSession().exist("liteApps")) {
                @SuppressWarnings("unchecked") List<String> appList =
                        mLive.getSession().optModal("liteApps").toList(String.class);
                for (String app : appList) {
                    JsonModal jsonModal = new JsonModal(app);
                    apps.add(jsonModal.optString("uri").substring(4));
                }
            }
        }

        public void update(String payload, boolean open) {
            boolean refresh = false;
            // Example: a payload whose uri is "app:42" updates id "42".
            String id = new JsonModal(payload).optString("uri").substring(4);
            if (open) {
                if (!apps.contains(id)) {
                    refresh = true;
                    apps.add(id);
                }
            } else {
                if (apps.contains(id)) {
                    refresh = apps.remove(id);
                }
            }
            // Only a real change to the open set redraws, and only the first row whose id matches.
            if (refresh) {
                for (int i = 0; i < getData().size(); i++) {
                    if (TextUtils.equals(id, getData().get(i).optString("id"))) {
                        notifyItemChanged(i);
                        return;
                    }
                }
            }
        }

        public boolean isExistApp(String appid) {
            return apps != null && apps.contains(appid);
        }

        @Override
        protected void convert(BaseViewHolder helper, JsonModal item) {
            // The logo comes from the CDN path "/imgs/avatar/m/<id>.png"; the default drawable
            // shows while loading and on failure.
            Glide.with(helper.itemView.getContext())
                    .load(String.format("%s/imgs/avatar/m/%s.png", mCoreInfo.getCdnUrl(), item.optString("id")))
                    .placeholder(R.drawable.live_app_def)
                    .error(R.drawable.live_app_def)
                    .dontAnimate()
                    .into((ImageView) helper.getView(R.id.iv_logo));
            // tv_using is visible only for ids in the open set, which is why update must redraw
            // the changed row.
            helper.setText(R.id.tv_name, item.optString("title"))
                    .setText(R.id.tv_desc, item.optString("description"))
                    .setVisible(R.id.tv_using, apps.contains(item.optString("id")));
        }
    }
}
