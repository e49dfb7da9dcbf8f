/*
 * Holds one app row: the label, icon and package name are fixed at construction, and a mutable
 * selected flag is flipped by the adapter on a tap and read on bind. getType always returns
 * TYPE_APP.
 */
package com.xxx.czean.mazzer.applock.adapter.item;

import android.graphics.drawable.Drawable;

public class AppItem implements ListItem {
    private final CharSequence label;
    private final Drawable icon;
    private final String packageName;
    /**
     * Starts false, and nothing in this class persists it.
     */
    private boolean selected;

    public AppItem(CharSequence label, Drawable icon, String packageName) {
        this.label = label;
        this.icon = icon;
        this.packageName = packageName;
    }

    public CharSequence getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int getType() {
        return TYPE_APP;
    }
}
