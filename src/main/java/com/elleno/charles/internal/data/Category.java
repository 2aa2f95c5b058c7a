/*
 * Holds two final resource ids, set once at construction: one for a name string and one for an
 * icon.
 */
package com.elleno.charles.internal.data;

/**
 * 文件分类：名称和图标的资源 id（CategoriesAdapter 显示）。
 */
public class Category {
    public final int nameId;
    public final int iconId;

    public Category(int nameId, int iconId) {
        this.nameId = nameId;
        this.iconId = iconId;
    }
}
