/*
 * Renders a task-card chat message with a title, a body, an optional icon, a share button and a
 * nested RecyclerView of action buttons read from the message extras. The body is either plain
 * text or simplified HTML whose images Glide fetches. newInstance inflates the scaled layout, and
 * the private constructor wires the inner button list to a view pool passed in from outside.
 * Because holders are recycled, bind must run for each message and resets every view from the
 * ChatInfo. The selection check box and the button divider stay in fields across binds, so a later
 * bind reuses or replaces them; clicks go to the ChatContentAdapter.Callbacks given at creation.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.fix.chat.TaskCardButtonInfo;
import com.elleno.onetalk.fix.chat.TaskCardButtonsAdapter;
import com.elleno.util.JsonModal;

import java.util.Arrays;

/**
 * Desc：Task
 */
public class TaskCardViewHolder extends RecyclerView.ViewHolder {

    private TaskCardButtonsAdapter mButtonsAdapter;
    private final RecyclerView mRvButtons;
    private final FrameLayout mFlContent;
    private final TextView mTvTitle;
    private final TextView mTvContent;
    private final ImageView mIvShare;
    private final ImageView mIvIcon;
    private final ChatContentAdapter.Callbacks mCallbacks;

    private ImageView check;

    private RecyclerView.ItemDecoration mButtonsDivider;

