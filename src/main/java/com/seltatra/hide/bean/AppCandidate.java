package com.seltatra.hide.bean;

import android.graphics.drawable.Drawable;

/**
 * An installed device app offered in the picker. cloneCount is how many engine users already hold
 * a clone of it.
 */
public class AppCandidate {
    public String packageName;
    public boolean enabled;
    public String apkPath;
    public Drawable icon;
    public CharSequence name;
    public int cloneCount;
}
