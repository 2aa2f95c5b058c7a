/*
 * Shows a modal choice dialog built from a JsonModal. It has cancel and ok buttons and a list of
 * choices in single mode (radio) or multi mode (check boxes). The first choice row comes from the
 * layout. Later rows are built by copying that row's sizes, padding, gravity and colours, and each
 * is followed by a divider. checked holds the current answer. Row taps update it, a button tap
 * posts the button's tag or checked to entry, and a tap on blank space posts "-1". The tint shadow
 * set in onLoad is cleared in destroy.
 */
package com.elleno.onetalk.view;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonColor;
import com.elleno.view.CoreFree;
import com.elleno.view.EasyTouchEvent;

/*
所需数据：
{entry: '-1',
 cancelColor: 0xff333333,
 cancelButton: '取消',
 okColor: 0xff000000,
 okButton: '确定',
 choiceType: 0, // ==0则单选，否则多选
 checked: 0, // 若单项，使用索引标识；多项则使用掩码标识
 choices: ['xxx', 'yyy']
}
*/
public class AuxiChoiceView implements AuxiPort, AuxiPost, CoreFree, View.OnTouchListener, View.OnClickListener
{
    private CoreModal core;
    /**
     * In single mode this is the chosen row index. In multi mode bit i means row i is checked.
     * Java masks int shift counts to 0–31, so only the first 32 rows have their own bit.
     */
    private int checked;
    private int choiceType;
    private EasyTouchEvent tap;
    /**
     * Target for core.post. When it is null, neither a dismissal nor a button press posts
     * anything.
     */
    private String entry;
    //--------------------------------------------------------------------------------------
    @Override
    public View onLoad(Object modal, int width, int height, JsonModal data)
    {
        core = new CoreModal(modal);
        entry = data.optString("entry");
        //
        CoreActivity main = core.getMain();
        View view = core.getScaledLayout(R.layout.view_choice_page);
        if (view instanceof AuxiLayout)
        {
            ((AuxiLayout)view).setAgency(this);
            // The tint is only set when the layout is an AuxiLayout, but destroy clears it either
            // way.
            core.getBase().setTintShadow(main.getResColor(R.color.alert_shadow));
        }
        tap = new EasyTouchEvent();
        view.setOnTouchListener(this);
        TextView tvc = (TextView) view.findViewById(R.id.choice_cancel);
        tvc.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(tvc, new ButtonColor());
        TextView tvo = (TextView) view.findViewById(R.id.choice_ok);
        tvo.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(tvo, new ButtonColor());
        int color;
        String button;
        //
        color = data.optInt("cancelColor");
        // 0 is read as "not given", so a fully transparent colour cannot be set through this key.
        if (color != 0)
            tvc.setTextColor(color);
        button = data.optString("cancelButton");
        if (button != null)
            tvc.setText(button);
        color = data.optInt("okColor");
        if (color != 0)
            tvo.setTextColor(color);
        button = data.optString("okButton");
        if (button != null)
            tvo.setText(button);
        choiceType = data.optInt("choiceType");
        checked = data.optInt("checked");
        //
        if (data.asModal("choices") != null)
        {   //生成候选子项
            // Inside this block, length and optString(i) are read as the choices list.
            int len = data.length();
            boolean[] checkedFlag = null;
            if (choiceType != 0)
            {   //转化多选标识
                checkedFlag = new boolean[len];
                for (int i = 0; i < checkedFlag.length; i++)
                    checkedFlag[i] = (checked & (1 << i)) != 0;
            }
            //生成首项以及其布局
            TextView mit = (TextView) view.findViewById(R.id.choice_item_text);
            mit.setText(data.optString(0));
            AppUtil.setBackgroundDrawable(mit, new ButtonColor());
            ImageView imv = (ImageView) view.findViewById(R.id.choice_item_icon);
            if (choiceType != 0)
            {   //多选
                imv.setImageResource(checkedFlag[0] ? R.drawable.check_on : R.drawable.check_off);
            }   else
            {   //单选
                // In single mode the first row only gets radio_on when it is the chosen one.
                // Otherwise it keeps the icon set in the layout.
                if (checked == 0)
                    imv.setImageResource(R.drawable.radio_on);
            }
            ViewGroup group = (ViewGroup) mit.getParent();
            // The Integer tag is what lets onClick tell choice rows apart from the ok and cancel
            // buttons.
            group.setTag(0);
            group.setOnClickListener(this);
            //生成其他子项
            if (len > 1)
            {
                // New rows and dividers are added to the same parent as the first row and reuse
                // its layout params.
                ViewGroup list = (ViewGroup) group.getParent();
                View mil = view.findViewById(R.id.choice_item_line);
                ViewGroup.LayoutParams wlp = group.getLayoutParams();
                ViewGroup.LayoutParams ilp = imv.getLayoutParams();
                ViewGroup.LayoutParams tlp = mit.getLayoutParams();
                ViewGroup.LayoutParams llp = mil.getLayoutParams();
                //
                int ipr = imv.getPaddingRight();
                int tpl = mit.getPaddingLeft();
                int tgr = mit.getGravity();
                int tcl = mit.getCurrentTextColor();
                float tsz = mit.getTextSize();
                Drawable ldr = mil.getBackground();
                //重计算行高度,使一页能显示
                if ((len + 1) * tlp.height > height)
                {   //缩小计算
                    int out = (len + 1) * tlp.height + tpl - height;
                    // Integer division, so the last few pixels of overflow can remain.
                    tlp.height -= out / len;
                }
                //生成
                for (int i = 1; i < len; i++)
                {
                    TextView clt = new TextView(main);
                    clt.setText(data.optString(i));
                    clt.setGravity(tgr);
                    clt.setTextColor(tcl);
                    clt.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsz);
                    clt.setPadding(tpl, 0, 0, 0);
                    AppUtil.setBackgroundDrawable(clt, new ButtonColor());
                    //
                    ImageView cli = new ImageView(main);
                    cli.setPadding(0, 0, ipr, 0);
                    if (choiceType != 0)
                    {   //多选
                        cli.setImageResource(checkedFlag[i] ? R.drawable.check_on : R.drawable.check_off);
                    }   else
                    {   //单选
                        cli.setImageResource(checked == i ? R.drawable.radio_on : R.drawable.radio_off);
                    }
                    //追加
                    FrameLayout wrap = new FrameLayout(main);
                    wrap.setTag(i);
                    // The text goes in before the icon because onClick reads the icon as child 1
                    // of the row.
                    wrap.addView(clt, tlp);
                    wrap.addView(cli, ilp);
                    wrap.setOnClickListener(this);
                    //追加
                    list.addView(wrap, wlp);
                    //分隔线
                    View cll = new View(main);
                    AppUtil.setBackgroundDrawable(cll, ldr);
                    // The list's children alternate row, divider, row, divider. onClick depends on
                    // this when it finds a row at index checked * 2.
                    list.addView(cll, llp);
                }
            }
            data.pop();
        }
        //
        return view;
    }

    @Override
    public void destroy()
    {
        // Resets the shadow so it does not remain after the dialog closes.
        core.getBase().setTintShadow(0);
    }

    @Override
    public void onMessage(View view, String data, String target)
    {
        // Lets the sender rename the ok or cancel button while the dialog is open.
        if ("ok".equals(target))
        {
            TextView tv = (TextView) view.findViewById(R.id.choice_ok);
            tv.setText(data);
        }   else if ("cancel".equals(target))
        {
            TextView tv = (TextView) view.findViewById(R.id.choice_cancel);
            tv.setText(data);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // Returning true consumes every touch on the background. Only a touch that EasyTouchEvent
        // reports as a tap closes the dialog.
        if (tap != null && tap.touchEvent(event))
        {   //空白处单击关闭，使用空回发
            // "-1" is the result posted for a dismissal.
            if (entry != null)
                core.post("-1", entry);
        }
        return true;
    }

    @Override
    public void onClick(View view)
    {
        Object t = view.getTag();
        if (t instanceof Integer)
        {   //视为点击了候选项，所点击的是容器，而非内容标签
            ViewGroup group = (ViewGroup) view;
            ImageView imv = (ImageView) group.getChildAt(1);
            int which = (Integer) t;
            if (choiceType != 0)
            {   //多选，切换该项的选中状态
                // True when the row's bit is currently clear, so it holds the new state after the
                // toggle.
                boolean isChecked = (checked & (1 << which)) == 0;
                if (isChecked)
                    checked |= (1 << which);
                else
                    checked &= ~(1 << which);
                imv.setImageResource(isChecked ? R.drawable.check_on : R.drawable.check_off);
            }   else
            {   //单选，切换选定项
                if (checked != which)
                {
                    ViewGroup list = (ViewGroup) group.getParent();
                    // Rows sit at even indices because each is followed by a divider. For example,
                    // checked = 2 reads child 4.
                    ViewGroup item = (ViewGroup) list.getChildAt(checked * 2);
                    // May be null when the initial checked is past the last row. In that case only
                    // the new row's icon changes.
                    if (item != null)
                        ((ImageView)item.getChildAt(1)).setImageResource(R.drawable.radio_off);
                    imv.setImageResource(R.drawable.radio_on);
                    checked = which;
                }
            }
        }   else if (entry != null)
            core.post(t != null ? t.toString() : String.valueOf(checked), entry);
    }
}
