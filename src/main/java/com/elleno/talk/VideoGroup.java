/*
 * Hosts one local video cell and any number of remote video cells in a FrameLayout, and either
 * hands their placement to an RtcLayout, when one is set, or places them itself. When it places
 * them itself, the first remote fills the group behind the local cell, the local cell shrinks to a
 * top-right tile, and later remotes form a row of small tiles across the top. Two parallel lists
 * keep each remote's VideoInfo and its cell at the same index. A Handler loop started by
 * onSizeChanged or onResume and stopped by onPause or destroy asks every cell to render about
 * fifteen times a second. In multiple mode a tap swaps the tapped cell with the child at index 0.
 */
package com.elleno.talk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.valvirex.module.call.data.RemoteUri;
import com.valvirex.sdk.otf.NemoSDK;
import com.valvirex.sdk.otf.VideoInfo;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;

/**
 * Implements Runnable so that the view itself is the task the render loop posts to its handler,
 * and OnClickListener so that cells can report taps back to it when multiple mode is on.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class VideoGroup extends FrameLayout implements Runnable, View.OnClickListener {
    //region The local Values
    private boolean multiple;
    /**
     * When non-null, every create, remove, overlap and click is forwarded here and the group does
     * no placement of its own; the check is made at each call, so set it before cells are created.
     */
    private RtcLayout mRtcLayout;
    /**
     * Runs once, on the first size change from 0x0, and is then cleared.
     */
    private Runnable readyCallback;
    /**
     * Passed only to remote cells; the local cell is always given null.
     */
    private int[] muteRes;
    //endregion

    //region The video Values
    private VideoCell mLocalVideoCell;
    private VideoInfo mLocalCellLayoutInfo;
    /**
     * Kept in step with mCachedCellLayoutInfos: index i in both lists is the same remote
     * participant, because create appends to both and remove takes from both.
     */
    private ArrayList<VideoCell> mCachedVideoCells = new ArrayList<>();
    private ArrayList<VideoInfo> mCachedCellLayoutInfos = new ArrayList<>();
    /**
     * 1 means the local cell is visible and rendered by run(); any other value hides it and skips
     * its render.
     */
    private int mLayoutStatus = 1;
    //endregion

    //region The loop Values
    private Handler handler = new Handler();
    /**
     * Set by onPause so that a first layout arriving while paused does not start the render loop.
     */
    private boolean isPause = false;
    //endregion

    public VideoGroup(Context context) { super(context); }

    /**
     * An old size of 0x0 marks the first layout pass, and only that pass posts the ready callback
     * and starts the render loop; later resizes do nothing here.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (ow == 0 && oh == 0) {
            if (readyCallback != null) {
                TaskDispatcher.post(readyCallback);
                // Cleared so the callback runs once; a callback set later runs only if the size
                // again changes from 0x0.
                readyCallback = null;
            }
            if (!isPause) requestRender(true);
        }
    }

    /**
     * Without an RtcLayout, the tapped cell v and the background child bv at index 0 exchange
     * params: v is re-added at index 0 with bv's params, and bv goes on top with v's old tile
     * params. A tap on the background does nothing.
     */
    @Override public void onClick(View v) { //切换本地视频到主要视图，或者切换本地视频到次要视图
        if (mRtcLayout != null) {
            mRtcLayout.onClickVideo(v);
        } else if (multiple) {
            View bv = getChildAt(0);
            if (bv == v) return ;
            FrameLayout.LayoutParams lpo = (FrameLayout.LayoutParams) v.getLayoutParams();
            FrameLayout.LayoutParams lpb = (FrameLayout.LayoutParams) bv.getLayoutParams();
            // Both are removed before re-adding, so v lands at index 0 and bv is appended last,
            // which draws it above the other children.
            removeView(v);
            removeView(bv);
            //region 处理Cell旋转
            int w = getWidth();
            int h = getHeight();
            // The background is turned -90 and the tapped cell is not, so the tile box is turned
            // by swapping width and height and moved to keep its centre. Example: a 200x100 tile
            // at left 500 becomes 100x200; t = 50 - 100 = -50 gives left 550, and t = 100 - 50 =
            // 50 lifts the top by 50, so the centre stays at x 600.
            if (bv.getRotation() == -90 && v.getRotation() == 0) {
                int t = lpo.width; //旋转求宽度, 再调整位置
                lpo.width = lpo.height;
                lpo.height = t;
                t = lpo.width / 2 - lpo.height / 2;
                lpo.leftMargin -= t;
                t = lpo.height / 2 - lpo.width / 2;
                lpo.topMargin -= t;
                // The cell moving to the background is unrotated, so it gets the group's own width
                // and height.
                lpb.width = w; //各自尺寸调整
                lpb.height = h;
            } else if (bv.getRotation() == 0 && v.getRotation() == -90) {
                int t = lpo.width; //旋转求宽度, 再调整位置
                lpo.width = lpo.height;
                lpo.height = t;
                t = lpo.height / 2 - lpo.width / 2;
                lpo.leftMargin += t;
                t = lpo.width / 2 - lpo.height / 2;
                lpo.topMargin += t;
                lpb.width = h; //各自尺寸调整
                lpb.height = w;
            }
            //endregion
            addView(v, 0, lpb);
            addView(bv, lpo);
        }
    }

    //region 布局一端已方视频
    private VideoInfo buildLocalLayoutInfo() {
        // Describes the local user to the cells and the RtcLayout with the SDK's local stream ID
        // and user name and ID. The remote ID is built by RemoteUri from the user ID and the fixed
        // tag "SOFT".
        VideoInfo li = new VideoInfo();
        li.setLayoutVideoState("kLayoutStateReceived");
        li.setDataSourceID(NemoSDK.getLocalVideoStreamID());
        li.setRemoteID(RemoteUri.generateUri(String.valueOf(NemoSDK.getInstance().getUserId()), "SOFT"));
        li.setRemoteName(NemoSDK.getInstance().getUserName());
        li.setParticipantId((int)NemoSDK.getInstance().getUserId());
        return li;
    }

    /**
     * Call before createRemoteCell, since the first remote reshapes the local cell into a corner
     * tile only if the cell already exists. Without an RtcLayout the cell first fills the whole
     * group (-1, -1 is MATCH_PARENT for both sides).
     */
    public void createLocalCell() {
        mLocalCellLayoutInfo = buildLocalLayoutInfo();
        mLocalVideoCell = new VideoCell(getContext());
        mLocalVideoCell.initVideoView(null);
        mLocalVideoCell.setLayoutInfo(mLocalCellLayoutInfo);
        if (multiple) mLocalVideoCell.setOnClickListener(this);
        if (mRtcLayout != null) {
            mRtcLayout.onCreateLocalVideo(this, mLocalVideoCell, mLocalCellLayoutInfo.getRemoteID());
        } else {
            addView(mLocalVideoCell, -1, -1);
        }
    }

    /**
     * Builds the key handed to the RtcLayout. createRemoteCell, removeRemoteCell and
     * overlapRemoteCell all derive it the same way, so the layout sees a matching ID for one
     * participant. For people, only the alias part after its last '-' is kept, for example
     * "abc-123" gives "123". The alias must be non-null on that path.
     */
    private String getCellId(VideoInfo layoutInfo) {
        String s;
        if (layoutInfo.isContent()) {
            s = layoutInfo.getRemoteName() + "_content@" + layoutInfo.getRemoteAlias();
        } else {
            String num = layoutInfo.getRemoteAlias();
            int idx = num.lastIndexOf('-');
            if (idx != -1) num = num.substring(idx + 1);
            s = layoutInfo.getRemoteName() + "\t" + layoutInfo.getRemoteID() + "@" + num;
        }
        return s;
    }

    public void createRemoteCell(VideoInfo layoutInfo) {
        VideoCell videoCell = new VideoCell(getContext());
        videoCell.initVideoView(muteRes);
        videoCell.setLayoutInfo(layoutInfo);
        if (multiple) videoCell.setOnClickListener(this);
        if (mRtcLayout != null) {
            mRtcLayout.onCreateRemoteVideo(this, videoCell, getCellId(layoutInfo));
        } else {
            // Later remotes become top tiles; idx is the count before this one minus one, so the
            // second remote gets idx 0. Example with a 1000x600 group: idx 0 is placed at left 15,
            // top 18 and is 250x150; idx 1 starts at left 295, a 280 step that leaves a 30 gap.
            if (mCachedCellLayoutInfos.size() > 0) { //已有主视图, 新视图排在顶部
                int w = getWidth();
                int h = getHeight();
                if (w > 0 && h > 0) {
                    int idx = mCachedCellLayoutInfos.size() - 1;
                    int remoteX = (int) Math.floor(w * 0.015f + w * 0.28f * idx);
                    int remoteY = (int) Math.floor(h * 0.03f);
                    int remoteW = (int) Math.floor(w * 0.25f);
                    int remoteH = (int) Math.floor(h * 0.25f);
                    //fixed的坐标宽高
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(remoteW, remoteH);
                    lp.leftMargin = remoteX;
                    lp.topMargin = remoteY;
                    addView(videoCell, lp);
                } else { //不符合条件的使用match_parent
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    addView(videoCell, 0, lp);
                }
            } else { //边角小视窗
                int w = getWidth();
                int h = getHeight();
                if (w > 0 && h > 0 && mLocalVideoCell != null) {
                    int localX = (int) Math.floor(w * 0.720f);
                    int localY = (int) Math.floor(h * 0.030f);
                    int localW = (int) Math.floor(w * 0.250f);
                    int localH = (int) Math.floor(h * 0.250f);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(localW, localH);
                    lp.leftMargin = localX;
                    lp.topMargin = localY;
                    mLocalVideoCell.setLayoutParams(lp);
                }
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                addView(videoCell, 0, lp);
            }
        }
        // Appended on every path, including the RtcLayout one, so both lists stay the same length.
        mCachedCellLayoutInfos.add(layoutInfo);
        mCachedVideoCells.add(videoCell);
    }

    /**
     * index must be a valid position in both lists. After the removal, index >= size means the
     * last entry was removed.
     */
    public void removeRemoteCell(int index) {
        VideoInfo rvi = mCachedCellLayoutInfos.remove(index);
        VideoCell rvc = mCachedVideoCells.remove(index);
        removeView(rvc);
        if (mRtcLayout != null) {
            mRtcLayout.onRemoveRemoteVideo(this, rvc, getCellId(rvi));
        } else if (index >= mCachedCellLayoutInfos.size()) { //last
            // A removed content cell at margins 0,0 held the main view, so its params are reused
            // to place the first remaining cell back at index 0.
            if (rvi.isContent()) { //content held the main view, give it back to the first cell
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rvc.getLayoutParams();
                if (lp.leftMargin == 0 && lp.topMargin == 0 && mCachedVideoCells.size() > 0) {
                    VideoCell videoCell = mCachedVideoCells.get(0);
                    removeView(videoCell);
                    addView(videoCell, 0, lp);
                }
            }
        } else  if (index == 0) { //head assign master
            VideoCell videoCell = mCachedVideoCells.get(0);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoCell.getLayoutParams();
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.leftMargin = 0;
            lp.topMargin = 0;
            removeView(videoCell);
            addView(videoCell, 0, lp);
            for (int i = index + 1; i < mCachedVideoCells.size(); i++) {
                VideoCell videoCell1 = mCachedVideoCells.get(i);
                FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) videoCell1.getLayoutParams();
                lp1.leftMargin -= (int) Math.floor(getWidth() * 0.28f); //may conflict to local
            }
        } else {
            for (int i = index; i < mCachedVideoCells.size(); i++) {
                VideoCell videoCell1 = mCachedVideoCells.get(i);
                FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) videoCell1.getLayoutParams();
                lp1.leftMargin -= lp1.width; //may conflict to local
            }
        }
    }

    //合并或叠加层
    public void overlapRemoteCell() {
        if (mRtcLayout != null) {
            mRtcLayout.onCreateLocalVideo(this, mLocalVideoCell, mLocalCellLayoutInfo.getRemoteID());
            VideoCell v;
            String id;
            for (int i = 0; i < mCachedCellLayoutInfos.size(); i++) {
                v = mCachedVideoCells.get(i);
                id = getCellId(mCachedCellLayoutInfos.get(i));
                mRtcLayout.onCreateRemoteVideo(this, v, id);
            }
        } else if (mCachedCellLayoutInfos.size() > 0 && android.os.Build.VERSION.SDK_INT <= 19) {
            VideoCell v = mCachedVideoCells.get(0);
            if (v.videoView.getVisibility() != View.INVISIBLE) {
                setBackgroundColor(0xFF000000);
                v.videoView.setVisibility(View.INVISIBLE);
            } else {
                setBackground(null);
                v.videoView.setVisibility(View.VISIBLE);
            }
        }
    }
    //endregion

    //横竖切换时交换本地视图宽高
    public void rotateLocalLayout(int dir) {
        // Only the internal layout is handled. Non-positive sizes such as MATCH_PARENT, and
        // margins of 0,0, mean the local cell still fills the group, so nothing is rotated.
        if (mLocalVideoCell != null && mRtcLayout == null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mLocalVideoCell.getLayoutParams();
            if (lp.width <= 0 || lp.height <= 0) return ;
            if (lp.leftMargin == 0 && lp.topMargin == 0) return ;//default
            // dir 0 always swaps; dir 1 swaps only a tile that is taller than wide; dir 2 swaps
            // only a tile that is wider than tall.
            if (dir == 0 || (dir == 1 && lp.width < lp.height) || (dir == 2 && lp.width > lp.height)) {
                //region 宽高交换
                int t = lp.width;
                lp.width = lp.height;
                lp.height = t;
                //endregion
                //从设置在左边切换到右边
                if (lp.rightMargin == 0) { //from float to sticky
                    float lr = ((float) lp.height / 0.25f);
                    lp.rightMargin = Math.round(lr - lp.height - lp.leftMargin);
                    lp.gravity = Gravity.RIGHT;
                    lp.leftMargin = lp.topMargin;
                }
                mLocalVideoCell.setLayoutParams(lp);
            }
        }
    }

    /**
     * One render tick. It reschedules itself through requestRender, which keeps the loop going
     * until the view is paused, destroyed or not VISIBLE.
     */
    @Override public void run() { //定时驱动, 视频刷新
        if (mLocalVideoCell != null && mLayoutStatus == 1) {
            mLocalVideoCell.requestRender();
        }
        for (VideoCell cell : mCachedVideoCells) {
            cell.requestRender();
        }
        requestRender(true);
    }

    private void requestRender(boolean request) { //视频刷新回调
        // Clearing every pending post first leaves at most one queued tick, so starts from
        // onSizeChanged and onResume do not stack into parallel loops.
        handler.removeCallbacksAndMessages(null);
        if (request && this.getVisibility() == View.VISIBLE) {
            // 1000 / 15 is 66 ms in integer maths, about 15 frames a second. If the group is not
            // VISIBLE the loop ends and restarts only through onResume or a first-size change.
            handler.postDelayed(this, 1000 / 15);
        }
    }

    //region 布局的可见性参数，摄像头的开关
    public void setLayoutStatus(int mLayoutStatus) {
        // INVISIBLE keeps the local cell's space in the layout, and run() stops rendering it while
        // the status is not 1.
        this.mLayoutStatus = mLayoutStatus;
        if (mLocalVideoCell != null) {
            if (mLayoutStatus == 1) {
                mLocalVideoCell.setVisibility(View.VISIBLE);
            } else {
                mLocalVideoCell.setVisibility(View.INVISIBLE);
            }
        }
    }
    //endregion

    //region 以下均为声明属性的getter/setter

    public Runnable getReadyCallback() { return readyCallback; }

    public void setReadyCallback(Runnable readyCallback) { this.readyCallback = readyCallback; }

    /**
     * Returns the live list, so outside changes alter this group's state and must keep it in step
     * with the info list.
     */
    public ArrayList<VideoCell> getCachedVideoCells() { return mCachedVideoCells; }

    public ArrayList<VideoInfo> getCachedCellLayoutInfos() { return mCachedCellLayoutInfos; }

    /**
     * Affects only cells created afterwards; enableMultiple also wires cells that already exist.
     */
    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    /**
     * Existing cells get the click listener only inside the local-cell check.
     */
    public void enableMultiple() { //动态打开多屏交互模式
        if (!multiple) {
            multiple = true;
            if (mLocalVideoCell != null) {
                mLocalVideoCell.setOnClickListener(VideoGroup.this);
                for (VideoCell cell : mCachedVideoCells) {
                    cell.setOnClickListener(VideoGroup.this);
                }
            }
        }
    }

    public void setRtcLayout(RtcLayout rtcLayout) {
        mRtcLayout = rtcLayout;
    }

    /**
     * Read by later createRemoteCell calls only.
     */
    public void setMuteRes(int[] muteRes) {
        this.muteRes = muteRes;
    }

    /**
     * 下列方法为容器回调方法，需要写在对应的Activity或者Fragment中
     */
    public void onResume() {
        // Clearing the pause flag also lets a later first layout start the render loop.
        isPause = false;
        if (mLocalVideoCell != null) {
            mLocalVideoCell.onResume();
        }
        for (VideoCell videoCell : mCachedVideoCells) {
            videoCell.onResume();
        }
        requestRender(true);
    }

    public void onPause() {
        // requestRender(false) only clears pending ticks, so the loop stops here.
        isPause = true;
        if (mLocalVideoCell != null) {
            mLocalVideoCell.onPause();
        }
        for (VideoCell videoCell : mCachedVideoCells) {
            videoCell.onPause();
        }
        requestRender(false);
    }

    public void destroy() {
        // Stops the loop and drops the lists and references; the child views are not removed from
        // the group.
        requestRender(false);
        mCachedVideoCells.clear();
        mCachedCellLayoutInfos.clear();
        mLocalVideoCell = null;
        mLocalCellLayoutInfo = null;
        mRtcLayout = null;
    }
    //endregion
}
