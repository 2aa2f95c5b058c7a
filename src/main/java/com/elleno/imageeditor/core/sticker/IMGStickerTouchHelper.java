package com.elleno.imageeditor.core.sticker;

/**
 * 用于处理 贴图 touch 事件
 */
public class IMGStickerTouchHelper {
}
