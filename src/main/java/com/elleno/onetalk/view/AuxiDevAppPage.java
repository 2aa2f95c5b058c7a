/*
 * Shows one developer account's apps as a list grouped under first-letter headers, and opens an
 * app when its row is tapped. A "loaded" message makes onMessage request the account list, and the
 * reply reaches onListDevAccounts. That method fills datas, sets the title bar, wires the title
 * click to an account menu, then calls getData for the saved or first account. onLoadInfo turns
 * the app reply into DevAppInfo rows keyed by the pinyin initial of each title, sorts them,
 * inserts header rows and hands them to DevAppAdapter, whose letter map lets the SlideBar jump to
 * a group. Picking an account from the menu saves it in user preferences and reloads; "search"
 * passes appDatas to a search page whose pick comes back as "searchDevApp" and goes through
 * openApp.
 */
package com.elleno.onetalk.view;

import android.content.SharedPreferences;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.github.stuxuhai.jpinyin.PinyinHelper;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.SlideBar;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One object serves as page agency, refresh listener and row click listener. The task strings name
 * onLoadInfo and onListDevAccounts before the '@', and this class never calls those public methods
 * itself.
 */
public class AuxiDevAppPage implements AuxiPort, AuxiPost, SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.OnItemClickListener {

    private CoreActivity main;
    private FixCoreView core;
    private CoreInfo info;
    private CoreModal modal;

    /**
     * One id/title map per developer account, in reply order; the index sent back by the title
     * menu is an index into this list.
     */
    private List<Map<String, String>> datas = new ArrayList<>();
    /**
     * The last loaded rows, header rows included, kept for the search page.
     */
    private List<DevAppInfo> appDatas = new ArrayList<>();

    private SwipeRefreshLayout mRefreshLayout;
    private DevAppAdapter mDevAppAdapter;

