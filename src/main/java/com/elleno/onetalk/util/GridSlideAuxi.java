/*
 * Turns touch input on a content view into horizontal paging, moving up to two companion views
 * (viewEx, viewBg) in step. It forwards taps, double taps, pinches and, in some states, scrolls to
 * a Callback. The constructor picks one of two modes: column mode pages over colCount columns of
 * colWidth pixels, and meeting mode pages over pages of gridCount grids out of gridTotal. onDown
 * saves each view's bounds, and onScroll drags the views by the raw-X offset once a mostly
 * horizontal move passes 24 px. On release, onTouch calls back() to pick the target and start a
 * 350 ms ValueAnimator that glides the views into place. When the glide ends, the layout params
 * are rebuilt, onMoveColumn fires if the index changed, and the pointer view is told the new
 * selection.
 */
package com.elleno.onetalk.util;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;

/**
 * One instance serves as its own gesture, scale and animator listener, so the drag state in the
 * fields below is shared between touch handling and the snap animation.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class GridSlideAuxi implements ValueAnimator.AnimatorUpdateListener, View.OnTouchListener,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener{
    /**
     * Receives the results: onMoveColumn with the new column or page index after a snap,
     * onClickGrid on a double tap, onScroll with detector distances when dragging is handed over,
     * onTap on a confirmed single tap, and onScale with factor 0 at pinch start, -1 at pinch end
     * and the detector factor in between.
     */
    public interface Callback{
        void onMoveColumn(int index);
        void onClickGrid(int index, int posi, int posj);
        void onScroll(float rx, float ry);
        void onTap(MotionEvent event);
        void onScale(float factor, float focusX, float focusY);
    }

    /**
     * Column mode: colW is the pixel width of one column and also the square cell size used for
     * double-tap hit cells, and pageCols is the smallest number of columns one accepted swipe
     * moves.
     */
    public GridSlideAuxi(View view, Callback callback, int colW, int pageCols){
        this.view = view;
        this.callback = callback;
        colWidth = colW;
        this.pageCols = pageCols;

        //创建手势识别
        mGesture = new GestureDetector(view.getContext(), this);
        mGesture.setOnDoubleTapListener(this);
        //缩放手势识别
        mScaleGesture = new ScaleGestureDetector(view.getContext(), this);
    }
    /**
     * Meeting mode: gridCount is the number of grids per page and is the divisor in every page
     * count, so it must be positive. isMeeting is set here and nothing else changes it.
     */
    public GridSlideAuxi(View view, Callback callback, int gridCount){
        this.view = view;
        this.callback = callback;
        this.gridCount = gridCount;
        isMeeting = true;

        //创建手势识别
        mGesture = new GestureDetector(view.getContext(), this);
        mGesture.setOnDoubleTapListener(this);
        //缩放手势识别
        mScaleGesture = new ScaleGestureDetector(view.getContext(), this);
    }

    private Callback callback;

    private View view;
    /**
     * Optional companion view that is moved, snapped and re-laid-out in step with view; when null,
     * only view moves.
     */
    private View viewEx;

    private boolean lockSlide = false; //禁止水平滑动
    /**
     * Any value other than -1 makes column-mode horizontal moves go to the callback as scrolls,
     * enables column-mode pinch callbacks, and keeps updateClip from clipping.
     */
    private int lockGrid = -1; //锁定的格位(-1为未锁定)
    private int colIndex;  //列索引
    /**
     * Together with pageCols this bounds colIndex to the range 0 to colCount-pageCols.
     */
    private int colCount;  //列数量
    private int colWidth;  //列宽
    private int pageCols;  //每页列数
    private int pageWidth; //页宽度
    private int pageHeight; //页高度
    private View pointer;  //页指示器
    private int videoWidth;  //视频宽度
    private int videoHeight; //视频高度
    private int gridCount;   //每页格数(会议模式)
    private int gridTotal;   //格子集总数量
    private int pageIndex;   //页索引(会议模式)

    /**
     * In column mode this decides whether pageHeight or pageWidth counts as the visible width, and
     * with no locked grid it makes updateClip square-clip the parent.
     */
    private boolean pageLandscape; //页是否横向

    private FrameLayout viewBg; //底图层

    public int getColWidth() {
        return colWidth;
    }

    public void setColWidth(int colWidth) {
        this.colWidth = colWidth;
    }

    public int getPageCols() {
        return pageCols;
    }

    public void setPageCols(int pageCols) {
        this.pageCols = pageCols;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    public boolean isPageLandscape() {
        return pageLandscape;
    }

    public void setPageLandscape(boolean pageLandscape) {
        this.pageLandscape = pageLandscape;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public View getViewEx() {
        return viewEx;
    }

    public void setViewEx(View viewEx) {
        this.viewEx = viewEx;
    }

    public boolean isLockSlide() {
        return lockSlide;
    }

    public void setLockSlide(boolean lockSlide) {
        this.lockSlide = lockSlide;
    }

    public int getLockGrid() {
        return lockGrid;
    }

    public void setLockGrid(int lockGrid) {
        this.lockGrid = lockGrid;
    }

    /**
     * Returns the page index in meeting mode, so callers can use one getter for both modes.
     */
    public int getColIndex() {
        return isMeeting ? pageIndex : colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public int getColCount() {
        return colCount;
    }

    public void setColCount(int colCount) {
        this.colCount = colCount;
    }

    public View getPointer() {
        return pointer;
    }

    public void setPointer(View pointer) {
        this.pointer = pointer;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public int getGridCount() {
        return gridCount;
    }

    public void setGridCount(int gridCount) {
        this.gridCount = gridCount;
    }

    public int getGridTotal() {
        return gridTotal;
    }

    public void setGridTotal(int total) {
        this.gridTotal = total;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public FrameLayout getViewBg() {
        return viewBg;
    }

    public void setViewBg(FrameLayout viewBg) {
        this.viewBg = viewBg;
    }

    private GestureDetector mGesture;
    private ScaleGestureDetector mScaleGesture;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The scale detector sees only multi-pointer events, so a single finger never starts a
        // pinch here.
        if(event.getPointerCount()>1) { //只对二根手指以上有效
            mScaleGesture.onTouchEvent(event);
        }
        // While the snap animation runs, every event is consumed before the gesture detector sees
        // it, so the fields the animation reads cannot change mid-glide.
        if(isLock)
            return true;
        int op = event.getActionMasked();
        // On release, a horizontal drag either snaps through back() when it moved more than 24 px,
        // or returns to the bounds saved in onDown.
        if(op==MotionEvent.ACTION_UP||op==MotionEvent.ACTION_CANCEL) {
            if (isMv) {
                if(Math.abs(dx)>24) {
                    back();
                }else{ //回到当前位置
                    view.layout(left, top, right, bottom);
                    if(viewEx!=null){
                        viewEx.layout(leftEx, topEx, rightEx, bottomEx);
                    }
                    if(viewBg!=null){
                        viewBg.layout(leftBg, topBg, rightBg, bottomBg);
                    }
                }
            }
        }
        mGesture.onTouchEvent(event);
        return false;
    }

    /**
     * Resting bounds of view, viewEx and viewBg. onDown captures them, back() shifts them when the
     * target changes, and drag offsets and animation frames are measured from them.
     */
    private int left, right;
    private int top, bottom;
    private int leftEx, rightEx;
    private int topEx, bottomEx;
    private int leftBg, rightBg;
    private int topBg, bottomBg;

    /**
     * The local down position is used only for the 24 px start-of-drag test.
     */
    private float fx, fy;
    /**
     * isSf means the gesture is still undecided, isMv means it became a horizontal drag that moves
     * the views, and isChange means back() changed the index and the animation end must report it.
     */
    private boolean isSf;
    private boolean isMv;
    private boolean isChange;
    @Override
    public boolean onDown(MotionEvent event){ //落下
        // Raw screen X is the base for the drag offset, because local X shifts as the view itself
        // is moved by layout.
        rx = event.getRawX();
        fx = event.getX();
        fy = event.getY();

        left = view.getLeft();
        right = view.getRight();
        top = view.getTop();
        bottom = view.getBottom();
        if(viewEx!=null){
            leftEx = viewEx.getLeft();
            rightEx = viewEx.getRight();
            topEx = viewEx.getTop();
            bottomEx = viewEx.getBottom();
        }
        if(viewBg!=null){
            leftBg = viewBg.getLeft();
            rightBg = viewBg.getRight();
            topBg = viewBg.getTop();
            bottomBg = viewBg.getBottom();
        }

        isSf = true; //划动开始
        // Clearing isMv here means a release without a new horizontal drag never snaps.
        isMv = false;
        return false;
    }
    @Override
    public void onShowPress(MotionEvent event){ //即将长按
    }
    @Override
    public boolean onSingleTapUp(MotionEvent event){ //离开屏幕
        return false;
    }
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event){ //此时已确认单击
        if(callback!=null)
            callback.onTap(event);
        return false;
    }

    private float rx;
    /**
     * The current horizontal drag offset in pixels; back() later reuses it as the remaining
     * distance to animate.
     */
    private int dx;
    @Override
    public boolean onScroll(MotionEvent event, MotionEvent event1, float distanceX, float distanceY){
        // Meeting mode drags pages only while no video size is set. Once setVideoSize gives both
        // sides positive values, single-finger scrolls go to the callback instead.
        if(isMeeting){
            if(this.videoWidth<=0||this.videoHeight<=0){
                if(isMv){
                    // The offset is measured from the down position rather than summed per event,
                    // so truncation does not drift.
                    dx = (int) (event1.getRawX() - rx);
                    view.layout(left+dx, top, right+dx, bottom);
                    if(viewEx!=null) {
                        viewEx.layout(leftEx + dx, topEx, rightEx + dx, bottomEx);
                    }
                    if(viewBg!=null){
                        viewBg.layout(leftBg + dx, topBg, rightBg + dx, bottomBg);
                    }
                    return true;
                }
                // The first moves decide the gesture once either axis passes 24 px. A move of (30,
                // 10) sets isMv unless lockSlide is set, while (10, 30) never drags, and later
                // events then return false.
                if(isSf){
                    // This local float shadows the field dx and only serves the direction test.
                    float dx = event1.getX() - fx;
                    float dy = event1.getY() - fy;
                    boolean isDx = (Math.abs(dx)>24);
                    boolean isDy = (Math.abs(dy)>24);
                    if(isDx||isDy){ //已移动
                        isSf = false;
                        if(Math.abs(dx)>Math.abs(dy)){ //X水平滑动
                            isMv = !lockSlide;
                        }
                    }
                    return true;
                }
                return false;
            }else{
                // Two-finger events are left to the scale detector.
                if(callback!=null&&event.getPointerCount()==1&&event1.getPointerCount()==1) {
                    callback.onScroll(distanceX, distanceY);
                }
                return false;
            }
        }else{
            // Column mode drags only when no grid is locked. With a locked grid, scrolls are
            // forwarded, and only once both video sides are positive.
            if(getLockGrid()==-1){
                if(isMv){
                    dx = (int)(event1.getRawX() - rx);
                    view.layout(left+dx, top, right+dx, bottom);
                    if(viewEx!=null) {
                        viewEx.layout(leftEx + dx, topEx, rightEx + dx, bottomEx);
                    }
                    if(viewBg!=null){
                        viewBg.layout(leftBg + dx, topBg, rightBg + dx, bottomBg);
                    }
                    return true;
                }
                if(isSf){
                    float dx = event1.getX() - fx;
                    float dy = event1.getY() - fy;
                    boolean isDx = (Math.abs(dx)>24);
                    boolean isDy = (Math.abs(dy)>24);
                    if(isDx||isDy){ //已移动
                        isSf = false;
                        if(Math.abs(dx)>Math.abs(dy)){ //X水平滑动
                            isMv = !lockSlide;
                        }
                    }
                    return true;
                }
                return false;
            }else{
                if(videoWidth>0&&videoHeight>0&&callback!=null){
                    callback.onScroll(distanceX, distanceY);
                }
                return false;
            }
        }
    }

    @Override
    public void onLongPress(MotionEvent event){ //长按
    }
    @Override
    public boolean onFling(MotionEvent event, MotionEvent event1, float velocityX, float velocityY){ //快速移动后松手
        return false;
    }
    @Override
    public boolean onDoubleTap(MotionEvent event){
        if(callback!=null){
            if(isMeeting){
                // Meeting mode passes the pixel point with the page index and leaves hit testing
                // to the callback.
                callback.onClickGrid(pageIndex, (int)event.getX(), (int)event.getY());
            }else{
                int posi, posj;
                // Both axes divide by colWidth, so a double tap at (250, 130) with colWidth 100
                // gives cell (2, 1). The cell is relative to view, and colIndex is passed
                // separately.
                posi = (int)(event.getX() / colWidth);
                posj = (int)(event.getY() / colWidth);
                callback.onClickGrid(colIndex, posi, posj);
            }
        }
        return false;
    }
    @Override
    public boolean onDoubleTapEvent(MotionEvent event){
        return false;
    }
    @Override
    public boolean onScale(ScaleGestureDetector detector){
        // Meeting mode scales only on the first page. During a page drag, scale steps are
        // swallowed, but begin and end are still reported.
        if(isMeeting){
            if(pageIndex != 0||isMv){ //不是第一页或正在个格位间拖动
                return true;
            }
            if(callback!=null){
                callback.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            }
        }else{
            // Column mode scales only when a grid is locked. Every path returns true so the
            // detector keeps tracking.
            if(getLockGrid()==-1){
                return true;
            }
            if(callback!=null){
                callback.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            }
        }
        return true;
    }
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector){
        if(isMeeting){
            if(pageIndex != 0){ //不是第一页
                return true;
            }
            if(callback!=null){
                // Factor 0 marks the pinch start for the callback; real scale factors are
                // positive.
                callback.onScale(0, detector.getFocusX(), detector.getFocusY());
            }
        }else{
            if(getLockGrid()==-1){
                return true;
            }
            if(callback!=null){
                callback.onScale(0, detector.getFocusX(), detector.getFocusY());
            }
        }
        return true;
    }
    @Override
    public void onScaleEnd(ScaleGestureDetector detector){
        if(isMeeting){
            if(pageIndex != 0){ //不是第一页
                return;
            }
            if(callback!=null){
                // Factor -1 marks the pinch end for the callback.
                callback.onScale(-1, detector.getFocusX(), detector.getFocusY());
            }
        }else{
            if(getLockGrid()==-1){
                return;
            }
            if(callback!=null){
                callback.onScale(-1, detector.getFocusX(), detector.getFocusY());
            }
        }
    }

    /**
     * Set for the lifetime of the snap animation and cleared only when its last frame lands.
     */
    private boolean isLock;
    /**
     * Picks the target after a drag release and starts the glide. When the index changes, the
     * stored bounds move to the new rest position and dx becomes the view's current offset from
     * that rest, so the animation starts exactly under the finger.
     */
    private void back(){
        if(isMeeting){ //格位集合
            int absDx = Math.abs(dx);
            // With pageWidth 1000, a release at dx 300 moves back a page if pageIndex > 0: the
            // rest shifts by +1000 and dx becomes 300 - 1000 = -700. A release at dx 200 keeps the
            // page, and the views glide from 200 back to 0.
            if(absDx>pageWidth/4) { //超过1/4则翻页
                if (dx > 0) { //向右翻页
                    if(this.pageIndex>0) {
                        int addDx = pageWidth;
                        left += addDx;
                        right += addDx;
                        if(viewEx!=null) {
                            leftEx += addDx;
                            rightEx += addDx;
                        }
                        if(viewBg!=null){
                            leftBg += addDx;
                            rightBg += addDx;
                        }
                        dx = absDx - addDx;
                        this.pageIndex--;
                        isChange = true;
                    }
                } else { //向左翻页
                    // This is the ceiling of gridTotal/gridCount, and the test lets pageIndex
                    // reach that value, the last of the ceiling+1 pages updateLayout sizes for.
                    // For example, 9 grids of 4 give 3, so pages 0 to 3.
                    int totalPage = (gridTotal + gridCount - 1)/gridCount;
                    if(this.pageIndex < totalPage) {
                        int addDx = pageWidth;
                        left -= addDx;
                        right -= addDx;
                        if(viewEx!=null) {
                            leftEx -= addDx;
                            rightEx -= addDx;
                        }
                        if(viewBg!=null){
                            leftBg -= addDx;
                            rightBg -= addDx;
                        }
                        // dx was negative here, so the remaining offset is positive: dx -300 gives
                        // 1000 - 300 = 700 from the new rest.
                        dx = addDx - absDx;
                        this.pageIndex++;
                        isChange = true;
                    }
                }
            }
        }else{ //列顺序
            int absDx = Math.abs(dx);
            // The column count is absDx/colWidth rounded, with exactly half rounding down, then
            // raised to at least pageCols. With colWidth 100, pageCols 3 and dx -260, that gives 2
            // columns, the remainder 60 > 50 makes 3, and 3 stays.
            if(absDx>colWidth/2) { //超过1/2则跨列
                int addCol = absDx / colWidth;
                if (absDx % colWidth > colWidth / 2) {
                    addCol++;
                }
                if (addCol < pageCols) {
                    addCol = pageCols;
                }
                if (dx > 0) { //向右滑动(前移列)
                    if (this.colIndex > 0) {
                        // Clamps the step so colIndex never goes below 0; colIndex 2 with addCol 3
                        // moves 2 columns.
                        if (this.colIndex < addCol) {
                            addCol = this.colIndex; //够n列的距离
                        }
                        int addW = addCol * colWidth;
                        left += addW;
                        right += addW;
                        if(viewEx!=null) {
                            leftEx += addW;
                            rightEx += addW;
                        }

                        dx = absDx - addW;
                        this.colIndex -= addCol;
                        isChange = true;
                    }
                } else { //向左滑动(后移列)
                    if (colCount > pageCols) {
                        // Moves only when not already at the last start column, colCount-pageCols,
                        // and clamps the step to land on it exactly. With colCount 10, pageCols 3,
                        // colIndex 5 and addCol 3, it moves 2 to colIndex 7.
                        if (colIndex + 1 <= colCount - pageCols) {
                            if (colIndex + addCol > colCount - pageCols) {
                                addCol = colCount - pageCols - colIndex;
                            }
                            int addW = addCol * colWidth;
                            left -= addW;
                            right -= addW;
                            if(viewEx!=null) {
                                leftEx -= addW;
                                rightEx -= addW;
                            }

                            dx = addW - absDx;
                            this.colIndex += addCol;
                            isChange = true;
                        }
                    }
                }
            }
        }

        // Runs whether or not the index changed; an unchanged target still glides the views from
        // dx back to their old bounds.
        isLock = true;
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(350);
        anim.addUpdateListener(this);
        anim.start();
    }
    @Override
    public void onAnimationUpdate(ValueAnimator va) {
        final float fraFull = va.getAnimatedFraction();
        // The offset shrinks linearly from dx to 0: dx -700 at fraction 0.5 places the views at
        // rest -350. Truncation toward zero can reach 0 slightly before fraction 1.
        int deltaX = (int)((1 - fraFull) * dx);
        // The first frame with zero offset finishes the snap, and cancelling the animator stops
        // any further frames.
        if(deltaX == 0){
            view.layout(left, top, right, bottom);
            if(viewEx!=null) {
                viewEx.layout(leftEx, topEx, rightEx, bottomEx);
            }
            if(viewBg!=null){
                viewBg.layout(leftBg, topBg, rightBg, bottomBg);
            }

            // Re-derives the layout params from the new index after the direct layout calls.
            updateLayout();

            isLock = false;
            if(isChange){
                isChange = false;
                if(callback!=null){
                    // The callback and pointer are updated only after the views have settled and
                    // input is unlocked.
                    callback.onMoveColumn(isMeeting ? pageIndex : colIndex);
                }
                updatePointerSelect();
            }
            va.cancel();
            return;
        }
        view.layout(left + deltaX, top, right + deltaX, bottom);
        if(viewEx!=null) {
            viewEx.layout(leftEx + deltaX, topEx, rightEx + deltaX, bottomEx);
        }
        if(viewBg!=null){
            viewBg.layout(leftBg + deltaX, topBg, rightBg + deltaX, bottomBg);
        }
    }

    /**
     * Meeting mode sizes l to hold all pages, one more than the ceiling of gridTotal/gridCount,
     * and shifts it left by pageIndex pages.
     */
    private void updateLayout(View l){
        if(isMeeting){
            final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) l.getLayoutParams();
            if (lp != null) {
                int pageTotal = (gridTotal + gridCount - 1) / gridCount + 1;
                int pageW = pageWidth * pageTotal;
                int left = -pageWidth * pageIndex;
                // Pulls pageIndex back until part of a page shows. With pageWidth 1000, 4 pages
                // and pageIndex 5, the sums run -1000, then 0, then 1000, stopping at pageIndex 3.
                // This writes the shared pageIndex, not only the margin.
                while (pageW + left <= 0) { //至少可显示一页
                    --pageIndex;
                    left = -pageWidth * pageIndex;
                }
                lp.width = pageW;
                lp.height = pageHeight;
                lp.leftMargin = left;
                l.setLayoutParams(lp);
            }
        }else{
            final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) l.getLayoutParams();
            if (lp != null) {
                // Column mode: the width covers all columns, and the negative margin hides the
                // columns before colIndex.
                lp.width = colCount * colWidth;
                lp.leftMargin = -colIndex * colWidth;
                if(pageWidth>0&&pageHeight>0){
                    int pageW = pageLandscape ? pageHeight : pageWidth;
                    // If less than one page of width remains past the margin, one page width is
                    // added. For example, 5 columns of 100 at colIndex 3 leave 200, which is below
                    // a 360 page, so the width becomes 860.
                    if (lp.width + lp.leftMargin < pageW) {
                        lp.width += pageW;
                    }
                }
                l.setLayoutParams(lp);
            }
        }
    }
    /**
     * Wraps the per-view layout update in a Runnable handed to TaskDispatcher.post, covering each
     * view that is not null.
     */
    public void updateLayout(){
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                updateLayout(view);
                if(viewEx!=null){
                    updateLayout(viewEx);
                }
                if(viewBg!=null){
                    updateLayout(viewBg);
                }
            }
        });
    }
    /**
     * Column mode only: when the page is landscape and no grid is locked, clips v to a pageWidth
     * square and centers it by shifting (pageHeight - pageWidth)/2, so 720 and 1280 give 280.
     * Otherwise it removes the clip and shift. Existing clip bounds mark the clipped state, so
     * each branch acts only on a change.
     */
    private void updateClip(View v){
        if(isMeeting||v==null){
            return;
        }
        Rect r = v.getClipBounds();
        if(pageLandscape&&lockGrid==-1) { //竖屏(固定)
            if (r == null) {
                Rect clip = new Rect(0, 0, pageWidth, pageWidth);
                v.setClipBounds(clip);
                v.setTranslationX((pageHeight - pageWidth) / 2);
            }
        }else{
            if (r != null) {
                v.setClipBounds(null);
                v.setTranslationX(0);
            }
        }
    }
    /**
     * Acts on the parents of the views, not on the views themselves.
     */
    public void updateClip() {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                updateClip((View) view.getParent());
                if(viewEx!=null){
                    updateClip((View) viewEx.getParent());
                }
                if(viewBg!=null){
                    updateClip((View) viewBg.getParent());
                }
            }
        });
    }

    /**
     * Column-mode reset. A grid value of 0 or more is a pixel offset that sets colIndex through
     * useGridOffset. view and viewEx are then laid out directly with left at -colIndex*colWidth
     * and width colCount*colWidth, and the layout params are posted as well.
     */
    public void forceLayout(final int grid){
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if(grid>=0) {
                    useGridOffset(grid);
                }

                left = -colIndex * colWidth;
                right = left + colCount * colWidth;
                top = view.getTop();
                bottom = view.getBottom();
                view.layout(left, top, right, bottom);
                if(viewEx!=null) {
                    leftEx = left;
                    rightEx = right;
                    topEx = viewEx.getTop();
                    bottomEx = viewEx.getBottom();
                    viewEx.layout(leftEx, topEx, rightEx, bottomEx);
                }

                updateLayout();
            }
        });
    }

    /**
     * Converts the pixel offset to a start column by floor division, clamped to colCount-pageCols,
     * or 0 when all columns fit on one page. Grid 450 with colWidth 100, colCount 6 and pageCols 3
     * gives 4, clamped to 3.
     */
    public void useGridOffset(int grid){
        int gridValue = grid / colWidth;
        if(colCount > pageCols) {
            if (gridValue > colCount - pageCols){
                gridValue = colCount - pageCols;
            }
        }else{
            gridValue = 0;
        }
        colIndex = gridValue;
    }
    /**
     * Pixel distance of the current start column, which reverses useGridOffset for column-aligned
     * offsets.
     */
    public int getPageOffset(){
        return colIndex * colWidth;
    }

    /**
     * Posts the page count to pointer, which must implement AuxiPost, as a string tagged "count".
     * Meeting mode uses the same ceiling+1 as updateLayout, and column mode uses
     * ceil(colCount/pageCols), so 10 columns by 3 give 4.
     */
    public void updatePointerCount(){
        if(pointer!=null) {
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    View ptr = pointer;
                    if (isMeeting) {
                        int pageTotal = (gridTotal + gridCount - 1) / gridCount + 1;
                        ((AuxiPost) pointer).onMessage(ptr, String.valueOf(pageTotal), "count");
                    }else{
                        int col = colCount / pageCols;
                        if (colCount % pageCols != 0) {
                            col += 1;
                        }
                        ((AuxiPost) pointer).onMessage(ptr, String.valueOf(col), "count");
                    }
                }
            });
        }
    }
    /**
     * Unlike updatePointerCount, this runs directly on the caller's thread, and it sends the
     * selected page with a null tag. In column mode, a colIndex at or past the last full window
     * selects the last page; otherwise the page is colIndex/pageCols rounded up. With colCount 10
     * and pageCols 3, colIndex 4 gives 2 and colIndex 7 gives 3.
     */
    public void updatePointerSelect(){
        if(pointer!=null) {
            View ptr = pointer;
            int col;
            if(isMeeting){
                col = pageIndex;
            }else{
                if(colIndex + pageCols >= colCount){ //当前的列位置到达最后(不足一页)
                    col = colCount / pageCols;
                    if (colCount % pageCols != 0) {
                        col += 1;
                    }
                    col -= 1;
                }else{
                    if(colIndex % pageCols == 0){ //第一页或整页
                        col = colIndex / pageCols;
                        if(col == 0 && colIndex != 0) {
                            col = 1;
                        }
                    }else{
                        col = colIndex / pageCols + 1;
                    }
                }
            }
            ((AuxiPost) pointer).onMessage(ptr, String.valueOf(col), null);
        }
    }
    /**
     * INVISIBLE keeps the pointer's space in the layout.
     */
    public void setPointerVisible(boolean v){
        if(pointer!=null) {
            pointer.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Jumps straight to a page without animation. It does nothing outside meeting mode, for the
     * current page, or outside 0 to the ceiling of gridTotal/gridCount. The callback and pointer
     * are notified after the layout update is posted.
     */
    public void moveToIndex(int index){ //会议模式
        if(!isMeeting)
            return;
        if(index == pageIndex){
            return;
        }
        int totalPage = (gridTotal + gridCount - 1)/gridCount;
        if(index < 0 || index > totalPage){
            return;
        }

        int offset = index * pageWidth;
        left = offset;
        right = offset;
        if(viewEx!=null) {
            leftEx = offset;
            rightEx = offset;
        }
        if(viewBg!=null){
            leftBg = offset;
            rightBg = offset;
        }
        this.pageIndex = index;

        view.layout(left, top, right, bottom);
        if(viewEx!=null) {
            viewEx.layout(leftEx, topEx, rightEx, bottomEx);
        }
        if(viewBg!=null){
            viewBg.layout(leftBg, topBg, rightBg, bottomBg);
        }

        updateLayout();
        if(callback!=null){
            callback.onMoveColumn(isMeeting ? pageIndex : colIndex);
        }
        updatePointerSelect();
    }

    /**
     * Set only by the grid-count constructor; it decides between column and meeting behaviour
     * throughout.
     */
    private boolean isMeeting; //是否会议模式
}
