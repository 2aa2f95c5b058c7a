package com.elleno.imageeditor.core.sticker;

import com.elleno.imageeditor.core.IMGViewPortrait;

/**
 * 贴图接口，如果要新建一种 贴图，则需要继承 {@link android.view.View} 并实现此类，
 * 注意在方法 {@link #onSticker(android.graphics.Canvas)} 中处理 绘制操作
 */
public interface IMGSticker extends IMGStickerPortrait, IMGViewPortrait {

}
