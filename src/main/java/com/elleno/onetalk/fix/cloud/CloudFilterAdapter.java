/*
 * Binds storage items for a filtered listing, using one layout per group: folders (0), an image
 * tile (3), and a shared file layout for the rest. Each case fills its own fields, and only
 * iv_more is registered for child clicks. Non-image rows get a white background with their side
 * padding kept. Image and video previews load from the CDN base URL, preferring the small URL.
 */
package com.elleno.onetalk.fix.cloud;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.StorageInfo;
import com.elleno.util.AppUtil;
import com.elleno.view.ButtonColor;

import java.util.List;
import java.util.Locale;

public class CloudFilterAdapter extends BaseMultiItemQuickAdapter<StorageInfo,BaseViewHolder> {

    private CoreActivity main;
    /**
     * The CDN URL plus a trailing slash, prefixed to an item's relative image path.
     */
    private String baseUrl;

    public CloudFilterAdapter(CoreActivity main, List<StorageInfo> data) {
        super(data);
        this.main = main;
        CoreInfo info = (CoreInfo) main.getSetting();
        baseUrl = info.getCdnUrl()+"/";
        addItemType(0,R.layout.item_cloud_folder);
        addItemType(1,R.layout.item_cloud_file);
        addItemType(2,R.layout.item_cloud_file);
        addItemType(3,R.layout.item_cloud_image);
        addItemType(4,R.layout.item_cloud_file);
        addItemType(5,R.layout.item_cloud_file);
    }

    @Override
    protected void convert(BaseViewHolder helper, StorageInfo item) {

        // image items keep their own layout background
        if (item.getItemType() != 3) setBackground(helper.itemView);
        switch (helper.getItemViewType()){
            case 0:
                // Folders show only title, modification time and the folder icon, with no size or
                // sender. Times are epoch milliseconds formatted as year-month-day hour:minute in
                // the default locale.
                helper.setText(R.id.tv_file_name,item.getTitle())
                        .setText(R.id.tv_file_modified, String.format(Locale.getDefault(),"%tY-%<tm-%<td %<tH:%<tM",item.getModified()))
                        .setImageResource(R.id.iv_icon,R.drawable.cloud_folder)
                        .addOnClickListener(R.id.iv_more);
                break;
            case 1:
                helper.setText(R.id.tv_file_name,item.getTitle())
                        .setText(R.id.tv_file_size, convertStorage(item.getSize()))
                        .setText(R.id.tv_file_sender,item.getCreatorName())
                        .setText(R.id.tv_file_modified, String.format(Locale.getDefault(),"%tY-%<tm-%<td %<tH:%<tM",item.getModified()))
                        .setImageResource(R.id.iv_icon,R.drawable.cloud_file)
                        .addOnClickListener(R.id.iv_more);
                break;
            case 2:
                helper.setText(R.id.tv_file_name,item.getTitle())
                        .setText(R.id.tv_file_size, convertStorage(item.getSize()))
                        .setText(R.id.tv_file_sender,item.getCreatorName())
                        .setText(R.id.tv_file_modified, String.format(Locale.getDefault(),"%tY-%<tm-%<td %<tH:%<tM",item.getModified()))
                        .setImageResource(R.id.iv_icon,R.drawable.cloud_file_doc)
                        .addOnClickListener(R.id.iv_more);
                break;
            case 3:
                // Image tiles bind no text and register no click view. The preview goes into
                // iv_img without cropping, and the same drawable is shown while loading and on
                // failure.
                Glide.with(main).load(baseUrl+(item.getSurl() == null ? item.getUrl() : item.getSurl()))
                        .placeholder(R.drawable.cloud_file_image_preview).error(R.drawable.cloud_file_image_preview)
                        .dontAnimate()
                        .into((ImageView) helper.getView(R.id.iv_img));
                break;
            case 4:
                helper.setText(R.id.tv_file_name,item.getTitle())
                        .setText(R.id.tv_file_size, convertStorage(item.getSize()))
                        .setText(R.id.tv_file_sender,item.getCreatorName())
                        .setText(R.id.tv_file_modified, String.format(Locale.getDefault(),"%tY-%<tm-%<td %<tH:%<tM",item.getModified()))
                        .addOnClickListener(R.id.iv_more);
                // Video rows bind text like other files, but their icon is a center-cropped
                // thumbnail from the small URL, or else the full URL.
                Glide.with(main).load(baseUrl+(item.getSurl() == null ? item.getUrl() : item.getSurl()))
                        .centerCrop()
                        .placeholder(R.drawable.cloud_file_video).error(R.drawable.cloud_file_video)
                        .dontAnimate()
                        .into((ImageView) helper.getView(R.id.iv_icon));
                break;
            case 5:
                helper.setText(R.id.tv_file_name,item.getTitle())
                        .setText(R.id.tv_file_size, convertStorage(item.getSize()))
                        .setText(R.id.tv_file_sender,item.getCreatorName())
                        .setText(R.id.tv_file_modified, String.format(Locale.getDefault(),"%tY-%<tm-%<td %<tH:%<tM",item.getModified()))
                        .setImageResource(R.id.iv_icon,R.drawable.cloud_file_audio)
                        .addOnClickListener(R.id.iv_more);
                break;
        }
    }

    /**
     * Reads both side paddings before the background is applied, because setting it may replace
     * the padding. It then restores them with top and bottom at 0.
     */
    private void setBackground(View itemView) {
        int paddingLeft = itemView.getPaddingLeft();
        int paddingRight = itemView.getPaddingRight();
        AppUtil.setBackgroundDrawable(itemView,new ButtonColor(Color.WHITE));
        itemView.setPadding(paddingLeft,0,paddingRight,0);
    }

    /**
     * Uses 1024-based units. 2048 bytes gives 2.0 KB, and 200 MiB gives 200 MB because values
     * above 100 drop the decimal. Anything under 1024 bytes prints as a whole count.
     */
    private static String convertStorage(long size) {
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
