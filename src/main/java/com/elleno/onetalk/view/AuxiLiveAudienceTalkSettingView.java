/*
 * Builds a settings row for audience call-ins: a title and a warning line on the left, and a
 * switch image on the right edge. Tapping the switch flips a local flag and swaps the image to
 * match. The flag starts false with the off image shown, and in this class it only drives that
 * image.
 */
package com.elleno.onetalk.view;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.PressImageView;

public class AuxiLiveAudienceTalkSettingView implements AuxiPort, View.OnClickListener {
    private PressImageView ivSwitch;
    /**
     * False on load, matching the switch_off image set in onLoad.
     */
    private boolean isSetup;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        CoreModal modal = new CoreModal(handle);
        CoreActivity main = modal.getMain();
        FixCoreView core = modal.getFix();
        // Horizontal padding from a dimension resource, applied to both sides of the outer column.
        int space = main.getResDimensionPixelSize(R.dimen.page_content_margin_horizontal);
        LinearLayout view = new LinearLayout(main);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(space,0,space,0);
        FrameLayout mSetting = new FrameLayout(view.getContext());
        LinearLayout linear = new LinearLayout(mSetting.getContext());
        linear.setOrientation(LinearLayout.VERTICAL);
        TextView tvApply = new TextView(linear.getContext());
        tvApply.setText("观众连线功能");
        tvApply.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        linear.addView(tvApply);
        TextView tvApplyDes = new TextView(linear.getContext());
        tvApplyDes.setText("关闭后将无法收到连线由请，并关闭申请入口");
        tvApplyDes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvApplyDes.setTextColor(main.getResColor(R.color.page_warn));
        linear.addView(tvApplyDes);
        // The text column is sized to its content and centred vertically in the row.
        mSetting.addView(linear, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        ivSwitch = new PressImageView(mSetting.getContext());
        ivSwitch.setImageResource(R.drawable.switch_off);
        ivSwitch.setOnClickListener(this);
        // The switch is 42 by 24 scaled units, pinned to the right and centred vertically, so it
        // overlays the row's right edge.
        mSetting.addView(ivSwitch, new FrameLayout.LayoutParams(core.getScaledSize(42),core.getScaledSize(24), Gravity.CENTER_VERTICAL|Gravity.RIGHT));
        // Row height comes from the alert item height resource.
        view.addView(mSetting, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, main.getResDimensionPixelSize(R.dimen.alert_item_height)));
        return view;
    }
    @Override
    public void onClick(View view) {
        // The flag and the image change together here, so they always stay in step.
        isSetup = !isSetup;
        ivSwitch.setImageResource(isSetup ? R.drawable.switch_on : R.drawable.switch_off);
    }
}
