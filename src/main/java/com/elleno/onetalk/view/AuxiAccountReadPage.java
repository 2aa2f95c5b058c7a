/*
 * Shows the user's bound phone accounts in a list, where tapping a row asks to toggle its
 * work-number flag and the swipe menu's delete button asks to unbind it. onLoad inflates the page
 * and sets up the list. A later "loaded" message triggers loadInfo, and onLoadInfo fills the
 * adapter from the reply. Taps in onItemChildClick send one request at a time, guarded by mLock,
 * and record the row in mPosition. onChange and onUnbind clear the lock and apply their reply to
 * that stored row, while the footer hint is kept only while more than one account is listed.
 */
package com.elleno.onetalk.view;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.EasySwipeMenuLayout;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.List;

@SuppressWarnings("unused")
public class AuxiAccountReadPage implements AuxiPort, AuxiPost, BaseQuickAdapter.OnItemChildClickListener {
    /**
     * Reply codes read by onChange: 0 flips the row locally, 1 and 2 each get their own toast, and
     * any other value is shown as a network problem.
     */
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_INVALID = 1;
    private static final int CODE_NOT_BELONG = 2;
    private CoreModal modal;
    private CoreActivity main;
    private FixCoreView core;
    /**
     * True while a change or unbind request is pending; taps are ignored until the matching reply
     * handler clears it, so mPosition cannot be overwritten mid-request.
     */
    private boolean mLock;
    private Object userPhone;
    private TextView mTipsTv;
    private AccAdapter mAccAdapter;
    /**
     * Adapter position of the row whose request is pending, read back by onChange and onUnbind.
     */
    private int mPosition;
    private TextView mFootView;

