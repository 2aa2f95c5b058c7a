/*
 * Shows a grid of two fixed text labels and lets the user pick one. onLoad builds the grid inside
 * an AuxiLayout and highlights the index given as "layer" in the load data. Tapping a different
 * label moves the highlight, then posts the new index to the target named by "entry" and posts
 * "liveBack". Taps rely on modal and entry, which only onLoad sets, so onLoad must run before any
 * click arrives.
 */
package com.elleno.onetalk.view;

import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;

import java.util.ArrayList;
import java.util.List;

public class AuxiLiveLayerView implements AuxiPort, BaseQuickAdapter.OnItemChildClickListener
{
    private CoreActivity main; private CoreModal modal; private FixCoreView core;
    private String entry;

    private static List<String> LIST = new ArrayList<String>(){{
        add("高清"); add("标清");
    }};

    public AuxiLiveLayerView() {}

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain(); core = modal.getFix();
        entry = data.optString("entry"); int layer = data.optInt("layer");
        AuxiLayout view = new AuxiLayout(main);

        RecyclerView recyclerView = new RecyclerView(main);
        // Column count is the screen width divided by the scaled item width, rounded; for example,
        // a 1080-pixel screen with a scaled size of 288 gives 3.75, which rounds to 4 columns.
        int spanCount = Math.round((float)main.getScreenWidth()/core.getScaledSize(96));
        recyclerView.setLayoutManager(new GridLayoutManager(main, spanCount));
        // The same spanCount goes to the decoration, so the spacing lines up with the grid's
        // columns.
        recyclerView.addItemDecoration(new GridSpacesItemDecoration(core.getScaledSize(16), spanCount, true));
        LayerAdapter mAdapter = new LayerAdapter(R.layout.content_chat_record_text, LIST);
        // The layer value is taken as an index into LIST; convert compares it with each row's
        // adapter position.
        mAdapter.setSelected(layer);
        mAdapter.setOnItemChildClickListener(this);
        recyclerView.setAdapter(mAdapter);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = core.getScaledSize(80);//底部保留出按钮区域
        view.addView(recyclerView, lp);
        return view;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // chooseItem returns false when the tapped label is already selected, so a repeated tap
        // posts nothing.
        if(((LayerAdapter) adapter).chooseItem(position)){
            if(entry != null) {
                // The index is sent as a string to the entry target before "liveBack" is posted.
                modal.post(String.valueOf(position), entry);
                modal.post(null, "liveBack");
            }
        }
    }

    /**
     * selected is the only selection state; convert reads it to pick the text colour and
     * background for every row it binds.
     */
    private static class LayerAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
        private int selected;
        public LayerAdapter(int layoutResId, @Nullable List<String> data) {
            super(layoutResId, data);
        }
        @Override
        protected void convert(BaseViewHolder helper, String item) {
            helper.setText(R.id.tv_content, item)
                    .setTextColor(R.id.tv_content, AppUtil.getResColor(helper.itemView.getResources(), helper.getAdapterPosition()
                            == selected ? R.color.bottom_tabs_select : R.color.bottom_tabs_normal))
                    .setBackgroundRes(R.id.tv_content, helper.getAdapterPosition()
                            == selected ? R.drawable.round_stroke_select : R.drawable.round_stroke_unselect)
                    .addOnClickListener(R.id.tv_content);
            // Horizontal padding is twice the vertical padding, both taken from one dimension
            // resource.
            int space = AppUtil.getResDimensionPixelSize(helper.itemView.getResources(),R.dimen.menu_margin_left);
            ((TextView)helper.getView(R.id.tv_content)).setPadding(space*2, space, space*2, space);
        }
        public void setSelected(int selected){
            this.selected = selected;
        }
        /**
         * Only the old row and the new row are rebound; for example, with 0 selected a tap on 1
         * refreshes rows 0 and 1 and returns true.
         */
        private boolean chooseItem(int position){
            if(selected != position) {
                int oldSelected = selected;
                selected = position;
                notifyItemChanged(oldSelected);
                notifyItemChanged(selected);
                return true;
            }else
                return false;
        }
    }
}
