/*
 * Shows one department membership application and lets an administrator approve it after editing
 * its fields, or open a rejection page. The record is taken from the shared value "audit_info" at
 * load. When that value is absent, it is requested on the "loaded" message using the orgId and uid
 * from the page data, and the onLoadAuditInfo callback then calls initView. initView switches
 * between an editable pending layout and a read-only result layout, and can run again after an
 * approval or rejection. Attachment previews go through onPreviewStart and onPreviewEnd, and
 * search pages return their picks through shared values that onMessage reads.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.EasyClickableSpan;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.EventReflex;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.io.File;
import java.util.Locale;

/**
 * The page itself is the click listener, text watcher and request callback target, so every
 * handler works on the same view fields and record.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class AuxiDepAuditInfoPage implements AuxiPort, AuxiPost,
        View.OnClickListener, TextWatcher, InputFilter, TextView.OnEditorActionListener {

    private CoreModal modal;
    private CoreActivity main;
    private FixCoreView core;

    private String orgId;
    private String memberUid;
    /**
     * Null until a record arrives, either from the shared value in onLoad or from onLoadAuditInfo;
     * initView renders nothing while it is null.
     */
    private AuxiDepAuditTabView.AuditInfo mAuditInfo;

    /**
     * Set before the load request and before the approve request, and cleared in their callbacks,
     * so repeated "loaded" messages or agree taps send no second request while one is pending.
     */
    private boolean isLock;
    private ImageView mIvOrg;
    private TextView mTvOrgType;
    private TextView mTvGovArea;
    private EditText mEtName, mEtJob, mEtOrg;
    private ImageView mIvOrgType, mIvGovArea;

    /**
     * Id of an organization picked on the search page; it stays null until a pick arrives through
     * onMessage "searchOrg".
     */
    private String newOrgId;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        this.modal = new CoreModal(handle);
        this.main = modal.getMain();

        // When a record was shared, mAuditInfo is non-null, so the "loaded" branch of onMessage
        // skips the network load; orgId and memberUid are read only for the fallback load.
        mAuditInfo = (AuxiDepAuditTabView.AuditInfo) main.getShared("audit_info", true);
        if (mAuditInfo == null) {
            this.orgId = data.optString("orgId");
            this.memberUid = data.optString("uid");
        }
        this.core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_dep_audit_info_page);
        this.core.setAgency(this);
        this.core.setQuickGestureMode(1);
        this.core.toScroll();
        this.core.parent = this.modal.getWeb();

        // On the fallback path this renders nothing yet; onLoadAuditInfo calls initView again once
        // the record arrives.
        initView();
        return core;
    }

    /**
     * Fills the views from mAuditInfo and picks the layout by status. It is safe to call
     * repeatedly, because each call sets visibility, listeners and focusability explicitly for the
     * current status.
     */
    private void initView() {
        if (mAuditInfo != null) {
            core.findViewById(R.id.iv_avatar).setOnClickListener(this);
            core.findViewById(R.id.btn_reject).setOnClickListener(this);
            core.findViewById(R.id.btn_agree).setOnClickListener(this);

            ImageView ivAvatar = (ImageView) core.findViewById(R.id.iv_avatar);
            TextView tvStatus = (TextView) core.findViewById(R.id.tv_status);
            TextView tvHint = (TextView) core.findViewById(R.id.tv_hint);
            TextView tvTime = (TextView) core.findViewById(R.id.tv_time);
            mEtOrg = (EditText) core.findViewById(R.id.et_org);
            mIvOrg = (ImageView) core.findViewById(R.id.iv_org);
            mTvGovArea = (TextView) core.findViewById(R.id.tv_org_add);
            mIvGovArea = (ImageView) core.findViewById(R.id.iv_org_add);
            mTvOrgType = (TextView) core.findViewById(R.id.tv_org_type);
            mIvOrgType = (ImageView) core.findViewById(R.id.iv_org_type);
            mEtName = (EditText) core.findViewById(R.id.et_name);
            ImageView ivName = (ImageView) core.findViewById(R.id.iv_edit_name);
            mEtJob = (EditText) core.findViewById(R.id.et_job);
            ImageView ivJob = (ImageView) core.findViewById(R.id.iv_edit_job);
            mEtName.addTextChangedListener(this);
            mEtJob.addTextChangedListener(this);
            mEtOrg.addTextChangedListener(this);

            CoreInfo info = (CoreInfo) main.getSetting();
            // Compares the signed-in user with the applicant; an applicant viewing their own
            // pending request gets a waiting hint instead of the approve and reject controls.
            boolean isSelf = TextUtils.equals(info.getUid(), mAuditInfo.getUid());
            Glide.with(main).load(info.getUserCacheDir(mAuditInfo.getUid(), "head/h.png"))
                    .dontAnimate().error(R.drawable.avatar_round).placeholder(R.drawable.avatar_round).into(ivAvatar);
            tvStatus.setText(AuxiDepAuditTabView.getAuditStatus(mAuditInfo.getStatus()));
            // %< reuses the single time argument for each field, producing a year-month-day
            // hour:minute string in the default locale.
            tvTime.setText(String.format(Locale.getDefault(), "%tY-%<tm-%<td %<tH:%<tM", mAuditInfo.getCreateTime()));

            mEtName.setText(mAuditInfo.getName());
            mEtJob.setText(mAuditInfo.getJobTitle());
            mEtOrg.setText(mAuditInfo.getOrgName());

            // The org type is a 1-based index into ITEMS_TYPE; type 1 shows ITEMS_TYPE[0]. A value
            // above the array length shows the row with empty text, and 0 or less keeps the row
            // hidden.
            if (mAuditInfo.getOrgType() > 0) {
                if (mAuditInfo.getOrgType() <= AuxiDepEditPage.ITEMS_TYPE.length) {
                    mTvOrgType.setText(AuxiDepEditPage.ITEMS_TYPE[mAuditInfo.getOrgType() - 1]);
                }
                ((View) mTvOrgType.getParent()).setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(mAuditInfo.getGovArea())) {
                String area = mAuditInfo.getGovArea();
                if (area != null) {
                    // Strips one leading and one trailing slash for display, so "/A/B/" shows as
                    // "A/B"; the isEmpty check above guarantees charAt(0) has a character.
                    if (area.charAt(0) == '/') area = area.substring(1);
                    if (area.charAt(area.length() - 1) == '/') area = area.substring(0, area.length() - 1);
                }
                mTvGovArea.setText(area);
                ((View) mTvGovArea.getParent()).setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(mAuditInfo.getComment())) {
                core.findViewById(R.id.comment).setVisibility(View.VISIBLE);
                TextView tvComment = (TextView) core.findViewById(R.id.tv_comment);
                tvComment.setText(mAuditInfo.getComment());
            }

            if (!TextUtils.isEmpty(mAuditInfo.getLicFile())
                    || !TextUtils.isEmpty(mAuditInfo.getCertFile())) {
                // Queued only when at least one attachment key is set; onPreviewStart receives the
                // licence key first and the certificate key second, matching the parameter order
                // of onPreviewEnd.
                TaskDispatcher.push(new TaskSafeRef(this, "onPreviewStart",
                        new Class[]{String.class, String.class},
                        new Object[]{mAuditInfo.getLicFile(), mAuditInfo.getCertFile()},
                        "onPreviewEnd", new Class[]{String.class, String.class}));
            }

            // Status 1 is pending. Other statuses get the read-only layout, with 2 coloured as
            // agreed, every other value coloured as rejected, and 3 also showing the reason.
            if (mAuditInfo.getStatus() == 1) {
                if (isSelf) {
                    tvHint.setText("提交申请后，还需单位管理员审核资料\n一般需要1-2个工作日，请耐心等待");
                } else {
                    // Only in this branch do the edit icons and the org text field get click
                    // listeners, so the onClick cases for them can only fire while the request is
                    // pending and viewed by someone other than the applicant.
                    core.findViewById(R.id.btns).setVisibility(View.VISIBLE);
                    ivName.setVisibility(View.VISIBLE);
                    ivJob.setVisibility(View.VISIBLE);
                    mIvGovArea.setVisibility(View.VISIBLE);
                    mIvOrgType.setVisibility(View.VISIBLE);
                    mIvOrg.setVisibility(View.VISIBLE);
                    ivName.setOnClickListener(this);
                    ivJob.setOnClickListener(this);
                    mIvGovArea.setOnClickListener(this);
                    mIvOrgType.setOnClickListener(this);
                    mIvOrg.setOnClickListener(this);
                    mEtOrg.setOnClickListener(this);
                    mEtOrg.setEnabled(true);
                }
            } else {
                core.findViewById(R.id.btns).setVisibility(View.GONE);
                ivName.setVisibility(View.GONE);
                ivJob.setVisibility(View.GONE);
                mIvGovArea.setVisibility(View.GONE);
                mIvOrgType.setVisibility(View.GONE);
                mIvOrg.setVisibility(View.GONE);
                ivName.setOnClickListener(null);
                ivJob.setOnClickListener(null);
                mIvGovArea.setOnClickListener(null);
                mIvOrgType.setOnClickListener(null);
                mIvOrg.setOnClickListener(null);
                mEtName.setFocusable(false);
                mEtName.setFocusableInTouchMode(false);
                mEtOrg.setFocusable(false);
                mEtOrg.setFocusableInTouchMode(false);
                mEtOrg.setOnClickListener(null);
                mEtOrg.setEnabled(false);
                ivJob.setFocusable(false);
                ivJob.setFocusableInTouchMode(false);
                mIvGovArea.setFocusable(false);
                mIvGovArea.setFocusableInTouchMode(false);
                mIvOrgType.setFocusable(false);
                mIvOrgType.setFocusableInTouchMode(false);
                mIvOrg.setFocusable(false);
                mIvOrg.setFocusableInTouchMode(false);
                // Once decided, the hint line shows the audit time in the same format as the
                // creation time.
                tvHint.setText(String.format(Locale.getDefault(), "审核时间：%tY-%<tm-%<td %<tH:%<tM", mAuditInfo.getAuditTime()));
                tvStatus.setTextColor(ContextCompat.getColor(main, mAuditInfo.getStatus() == 2 ? R.color.audit_info_agreed : R.color.audit_info_rejected));
                if (mAuditInfo.getStatus() == 3) {
                    core.findViewById(R.id.reason).setVisibility(View.VISIBLE);
                    TextView tvReason = (TextView) core.findViewById(R.id.tv_reason);
                    // A reason containing URLs comes back as a Spannable with clickable spans, and
                    // LinkMovementMethod is what makes those spans respond to taps; plain text
                    // keeps the default movement method.
                    CharSequence reasonText = findAnchor(mAuditInfo.getReason());
                    tvReason.setText(reasonText);
                    if (reasonText instanceof Spannable) {
                        tvReason.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            }
        }
    }

    private int[] findAnchor(String text, int dot) {
        int[] range = new int[]{dot - 1, dot + 3};
        for (; range[0] >= 0 && text.charAt(range[0]) <= 255 && text.charAt(range[0]) != ' '; range[0]--)
            ;
        // The left scan ends one past the first stopping character, or at -1 when it ran off the
        // start, so both cases are brought back to the first link character.
        if (range[0] < 0) range[0] = 0;
        else range[0]++;

        for (; range[1] < text.length() && text.charAt(range[1]) <= 255 && text.charAt(range[1]) != ' '; range[1]++)
            ;
        return range;
    }

    /**
     * Returns null for null input and the same string when it has no "://"; otherwise it returns a
     * SpannableString with one EasyClickableSpan over each URL range.
     */
    private CharSequence findAnchor(String s) {
        CharSequence sequence = s;
        if (s != null) {
            int dot = s.indexOf("://");
            if(dot != -1) {
                SpannableString spannable = new SpannableString(s);
                int[] range;
                do {
                    range = findAnchor(s, dot);
                    spannable.setSpan(new EasyClickableSpan(s.substring(range[0], range[1])),
                            range[0], range[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // A URL that reaches the end of the text leaves nothing more to search, and
                    // indexOf would find nothing there anyway.
                    if (range[1] >= s.length()) break;
                    else {
                        // Searching resumes after the current range, so a "://" inside a link
                        // already spanned is never matched again and spans never overlap.
                        dot = s.indexOf("://", range[1]);
                    }
                } while (dot != -1);
                sequence = spannable;
            }
        }
        return sequence;
    }

    @Override
    public void onClick(View v) {
        // Except for the avatar and the reject and agree buttons, these cases are reached only
        // through listeners set in initView or onPreviewEnd.
        switch (v.getId()) {
            case R.id.iv_avatar: { // 头像
                FixUtil.openPerson(this.modal.getWeb(), mAuditInfo.getUid(), true, false);
                break;
            }
            case R.id.btn_reject: { // 拒绝
                JsonModal rejectData = new JsonModal(false);
                rejectData.put("entry", "reject");
                // The reject page reads the record from this shared value, and onMessage "reject"
                // reads it back into mAuditInfo afterwards.
                main.setShared("audit_info", mAuditInfo);
                FixUtil.openPage(this.modal.getWeb(), AuxiDepAuditRejectPage.class, "拒绝意见", rejectData);
                break;
            }
            case R.id.btn_agree: { // 同意
                // Approval sends status 2 together with the edited fields; onAudit receives the
                // result and releases the lock.
                if (!isLock) {
                    isLock = true;
                    JsonModal jsonModal = new JsonModal(false);
                    jsonModal.put("orgId", mAuditInfo.getOrgId());
                    jsonModal.put("memberUid", mAuditInfo.getUid());

                    // A new org id is sent only when a search pick differs from the record's own
                    // org, so re-picking the same organization changes nothing.
                    if (newOrgId != null) // 重新选中了单位
                        if (!newOrgId.equals(mAuditInfo.getOrgId()))
                            jsonModal.put("newOrgId", newOrgId);

                    // getOrgType gives 0 when the shown text matches no item, for example when the
                    // type row was never filled.
                    jsonModal.put("orgType", getOrgType(mTvOrgType.getText().toString()));
                    // An empty field falls back to the value in the original record, so clearing a
                    // field never sends an empty value.
                    // The displayed area has its leading '/' stripped, so it is put back as in openSearchAd.
                    jsonModal.put("govArea", mTvGovArea.getText().toString().length() > 0 ? "/" + mTvGovArea.getText().toString() : mAuditInfo.getGovArea());
                    jsonModal.put("name", mEtName.length() > 0 ? mEtName.getText().toString() : mAuditInfo.getName());
                    jsonModal.put("jobTitle", mEtJob.length() > 0 ? mEtJob.getText().toString() : mAuditInfo.getJobTitle());
                    jsonModal.put("orgTitle", mEtOrg.length() > 0 ? mEtOrg.getText().toString() : mAuditInfo.getOrgName());
                    jsonModal.put("status", 2);
                    AjwxUtil.runAjwxTask(main, "onAudit@user.audit", jsonModal, this);
                }
                break;
            }
            case R.id.iv_org_type: {
                // 类型选择
                selectType(v);
                break;
            }
            // Tapping the org field only gives it focus and the keyboard; the search page itself
            // is opened from the org icon.
            case R.id.et_org: {
                // 点击搜索新单位
                mEtOrg.setFocusable(true);
                mEtOrg.setFocusableInTouchMode(true);
                mEtOrg.setSelection(mEtOrg.length());
                mEtOrg.requestFocus();
                // 打开键盘
                InputMethodManager imm = (InputMethodManager) this.modal.getMain().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEtOrg, InputMethodManager.SHOW_FORCED);
                break;
            }
            case R.id.iv_org: {
                // 搜索新单位
                openSearchOrg();
                break;
            }
            case R.id.iv_add: { // 图片
                // The certificate opens first here, while the iv_img case opens the licence first,
                // matching which preview image was tapped.
                FixUtil.openImage(core, new String[]{mAuditInfo.getCertFile(), mAuditInfo.getLicFile()}, 0, null);
                break;
            }
            case R.id.iv_org_add: {
                // 搜索行政区域
                openSearchAd();
                break;
            }
            case R.id.iv_edit_name: {
                // 编辑真实姓名
                mEtName.setFocusable(true);
                mEtName.setFocusableInTouchMode(true);
                mEtName.setSelection(mEtName.length());
                mEtName.requestFocus();
                // 打开键盘
                InputMethodManager imm = (InputMethodManager) this.modal.getMain().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEtName, InputMethodManager.SHOW_FORCED);
                break;
            }
            case R.id.iv_edit_job: {
                // 编辑真实职务
                mEtJob.setFocusable(true);
                mEtJob.setFocusableInTouchMode(true);
                mEtJob.setSelection(mEtJob.length());
                mEtJob.requestFocus();
                // 打开键盘
                InputMethodManager imm = (InputMethodManager) this.modal.getMain().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEtJob, InputMethodManager.SHOW_FORCED);
                break;
            }
            case R.id.iv_img: { // 预览大图
                FixUtil.openImage(core, new String[]{mAuditInfo.getLicFile(), mAuditInfo.getCertFile()}, 0, null);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only shows a toast; creating a new organization from this page is not offered.
     */
    private void initNewOrgView(View v) {
        CommonUtil.toast("暂未开放!");
    }

    /* 搜索行政区域 */
    private void openSearchAd() {
        // The current area is sent back with its leading slash restored, because initView stripped
        // it for display.
        JsonModal data = new JsonModal(false);
        data.put("entry", "searchAd");
        String ad = mTvGovArea.getText().toString();
        if (ad.length() > 0) {
            data.put("ad", "/" + ad);
        }
        FixUtil.openFadePage(this.modal.getWeb(), AuxiSearchAdPage.class, (Class<?>) null,
                "选择行政区域", data);
    }

    /* 选择单位类型 */
    private void selectType(View v) {
        // Builds a list dialog of ITEMS_TYPE; EventReflex routes the item tap to onSelectType by
        // the name given here.
        AssistUtil.buildDialog(main)
                .setItems(AuxiDepEditPage.ITEMS_TYPE, new EventReflex(this, "onSelectType"))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * which is the 0-based item position, so it indexes ITEMS_TYPE directly; getOrgType later
     * turns the chosen text back into a 1-based type.
     */
    public void onSelectType(DialogInterface dialog, int which) {
        mTvOrgType.setText(AuxiDepEditPage.ITEMS_TYPE[which]);
    }

    /*  根据字符序列获取单位类型 */
    private int getOrgType(String typeName) {
        // Reverse of the initView mapping: text equal to ITEMS_TYPE[i] gives i + 1, and text
        // matching no item gives 0.
        for (int i = 0; i < AuxiDepEditPage.ITEMS_TYPE.length; i++) {
            if (AuxiDepEditPage.ITEMS_TYPE[i].equals(typeName)) {
                return i + 1;
            }
        }
        return 0;
    }

    /* 单位搜索*/
    private void openSearchOrg() {
        // Before the search page opens, the current org is shared under "org" with the original
        // org id, or the picked id once one exists, and the text now in the field.
        JsonModal data = new JsonModal(false);
        data.put("entry", "searchOrg");

        if (mAuditInfo != null) {
            AuxiDepEditPage.DepInfo depInfo = new AuxiDepEditPage.DepInfo(mAuditInfo.getOrgId(), mEtOrg.getText().toString());
            if (newOrgId != null) {
                depInfo.setId(newOrgId);
                depInfo.setTitle(mEtOrg.getText().toString());
            }
            main.setShared("org", depInfo);
        }


        // The title bar settings are passed separately from the page data and give the search
        // field its hint text.
        JsonModal title = new JsonModal(false);
        title.put("key", "AuxiTitleBarT9");
        title.put("entry", "search");
        title.put("text", "搜索单位（至少2个关键字）");
        FixUtil.openCustomFadePage(this.modal.getWeb(), AuxiSearchOrgPage.class, null,
                title, data);
    }

    /* 实体类回调 */
    public void onLoadAuditInfo(Object response) {
        if (response instanceof JsonModal) {
            JsonModal result = (JsonModal) response;
            mAuditInfo = result.toClass(AuxiDepAuditTabView.AuditInfo.class);
            if (mAuditInfo != null) {
                initView();
                isLock = false;
                return;
            }
        }

        CommonUtil.toast("网络好像有问题，请稍后再试");
        isLock = false;
    }

    /* 审核结果回调 */
    public void onAudit(Object response) {
        if (response != null) {
            int code = (int) response;
            if (code == 0) { // 操作成功
                CommonUtil.toast("操作成功");
                // On success the local record takes the edited values and status 2 with the
                // current time, so initView redraws the page in the read-only agreed state without
                // reloading.
                mAuditInfo.setOrgName(mEtOrg.getText().toString().trim());
                mAuditInfo.setGovArea(mTvGovArea.getText().toString().trim());
                mAuditInfo.setName(mEtName.getText().toString().trim());
                mAuditInfo.setJobTitle(mEtJob.getText().toString().trim());
                mAuditInfo.setStatus(2);
                mAuditInfo.setAuditTime(System.currentTimeMillis());
                initView();
            } else { // 操作失败
                CommonUtil.toast("操作失败");
            }
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
        isLock = false;
    }

    /**
     * For each non-null key it tries, in order, the small cached file, the full cached file, a
     * small download and a full download, and keeps the first path found. A slot stays null when
     * all four fail. The whole result becomes null if the activity is finishing after either
     * lookup.
     */
    public Object onPreviewStart(String lic, String cert) {
        String[] ret = new String[2];
        if (lic != null) {
            File licFile = new File(CdnUploadTask.getCachePathSmall(main, lic));
            if (licFile.exists()) {
                ret[0] = licFile.getAbsolutePath();
            } else {
                File licCacheFile = new File(CdnUploadTask.getCachePath(main, lic));
                if (licCacheFile.exists()) {
                    ret[0] = licCacheFile.getAbsolutePath();
                } else {
                    File licSmallFile = CdnDownloadTask.downloadSmall(main, lic);
                    if (licSmallFile != null) {
                        ret[0] = licSmallFile.getAbsolutePath();
                    } else {
                        File licNormalFile = CdnDownloadTask.download(main, lic);
                        if (licNormalFile != null) {
                            ret[0] = licNormalFile.getAbsolutePath();
                        }
                    }
                }
            }

            if (main.isFinishing()) return null;
        }
        if (cert != null) {
            File certFile = new File(CdnUploadTask.getCachePathSmall(main, cert));
            if (certFile.exists()) {
                ret[1] = certFile.getAbsolutePath();
            } else {
                File certCacheFile = new File(CdnUploadTask.getCachePath(main, cert));
                if (certCacheFile.exists()) {
                    ret[1] = certCacheFile.getAbsolutePath();
                } else {
                    File certSmallFile = CdnDownloadTask.downloadSmall(main, cert);
                    if (certSmallFile != null) {
                        ret[1] = certSmallFile.getAbsolutePath();
                    } else {
                        File certNormalFile = CdnDownloadTask.download(main, cert);
                        if (certNormalFile != null) {
                            ret[1] = certNormalFile.getAbsolutePath();
                        }
                    }
                }
            }

            if (main.isFinishing()) return null;
        }

        return ret;
    }

    /**
     * The licence preview inflates vs_new_org and the certificate preview inflates vs_more, each
     * wiring its image to onClick and loading the resolved path with Glide.
     */
    public void onPreviewEnd(String lic, String cert) {
        if (lic != null) {
            ViewStub vs = (ViewStub) core.findViewById(R.id.vs_new_org);
            // After inflation a ViewStub is replaced in the layout, so this lookup returns null
            // when initView runs again; the method then returns before the certificate part as
            // well.
            if (vs == null) return;
            vs.inflate();
            vs.setVisibility(View.VISIBLE);
            ImageView iv = (ImageView) core.findViewById(R.id.iv_img);
            iv.setOnClickListener(this);
            Glide.with(main).load(lic).dontAnimate().into(iv);
        }
        if (cert != null) {
            // 单位申请其他材料附件
            ViewStub vs = (ViewStub) core.findViewById(R.id.vs_more);
            // Same guard as for the licence stub, but here a missing stub only skips the
            // certificate preview.
            if (vs != null) {
                vs.inflate();
                vs.setVisibility(View.VISIBLE);
                ImageView iv = (ImageView) core.findViewById(R.id.iv_add);
                iv.setOnClickListener(this);
                Glide.with(main).load(cert).dontAnimate().into(iv);
            }
        }
    }

    /**
     * Handles signals sent back to this page: the first load, the return from the reject page, and
     * results from the org and area search pages.
     */
    @Override
    public void onMessage(View view, String data, String target) {
        if (TextUtils.equals(target, "loaded")) {
            if (!isLock && mAuditInfo == null) {
                isLock = true;
                JsonModal jsonModal = new JsonModal(false);
                jsonModal.put("orgId", orgId);
                jsonModal.put("memberUid", memberUid);
                AjwxUtil.runAjwxTask(main, "onLoadAuditInfo@user.auditInfo", jsonModal, this);
            }
        } else if (TextUtils.equals(target, "reject")) { // 拒绝成功
            mAuditInfo = (AuxiDepAuditTabView.AuditInfo) main.getShared("audit_info", true);
            initView();
        } else if (TextUtils.equals(target, "searchOrg")) { // 单位搜索
            // A pick replaces the shown org name and records its id in newOrgId, which the agree
            // request sends when it differs from the record's org.
            AuxiDepEditPage.DepInfo depInfo = (AuxiDepEditPage.DepInfo) main.getShared("org", true);
            if (depInfo != null) {
                mEtOrg.setText(depInfo.getTitle());
                newOrgId = depInfo.getId();
            }
        } else if (TextUtils.equals(target, "createOrg")) { // 点击创建单位
            createOrg();
        } else if (TextUtils.equals(target, "searchAd")) {
            AuxiDepEditPage.DepInfo depInfo = (AuxiDepEditPage.DepInfo) main.getShared("ad", true);
            if (depInfo != null) {
                // The returned area id starts with a slash, so its first character is dropped to
                // match the form shown by initView.
                mTvGovArea.setText(depInfo.getId().substring(1));
            }
        }
    }

    /* 创建新单位 */
    private void createOrg() {
        // Reached from onMessage "createOrg" and ends in the same toast as initNewOrgView.
        initNewOrgView(mIvOrg);
    }

    /**
     * Registered on the three edit fields in initView, but all three watcher methods have empty
     * bodies.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Returning null tells the input framework to keep the typed text unchanged.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return null;
    }

    /**
     * Returning false leaves the editor action to the default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }
}
