/*
 * Shows the signed-in user's QR card over a WebCoreView. It inflates a scaled layout with a tint
 * shadow and fills name, description and organisation from the user info, falling back to string
 * resources. It draws the avatar, or a default one, and a QR code whose logo is that avatar and
 * which encodes a user-info page address for the current uid. Releasing a touch anywhere on the
 * card calls the page function named by entry with 0. destroy recycles both bitmaps and clears the
 * tint.
 */
package com.elleno.onetalk.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.AccountUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.view.WebCoreView;

public class AuxiQRCodeDisplay implements AuxiPort, CoreFree, View.OnTouchListener {
    private WebCoreView core;
    private String entry;
    private Bitmap mLogoBitmap;
    private Bitmap mQrBitmap;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        core = handle instanceof WebCoreView ? (WebCoreView) handle : null;
        if (core == null) {
            return null;
        }
        AuxiLayout view = (AuxiLayout) core.getScaledLayout(R.layout.auxi_qrcode_display);
        core.setTintShadow(core.main.getResColor(R.color.alert_shadow));
        view.setAgency(this);
        entry = data.getString("entry");

        CoreInfo coreInfo = (CoreInfo) core.main.getSetting();
        JsonModal userInfo = coreInfo.getUserInfo();

        // Each resource string is used only when its key is absent from the user info.
        String name = userInfo.optString("nickname", core.getResources().getString(R.string.qrcode_name));
        String description = userInfo.optString("description", core.getResources().getString(R.string.qrcode_description));
        String company = userInfo.optString("orgTitle", core.getResources().getString(R.string.qrcode_company));

        view.setOnTouchListener(this);
        TextView tvName = (TextView) view.findViewById(R.id.tv_name);
        TextView tvDescription = (TextView) view.findViewById(R.id.tv_description);
        TextView tvCompany = (TextView) view.findViewById(R.id.tv_company);
        ImageView ivQRCode = (ImageView) view.findViewById(R.id.iv_qrcode);
        ImageView ivAvatar = (ImageView) view.findViewById(R.id.iv_avatar);

        tvName.setText(name);
        tvDescription.setText(description);
        tvCompany.setText(company);

        mLogoBitmap = AccountUtil.loadAvatar(userInfo, 1);
        if (mLogoBitmap == null) {
            mLogoBitmap = BitmapFactory.decodeResource(core.getResources(), R.drawable.default_avatar_40dp);
        }
        String baseUrl = LangUtil.getBaseUrl(coreInfo.getAjaxUrl());
        // The code is the ajax base URL plus the user-info page path with the uid as the id
        // parameter; the scanner page recognises exactly this form, a path containing "user-info"
        // plus an id.
        String codeUrl = baseUrl + "/mobile/user-info.html?id=" + coreInfo.getUid();
        // The QR side length in pixels comes from a dimension resource.
        int side = core.getResources().getDimensionPixelSize(R.dimen.qrcode_display_side);
        mQrBitmap = AssistUtil.createQRCodeWithLogo(core.getResources(), codeUrl, side, mLogoBitmap);
        ivAvatar.setImageBitmap(mLogoBitmap);
        ivQRCode.setImageBitmap(mQrBitmap);

        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // For example, entry "closeCard" evaluates "closeCard(0)".
            core.evalJavascript(String.format("%s(%s)", entry, 0));
        }
        // Returning true consumes every event, including down and move, so touches don't reach
        // views below the card.
        return true;
    }

    @Override
    public void destroy() {
        if (mQrBitmap != null) {
            mQrBitmap.recycle();
            mQrBitmap = null;
        }
        if (mLogoBitmap != null) {
            mLogoBitmap.recycle();
            mLogoBitmap = null;
        }
        // Passing 0 clears the tint set in onLoad.
        core.setTintShadow(0);
    }

    public static void layout(FixCoreView core) {
        // Requests "fix.layout" with type "$t" and this class's simple name as the key, with no
        // callback.
        JsonModal data = new JsonModal(false);
        data.put("type", "$t");
        data.put("key", AuxiQRCodeDisplay.class.getSimpleName());
        AjwxUtil.runAjwxTask(core, "fix.layout", data, null);
    }
}
