/*
 * Builds a title bar with a back button, an optional icon button, and a row of text tabs read from
 * the "tabs" option. The first two children of the row serve as selected and unselected templates,
 * and their colours and text sizes are reused for every tab. The select field holds the
 * highlighted index, and both clicks and onMessage move the highlight through changeTab. Clicks
 * are reported through the modal under the "entry" name, or, when there is no entry, sent to every
 * pager under "target".
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.BoxTextView;
import com.elleno.view.CascadeStyle;
import com.elleno.view.PressImageView;
import com.elleno.view.WebCoreMock;

/** 标题栏4。导航标题，带选项页 */
public class AuxiTitleBarT4 implements AuxiPort, AuxiPost, View.OnClickListener {
    /**
     * Tabs are laid out as if there were three, so fewer tabs get side padding and each keeps a
     * third of the width between the side buttons.
     */
    private static final int PREFERRED_TABS_SIZE = 3;
    private AuxiModal modal;
    private LinearLayout tabsList;
    private String entry, target;
    /**
     * select starts at 0, which matches the first tab, the one drawn with the bottom border.
     */
    private int select, colorNormal, colorSelect, borderBottom;
    private float textSizeNormal, textSizeSelect;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        this.modal = new AuxiModal(handle);
        entry = data.optString("entry");
        target = data.optString("target");

        AuxiLayout view = (AuxiLayout)this.modal.getScaledLayout(R.layout.title_bar_t4);
        view.setAgency(this);
        view.findViewById(R.id.title_bar_t4_btn1).setOnClickListener(this);

        if (data.exist("button")) {
            String icon_res = data.optString("button");
            int res = AppUtil.getResource(this.modal.getMain(), "drawable."+ icon_res);
            if (res > 0) {
                PressImageView rightBtn = (PressImageView)view.findViewById(R.id.title_bar_t4_btn2);
                rightBtn.setVisibility(View.VISIBLE);
                rightBtn.setImageResource(res);
                rightBtn.setOnClickListener(this);
            }
        }

        tabsList = (LinearLayout)view.findViewById(R.id.title_bar_t4_tabs);
        JsonModal tabs = data.asModal("tabs");
        if (tabs != null) {
            Context cxt = modal.getMain();
            BoxTextView tvs = (BoxTextView)tabsList.getChildAt(0);
            BoxTextView tvn = (BoxTextView)tabsList.getChildAt(1);
            // The light button style is applied to the selected template before its colour and
            // size are read, so every selected tab takes that style.
            MainRootRender.setButtonLight(modal.getMain(), tvs);
            colorSelect  = tvs.getCurrentTextColor();
            colorNormal = tvn.getCurrentTextColor();
            textSizeSelect = tvs.getTextSize();
            textSizeNormal = tvn.getTextSize();
            borderBottom = (int)WebCoreMock.getGlobalDimension(cxt, R.dimen.title_text_border);
            int rwt = (int)WebCoreMock.getGlobalDimension(cxt, R.dimen.title_height);
            int len = data.length();
            if (len < PREFERRED_TABS_SIZE) {
                // For example, width 1080 and title height 144 give tpw = (1080-288)/3 = 264, and
                // with two tabs gap = 264/2 = 132 px is added on each side.
                int tpw = (width - rwt*2)/PREFERRED_TABS_SIZE;
                int gap = ((PREFERRED_TABS_SIZE - len)*tpw)/2;
                tabsList.setPadding(tabsList.getPaddingLeft() + gap, 0,
                        tabsList.getPaddingRight() + gap, 0);
            }
            for (int j = 0; j < len; j++) {
                CascadeStyle cas = new CascadeStyle();
                cas.setBorderBottomColor(colorSelect);
                cas.setBorderRadius(borderBottom);
                // Each tab's tag is its index. Tabs after the second copy the unselected
                // template's size, gravity, colour and layout params.
                if (j == 0) {
                    tvs.setText(data.getString(j));
                    cas.setBorderBottom(borderBottom);
                    tvs.setCascadeStyle(cas);
                    tvs.setTag(j);
                    tvs.setOnClickListener(this);
                } else if (j == 1) {
                    tvn.setText(data.getString(j));
                    tvn.setCascadeStyle(cas);
                    tvn.setTag(j);
                    tvn.setOnClickListener(this);
                } else {
                    BoxTextView tv = new BoxTextView(cxt);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvn.getTextSize());
                    tv.setGravity(tvn.getGravity());
                    tv.setTextColor(tvn.getCurrentTextColor());
                    tv.setText(data.getString(j));
                    tv.setCascadeStyle(cas);
                    tv.setTag(j);
                    tv.setOnClickListener(this);
                    tabsList.addView(tv, tvn.getLayoutParams());
                }
            }
            data.pop();
        } else {
            tabsList.setVisibility(View.INVISIBLE);
        }
        MainRootRender.setTitleColor(this.modal.getMain(), view);

        return view;
    }

    private boolean changeTab(View v) {
        // This uses the child position, not the tag. It returns false when the tab is already
        // selected.
        int idx = tabsList.indexOfChild(v);
        if (idx == select) return false;
        changeTab(idx, select);
        return true;
    }

    private void changeTab(int newPager, int oldPager) {
        // The null checks mean an index outside the row skips only its own half, but select is
        // still set to newPager.
        BoxTextView tv = (BoxTextView)tabsList.getChildAt(oldPager);
        if (tv != null) {
            tv.setTextColor(colorNormal);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
            tv.getCascadeStyle().setBorderBottom(0);
        }
        tv = (BoxTextView)tabsList.getChildAt(newPager);
        if (tv != null) {
            tv.setTextColor(colorSelect);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSelect);
            tv.getCascadeStyle().setBorderBottom(borderBottom);
        }
        select = newPager;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // The string tag "-1" is posted with the entry name and is ignored when there is no entry.
        if ("-1".equals(tag)) {
            if (entry != null) {
                modal.postOrBack(tag, entry);
            }
        } else if (entry != null) {
            // A tab click that changes the selection posts the view's tag with the entry name. Any
            // other click, including a repeat click, posts the tag with a null name.
            if (tag != null && changeTab(v)) tag = entry;
            else tag = null;
            modal.postOrBack(v.getTag(), (String)tag);
        } else if (tag == null) {
            modal.postOrBack(null);
        } else if (target != null) {
            changeTab(v);
            String data = tag.toString();
            AuxiRootPager.postAll(modal.getMain(), data, target);
        }
    }

    @Override
    public void onMessage(View view, String data, String target) {
        // data must be a decimal tab index, because parseInt throws on anything else.
        int idx = Integer.parseInt(data);
        if (idx != select)
            changeTab(idx, select);
    }
}
