/*
 * Binds storage items to swipeable folder or file rows and keeps a multi-select set. The item's
 * view type picks the layout and icon: type 0 is a folder, types 1 to 5 share a file layout, and
 * types 3 and 4 load thumbnails from the CDN base URL. Each bind redraws the check box from the
 * set. setMultiSelect and setNewData reset or replace the set, and triggerSelect toggles one item
 * in it by id.
 */
package com.elleno.onetalk.fix.cloud;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.StorageInfo;
import com.elleno.onetalk.fix.EasySwipeMenuLayout;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CloudExplorerAdapter extends BaseMultiItemQuickAdapter<StorageInfo,BaseViewHolder> {

    private CoreActivity main;
    private String baseUrl;
    private boolean isMultiSelect;
    private boolean isAllowFolderChecked = true;
    private boolean isAllowSwipe = false;
    /**
     * This is the live selection set, and getSelected hands it out as-is. Membership is tested by
     * id through selectedContains, not by set lookup.
     */
    private Set<StorageInfo> mSelected;

    public CloudExplorerAdapter(CoreActivity main, List<StorageInfo> data) {
        super(data);
        this.main = main;
        CoreInfo info = (CoreInfo) main.getSetting();
        baseUrl = info.getCdnUrl()+"/";
        mSelected = new HashSet<>();
        addItemType(0,R.layout.item_cloud_folder_with_delete);
        addItemType(1,R.layout.item_cloud_file_with_delete);
        addItemType(2,R.layout.item_cloud_file_with_delete);
        addItemType(3,R.layout.item_cloud_file_with_delete);
        addItemType(4,R.layout.item_cloud_file_with_delete);
        addItemType(5,R.layout.item_cloud_file_with_delete);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void convert(BaseViewHolder helper, StorageInfo item) {
        // Folders bind all their fields in case 0. Cases 1 to 5 set only the icon, and the shared
        // file fields are bound after the switch.
        switch (helper.getItemViewType()){
            case 0:
                helper.setText(R.id.tv_file_name,item.getTitle())
                        .setText(R.id.tv_file_modified, String.format(Locale.getDefault(),"%tY-%<tm-%<td %<tH:%<tM",item.getModified()))
                        .setGone(R.id.iv_more,!isMultiSelect)
                        .setGone(R.id.iv_check_box,isMultiSelect && isAllowFolderChecked)
                        .setImageResource(R.id.iv_icon,R.drawable.cloud_folder)
                        .setImageResource(R.id.iv_check_box,selectedContains(item) ? R.drawable.check_on : R.drawable.check_off)
                        .addOnClickListener(R.id.iv_more)
                        .addOnClickListener(R.id.content)
                        .addOnClickListener(R.id.btn_delete)
                        .addOnLongClickListener(R.id.content);
                break;
            case 1:
                helper.setImageResource(R.id.iv_icon,R.drawable.cloud_file);
                break;
            case 2:
                helper.setImageResource(R.id.iv_icon,R.drawable.cloud_file_doc);
                break;
            case 3:
                // The small URL is used when present, else the full URL; the drawable is shown
                // while loading and on failure.
                Glide.with(main).load(baseUrl+(item.getSurl() == null ? item.getUrl() : item.getSurl()))
                        .centerCrop()
                        .placeholder(R.drawable.cloud_file_image).error(R.drawable.cloud_file_image)
                        .dontAnimate()
                        .into((ImageView) helper.getView(R.id.iv_icon));
                break;
            case 4:
                Glide.with(main).load(baseUrl+(item.getSurl() == null ? item.getUrl() : item.getSurl()))
                        .centerCrop()
                        .placeholder(R.drawable.cloud_file_video).error(R.drawable.cloud_file_video)
                        .dontAnimate()
                        .into((ImageView) helper.getView(R.id.iv_icon));
                break;
            case 5:
                helper.setImageResource(R.id.iv_icon,R.drawable.cloud_file_audio);
                break;
        }
        if (helper.getItemViewType() != 0){
            helper.setText(R.id.tv_file_name,item.getTitle())
                    .setText(R.id.tv_file_size, convertStorage(item.getSize()))
                    .setText(R.id.tv_file_sender,item.getCreatorName())
                    .setText(R.id.tv_file_modified, String.format(Locale.getDefault(),"%tY-%<tm-%<td %<tH:%<tM",item.getModified()))
                    .setGone(R.id.iv_more,!isMultiSelect)
                    .setGone(R.id.iv_check_box,isMultiSelect)
                    .setImageResource(R.id.iv_check_box,selectedContains(item) ? R.drawable.check_on : R.drawable.check_off)
                    .addOnClickListener(R.id.iv_more)
                    .addOnClickListener(R.id.content)
                    .addOnClickListener(R.id.btn_delete)
                    .addOnLongClickListener(R.id.content);
        }

        ((EasySwipeMenuLayout) helper.itemView).setCanLeftSwipe(isAllowSwipe && !isMultiSelect);
    }

    @Override
    public void setNewData(List<StorageInfo> data) {
        // Replacing the data also drops the whole selection.
        super.setNewData(data);
        mSelected.clear();
    }

    /**
     * Loads the given selection before rebinding, so selected must be non-null. It calls the base
     * setNewData directly, so the one-argument override's clearing does not wipe the set just
     * loaded.
     */
    public void setNewData(List<StorageInfo> data, Set<StorageInfo> selected) {
        mSelected.clear();
        mSelected.addAll(selected);
        super.setNewData(data);
    }

    public void setAllowFolderChecked(boolean allowFolderChecked) {
        isAllowFolderChecked = allowFolderChecked;
    }

    public void setAllowSwipe(boolean allowSwipe) {
        isAllowSwipe = allowSwipe;
    }

    /**
     * Linear scan by id that returns the first match, or null for an empty id or when nothing
     * matches.
     */
    public StorageInfo getItemById(String storageId){
        if (!TextUtils.isEmpty(storageId)) {
            for (StorageInfo storageInfo : getData()) {
                if (TextUtils.equals(storageId, storageInfo.getId())) {
                    return storageInfo;
                }
            }
        }
        return null;
    }

    /**
     * Entering or leaving multi-select empties the selection and rebinds every row, so check
     * boxes, more buttons and swipe state update.
     */
    public void setMultiSelect(boolean multiSelect) {
        isMultiSelect = multiSelect;
        mSelected.clear();
        notifyDataSetChanged();
    }

    /**
     * Matches by id with TextUtils.equals, so a different instance with the same id counts, and
     * two null ids match too.
     */
    private boolean selectedContains(StorageInfo target){
        boolean contains = false;
        for (StorageInfo info : mSelected) {
            if (TextUtils.equals(info.getId(),target.getId())){
               contains = true;
               break;
            }
        }
        return contains;
    }

    public Set<StorageInfo> getSelected() {
        return mSelected;
    }

    /**
     * Toggles one item. If an item with its id is selected, every entry with that id is removed;
     * otherwise this instance is added. The row at the target's list index is then redrawn.
     * Returns true when the selection ends up empty, and also returns true without changing
     * anything when the list is empty.
     */
    public boolean triggerSelect(StorageInfo target) {
        if (getData().size() == 0) return true;
        int position = getData().indexOf(target);
        if (selectedContains(target)) {
            for (Iterator<StorageInfo> it = mSelected.iterator(); it.hasNext(); ) {
                if (TextUtils.equals(it.next().getId(), target.getId())) it.remove();
            }
        } else {
            mSelected.add(target);
        }
        notifyItemChanged(position);
        return mSelected.size() == 0;
    }

    /**
     * Picks the largest unit the size reaches, in 1024 steps. 1536 gives 1.5 KB. 150 MiB gives f =
     * 150, which is above 100, so it prints 150 MB with no decimals, while exactly 100 keeps one
     * decimal. Below 1024, including negative sizes, it prints whole bytes.
     */
    public static String convertStorage(long size) {
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;
        if (size >= gb) {
            return String.format(Locale.US,"%.1f GB", (float) size / gb);
        } else if (size >= mb) {
            float f = (float) size / mb;
            return String.format(f > 100 ? "%.0f MB" : "%.1f MB", f);
        } else if (size >= kb) {
            float f = (float) size / kb;
            return String.format(f > 100 ? "%.0f KB" : "%.1f KB", f);
        } else
            return String.format(Locale.US,"%d B", size);
    }
}
