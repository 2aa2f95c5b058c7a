/*
 * Shows one pageable list of call records inside the parent pager, with pull-to-refresh, paging
 * when scrolled to the end, and tap-to-open details. type 0 queries all records and type 1 missed
 * ones; count sets the page size. loadTalkRecord sends a search through AjwxUtil that names
 * onLoadTalkRecord as the callback, and isLock stays set until that callback ends, so requests
 * never overlap. nextRid carries the server's paging cursor: when it is null the next response
 * replaces the list, otherwise the response is appended.
 */
package com.elleno.onetalk.view;

import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.DialActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.talk.ActorsInfo;
import com.elleno.onetalk.fix.talk.TalkRecordAdapter;
import com.elleno.onetalk.fix.talk.TalkRecordInfo;
import com.elleno.onetalk.util.RtcSession;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AuxiTalkRecordView implements AuxiPort, SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.OnItemClickListener {

    private CoreActivity main;
    private CoreModal modal;
    private SimpleDateFormat mDateFormat;
    private SwipeRefreshLayout mRefreshLayout;
    private TalkRecordAdapter mTalkRecordAdapter;
    /**
     * Cleared when a page comes back shorter than count or without items; this stops scroll paging
     * until onRefresh sets it again.
     */
    private boolean hasMore = true;
    /**
     * Paging cursor from the last response; null before the first page and after onRefresh.
     */
    private String nextRid;
    private String uid;
    /**
     * Set while a search is in flight, and cleared at the end of onLoadTalkRecord and
     * onMeetingJoin.
     */
    private boolean isLock;
    private int count;
    private int type;
    /**
     * Package-visible flag the page uses to load this tab only once.
     */
    boolean isInit;

    @Override
    public View onLoad(Object handle, int w, int h, JsonModal data) {
        this.modal = new CoreModal(handle);
        this.main = modal.getMain();
        // count and type must be read before initView, which uses type for the divider inset and
        // the hidden mode.
        count=data.optInt("count");
        type=data.optInt("type");
        CoreInfo coreInfo=(CoreInfo)main.getSetting();
        uid=coreInfo.getUid();
        // Matches the "yyyy-MM-dd HH:mm:ss" text that fixSolrTime produces.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        View view=modal.getScaledLayout(R.layout.auxi_talk_record_view);
        initView(view);
        return view;
    }

    private void initView(View view){
        mRefreshLayout=(SwipeRefreshLayout) view.findViewById(R.id.srl);
        mRefreshLayout.setOnRefreshListener(this);
        RecyclerView recyclerView=(RecyclerView)view.findViewById(R.id.rv_list);
        ItemDividerDecoration dividerDecoration=new ItemDividerDecoration(main,1);
        if(type==0){
            dividerDecoration.setPaddingLeft(modal.getScaledSize(36));
        }
        recyclerView.addItemDecoration(dividerDecoration);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll-state change at the bottom, where the list cannot scroll further
                // down, fetches the next page while more exist; isLock drops repeat calls during a
                // load.
                if (hasMore && !ViewCompat.canScrollVertically(recyclerView,1)){
                    loadTalkRecord();
                }
            }
        });
        mTalkRecordAdapter=new TalkRecordAdapter(uid);
        // Type 1 tabs switch the adapter to its hidden mode.
        mTalkRecordAdapter.setHide(type==1?true:false);
        mTalkRecordAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(mTalkRecordAdapter);
    }

    @Override
    public void onRefresh() {
        // Clearing the cursor makes the next response replace the list instead of appending to it.
        nextRid = null;
        hasMore = true;
        loadTalkRecord();
    }

    //处理solr时间
    public static String fixSolrTime(String content) {
        // Turns a Solr timestamp shaped like yyyy-MM-ddTHH:mm:ss.SSSZ into yyyy-MM-dd HH:mm:ss:
        // the date before 'T', a space, then the time up to the last '.', or up to the last 'Z'
        // when there is no fraction. Input without 'T' or either end marker makes substring throw.
        int start = content.indexOf('T');
        int stop = content.lastIndexOf('.');
        if (stop == -1) {
            stop = content.lastIndexOf('Z');
        }
        return content.substring(0, start) + " " + content.substring(start + 1, stop);
    }

    /**
     * Callback named in loadTalkRecord; result is the search response, or some other value when
     * the network fails.
     */
    public void onLoadTalkRecord(Object result) throws Exception {
        if(result instanceof JsonModal){
            JsonModal jsonModal=(JsonModal)result;

            List<TalkRecordInfo>RecentTalks=new ArrayList<TalkRecordInfo>();
            // Append or replace is decided from the cursor before it is overwritten: the first
            // page arrives with nextRid null and replaces the list.
            boolean isAdd=false;
            if(nextRid!=null){
                isAdd=true;
            }
            nextRid=jsonModal.optString("nextRid");

            // asModal/ofModal move the cursor of jsonModal; pop() moves it back
            JsonModal items=jsonModal.asModal("item");
            if(items!=null){
                // After asModal the cursor sits on the item array, so length is the number of
                // returned records; with count 9, 9 records mean more may follow and 5 mean this
                // was the last page.
                int len = jsonModal.length();
                hasMore=len==count?true:false;
                for (int i = 0; i < len; i++) {
                    TalkRecordInfo talkRecordInfo=null;
                    // Enters record i; asModal then enters its props, which toClass maps, and the
                    // pop inside the branch returns to the record level, where title and times are
                    // read.
                    jsonModal.ofModal(i);
                    JsonModal props=jsonModal.asModal("props");
                    if(props!=null){
                        talkRecordInfo=jsonModal.toClass(TalkRecordInfo.class);
                        if(talkRecordInfo!=null){
                            // Type 0 is a two-party call and shows the other party's name: the
                            // callee when the current user placed the call, otherwise the caller.
                            if(talkRecordInfo.getType()==0){
                                if(TextUtils.equals(talkRecordInfo.getS_from_id(),uid)){
                                    talkRecordInfo.setActorsName(talkRecordInfo.getS_to_name());
                                }else{
                                    talkRecordInfo.setActorsName(talkRecordInfo.getS_from_name());
                                }
                            }else{
                                if(talkRecordInfo.getActors()!=null){
                                    List<ActorsInfo> actorsInfos=talkRecordInfo.getActors().toList(ActorsInfo.class);
                                    if(actorsInfos!=null){
                                        String[] actorsName=new String[actorsInfos.size()];
                                        for(int j=0;j<actorsName.length;j++){
                                            actorsName[j]=actorsInfos.get(j).getName();
                                        }
                                        // Other types list every actor name, joined with a
                                        // full-width comma.
                                        talkRecordInfo.setActorsName(TextUtils.join("，",actorsName));
                                    }
                                }
                            }
                        }
                        RecentTalks.add(talkRecordInfo);
                        jsonModal.pop();
                    }
                    if(talkRecordInfo!=null){
                        talkRecordInfo.setTitle(jsonModal.optString("title"));
                        if(talkRecordInfo.getTitle()!=null&&talkRecordInfo.getActorsName()!=null){
                            // A title already contained in the actor names is dropped so it is not
                            // shown twice.
                            if(talkRecordInfo.getActorsName().contains(talkRecordInfo.getTitle())){
                                talkRecordInfo.setTitle(null);
                            }
                        }
                        // Each timestamp is optional; one that is present is normalised by
                        // fixSolrTime and stored as epoch milliseconds, and a parse error
                        // propagates out of this method.
                        String created = jsonModal.optString("created");
                        if (created != null) {
                            Date date = mDateFormat.parse(fixSolrTime(created));
                            if (date != null) talkRecordInfo.setCreated(date.getTime());
                        }

                        String begin = jsonModal.optString("begin");
                        if (begin != null) {
                            Date date = mDateFormat.parse(fixSolrTime(begin));
                            if (date != null) talkRecordInfo.setBegin(date.getTime());
                        }

                        String end = jsonModal.optString("end");
                        if (end != null) {
                            Date date = mDateFormat.parse(fixSolrTime(end));
                            if (date != null) talkRecordInfo.setEnd(date.getTime());
                        }
                    }
                    // Steps from record i back to the item array; the pop after the loop steps
                    // from the array back to the response root.
                    jsonModal.pop();
                }
                jsonModal.pop();
            }else{
                // No item array means there are no more pages.
                hasMore=false;
            }
            if(isAdd){
                mTalkRecordAdapter.addData(RecentTalks);
            }else{
                mTalkRecordAdapter.setNewData(RecentTalks);
            }
        } else {
            CommonUtil.toast("网络异常，请稍后再试");
        }

        // Success and failure alike stop the refresh spinner and release the lock, so the next
        // load can run.
        if (mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(false);
        }
        isLock = false;
    }

    void loadTalkRecord() {
        // Drops calls while a request is in flight; only the response callback releases the lock.
        if (isLock) return;
        isLock = true;

        JsonModal jsonModal=new JsonModal(false);
        // Newest first, count records per page.
        jsonModal.put("sortby","created desc");
        jsonModal.put("count",count);
        if(type==0){
            // Type 0 searches all call records filtered on sub 0; type 1 searches missed records
            // with no filter.
            jsonModal.put("topics","myrtccdr");
            jsonModal.put("fq","{\"sub\":0}");
        }else{
            jsonModal.put("topics","myrtccdr-missed");
            jsonModal.put("fq","{}");
        }
        jsonModal.put("fl","begin,type,title,s_sid,s_from_id,s_from_name,s_to_id,s_to_name,actors,duration,state,s_rtcapp,s_rtcappsid,rtcmeeting,sub");
        // A null rid asks for the first page; otherwise the cursor from the previous response
        // continues from there.
        jsonModal.put("rid",nextRid);

        // The target string names onLoadTalkRecord on this object as the callback for the
        // notice.search call.
        AjwxUtil.runAjwxTask(modal.getWeb(), "onLoadTalkRecord@notice.search", jsonModal, this);
    }

    @Override
    public void onItemClick(final BaseQuickAdapter adapter, View view, final int position) {
        TalkRecordInfo info = mTalkRecordAdapter.getItem(position);
        if (info != null) {
            // A two-party record with sub 1 is turned, in place, into a type 1 record whose actors
            // array holds the caller and the callee; later taps on the same item skip this branch.
            if(info.getType()==0&&info.getSub()==1){
                info.setType(1);
                JsonModal actors=new JsonModal(true);
                // Each push(false)/pop pair adds one actor object to the array.
                actors.push(false);
                actors.put("type","uid");
                actors.put("id",info.getS_from_id());
                actors.put("name",info.getS_from_name());
                actors.pop();
                actors.push(false);
                actors.put("type","uid");
                actors.put("id",info.getS_to_id());
                actors.put("name",info.getS_to_name());
                actors.pop();
                info.setActors(actors);
            }
            // The record itself goes through the shared store under "talk_record"; only its type
            // travels in the page parameters.
            main.setShared("talk_record", info);
            JsonModal jsonModal=new JsonModal(false);
            jsonModal.put("type",info.getType());
            FixUtil.openPage(modal.getWeb(), AuxiTalkRecordDetailPage.class, "通话详情",jsonModal);
        }
    }

    /**
     * Opens the RTC session from a join result and asks the DialActivity host to refresh; a null
     * result shows the network error, and either way isLock is released.
     */
    public void onMeetingJoin(Object result) {
        if(result!=null){
            JsonModal session=(JsonModal)result;
            RtcSession.open(main,session,true);
            DialActivity dialActivity=(DialActivity)main;
            dialActivity.setRefresh(true);
        }else{
            CommonUtil.toast(R.string.error_network);
        }
        isLock = false;
    }

}
