/*
 * Builds a report form for a live session or meeting: a three-column grid of fixed reasons, an
 * optional description, up to MAX_COUNT screenshot tiles and a pinned submit button. Choosing
 * screenshots opens a picker page, then each chosen file is uploaded in turn through
 * TaskDispatcher. onUploadStart does the hash check and the upload, and onUploadEnd adds the tile,
 * records its cid and returns the next arguments while paths remain. Submitting sends the selected
 * reason, the description and the collected cids through onAdviceStart and onAdviceEnd. isLock is
 * shared by uploading and submitting, so neither can start while the other runs.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.CdnInfo;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;
import com.elleno.onetalk.fix.SquareImageView;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.PressTextView;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class AuxiLiveReportView implements AuxiPort, BaseQuickAdapter.OnItemChildClickListener,
        View.OnClickListener, View.OnKeyListener {
    /**
     * onClick maps ReportAdapter's selected position back into this list, so the order here
     * decides which text is submitted as the title.
     */
    private static final List<String> REPORT_REASONS = new ArrayList<String>() {
        {
            add("抽烟/喝酒");
            add("色情内容");
            add("违法犯罪");
            add("未成年相关");
            add("危险行为");
            add("低俗恶搞");
            add("录像/盗播");
            add("侮辱谩骂");
            add("其他");
        }
    };
    private static final int ID_UPLOAD = 257;
    private static final int ID_SUBMIT = 258;
    /**
     * Caps the number of screenshots; it also sizes cids and sets the max passed to the picker.
     */
    private static final int MAX_COUNT = 3;
    private CoreModal modal;
    private CoreActivity main;
    private LiveUtil mLive;
    private ReportAdapter mAdapter;
    private EditText etDes;
    private ReportImageAdapter imageAdapter;
    private boolean isLock;
    /**
     * cid of each uploaded screenshot, indexed by tile position. It is filled in onUploadEnd and
     * sent as attachs; slots with no uploaded screenshot stay null.
     */
    private String[] cids = new String[MAX_COUNT];


    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        mLive = (LiveUtil) modal.getFix().getTag();

        int horizontalSpace = main.getResDimensionPixelSize(R.dimen.chat_default_margin);
        int verticalSpace = main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical);
        int iconSize = main.getResDimensionPixelSize(R.dimen.cam_icon_size_b);

        int btnVerticalSpace = main.getResDimensionPixelSize(R.dimen.page_button_margin_vertical);
        int btnHorizontalSpace = main.getResDimensionPixelSize(R.dimen.page_content_margin_horizontal);

        //创建基本界面
        AuxiLayout view = new AuxiLayout(main);
        ScrollView mScrollView = new ScrollView(view.getContext());

        LinearLayout linear = new LinearLayout(mScrollView.getContext());
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setPadding(0, horizontalSpace, 0, horizontalSpace);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = horizontalSpace;
        textParams.bottomMargin = horizontalSpace;
        TextView tvReason = new TextView(linear.getContext());
        tvReason.setText("选择举报原因");
        tvReason.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        linear.addView(tvReason, textParams);
        RecyclerView rv = new RecyclerView(linear.getContext());
        // Spacing and span count of 3 match the three-column GridLayoutManager on the next line.
        rv.addItemDecoration(new GridSpacesItemDecoration(modal.getFix().getScaledSize(10), 3, true));
        rv.setLayoutManager(new GridLayoutManager(main, 3));
        mAdapter = new ReportAdapter(REPORT_REASONS);
        rv.setAdapter(mAdapter);
        linear.addView(rv);


        TextView tvDes = new TextView(linear.getContext());
        tvDes.setText("举报描述（选填）");
        tvDes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        linear.addView(tvDes, textParams);
        etDes = new EditText(linear.getContext());
        etDes.setBackgroundResource(R.drawable.chat_input_bg);
        etDes.setLines(5);
        etDes.setGravity(Gravity.TOP);
        // The hint says meeting when either mLive.isMeeting() or the session's liveMeeting flag is
        // true, and live otherwise; the label below uses the same test.
        etDes.setHint(String.format("请描述具体违规情况，提交发生违规时的%s截图", (mLive.isMeeting() || mLive.getSession()
                .optBoolean("liveMeeting")) ? "会议" : "直播"));
        etDes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        etDes.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etDes.setOnKeyListener(this);
        linear.addView(etDes);


        TextView tvUploadPic = new TextView(linear.getContext());
        tvUploadPic.setText(String.format("上传%s截图（选填）", (mLive.isMeeting() || mLive.getSession()
                .optBoolean("liveMeeting")) ? "会议" : "直播"));
        tvUploadPic.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        linear.addView(tvUploadPic, textParams);
        RecyclerView recyclerView = new RecyclerView(linear.getContext());
        recyclerView.setHasFixedSize(true);
        // With nested scrolling off, the outer ScrollView handles vertical drags instead of this
        // grid.
        recyclerView.setNestedScrollingEnabled(false);
        // Column count is the screen width divided by the tile size, rounded; for example a width
        // of 1080 and a tile size of 200 give 5.4, so 5 columns.
        int maxCount = Math.round((float) main.getScreenWidth() / iconSize);
        recyclerView.setLayoutManager(new GridLayoutManager(main, maxCount));
        recyclerView.addItemDecoration(new GridSpacesItemDecoration(modal.getFix().getScaledSize(16), maxCount, true));
        imageAdapter = new ReportImageAdapter(R.layout.item_cloud_image);
        imageAdapter.setImgSize(iconSize);
        // The null item is the add tile. It stays last until uploads fill MAX_COUNT slots, and
        // then onUploadEnd replaces it.
        imageAdapter.addData((String) null);
        imageAdapter.setOnItemChildClickListener(this);
        recyclerView.setAdapter(imageAdapter);
        // The grid is given a height of one tile.
        linear.addView(recyclerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, iconSize));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = verticalSpace;
        params.rightMargin = verticalSpace;
        mScrollView.addView(linear, params);

        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The bottom margin keeps the scroll area clear of the submit button, which is 40 scaled
        // pixels high and pinned to the bottom below.
        scrollParams.bottomMargin = modal.getFix().getScaledSize(60);
        view.addView(mScrollView, scrollParams);

        PressTextView tvSubmit = new PressTextView(view.getContext());
        tvSubmit.setId(ID_SUBMIT);
        tvSubmit.setText("提交");
        tvSubmit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvSubmit.setTextColor(ContextCompat.getColor(main, com.elleno.imageeditor.R.color.image_color_white));
        tvSubmit.setBackgroundResource(R.drawable.round_button_bg);
        tvSubmit.setGravity(Gravity.CENTER);
        tvSubmit.setOnClickListener(this);
        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, modal.getFix().getScaledSize(40), Gravity.BOTTOM);
        btnParams.leftMargin = btnVerticalSpace;
        btnParams.rightMargin = btnVerticalSpace;
        btnParams.bottomMargin = btnHorizontalSpace;
        view.addView(tvSubmit, btnParams);

        view.setAgency(this);
        return view;
    }


    private static class ReportAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

        /**
         * -1 means no reason is chosen; onClick refuses to submit in that state.
         */
        private int selected = -1;

        public ReportAdapter(@Nullable List<String> data) {
            super(R.layout.item_topic_selected, data);
        }

        public void setSelected(int selected) {
            this.selected = selected;
        }

        public int getSelected() {
            return selected;
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {

            // The selected row gets white text and the selected background; the delete icon from
            // the shared item layout is always hidden here.
            helper.setText(R.id.tv_title, item)
                    .setTextColor(R.id.tv_title, AppUtil.getResColor(helper.itemView.getContext(), selected == helper.getAdapterPosition() ?
                            com.elleno.imageeditor.R.color.image_color_white : R.color.top_tip_text))
                    .setGone(R.id.iv_delete, false);
            helper.itemView.setBackgroundResource(selected == helper.getAdapterPosition() ?
                    R.drawable.news_tag_selected : R.drawable.chat_hint_bg);
            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens, not at bind time, so it stays
                    // correct if rows have shifted since binding.
                    selectItem(helper.getAdapterPosition());
                }
            });
        }

        public void selectItem(int position) {
            // Re-tapping the current choice does nothing. Otherwise both the old and the new rows
            // are rebound so only one stays highlighted.
            if (position != selected) {
                int oldSelect = selected;
                selected = position;
                notifyItemChanged(oldSelect);
                notifyItemChanged(position);
            }
        }
    }

    private static class ReportImageAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

        private int imgSize;

        public ReportImageAdapter(int layoutResId) {
            super(layoutResId);
        }

        public void setImgSize(int imgSize) {
            this.imgSize = imgSize;
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            // Each tile is forced to imgSize so it matches the row height that onLoad gives the
            // grid.
            SquareImageView imageView = (SquareImageView) helper.getView(R.id.iv_img);
            //重设大小
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = imgSize;
            layoutParams.height = imgSize;
            imageView.setLayoutParams(layoutParams);

            if (item != null) {
                // Both kinds of tile register iv_img as a child click target; onItemChildClick
                // opens the picker only for the null add tile.
                helper.setImageBitmap(R.id.iv_img, BitmapFactory.decodeFile(item))
                        .addOnClickListener(R.id.iv_img);
            } else {
                helper.setImageResource(R.id.iv_img, R.drawable.chat_detail_add)
                        .addOnClickListener(R.id.iv_img);
            }
        }
    }


    /**
     * Runs as the background half of the upload task and handles one file, paths[index]. On
     * success it returns index + 1 so onUploadEnd knows which file comes next.
     */
    public Object onUploadStart(String[] filePaths, int index) {
        //读取文件，得到文件SHA
        File file = new File(filePaths[index]);
        String sha = AssistUtil.toSHA1(file);
        if (sha == null) {
            // -1 in the index slot tells onUploadEnd the upload failed.
            return new Object[]{filePaths, -1, null};
        }

        //先测试文件是否已存在
        JsonModal modal = main.getMainHttp().reqModal("cdn", new String[]{"digest", sha.toUpperCase()}, null);
        if (modal == null) {
            //文件不存在，上传文件
            modal = main.getMainHttp().reqModal("cdn", new String[]{"digest", sha.toUpperCase()},
                    new NetReqBody("POST", file,
                            URLConnection.guessContentTypeFromName(file.getName())));
        }

        if (main == null) {
            return null;
        } else if (modal == null || !(modal instanceof JsonModal)) {
            return new Object[]{filePaths, -1, modal};
        } else {
            return new Object[]{filePaths, index + 1, modal};
        }
    }

    public Object onUploadEnd(String[] filePaths, int index, Object info) {
        // On failure the lock is released and null is returned, so no further arguments are passed
        // on for the rest of the chosen files.
        if (index == -1) {
            CommonUtil.toast(R.string.uploading_error);
            isLock = false;
        } else {
            JsonModal modal = (JsonModal) info;
            CdnInfo result = modal.toClass(CdnInfo.class);
            // slot of the new image, after the images uploaded earlier
            cids[imageAdapter.getItemCount() - 1] = result.getCid();

            int count = imageAdapter.getItemCount();
            int position = count - 1;
            // Below the cap the file is inserted before the add tile. At the cap the add tile
            // itself is replaced: with [p1, p2, null] the count is 3, so slot 2 becomes p3 and no
            // add tile remains.
            if (count < MAX_COUNT) {
                imageAdapter.addData(position, filePaths[index - 1]);
            } else {
                // The file just uploaded is filePaths[index - 1], because onUploadStart returned
                // the already advanced index.
                imageAdapter.getData().set(position, filePaths[index - 1]);
                imageAdapter.notifyItemChanged(position);
            }

            // While paths remain, the returned array carries the next index back into the upload
            // chain; after the last one the lock is released.
            if (index < filePaths.length) {
                CommonUtil.toast(main.getString(R.string.uploading_multi, index, filePaths.length - 1));
                return new Object[]{filePaths, index};
            } else {
                CommonUtil.toast("上传成功");
                isLock = false;
            }
        }
        return null;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        //选择图片
        if (adapter instanceof ReportImageAdapter) {
            // Only the add tile opens the picker, and only while no upload or submission holds the
            // lock.
            if (adapter.getItem(position) == null && !isLock) {
                //上传图片
                JsonModal extra = new JsonModal(false);
                // Remaining free slots: with only the add tile the count is 1, giving 3 - 1 + 1 =
                // 3; with one image and the add tile it gives 2.
                extra.put("max", MAX_COUNT - imageAdapter.getItemCount() + 1);
                AuxiTaskPage.open(main.baseLayout.getWebParent(), 2,
                        extra, new AjwxTask() {
                            @Override
                            public void run() {
                            }

                            @Override
                            public void post(Object result) {
                                if (result != null) {
                                    // The picker returns the chosen paths as one tab-separated
                                    // string.
                                    String[] paths = String.valueOf(result).split("\t");
                                    //上传文件
                                    isLock = true;
                                    // The lock is set here, so the submit button and the add tile
                                    // are rejected while uploads are running.
                                    TaskDispatcher.push(new TaskSafeRef(AuxiLiveReportView.this, "onUploadStart",
                                            new Class[]{String[].class, int.class}, new Object[]{paths, 0}, "onUploadEnd",
                                            new Class[]{String[].class, int.class, Object.class}));

                                    // The first progress toast is shown here, because onUploadEnd
                                    // only reports the files after the first.
                                    CommonUtil.toast(main.getString(R.string.uploading_multi, 1, paths.length - 1));
                                }
                            }
                        });
            }
        }
    }

    //提交举报
    public Object onAdviceStart(String report) {

        // The reason text goes in as title and the description only when it is non-empty, while
        // attachs always carries the full cids array.
        JsonModal textModal = new JsonModal(false);
        textModal.put("subjectType", 6);
        textModal.put("subject", LiveUtil.getEid());
        textModal.put("category", "complaint");
        textModal.put("title", report);
        String content = etDes.getText().toString();
        if (!TextUtils.isEmpty(content)) {
            textModal.put("description", content);
        }
        textModal.put("attachs", cids);
        // The result code is wrapped in a one-element array to match onAdviceEnd's single int
        // parameter.
        int code = main.getMainHttp().reqCode("cust.advice", LangUtil.toParams(textModal.toGeneric()),
                new NetReqParam("POST", null), NetClient.AUXI_TEXT);
        return new Object[]{code};
    }

    //提交举报
    public void onAdviceEnd(int code) {
        // The lock is released whatever the result; only code 0 counts as success and leaves the
        // page through liveBack.
        isLock = false;
        if (code == 0) {
            modal.post(null, "liveBack");
            CommonUtil.toast("举报成功");
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ID_SUBMIT:
                int selected = mAdapter.getSelected();
                // Without a chosen reason nothing is sent and the lock is not touched; the
                // keyboard is still hidden below.
                if (selected == -1) {
                    CommonUtil.toast("请选择举报原因");
                } else {
                    // A repeated tap, or a tap during an upload, is dropped while the lock is
                    // held.
                    if (isLock) return;
                    isLock = true;
                    TaskDispatcher.push(new TaskSafeRef(this, "onAdviceStart", new Class[]{String.class},
                            new Object[]{REPORT_REASONS.get(selected)}, "onAdviceEnd", new Class[]{int.class}));
                }
                InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back on the description field moves focus from the field to the fix view, and returning
        // true consumes the key. Any other key is left to normal handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            v.clearFocus();
            modal.getFix().requestFocus();
            return true;
        }
        return false;
    }
}