    private TextView mTipsTv, mTitleTv;
    private ImageView mArrowIv;
    private SlideBar slideBar;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        // Inflates the page, registers this object as agency so onMessage receives the page's
        // messages, and reads CoreInfo for the user id and CDN base. Nothing is requested here;
        // loading starts with the "loaded" message.
        this.modal = new CoreModal(handle);
        this.main = modal.getMain();
        this.core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_dep_app_page);
        this.core.setAgency(this);
        this.info = (CoreInfo) core.main.getSetting();
        initView();
        return core;
    }

    @Override
    public void onRefresh() {
        // Passing null makes getData fall back to the saved account, then the first listed one.
        getData(null);
    }

    private void initView() {

        mRefreshLayout = (SwipeRefreshLayout) core.findViewById(R.id.srl);
        mRefreshLayout.setOnRefreshListener(this);

        RecyclerView rvList = (RecyclerView) core.findViewById(R.id.rv_list);
        slideBar = (SlideBar) core.findViewById(R.id.slideBar);

        mDevAppAdapter = new DevAppAdapter();

        // Touching a letter jumps to that letter's header row; scrollToPositionWithOffset with
        // offset 0 puts the header at the top instead of only bringing it into view.
        slideBar.setOnTouchLetterChangeListenner(new SlideBar.OnTouchLetterChangeListenner() {
            @Override
            public void onTouchLetterChange(boolean isTouch, String letter) {
                int pos = mDevAppAdapter.getPositionByLetter(letter);
                rvList.scrollToPosition(pos);
                LinearLayoutManager mLayoutManager = (LinearLayoutManager) rvList.getLayoutManager();
                mLayoutManager.scrollToPositionWithOffset(pos, 0);
            }
        });

        mDevAppAdapter.setOnItemClickListener(this);
        // The hint TextView of the empty view is kept so onLoadInfo can show the no-data text and
        // the title click can clear it.
        View emptyView = modal.getScaledLayout(R.layout.view_empty_list);
        mTipsTv = (TextView) emptyView.findViewById(R.id.tv_hint);
        mDevAppAdapter.setEmptyView(emptyView);
        rvList.setAdapter(mDevAppAdapter);
        rvList.setItemAnimator(null);
        rvList.addItemDecoration(new ItemDividerDecoration(main, LinearLayout.VERTICAL));

        // The title text and arrow sit in the title bar returned by getBehindPort, not in this
        // page's layout.
        View v = main.baseLayout.getBehindPort();
        mTitleTv = (TextView) v.findViewById(R.id.title_bar_t2_text);
        mArrowIv = (ImageView) v.findViewById(R.id.iv_arrow);

    }

    private void openApp(DevAppInfo item) {
        // Starts from the app's own URL. If config holds native.android, it is replaced by that
        // object's deepLink with a downloadUrl query parameter added. Apps with a vpn object open
        // through the "@notice.open" task, which carries the vpn service name; all others go to
        // AssistUtil.openExtUrl.
        String url = item.getUrl();
        if (item.getConfig() != null) {
            JsonModal data = new JsonModal(item.getConfig());
            // The optString reads below run inside native.android, and each pop is paired with one
            // successful asModal.
            if (data.asModal("native") != null) {
                if (data.asModal("android") != null) {
                    url = data.optString("deepLink");
                    if (url.indexOf(':', 4) == -1) {
                        url = url + "/";
                    }
                    url = url + (url.indexOf('?') == -1 ? "?" : "&") +
                            "downloadUrl=" + data.optString("downloadUrl");
                    data.pop();
                }
                data.pop();
            }
        }
        if (item.getVpn() != null) {
            JsonModal vpn = new JsonModal(item.getVpn());
            JsonModal data = new JsonModal(false);
            data.put("url", url);
            data.put("title", item.getTitle());
            data.put("appid", item.getId());
            data.put("vpn", vpn.optString("service"));
            AjwxUtil.runAjwxTask(modal.getWeb(), "@notice.open", data, null);
        } else {
            AssistUtil.openExtUrl(modal.getWeb(), main, url, item.getTitle(), item.getId());
        }
    }

    public void onLoadInfo(Object o) {
        // A reply that is not a JsonModal is treated as a network failure. Either way, the refresh
        // spinner is stopped at the end.
        if (o instanceof JsonModal) {
            JsonModal result = (JsonModal) o;
            List<DevAppInfo> dataList = null;
            JsonModal apps = result.asModal("app");
            // appDatas is cleared first, so a reply without an "app" array leaves it empty.
            appDatas.clear();
            if (apps != null) {
                dataList = apps.toList(DevAppInfo.class);
                for (DevAppInfo devApp : dataList) {
                    // The icon URL is built from the CDN base and the app id. Header rows never
                    // get one, and that is how convert and onItemClick tell them apart.
                    devApp.setAppIconUrl(String.format("%s/imgs/avatar/m/%s.png", info.getCdnUrl(), devApp.getId()));
                    String key;
                    try {
                        // The first character of the pinyin initials, upper-cased, becomes the
                        // group key; a result of "xyz" gives "X". An empty result or any exception
                        // gives "#".
                        key = PinyinHelper.getShortPinyin(devApp.getTitle());
                        if (key != null && key.length() > 0) {
                            key = key.substring(0, 1).toUpperCase();
                        } else {
                            key = "#";
                        }
                    } catch (Exception e) {
                        this.main.log.d("getShortPinyin Error", e);
                        key = "#";
                    }
                    devApp.setFirstKey(key);
                }

                // Rows are compared by key alone. Collections.sort is stable, so reply order is
                // kept within each group, and "#" sorts before 'A' to 'Z'.
                Collections.sort(dataList, new Comparator<DevAppInfo>() {
                    @Override
                    public int compare(DevAppInfo o1, DevAppInfo o2) {
                        return o1.getFirstKey().compareTo(o2.getFirstKey());
                    }
                });

                DevAppInfo app1, app2;
                DevAppInfo newApp;
                // Inserts a header row, which carries only firstKey, before each run of equal
                // keys; dataList grows while looping, so size() is read again on every pass. For
                // keys [A,A,B]: pass 0 gives [hA,A,A,B]. Pass 3 compares A with B and gives
                // [hA,A,A,hB,B]. Pass 4 compares hB with B, which are equal because the header
                // holds the same key, so nothing more is inserted.
                for (int i = 0; i < dataList.size(); i++) {

                    if (i == 0) {//在第一项前插入分组标题
                        app1 = dataList.get(i);
                        newApp = new DevAppInfo();
                        newApp.setFirstKey(app1.getFirstKey());
                        dataList.add(i, newApp);
                        continue;
                    }

                    app1 = dataList.get(i - 1);
                    app2 = dataList.get(i);

                    if (!app1.getFirstKey().equals(app2.getFirstKey())) {
                        newApp = new DevAppInfo();
                        newApp.setFirstKey(app2.getFirstKey());
                        dataList.add(i, newApp);
                    }
                }
                // The search page gets the same rows, headers included.
                appDatas.addAll(dataList);

                mDevAppAdapter.setNewData(dataList);
                // The letter map must be rebuilt after every setNewData, because header positions
                // move with the data.
                mDevAppAdapter.updateLetters(dataList);
                slideBar.setVisibility(View.VISIBLE);
                result.pop();
            }
            // A missing "app" array and an empty one both clear the list and show the hint in the
            // empty view.
            if (dataList == null || dataList.size() == 0) {
                mDevAppAdapter.setNewData(null);
                mTipsTv.setText("暂无数据!");
            }
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
        if (mRefreshLayout.isRefreshing())
            mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        List<DevAppInfo> datas = adapter.getData();
        DevAppInfo item = datas.get(position);
        // Header rows have only firstKey set, so this check ignores taps on them.
        if (item.getTitle() != null || item.getUrl() != null || item.getAppIconUrl() != null) {
            openApp(item);
        }
    }

    private void getData(String devId) {
        // A null id falls back to the id saved in per-user preferences, then to the first listed
        // account. A null or empty result stops the spinner and sends no request. Otherwise up to
        // 2000 apps are requested from offset 0, and the reply goes to onLoadInfo.
        if (devId == null) {
            SharedPreferences userPref = this.main.getUserPref(info.getUid());
            devId = userPref.getString("_dev_account_id", null);
            if (devId == null && datas.size() > 0) {
                devId = datas.get(0).get("id");
            }
        }
        if (TextUtils.isEmpty(devId)) {
            if (mRefreshLayout.isRefreshing())
                mRefreshLayout.setRefreshing(false);
            return;
        }
        JsonModal jsonModal = new JsonModal(false);
        jsonModal.put("accountId", devId);
        jsonModal.put("from", 0);
        jsonModal.put("count", 2000);
        jsonModal.pop();
        AjwxUtil.runAjwxTask(main, "onLoadInfo@notice.listDevApps", jsonModal, this);
    }

    public void onListDevAccounts(Object o) {
        // A null reply is ignored. Otherwise datas is rebuilt in reply order, and a saved account
        // is preferred over the first listed one.
        if (o != null) {
            JsonModal accounts = (JsonModal) o;
            List<String> titles = new ArrayList<>();
            datas.clear();
            for (int i = 0; i < accounts.length(); i++) {
                // Each entry is read as an object with "id" and "title" strings.
                String id = accounts.optModal(i).getString("id");
                String title = accounts.optModal(i).getString("title");
                titles.add(title);
                Map<String, String> d = new HashMap<>();
                d.put("id", id);
                d.put("title", title);
                datas.add(d);
            }
            SharedPreferences userPref = this.main.getUserPref(info.getUid());
            String devId = userPref.getString("_dev_account_id", null);
            String title = userPref.getString("_dev_account_title", null);
            if (devId == null && datas.size() > 0) {
                devId = datas.get(0).get("id");
                title = datas.get(0).get("title");
            }
            // The arrow shows, pointing down, only when there is more than one account to switch
            // to; the title is always posted to the title bar.
            if (title != null) {
                if (datas.size() > 1) {
                    mArrowIv.setVisibility(View.VISIBLE);
                    mArrowIv.setImageResource(R.drawable.arrow_down);
                } else {
                    mArrowIv.setVisibility(View.INVISIBLE);
                }
                main.baseLayout.postToBehind(title, null);
            }

            // The menu labels are in the same order as datas, so the index returned through the
            // "title" message maps straight back to an account. Each call replaces the earlier
            // click listener.
            final String[] items = titles.toArray(new String[titles.size()]);
            mTitleTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any open top view is closed first; the menu opens only when there is more
                    // than one account, and its choice returns as target "title".
                    FixUtil.closeTop(main);

                    if (datas.size() > 1) {
                        String title = mTitleTv.getText().toString();
                        main.baseLayout.postToBehind(title, null);
                        int resId = R.layout.view_menu_dev_app_page;
                        mArrowIv.setImageResource(R.drawable.arrow_up);
                        mTipsTv.setText("");
                        FixUtil.openMenu(main, "title", resId, items);
                    }
                }
            });
            getData(devId);
        }
    }

    @Override
    public void onMessage(View view, String data, String target) {
        // Dispatches on target: "loaded" starts loading, "title" is a menu choice, "search" opens
        // search and "searchDevApp" is the search result.
        if (TextUtils.equals(target, "loaded")) {
            AjwxUtil.runAjwxTask(main, "onListDevAccounts@notice.listDevAccounts", null, this);
        } else if (TextUtils.equals(target, "title")) {
            FixUtil.closeTop(main);
            // The menu sends the chosen index as text. A negative index switches nothing, but the
            // arrow is still turned back down.
            int index = Integer.parseInt(data);
            if (index >= 0) {
                String devId = datas.get(index).get("id");
                String title = datas.get(index).get("title");
                // commit writes at once; this saved id and title are what getData and
                // onListDevAccounts read later.
                main.getUserPref(info.getUid()).edit()
                        .putString("_dev_account_id", devId)
                        .putString("_dev_account_title", title)
                        .commit();
                main.baseLayout.postToBehind(title, null);
                // The old account's rows are cleared before the new request, so they do not show
                // while it loads.
                mDevAppAdapter.setNewData(null);
                getData(devId);
            }
            mArrowIv.setImageResource(R.drawable.arrow_down);
        } else if (TextUtils.equals(target, "search")) {//搜索点击事件
            String entry = "searchDevApp";

            JsonModal jsonModal = new JsonModal(false);
            jsonModal.put("entry", entry);
            // The full rows are shared under the "searchDevApp" key, and the same string comes
            // back as the target when the search page returns.
            this.main.setShared(entry, appDatas);

            JsonModal title = new JsonModal(false);
            title.put("key", "AuxiTitleBarT9");
            title.put("entry", "search");
            title.put("text", "搜索小程序");

            FixUtil.openCustomFadePage(this.modal.getWeb(),
                    AuxiSearchDevAppPage.class, null, title, jsonModal);
        } else if (TextUtils.equals(target, "searchDevApp")) {
            // back info
            DevAppInfo info = (DevAppInfo) main.getShared("info", true);
            // The app chosen on the search page is read from the shared "info" value and opened
            // like a tapped row.
            openApp(info);
        }
    }

    /**
     * One list row. Server fields are filled by JsonModal.toList, while firstKey and appIconUrl
     * are set locally in onLoadInfo. A row with only firstKey set is a group header.
     */
    public static class DevAppInfo extends JsonClass {
        private String id;
        private int type;
        private String title;
        private String url;
        private String description;
        private int avatarType;
        private long avatarModified;
        private int openFlag;
        private int chatFlag;
        private String chatTitle;
        private int status;
        private String ownerId;
        private String ownerTitle;
        private int ownerType;
        private int ownerStatus;
        private long created;
        private long modified;
        private int market;
        private int extFlag;

        private String version;
        private String pkg;

        private String notes;

        private String firstKey;
        private String appIconUrl;
        /**
         * config and vpn stay raw JSON values and are wrapped in JsonModal only when the app is
         * opened.
         */
        private Object config;
        private Object chatConfig;
        private Object vpn;

        public String getFirstKey() {
            return firstKey;
        }

        public void setFirstKey(String firstKey) {
            this.firstKey = firstKey;
        }

        public String getAppIconUrl() {
            return appIconUrl;
        }

        public void setAppIconUrl(String appIconUrl) {
            this.appIconUrl = appIconUrl;
        }

        public Object getConfig() {
            return config;
        }

        public void setConfig(Object config) {
            this.config = config;
        }

        public Object getChatConfig() {
            return chatConfig;
        }

        public void setChatConfig(Object chatConfig) {
            this.chatConfig = chatConfig;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getAvatarType() {
            return avatarType;
        }

        public void setAvatarType(int avatarType) {
            this.avatarType = avatarType;
        }

        public long getAvatarModified() {
            return avatarModified;
        }

        public void setAvatarModified(long avatarModified) {
            this.avatarModified = avatarModified;
        }

        public int getOpenFlag() {
            return openFlag;
        }

        public void setOpenFlag(int openFlag) {
            this.openFlag = openFlag;
        }

        public int getChatFlag() {
            return chatFlag;
        }

        public void setChatFlag(int chatFlag) {
            this.chatFlag = chatFlag;
        }

        public String getChatTitle() {
            return chatTitle;
        }

        public void setChatTitle(String chatTitle) {
            this.chatTitle = chatTitle;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getOwnerId() {
            return ownerId;
        }

        public void setOwnerId(String ownerId) {
            this.ownerId = ownerId;
        }

        public String getOwnerTitle() {
            return ownerTitle;
        }

        public void setOwnerTitle(String ownerTitle) {
            this.ownerTitle = ownerTitle;
        }

        public int getOwnerType() {
            return ownerType;
        }

        public void setOwnerType(int ownerType) {
            this.ownerType = ownerType;
        }

        public int getOwnerStatus() {
            return ownerStatus;
        }

        public void setOwnerStatus(int ownerStatus) {
            this.ownerStatus = ownerStatus;
        }

        public long getCreated() {
            return created;
        }

        public void setCreated(long created) {
            this.created = created;
        }

        public long getModified() {
            return modified;
        }

        public void setModified(long modified) {
            this.modified = modified;
        }

        public int getMarket() {
            return market;
        }

        public void setMarket(int market) {
            this.market = market;
        }

        public int getExtFlag() {
            return extFlag;
        }

        public void setExtFlag(int extFlag) {
            this.extFlag = extFlag;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getNotes() {
            return notes;
        }

        public void setNotes(String notes) {
            this.notes = notes;
        }

        public String getPkg() {
            return pkg;
        }

        public void setPkg(String pkg) {
            this.pkg = pkg;
        }

        public Object getVpn() {
            return vpn;
        }

        public void setVpn(Object vpn) {
            this.vpn = vpn;
        }
    }

    /**
     * Uses one item layout for both header rows and app rows, showing or hiding parts of it per
     * row.
     */
    public static class DevAppAdapter extends BaseQuickAdapter<DevAppInfo, BaseViewHolder> {

        private Map<String, Integer> mapLetter;//用于记录各字母在list中第一次出现的位置

        DevAppAdapter() {
            super(R.layout.item_dev_app_info);
        }

        public Map<String, Integer> getMapLetter() {
            return mapLetter;
        }

        public void updateLetters(List<DevAppInfo> list) {//数据更新时应该更新
            mapLetter = new HashMap<>();
            if (list != null) {
                // Walking from the end lets earlier indexes overwrite later ones, so each key
                // keeps its lowest index, which is its header row. For [hA,A,A,hB,B] the map is
                // A→0 and B→3.
                for (int i = list.size() - 1; i >= 0; i--) {
                    DevAppInfo c = list.get(i);
                    mapLetter.put(c.getFirstKey(), i);
                }
            }
        }

        public int getPositionByLetter(String latter) {
            // A letter with no rows gives -1.
            return mapLetter.containsKey(latter) ? mapLetter.get(latter) : -1;
        }

        @Override
        protected void convert(BaseViewHolder helper, DevAppInfo item) {
            // A null icon URL marks a header row, which shows only its sort letter.
            if (item.getAppIconUrl() == null) {
                helper.getView(R.id.ll_right_text).setVisibility(View.GONE);
                helper.getView(R.id.ll_left_img).setVisibility(View.GONE);
                helper.getView(R.id.tv_sort).setVisibility(View.VISIBLE);
                TextView tv = (TextView) helper.getView(R.id.tv_sort);
                tv.setText(item.getFirstKey());
            } else {
                helper.getView(R.id.ll_right_text).setVisibility(View.VISIBLE);
                helper.getView(R.id.ll_left_img).setVisibility(View.VISIBLE);
                helper.getView(R.id.tv_sort).setVisibility(View.GONE);
                // The tv_dev badge shows only when extFlag equals 2.
                helper.setVisible(R.id.tv_dev, item.getExtFlag() == 2);

                helper.setText(R.id.tv_title, item.getTitle())
                        .setText(R.id.tv_desc, item.getDescription());

                // The default icon is shown while the image loads and stays if loading fails.
                Glide.with(helper.itemView.getContext())
                        .load(item.getAppIconUrl()).dontAnimate()
                        .error(R.drawable.default_dev_app_icon)
                        .placeholder(R.drawable.default_dev_app_icon)
                        .into((ImageView) helper.getView(R.id.iv_avatar));
            }
        }
    }
}
