package com.elleno.imageeditor.core;

/**
 * Only NONE lets stickers be edited; every other value is a drawing, masking or clipping tool.
 */
public enum IMGMode {
    NONE, // 正常模式，此模式下可以对贴图进行编辑
    DOODLE, // 涂鸦模式
    ARROW, // 箭头模式
    RECT, // 矩形模式
    ROUND, // 圆模式
    MOSAIC, // 马赛克模式
    CLIP, // 裁剪模式
}
