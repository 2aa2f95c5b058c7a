package com.elleno.imageeditor.core.sticker;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

/**
 * Lifecycle of a sticker: shown, dismissed or removed, with registered callbacks told of each
 * change.
 */
public interface IMGStickerPortrait {

    /**
     * @return 获取贴图在父视图中的边界区域
     */
    public RectF getFrame();

    /**
     * 注册回调
     */
    public void registerCallback(Callback callback);

    /**
     * 解注册回调
     */
    public void unregisterCallback(Callback callback);

    /**
     * 移除贴图
     */
    public boolean remove();

    /**
     * 使可见
     */
    public boolean show();

    /**
     * 使不可见
     */
    public boolean dismiss();

    /**
     * @return 是否正在显示
     */
    public boolean isShowing();

    /**
     * 处理贴图的绘制操作
     */
    public void onSticker(Canvas canvas);

    /**
     * 贴图回调，需要添加到贴图中的回调，都必须实现此接口
     */
    static interface Callback {

        /**
         * 当贴图被显示时回调
         *
         * @param sticker 贴图
         */
        public <V extends View & IMGSticker> void onShowing(V sticker);

        /**
         * 当贴图被隐藏时回调
         *
         * @param sticker 贴图
         */
        public <V extends View & IMGSticker> void onDismiss(V sticker);

        /**
         * 移除此贴图的回调
         *
         * @param sticker 贴图
         * @return true 表示 同意删除此贴图，false 表示 不同意删除此贴图
         */
        public <V extends View & IMGSticker> boolean onRemove(V sticker);
    }

}
