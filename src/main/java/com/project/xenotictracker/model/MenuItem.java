/*
 * Drawer row holding resource ids for its title, icon and colour; colour is the only value with a
 * setter, so it is the only one that can change after construction.
 */
package com.project.xenotictracker.model;

/** A drawer row: tag, title string, icon-font glyph string and colour. */
public class MenuItem {

    private String tag;
    private int titleRes;
    private int iconRes;
    private int colorRes;

    public MenuItem(String tag, int titleRes, int iconRes, int colorRes) {
        this.tag = tag;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.colorRes = colorRes;
    }

    public String getTag() { return tag; }

    public int getTitleRes() { return titleRes; }

    public int getIconRes() { return iconRes; }

    public int getColorRes() { return colorRes; }

    public void setColorRes(int colorRes) { this.colorRes = colorRes; }
}
