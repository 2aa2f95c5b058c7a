/*
 * A FrameLayout that shows TRTC video: one local preview view and any number of remote views, kept
 * in two parallel lists of views and user ids. When an RtcLayout is set, placement is left to it.
 * Otherwise the group draws its own overlay: the first remote fills the background, the local view
 * shrinks to the top right, and later remotes float as small tiles along the top. The overlay math
 * needs a nonzero size, so cells should be created after the ready callback fires, and the local
 * cell before the first remote.
 */
package com.elleno.trtc;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;

@TargetApi(11)
public class VideoGroup extends FrameLayout {
  /**
   * Index i here and index i in mCachedCellLayoutInfos always describe the same remote user; every
   * add and remove touches both lists together.
   */
  private ArrayList<TXCloudVideoView> mCachedVideoCells = new ArrayList<>(); // 已经设置的视频流
  private ArrayList<String> mCachedCellLayoutInfos = new ArrayList<>(); // 当前绘制的所有图层的 ID 记录
  private TXCloudVideoView mLocalVideoCell; // 本地视频流

  /**
   * Used as the fill mode when a cell is created, so changing it affects only cells created
   * afterwards.
   */
  private int mScaleMode = 0;
  /**
   * One-shot: cleared after it is posted, so it never runs twice.
   */
  private Runnable readyCallback;
  private RtcLayout mRtcLayout;

  public VideoGroup(Context context) {
    super(context);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // A previous size of 0x0 means the first real layout pass. Posting the callback here lets
    // callers create cells when getWidth and getHeight are already nonzero.
    if (oldw == 0 && oldh == 0 && readyCallback != null) {
      TaskDispatcher.post(readyCallback);
      readyCallback = null;
    }
  }

  public int getScaleMode() {
    return mScaleMode;
  }

  public void setScaleMode(int mode) {
    mScaleMode = mode;
  }

  /**
   * Starts the camera preview and local audio. Without an RtcLayout, the local view fills the
   * group (-1 is MATCH_PARENT). Remote views are later inserted at index 0, so the local view
   * stays drawn above them.
   */
  public void createLocalCell(TRTCCloud cloud, boolean mirror) {
    TXCloudVideoView local = new TXCloudVideoView(getContext());
    cloud.setLocalViewFillMode(mScaleMode);
    cloud.startLocalPreview(mirror, local);
    cloud.startLocalAudio();
    if (mRtcLayout != null) {
      mRtcLayout.onCreateLocalVideo(this, local, "LOCAL");
    } else {
      addView(local, -1, -1);
    }
    mLocalVideoCell = local;
  }

  // 第一个远端视图铺满底层，本地视图缩小到右上角；之后的远端视图以小图依次浮在上面。
  public void createRemoteCell(TRTCCloud cloud, String strTemp) {
    final TXCloudVideoView remoteCell = new TXCloudVideoView(getContext());
    if (mRtcLayout != null) {
      mRtcLayout.onCreateRemoteVideo(this, remoteCell, strTemp);
    } else {
      // A non-empty list means a remote already fills the background, so this one becomes a small
      // tile.
      if (mCachedCellLayoutInfos.size() > 0) { // 叠加效果
        int vw = getWidth(), vh = getHeight();
        if (vw > 0 && vh > 0) {
          // The tile slot counts remotes after the background one. With vw=1000: the second remote
          // (size 1, index 0) sits at x=15, and the third (index 1) at x=295. Each tile is 250
          // wide, leaving a 30 pixel gap between tiles.
          int remoteIndex = mCachedCellLayoutInfos.size() - 1;
          int rmx = (int)Math.floor(vw*0.28f*remoteIndex + vw*0.015f);
          int rmy = (int)Math.floor(vh*0.03f);
          int rmw = (int)Math.floor(vw*0.25f);
          int rmh = (int)Math.floor(vh*0.25f);
          FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(rmw, rmh);
          param.leftMargin = rmx;
          param.topMargin = rmy;
          addView(remoteCell, param);
        } else {
          // With no size yet, it falls back to full screen at the bottom of the drawing order.
          FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
          addView(remoteCell, 0, param);
        }
      } else { // 叠加效果
        int vw = getWidth(), vh = getHeight();
        // For the first remote, the local view shrinks to a quarter-size box near the top right.
        // With 1000x2000 this gives x=720, y=60, w=250, h=500.
        if (vw > 0 && vh > 0 && mLocalVideoCell != null) {
          int lm1x = (int)Math.floor(vw*0.72f);
          int lm1y = (int)Math.floor(vh*0.03f);
          int lm1w = (int)Math.floor(vw*0.25f);
          int lm1h = (int)Math.floor(vh*0.25f);
          FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(lm1w, lm1h);
          param.leftMargin = lm1x;
          param.topMargin = lm1y;
          mLocalVideoCell.setLayoutParams(param);
        }
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Index 0 draws the remote beneath the local view and any tiles.
        addView(remoteCell, 0, param);
      }
    }
    // The id is recorded only after layout, so the size checks above count earlier remotes only.
    mCachedCellLayoutInfos.add(strTemp);
    mCachedVideoCells.add(remoteCell);
    cloud.setRemoteViewFillMode(strTemp, mScaleMode);
    cloud.startRemoteView(strTemp, remoteCell);
  }

  /**
   * Ids that are not present are ignored.
   */
  public void removeRemoteCell(String strTemp) {
    int id = mCachedCellLayoutInfos.indexOf(strTemp);
    if (id != -1) removeRemoteCell(id);
  }

