/*
 * Lets the user pick an address by drilling down a hierarchy of slash-separated path ids, starting
 * from an "ad" value. mPaths holds the breadcrumb from the root "/" down to curDep. Item taps push
 * onto it, while back messages and breadcrumb clicks pop from it. Each change goes through
 * loadDep, which shows cached children or fetches them through loadDepOnline and onLoadDep. The
 * chosen level is stored on the activity as "ad" before the activity finishes.
 */
package com.elleno.onetalk.view;

import android.support.annotation.NonNull;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AuxiSearchAdPage implements AuxiPort, AuxiPost,
        BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemChildClickListener {
    private List<AuxiDepEditPage.DepInfo> mPaths;
    private FixCoreView core;

    private RecyclerView mRecyclerView;
    private TextView mTvPath;
    private Button mBtnOk;

    private AuxiSearchDepPage.DepAdapter mDepAdapter;
    private HashMap<String, List<AuxiDepEditPage.DepInfo>> mCaches;

    private AuxiDepEditPage.DepInfo curDep;

    private boolean isLock;
    private String mLoadingId;

    private CoreModal modal;
    private CoreActivity main;

    private LinearLayout footerView;

    private String entry;

    public View onLoad(Object handle, int width, int height, JsonModal data) {
        this.modal = new CoreModal(handle);
        this.main = this.modal.getMain();

        String ad = data.optString("ad");
        this.entry = data.optString("entry");

        this.mCaches = new HashMap<>();
        this.mPaths = new ArrayList<>();

        // 初始地址截取
        fillAdPath(ad);
        // fillAdPath always adds at least one entry, and the last one is the starting level.
        this.curDep = this.mPaths.get(this.mPaths.size() - 1);

        this.core = (FixCoreView)this.modal.getScaledLayout(R.layout.auxi_search_org_page);
        this.core.setQuickGestureMode(1);
        this.core.pushBack(this);
        this.core.setAgency(this);

        initView();
        return this.core;
    }

    private void initView() {
        this.mBtnOk = (Button)core.findViewById(R.id.btn_search_ad);
        this.mBtnOk.setVisibility(View.VISIBLE);
        this.mBtnOk.setBackgroundResource(R.color.search_ad_button_normal);
        this.mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a level below the root is shared; otherwise the page just closes.
                if (mPaths.size() > 1) {
                    main.setShared("ad", curDep);
                    main.setFreePost(true, null, entry);
                }
                main.finish();
            }
        });
        // Starts disabled; updatePath enables it once the breadcrumb goes below the root.
        this.mBtnOk.setEnabled(false);

        this.mTvPath = (TextView)core.findViewById(R.id.tv_path);
        this.mTvPath.setMovementMethod(LinkMovementMethod.getInstance());

        this.mRecyclerView = (RecyclerView)core.findViewById(R.id.rv_list);
        this.mRecyclerView.addItemDecoration(new ItemDividerDecoration(this.main, DividerItemDecoration.VERTICAL));
        this.mDepAdapter = new AuxiSearchDepPage.DepAdapter();
        this.mDepAdapter.setOnItemClickListener(this);
        this.mDepAdapter.setOnItemChildClickListener(this);
        this.mRecyclerView.setAdapter(this.mDepAdapter);

        this.footerView = (LinearLayout)View.inflate(this.main, R.layout.content_search_ad_footer, null);
        this.mDepAdapter.setFooterView(this.footerView);
    }

    @Override
    public void onMessage(View view, String data, String target) {
        // The "loaded" message starts the first display or fetch of curDep's children.
        if(TextUtils.equals(target, "loaded")) {
            loadDep();
        } else if (TextUtils.equals(target, "back")) {
            // Back at the root closes the page; at a deeper level it drops the last level and
            // shows its parent.
            if(this.mPaths.size() <= 1) {
                this.main.finish();
            } else {
                this.mPaths.remove(this.mPaths.size() - 1);
                this.curDep = this.mPaths.get(this.mPaths.size() - 1);
                loadDep();
            }
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Taps are ignored while isLock is set by a running request.
        if(!this.isLock) {
            AuxiDepEditPage.DepInfo depInfo = (AuxiDepEditPage.DepInfo)adapter.getItem(position);
            if(depInfo != null) {
                this.mPaths.add(depInfo);
                this.curDep = depInfo;
                loadDep();
            }
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // A child-view click picks the item at once, without drilling down.
        AuxiDepEditPage.DepInfo depInfo = (AuxiDepEditPage.DepInfo)adapter.getItem(position);
        if(depInfo != null) {
            this.main.setShared("ad", depInfo);
            this.main.setFreePost(true, null, entry);
            this.main.finish();
        }
    }

    private void scrollToTop() {
        this.mRecyclerView.getLayoutManager().scrollToPosition(0);
    }

    private void loadDep() {
        // A cached empty list shows the footer instead of hiding it.
        if(this.mCaches.containsKey(this.curDep.getId())) {
            if(this.mCaches.get(this.curDep.getId()).size() > 0) {
                this.footerView.setVisibility(View.GONE);
            } else {
                this.footerView.setVisibility(View.VISIBLE);
            }
            this.mDepAdapter.setNewData(this.mCaches.get(this.curDep.getId()));
            scrollToTop();
        } else {
            loadDepOnline();
        }

        // The breadcrumb is rebuilt even while a fetch is pending, so it shows curDep at once.
        updatePath();
    }

    // 地址截取
    private void fillAdPath(String ad) {
        if (TextUtils.isEmpty(ad)) {
            ad = "/";
        }

        AuxiDepEditPage.DepInfo depInfo;
        // Walks each '/' from the end. E.g. "/a/b" adds "/a" (title a) at the front, then stops at
        // the leading slash because lastIndexOf returns 0, which fails the > 0 test.
        int index = ad.length() - 1;
        while ((index = ad.lastIndexOf('/', index)) > 0) { // 中国不需要
            depInfo = new AuxiDepEditPage.DepInfo();
            depInfo.setId(ad.substring(0, index));
            depInfo.setTitle(subAdLast(depInfo.getId()));
            this.mPaths.add(0, depInfo);
            index = index - 1;
        }

        depInfo = new AuxiDepEditPage.DepInfo();
        depInfo.setId(ad);
        depInfo.setTitle(subAdLast(depInfo.getId()));
        // The full value becomes the last level; for an empty ad this leaves "/" alone.
        this.mPaths.add(depInfo);

        // Prepends the root "/" when it is missing, so "/a/b" ends up as "/", "/a", "/a/b".
        if (!this.mPaths.get(0).getId().equals("/")) {
            depInfo = new AuxiDepEditPage.DepInfo();
            depInfo.setId("/");
            depInfo.setTitle("中国");
            this.mPaths.add(0, depInfo);
        }
    }

    // 取地址最后一个
    private String subAdLast(String title) {
        // The root maps to the fixed root title; any other id yields its text after the last
        // slash, e.g. "/a/b" gives b.
        if (title.equals("/")) {
            title = "中国";
        } else {
            int index = title.lastIndexOf('/');
            if (index != -1) {
                title = title.substring(index + 1);
            }
        }

        return title;
    }

    // 更新头部
    private void updatePath() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        final int size = this.mPaths.size();
        for (int i = 0; i < size; ++i) {
            int start = ssb.length();

            AuxiDepEditPage.DepInfo depInfo = this.mPaths.get(i);
            ssb.append(depInfo.getTitle());

            int end = ssb.length();
            // Empty titles get no span and no separator.
            if (start < end) {
                ssb.setSpan(new AuxiSearchDepPage.IndexedClickableSpan(i) {
                    @Override
                    public void onClick(@NonNull View widget, int index) {
                        // size is captured when the span is built. Clicking an earlier level drops
                        // every level after it, and clicking the last level is ignored. Each
                        // loadDep rebuilds the spans, so the captured size matches mPaths.
                        if (index != size - 1) {
                            curDep = mPaths.get(index);
                            if(size > index + 1) {
                                mPaths.subList(index + 1, size).clear();
                            }
                            loadDep();
                        }
                    }
                }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (i != size - 1) {
                    ssb.append(" > ");
                }
            }
        }

        String mStr = ssb.toString();
        // The text equals the root title only when the breadcrumb holds the root alone, so OK
        // stays disabled there.
        if("中国".equals(mStr)) {
            this.mBtnOk.setEnabled(false);
            this.mBtnOk.setBackgroundResource(R.color.search_ad_button_normal);
        } else {
            this.mBtnOk.setEnabled(true);
            this.mBtnOk.setBackgroundResource(R.color.search_ad_button_selected);
        }

        this.mTvPath.setText(ssb);
    }

    // 加载部门
    private void loadDepOnline() {
        // Only one request runs at a time; a level still missing when onLoadDep releases isLock
        // is requested then.
        if(!this.isLock) {
            this.isLock = true;
            this.mLoadingId = this.curDep.getId();
            JsonModal param = new JsonModal(false);
            // The root is requested without a "p" parameter.
            if (!this.curDep.getId().equals("/")) {
                param.put("p", this.curDep.getId());
            }
            // The request string names onLoadDep, the callback below that receives the result.
            AjwxUtil.runAjwxTask(this.main, "onLoadDep@user.searchAd", param, this);
        }
    }

    // 加载部门回调
    public void onLoadDep(Object result) {
        // The requested id is kept because curDep may have moved while the request ran.
        String loadedId = this.mLoadingId;
        if(result instanceof JsonModal) {
            JsonModal list = (JsonModal) result;
            List<AuxiDepEditPage.DepInfo> depInfoList = new ArrayList<>();

            String title;
            AuxiDepEditPage.DepInfo depInfo;

            int len = list.length();
            for(int i=0; i<len; i++) {
                depInfo = new AuxiDepEditPage.DepInfo();
                title = list.optString(i);
                // Each result is a full path id; its title is the segment after its last slash.
                depInfo.setId(title);
                title = subAdLast(title);
                depInfo.setTitle(title);
                depInfoList.add(depInfo);
            }
            // Results are cached under the requested path id and shown only if that level is still
            // current. A failed request caches nothing, so it is tried again next time.
            this.mCaches.put(loadedId, depInfoList);
            if (TextUtils.equals(loadedId, this.curDep.getId())) {
                if(depInfoList.size() > 0) {
                    this.footerView.setVisibility(View.GONE);
                } else {
                    this.footerView.setVisibility(View.VISIBLE);
                }
                this.mDepAdapter.setNewData(depInfoList);
                scrollToTop();
            }
        } else { // 服务器错误
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }

        this.isLock = false;
        // After the lock is released, a level that the user moved to during the request and that
        // is still uncached is fetched now.
        if (!TextUtils.equals(loadedId, this.curDep.getId()) && !this.mCaches.containsKey(this.curDep.getId())) {
            loadDepOnline();
        }
    }
}