    /**
     * Inflates item_chat_task_card through FixCoreView.getScaledLayout and hands on the pool, so
     * the button lists of cards built with the same pool can share recycled button views.
     */
    public static TaskCardViewHolder newInstance(ViewGroup viewGroup, RecyclerView.RecycledViewPool recycledViewPool, ChatContentAdapter.Callbacks callbacks) {
        View view = FixCoreView.getScaledLayout(viewGroup.getContext(), R.layout.item_chat_task_card, viewGroup);
        return new TaskCardViewHolder(view, recycledViewPool, callbacks);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private TaskCardViewHolder(View itemView, RecyclerView.RecycledViewPool recycledViewPool, ChatContentAdapter.Callbacks callbacks) {
        super(itemView);
        mCallbacks = callbacks;

        mTvTitle = itemView.findViewById(R.id.tv_title);
        mFlContent = itemView.findViewById(R.id.fl_content);
        mRvButtons = itemView.findViewById(R.id.rv_task_buttons);
        mTvContent = itemView.findViewById(R.id.tv_content);
        mIvShare = itemView.findViewById(R.id.iv_share);
        mIvIcon = itemView.findViewById(R.id.iv_icon);

        // With fixed size, adapter content changes don't resize the inner list. Turning nested
        // scrolling off keeps the button list from scrolling on its own inside the chat list.
        mRvButtons.setHasFixedSize(true);
        mRvButtons.setNestedScrollingEnabled(false);

        mButtonsAdapter = new TaskCardButtonsAdapter(callbacks);
        mRvButtons.setAdapter(mButtonsAdapter);
        mRvButtons.setRecycledViewPool(recycledViewPool);
    }

    /**
     * Html.ImageGetter has to return a Drawable at once, so this returns an empty
     * LevelListDrawable and fills it in later, when Glide delivers the bitmap.
     */
    private Html.ImageGetter mImageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            final LevelListDrawable drawable = new LevelListDrawable();
            Glide.with(mTvContent.getContext())
                    .load(source)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        // Scales the bitmap to the text width minus 20dp on each side and keeps
                        // its aspect ratio. Example: a 1080px screen with no padding and density 3
                        // gives 1080 - 120 = 960, so a 400x300 bitmap (ratio 0.75) gets bounds
                        // 960x720.
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            //设置图片距离左右两边的间距为20dp
                            double maxViewWidth = CoreActivity.SCREEN_WIDTH - mTvContent.getPaddingLeft() - mTvContent.getPaddingRight() - 20 * 2 * CoreActivity.DEVICE_DENSITY;
                            Drawable d = new BitmapDrawable(mTvContent.getResources(), resource);
                            // The image sits at level 1 and only shows once the level is switched
                            // to 1 below; until then nothing is drawn.
                            drawable.addLevel(1, 1, d);
                            double ration = resource.getHeight() / (double) resource.getWidth();
                            int height = (int) (ration * maxViewWidth);
                            int width = (int) maxViewWidth;
                            drawable.setBounds(0, 0, width, height);
                            drawable.setLevel(1);
                            // Setting the same text again makes the TextView lay out anew, so the
                            // new drawable bounds show.
                            mTvContent.setText(mTvContent.getText());
                        }
                    });
            return drawable;
        }
    };

    public void bind(CoreActivity main, final ChatInfo chatInfo, boolean isSelecting, boolean isSelected) {
        if (isSelecting) {
            check = itemView.findViewById(R.id.iv_check_box);
            if (check == null) {
                // The check box is inflated from its ViewStub the first time selecting mode is
                // bound. After that, the findViewById above finds it, so the click listener is
                // attached only once per holder.
                ViewStub viewStub = itemView.findViewById(R.id.vs_check_box);
                viewStub.inflate();
                check = itemView.findViewById(R.id.iv_check_box);
                check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A negative position (NO_POSITION) means the holder has no adapter
                        // position at the moment, so the click is dropped.
                        int pos = getAdapterPosition();
                        if (pos >= 0) {
                            mCallbacks.onSelectClick(pos);
                        }
                    }
                });
            }
            check.setVisibility(View.VISIBLE);
            check.setImageResource(isSelected ? R.drawable.check_on : R.drawable.check_off);
        } else {
            if (check != null) {
                check.setVisibility(View.GONE);
            }
        }

        final JsonModal extra = chatInfo.getExtras();
        mTvTitle.setText(chatInfo.getTitle());
        if (TextUtils.equals("h5", chatInfo.getFormat()) && chatInfo.getContent() != null) {
            //去除标题及空行
            String content = chatInfo.getContent().replaceAll("<[Hh][1-6]>", "");
            content = content.replaceAll("</[Hh][1-6]>", "<br>");
            if (content.endsWith("<br>")) {
                content = content.substring(0, content.length() - 4);
            }
            Spanned sp = Html.fromHtml(content, mImageGetter, null);
            mTvContent.setText((sp));
        } else {
            mTvContent.setText(chatInfo.getContent());
        }

        if (extra != null) {
            if (extra.asModal("btns") != null) {
                // When the btns value is a single object rather than a list, it is taken out and
                // put back under a newly pushed btns node. The length and toArray steps below then
                // handle it the same way as a list.
                if (extra.isObject()) {
                    Object value = extra.toGeneric();
                    extra.pop();
                    extra.push("btns", true);
                    extra.putNotCast(value);
                }
                if (extra.length() > 0) {
                    TaskCardButtonInfo[] buttons = (TaskCardButtonInfo[]) extra.toArray(TaskCardButtonInfo.class);
                    mButtonsAdapter.setCid(chatInfo.getCid());
                    mButtonsAdapter.setData(Arrays.asList(buttons));
                    mRvButtons.setVisibility(View.VISIBLE);
                    extra.pop();
                    // A layout value of 1 gives a vertical list with a matching divider; any other
                    // value gives the grid below.
                    int orientation = extra.optInt("layout");
                    if (mButtonsDivider != null) {
                        mRvButtons.removeItemDecoration(mButtonsDivider);
                    }
                    if (orientation == 1) {
                        mRvButtons.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
                        // The decoration from an earlier bind is removed above, so recycled
                        // holders keep only one.
                        mButtonsDivider = new ItemDividerDecoration(itemView.getContext(), 1);
                        mRvButtons.addItemDecoration(mButtonsDivider);
                    } else {
                        // The span count equals the number of buttons, so they all share one row;
                        // three buttons give three equal columns.
                        mRvButtons.setLayoutManager(new GridLayoutManager(itemView.getContext(), mButtonsAdapter.getItemCount()));
                        mButtonsDivider = new ItemDividerDecoration(itemView.getContext(), 0);
                        mRvButtons.addItemDecoration(mButtonsDivider);
                    }
                } else {
                    extra.pop();
                    mRvButtons.setVisibility(View.GONE);
                }
            } else {
                mRvButtons.setVisibility(View.GONE);
            }
            if (extra.optBoolean("share", true)) {
                mIvShare.setVisibility(View.VISIBLE);
            } else {
                mIvShare.setVisibility(View.GONE);
            }
            String icon = extra.optString("icon");
            if (!TextUtils.isEmpty(icon)) {
                mIvIcon.setVisibility(View.VISIBLE);
                String url;
                // Values starting with "http" are used as full URLs. Any other value is taken as a
                // path under the configured CDN base, so "icons/a.png" becomes the CDN URL plus
                // "/icons/a.png".
                if (icon.startsWith("http")) {
                    url = icon;
                } else {
                    CoreInfo info = (CoreInfo) main.getSetting();
                    url = info.getCdnUrl() + "/" + icon;
                }
                Glide.with(itemView.getContext())
                        .load(url)
                        .dontAnimate()
                        .into(mIvIcon);
            } else {
                mIvIcon.setVisibility(View.GONE);
            }
        } else {
            mRvButtons.setVisibility(View.GONE);
            mIvShare.setVisibility(View.VISIBLE);
            mIvIcon.setVisibility(View.GONE);
        }

        // Listeners are set again on every bind, so they capture this message's chatInfo and
        // extras rather than those of a message shown earlier.
        mFlContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without extras, a tap on the content does nothing. Otherwise the url value from
                // extras goes out with the message cid, with no check that it is non-empty.
                if (extra != null) {
                    mCallbacks.onUrlClick(chatInfo.getCid(), extra.optString("url"));
                }
            }
        });

        mIvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onShareTaskCard(chatInfo);
            }
        });

        BaseChatViewHolder.registerLongClickEvent(mFlContent, chatInfo, mCallbacks, isSelecting);
    }

}
