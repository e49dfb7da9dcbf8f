package com.xxx.czean.mazzer.security;

import android.graphics.drawable.Drawable;

public class GuideThreatInfo extends ThreatInfo{
    private int level;
    public GuideThreatInfo(Drawable icon, String title, String description,int level) {
        super(icon, title, description);
        this.level=level;
    }
}
