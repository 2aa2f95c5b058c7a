/*
 * Builds a title bar with a back button, a title and a favourite button, reusing the title_bar_t5
 * layout. The button's tag chooses the action: "1" runs a create-favourite task and "2" runs a
 * delete task, both built from the id, favorType, favorTitle and favorData options. onCreateFavor
 * and onDeleteFavor take a result code, flip the button's label and tag on success, and release
 * isLockFavor in every case.
 */
package com.elleno.onetalk.view;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.WebCoreView;

/** 标题栏7。返回按钮+标题+收藏按钮 */
public class AuxiTitleBarT7 implements AuxiPort, View.OnClickListener {
    private AuxiModal modal;
    private String id, favorTitle, favorData;
    /**
     * isLockFavor blocks further favourite clicks until one of the result methods clears it.
     */
    private boolean hasFavor, isLockFavor;
    private int favorType;
    private TextView favorView; //收藏按钮

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new AuxiModal(handle);
        View view = modal.getScaledLayout(R.layout.title_bar_t5);
        view.findViewById(R.id.title_bar_t5_btn1).setOnClickListener(this);

        hasFavor = data.optBoolean("hasFavor");
        favorType = data.optInt("favorType");
        favorView = (TextView)view.findViewById(R.id.title_bar_t5_btn2);
        favorView.setOnClickListener(this);
        // When the item is already a favourite, the button reads cancel and gets tag "2", so a
        // click deletes it.
        favorView.setText(hasFavor ? android.R.string.cancel : getFavorButton());
        if (hasFavor) favorView.setTag("2");

        String text = data.optString("text");
        if (text != null)
            ((TextView)view.findViewById(R.id.title_bar_t5_text)).setText(text);
        //收藏标识数据
        id = data.optString("id");
        favorTitle = data.optString("favorTitle");
        favorData = data.optString("favorData");

        FrameLayout root = (FrameLayout)view;
        MainRootRender.setTitleColor(modal.getMain(), root);
        return view;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag == null) {
            modal.postOrBack(null);
        } else if (tag.equals("1")) { //处理收藏
            if (isLockFavor) return;
            isLockFavor = true;
            JsonModal fav = new JsonModal(false);
            // ctype and cid identify the item, and data is added only when favorData was given.
            fav.put("ctype", favorType); fav.put("cid", id); fav.put("title", favorTitle);
            if (favorData != null) fav.put("data", favorData);
            AjwxUtil.runAjwxTask(modal.getMain(), "onCreateFavor@favorite.create", fav, this);
        } else if (tag.equals("2")) {
            if (isLockFavor) return;
            isLockFavor = true;
            JsonModal fav = new JsonModal(false);
            fav.put("ctype", favorType); fav.put("cid", id);
            AjwxUtil.runAjwxTask(modal.getMain(), "onDeleteFavor@favorite.delete", fav, this);
        }
    }

    public void onCreateFavor(Object result) {
        if (result != null) {
            // Codes 0 and 1 count as success. Null or any other code shows the network-error toast
            // and leaves the button unchanged.
            int code = (Integer)result;
            if (code == 0 || code == 1) {
                favorView.setText(android.R.string.cancel);
                favorView.setTag("2"); isLockFavor = false;
                return;
            }
        }
        WebCoreView core = modal.getParent();
        core.corePort.toast(core.main.getString(R.string.error_network), 0,0,0,0);
        isLockFavor = false;
    }

    public void onDeleteFavor(Object result) {
        if (result != null) {
            int code = (Integer)result;
            if (code == 0 || code == 1) {
                // Only code 0 records the change in the shared "favorite_changed" value; code 1
                // just restores the add button.
                if (code == 0)
                    modal.getMain().setShared("favorite_changed", "1");
                favorView.setText(getFavorButton());
                favorView.setTag("1"); isLockFavor = false;
                return;
            }
        }
        WebCoreView core = modal.getParent();
        core.corePort.toast(core.main.getString(R.string.error_network), 0,0,0,0);
        isLockFavor = false;
    }

    /**
     * Returns a string resource id, which is used both at load and after a delete.
     */
    private int getFavorButton() {
        return R.string.info_favorite;
    }
}