    @Override
    public View onLoad(Object adapter, int width, int height, JsonModal extras) {
        modal = new CoreModal(adapter);
        main = modal.getMain();
        core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_dep_read_page);
        core.setAgency(this);
        // Kept so the "bind" message can write the same value back before opening the bind page.
        userPhone = main.getShared("user_phone", true);
        initView();
        return this.core;
    }

    private void initView(){
        RecyclerView rvList = core.findViewById(R.id.rv_list);
        // Built here but attached only by onLoadInfo when at least two accounts come back.
        mFootView = new TextView(main);
        mFootView.setText("点击可设置/取消工作号码，用于接受任务通知短信，默认第一个为工作号码");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        int space = core.getScaledSize(8);
        lp.setMargins(space,space,space,space);
        mFootView.setLayoutParams(lp);
        mFootView.setTextColor(ContextCompat.getColor(main,R.color.title_edit_hint));
        mAccAdapter = new AccAdapter();
        mAccAdapter.setOnItemChildClickListener(this);
        // The empty view's hint text is rewritten by onLoadInfo when no account is returned.
        View emptyView = modal.getScaledLayout(R.layout.view_empty_list);
        mTipsTv = emptyView.findViewById(R.id.tv_hint);
        mAccAdapter.setEmptyView(emptyView);
        rvList.setAdapter(mAccAdapter);
        rvList.setItemAnimator(null);
        rvList.addItemDecoration(new ItemDividerDecoration(main,LinearLayoutManager.VERTICAL));
    }

    private void loadInfo(){
        // idt 2 is also sent by the change and unbind requests and held by AccInfo; the task name
        // starts with onLoadInfo, matching the handler below.
        JsonModal jsonModal = new JsonModal(false);
        jsonModal.put("idt",2);
        AjwxUtil.runAjwxTask(main,"onLoadInfo@user.party",jsonModal,this);
    }

    @SuppressWarnings("unused")
    public void onLoadInfo(Object o){
        if(o instanceof JsonModal){
            JsonModal result = (JsonModal)o;
            List<AccInfo> accList = null;
            // The account list sits under "id": asModal steps into it and pop steps back out, and
            // pop runs only when that step succeeded.
            if(result.asModal("id") != null){
                accList = result.toList(AccInfo.class);
                mAccAdapter.setNewData(accList);
                // Two or more accounts show the footer hint; a single account does not.
                if(accList.size() > 1){
                    mAccAdapter.setFooterView(mFootView);
                }
                result.pop();
            }
            // Covers both a missing "id" entry and an empty list: the adapter is cleared so the
            // empty view shows with the bind hint.
            if(accList == null || accList.isEmpty()){
                mAccAdapter.setNewData(null);
                mTipsTv.setText("您还没有绑定手机\n点击右上角可绑定手机~~");
            }
        }else{
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
    }

    @SuppressWarnings("unused")
    public void onChange(Object result){
        mLock = false;
        int code = Integer.parseInt(result.toString());
        switch (code){
            case CODE_SUCCESS:
                AccInfo accInfo = mAccAdapter.getItem(mPosition);
                if(accInfo.getFlag() == 1){
                    accInfo.setFlag(0);
                }else{
                    accInfo.setFlag(1);
                }
                mAccAdapter.notifyItemChanged(mPosition);
                break;
            case CODE_INVALID:
                CommonUtil.toast("无效的用户标识");
                break;
            case CODE_NOT_BELONG:
                CommonUtil.toast("标识不属于该用户");
                break;
            default:
                CommonUtil.toast("网络好像有问题，请稍后再试");
                break;
        }
    }

    @SuppressWarnings("unused")
    public void onUnbind(Object result){
        mLock = false;
        // On "[0]" the row is removed, and dropping below two rows also removes the footer,
        // mirroring onLoadInfo's rule: three accounts down to two keeps it, two down to one
        // removes it.
        if("[0]".equals(result)){
            mAccAdapter.remove(mPosition);
            if(mAccAdapter.getData().size() < 2){
                mAccAdapter.removeFooterView(mFootView);
            }
        }else if("[1]".equals(result)){
            core.showTextToast("没有绑定该手机");
        }else if("[2]".equals(result)){
            core.showTextToast("唯一登录账号，不能解绑");
        }else{
            core.showTextToast("网络好像有问题，请稍后再试");
        }
    }

    @Override
    public void onMessage(View from, String data, String tag) {
        if(TextUtils.equals(tag,"loaded")){
            loadInfo();
        }else if(TextUtils.equals(tag,"bind")){
            // Writes user_phone back to shared storage only when it was present at load, then
            // opens the phone binding web page.
            if(userPhone != null){
                main.setShared("user_phone",userPhone);
            }
            FixUtil.openWebPage(modal.getWeb(),"user-set-phone.html","绑定手机",null);
        }else if(data != null && data.startsWith("setPhone")){//工作号码发生变更
            if(main.parent != null){
                main.parent.setPost(data,tag);
            }
            loadInfo();
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // While EasySwipeMenuLayout holds a cached view, only the delete button sends a request,
        // and the cached menu is reset after any child click.
        if(EasySwipeMenuLayout.getViewCache() != null){
            if(view.getId() == R.id.btn_delete){
                if(mLock){
                    return;
                }
                mLock = true;
                mPosition = position;
                AccInfo info = mAccAdapter.getItem(position);
                JsonModal jsonModal = new JsonModal(false);
                jsonModal.put("idt",2);
                jsonModal.put("id",info.getId());
                // Unbind runs through the web port rather than the activity, and onUnbind handles
                // its reply.
                AjwxUtil.runAjwxTask(this.modal.getWeb(),"onUnbind@user.unbind",jsonModal,this);
            }
            EasySwipeMenuLayout.getViewCache().resetStatus();
        }else{
            // Skipped while locked or when the adapter counts a single item, such as one account
            // with no footer; two accounts plus the footer give a count of 3, so the toggle goes
            // ahead.
            if(mAccAdapter.getItemCount() != 1 && !mLock){
                mLock = true;
                mPosition = position;
                AccInfo info = mAccAdapter.getItem(position);
                int flag = 0;
                JsonModal jsonModal = new JsonModal(false);
                jsonModal.put("idt",2);
                jsonModal.put("id",info.getId());
                // Asks for the opposite flag, 0 becoming 1 and 1 becoming 0, which is the same
                // flip onChange applies on success.
                if(info.getFlag() == 0){
                    flag = 1;
                }
                jsonModal.put("flag",flag);
                AjwxUtil.runAjwxTask(main,"onChange@user.type",jsonModal,this);
            }
        }
    }

    /**
     * Account entry built from the load reply by toList; flag 1 marks the work number and shows
     * the check icon.
     */
    public static class AccInfo extends JsonClass{
        private int idt;
        private String id;
        private String platform;
        private String nickname;
        private int flag;
        private Long time;

        public int getIdt() {
            return idt;
        }

        public void setIdt(int idt) {
            this.idt = idt;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPlatform() {
            return platform;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public Long getTime() {
            return time;
        }

        public void setTime(Long time) {
            this.time = time;
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }
    }

    private static class AccAdapter extends BaseQuickAdapter<AccInfo,BaseViewHolder>{

        public AccAdapter() {
            super(R.layout.item_acc_read);
        }

        @Override
        protected void convert(BaseViewHolder helper, AccInfo item) {
            helper.setText(R.id.tv_acc,item.getId());
            // Each row shows the account id, with the check icon only for flag 1. Registering
            // content and btn_delete as click targets is what routes taps to onItemChildClick.
            if(item.flag == 1){
                helper.setVisible(R.id.iv_selected,true);
            }else{
                helper.setVisible(R.id.iv_selected,false);
            }
            helper.addOnClickListener(R.id.content);
            helper.addOnClickListener(R.id.btn_delete);
        }
    }
}
