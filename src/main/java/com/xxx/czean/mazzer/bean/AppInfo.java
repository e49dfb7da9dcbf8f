/*
 * Immutable value holder for one app entry as a scan lists it. Every field is final and is
 * assigned only in the constructor, so the getters always return exactly the values the scan
 * passed in.
 */
package com.xxx.czean.mazzer.bean;

import android.graphics.drawable.Drawable;

/**
 * An installed or running app as the scans list it: package, label, icon, estimated memory size,
 * process priority and whether boosting may kill it.
 */
public class AppInfo {
    private final String packageName;
    private final String label;
    private final Drawable icon;
    private final long time;
    private final long size;
    private final int priority;
    private final boolean killable;

    /**
     * Stores the arguments as given, with no checks; a null package name, label or icon is kept
     * and returned unchanged by its getter.
     */
    public AppInfo(String packageName, String label, Drawable icon, long time, long size, int priority, boolean killable) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
        this.time = time;
        this.size = size;
        this.priority = priority;
        this.killable = killable;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public long getSize() {
        return size;
    }

    /**
     * Fixed at construction, so an entry cannot change from killable to protected after it is
     * listed.
     */
    public boolean isKillable() {
        return killable;
    }
}
