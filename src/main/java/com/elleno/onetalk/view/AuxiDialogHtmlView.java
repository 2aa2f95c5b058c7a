/*
 * Builds a dialog body: a padded TextView showing the data's "text" field rendered from HTML, with
 * size and color taken from app resources.
 */
package com.elleno.onetalk.view;

import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.DialogAuxi;

public class AuxiDialogHtmlView implements AuxiPort {

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        // Any handle other than a DialogAuxi gets no view.
        if (!(handle instanceof DialogAuxi)) return null;
        DialogAuxi dialog = (DialogAuxi) handle;
        CoreActivity main = CoreActivity.getActivity(-1);
        TextView view = new TextView(dialog.getContext());

        String cont = data.optString("text");
        Spanned text = Html.fromHtml(cont);

        int bigTextSize = main.getResDimensionPixelSize(R.dimen.page_content_text_size_big);
        int textSize = main.getResDimensionPixelSize(R.dimen.page_content_text_size);
        int color = main.getResColor(R.color.alert_text_normal);
        view.setText(text);
        // The padding on all four sides equals the normal text size, while the text itself uses
        // the big size.
        view.setPadding(textSize, textSize, textSize, textSize);
        // The unit is pixels because getResDimensionPixelSize has already converted the dimension.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, bigTextSize);
        view.setTextColor(color);

        return view;
    }
}
