package com.xxx.czean.mazzer.security;

import android.graphics.drawable.Drawable;

public abstract class ThreatInfo {
    private Drawable icon;
    private String title;
    private String description;
    
    public ThreatInfo(Drawable icon, String title, String description) {
        super();
        this.icon = icon;
        this.title = title;
        this.description = description;
    }
    
    public Drawable getIcon() {
        return icon;
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getDescription() {
        return description;
    }
}
