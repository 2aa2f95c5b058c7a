/*
 * Binds section headers and cloud entry rows. A header row shows only its header text, while an
 * entry row maps its type to a folder icon, shows its title and modification time, and gets a
 * white background. The EntrySection header flag decides which bind method the base adapter calls.
 */
package com.elleno.onetalk.fix.cloud;

import android.graphics.Color;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AppUtil;
import com.elleno.view.ButtonColor;

import java.util.List;
import java.util.Locale;

public class CloudEntryAdapter extends BaseSectionQuickAdapter<EntrySection, BaseViewHolder> {

    public CloudEntryAdapter(int layoutResId, int sectionHeadResId, List<EntrySection> data) {
        super(layoutResId, sectionHeadResId, data);
    }

    @Override
    protected void convertHead(BaseViewHolder helper, EntrySection item) {

        helper.setText(R.id.tv_section,item.header);
    }

    @Override
    protected void convert(BaseViewHolder helper, EntrySection item) {
        // Entry types 0 to 7 each pick one folder drawable; any other value leaves whatever icon
        // the layout or a recycled row last set.
        switch (item.t.getEntryType()) {
            case 0:
                helper.setImageResource(R.id.iv_entry,R.drawable.cloud_folder_personal);
                break;
            case 1:
                helper.setImageResource(R.id.iv_entry,R.drawable.cloud_folder_share);
                break;
            case 2:
                helper.setImageResource(R.id.iv_entry,R.drawable.cloud_folder_org);
                break;
            case 3:
                helper.setImageResource(R.id.iv_entry,R.drawable.cloud_folder_doc);
                break;
            case 4:
                helper.setImageResource(R.id.iv_entry,R.drawable.cloud_folder_image);
                break;
            case 5:
                helper.setImageResource(R.id.iv_entry,R.drawable.cloud_folder_video);
                break;
            case 6:
                helper.setImageResource(R.id.iv_entry,R.drawable.cloud_folder_audio);
                break;
            case 7:
                helper.setImageResource(R.id.iv_entry,R.drawable.cloud_folder_other);
                break;
            default:
                break;
        }
        String fileModTime;
        // A modified value of 0 shows the empty-value string instead of a date; any other value is
        // read as epoch milliseconds and printed as year-month-day hour:minute.
        if (item.t.getModified() == 0) fileModTime = helper.itemView.getResources().getString(R.string.empty_value);
        else fileModTime = String.format(Locale.US, "%tY-%<tm-%<td %<tH:%<tM", item.t.getModified());
        // The time view's visibility follows whether the type is 0 or 2; all other types get the
        // opposite state.
        helper.setText(R.id.tv_entry_name,item.t.getTitle())
                .setText(R.id.tv_modified,fileModTime)
                .setGone(R.id.tv_modified,item.t.getEntryType() == 0 || item.t.getEntryType() == 2);

        // Setting a background can replace the view's padding with the drawable's own. The left
        // padding is read first and reused on both sides, with top and bottom forced to 0.
        int padding = helper.itemView.getPaddingLeft();
        AppUtil.setBackgroundDrawable(helper.itemView,new ButtonColor(Color.WHITE));
        helper.itemView.setPadding(padding,0,padding,0);
    }
}
