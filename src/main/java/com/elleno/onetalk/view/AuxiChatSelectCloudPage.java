/*
 * Lets the user pick cloud entries from two swipeable lists and returns the picks to the caller.
 * Both sub-lists report taps through OnSelectFileListener to this page, which keeps one selection
 * set across both tabs and refreshes the count and total size after each change. On OK the set is
 * stored under the key passed as "entry" and flagged through setFreePost before the activity
 * finishes. The second list loads its entries only when its tab is first shown, and back presses
 * go to whichever tab is visible.
 */
package com.elleno.onetalk.view;

import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.StorageInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.cloud.CloudExplorerAdapter;
import com.elleno.onetalk.fix.cloud.OnSelectFileListener;
import com.elleno.onetalk.fix.cloud.ViewPagerAdapter;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonDrawable;

import java.util.HashSet;
import java.util.Set;

public class AuxiChatSelectCloudPage implements AuxiPost, AuxiPort, ViewPager.OnPageChangeListener,
        OnSelectFileListener, View.OnClickListener {
    private FixCoreView core;
    private CoreActivity main;
    private AuxiChatSelectMyFile mAuxiChatSelectMyFile;
    private AuxiChatSelectCorpFile mAuxiChatSelectCorpFile;
    private ViewPager mPager;
    /**
     * One set holds the selection for both tabs; the sub-lists read it through getSelected so they
     * can show already-picked items as checked.
     */
    private Set<StorageInfo> mStorageInfos;
    private TextView mTvTotal;
    private TextView mTvOk;
    /**
     * Shared-data key under which the selection is handed back on OK.
     */
    private String entry;

    @Override
    public View onLoad(Object layer, int width, int height, JsonModal param) {
        AuxiModal aux = new AuxiModal(layer);
        main = aux.getMain();
        core = new FixCoreView(main);

        entry = param.optString("entry");
        mStorageInfos = new HashSet<>();
        View view = core.getScaledLayout(R.layout.auxi_chat_select_cloud_page);
        core.parent = aux.getParent();
        core.addView(view);
        core.setAgency(this);
        core.setQuickGestureMode(2);
        // Registers this page for the "back" method that onMessage handles.
        core.pushBack(this, null, "back");
        initView();
        return core;
    }

    private void initView() {
        mPager = (ViewPager) core.findViewById(R.id.pager);
        mTvTotal = (TextView) core.findViewById(R.id.tv_total);
        mTvOk = (TextView) core.findViewById(R.id.tv_ok);
        mAuxiChatSelectMyFile = new AuxiChatSelectMyFile();
        mAuxiChatSelectCorpFile = new AuxiChatSelectCorpFile();
        mAuxiChatSelectMyFile.setOnSelectFileListener(this);
        mAuxiChatSelectCorpFile.setOnSelectFileListener(this);
        ViewPagerAdapter adapter = new ViewPagerAdapter();
        // Order of addView fixes the file list at index 0 and the corporate list at index 1, which
        // onMessage and onPageSelected rely on; the corporate list ignores the zero size and null
        // params.
        adapter.addView(mAuxiChatSelectMyFile.onLoad(core, 0, 0, null));
        adapter.addView(mAuxiChatSelectCorpFile.onLoad(core, 0, 0, null));
        mPager.setAdapter(adapter);
        mPager.addOnPageChangeListener(this);
        mTvOk.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(mTvOk, new ButtonDrawable(main.getResColor(R.color.title_wrap)));
        updateCount();
    }

    @Override
    public void onMessage(View view, String message, String method) {
        if(TextUtils.equals(method, "loaded")){
            mAuxiChatSelectMyFile.loadFiles();
        }else if(TextUtils.equals(method, "tabs_changed")){
            // The message carries the tab index; Integer.valueOf throws on a non-numeric message.
            int index = Integer.valueOf(message);
            mPager.setCurrentItem(index);
        }else if(TextUtils.equals(method, "back")){
            if(mPager.getCurrentItem() == 0){
                mAuxiChatSelectMyFile.onBackPressed();
            }else{
                mAuxiChatSelectCorpFile.onBackPressed();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if(position == 1){
            // isFirst makes the corporate entry list load only on the first visit to tab 1.
            if(mAuxiChatSelectCorpFile.isFirst){
                mAuxiChatSelectCorpFile.isFirst = false;
                mAuxiChatSelectCorpFile.loadEntry();
            }
        }
        // Reports the new position as a string to the base layout under "$b".
        main.baseLayout.post(String.valueOf(position), "$b");
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onTrigger(StorageInfo storageInfo) {
        boolean hasObj = false;
        for (StorageInfo temp : mStorageInfos) {
            if (TextUtils.equals(storageInfo.getId(), temp.getId())) {
                mStorageInfos.remove(temp);
                hasObj = true;
                break;
            }
        }
        if (!hasObj)
            mStorageInfos.add(storageInfo);
        updateCount();
    }

    @Override
    public Set<StorageInfo> getSelected() {
        return mStorageInfos;
    }

    /**
     * Only entries of etype 1 add to the size total, while the OK label counts every entry; for
     * example, files of 1000 and 500 plus a folder give a total of 1500 and a count of 3.
     */
    private void updateCount() {
        int total = 0;
        for (StorageInfo temp : mStorageInfos) {
            if (temp.getEtype() == 1)
                total += temp.getSize();
        }
        mTvTotal.setText(main.getResources().getString(R.string.chat_select_cloud_total,
                CloudExplorerAdapter.convertStorage(total)));
        mTvOk.setText(main.getResources().getString(R.string.chat_select_cloud_ok, mStorageInfos.size()));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_ok:
                // With nothing selected the activity just finishes without sharing anything.
                if (mStorageInfos.size() > 0) {
                    main.setShared(entry, mStorageInfos);
                    main.setFreePost(true, null, entry);
                }
                main.finish();
                break;
        }
    }
}