  /**
   * manIndex must be a valid index, or remove throws. The view is taken out of both lists and
   * detached before any reflow.
   */
  public void removeRemoteCell(int manIndex) {
    final String strTemp = mCachedCellLayoutInfos.remove(manIndex);
    final TXCloudVideoView view = mCachedVideoCells.remove(manIndex);
    removeView(view);

    // With a custom layout, repositioning is left entirely to it.
    if (mRtcLayout != null) {
      mRtcLayout.onRemoveRemoteVideo(this, view, strTemp);
      return;
    }

    // Only when the removed cell was not the last do the later cells need to move.
    if (manIndex < mCachedCellLayoutInfos.size()) {
      // When the background is removed, the former first tile becomes the new head. It is made
      // full screen, then removed and re-added at index 0 so it draws below the remaining tiles.
      if (manIndex == 0) { // 第一幅图像要最大化处理
        TXCloudVideoView cell = mCachedVideoCells.get(0);
        FrameLayout.LayoutParams parm = (FrameLayout.LayoutParams)cell.getLayoutParams();
        parm.width = FrameLayout.LayoutParams.MATCH_PARENT;
        parm.height = FrameLayout.LayoutParams.MATCH_PARENT;
        parm.leftMargin = 0;
        parm.topMargin = 0;
        removeView(cell);
        addView(cell, 0, parm);
        // The loop starts after the promoted cell. Each remaining tile moves left by one creation
        // step, 28% of the width.
        for (int i=manIndex+1; i<mCachedVideoCells.size(); ++i) {
          TXCloudVideoView other = mCachedVideoCells.get(i);
          FrameLayout.LayoutParams parmOther = (FrameLayout.LayoutParams)other.getLayoutParams();
          parmOther.leftMargin -= (int)Math.floor(getWidth()*0.28f);
        }
      } else {
        // When a tile is removed, every later tile moves left by its own width (25% of the group
        // width when it was created).
        for (int i=manIndex; i<mCachedVideoCells.size(); ++i) {
          TXCloudVideoView other = mCachedVideoCells.get(i);
          FrameLayout.LayoutParams parmOther = (FrameLayout.LayoutParams)other.getLayoutParams();
          parmOther.leftMargin -= parmOther.width;
        }
      }
    }
  }

  /**
   * With a custom layout, the creation callbacks run again for the local view and every remote so
   * the layout can re-place them. Otherwise nothing happens until at least one remote exists.
   */
  public void overlapRemoteCell(TRTCCloud cloud) { // 1v1 调整本地与远端视图的位置
    if (mRtcLayout != null) {
      mRtcLayout.onCreateLocalVideo(this, mLocalVideoCell, "LOCAL");
      for (int i=0; i<mCachedCellLayoutInfos.size(); i++) {
        TXCloudVideoView cell = mCachedVideoCells.get(i);
        String strTemp = mCachedCellLayoutInfos.get(i);
        mRtcLayout.onCreateRemoteVideo(this, cell, strTemp);
      }
      return;
    }
    if (mCachedCellLayoutInfos.size() > 0) {
      FrameLayout.LayoutParams localParm = null;
      // Above API 19, the first remote simply goes full screen.
      if (Build.VERSION.SDK_INT > 19) { // 新版本远端视图铺满
        localParm = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        localParm.leftMargin = 0;
        localParm.topMargin = 0;
      } else { // 低版本的切换大小图
        FrameLayout.LayoutParams localParmMy = (FrameLayout.LayoutParams)mLocalVideoCell.getLayoutParams();
        FrameLayout.LayoutParams remoteParm = (FrameLayout.LayoutParams)mCachedVideoCells.get(0).getLayoutParams();
        // The local geometry is copied first, because localParmMy is the object the local view
        // holds and is overwritten in place next.
        localParm = new FrameLayout.LayoutParams(localParmMy.width, localParmMy.height);
        localParm.leftMargin = localParmMy.leftMargin;
        localParm.topMargin = localParmMy.topMargin;
        localParm.width = localParmMy.width;
        localParm.height = localParmMy.height;
        localParmMy.leftMargin = remoteParm.leftMargin;
        localParmMy.topMargin = remoteParm.topMargin;
        localParmMy.width = remoteParm.width;
        localParmMy.height = remoteParm.height;
        mLocalVideoCell.setLayoutParams(localParmMy);
      }
      TXCloudVideoView cell = mCachedVideoCells.get(0);
      cell.setLayoutParams(localParm);
    }
  }

  public Runnable getReadyCallback() {
    return readyCallback;
  }

  public void setReadyCallback(Runnable callback) {
    this.readyCallback = callback;
  }

  /**
   * Returns the live list and not a copy; callers that change it can break the index alignment
   * with the id list.
   */
  public ArrayList<TXCloudVideoView> getCachedVideoCells() {
    return mCachedVideoCells;
  }

  public ArrayList<String> getCachedCellLayoutInfos() {
    return mCachedCellLayoutInfos;
  }

  public void setRtcLayout(RtcLayout rtcLayout) {
    mRtcLayout = rtcLayout;
  }

  /**
   * Restarts the preview on the existing local view; does nothing before createLocalCell or after
   * destroy.
   */
  public void onResume(TRTCCloud cloud , boolean mirror) {
    if (mLocalVideoCell != null) {
      cloud.startLocalPreview(mirror, mLocalVideoCell);
    }
  }

  public void onPause(TRTCCloud cloud) {
    if (mLocalVideoCell != null) {
      cloud.stopLocalPreview();
    }
  }

  /**
   * Only drops references and empties the lists; views stay attached and no TRTCCloud call is
   * made.
   */
  public void destroy() {
    mLocalVideoCell = null;
    mCachedVideoCells.clear();
    mCachedCellLayoutInfos.clear();
    mRtcLayout = null;
  }
}
