package com.seltatra.gaia.client.stub;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Looks up the host package's layouts, views and strings by name, for screens that may run in a
 * process whose own resources are another app's.
 */
public class ResourceHelper {
    private final Resources resources;
    private final String packageName;

    public ResourceHelper(Resources resources, String packageName) {
        this.resources = resources;
        this.packageName = packageName;
    }

    private int id(String name, String type) {
        return resources.getIdentifier(name, type, packageName);
    }

    public View getLayout(Context context, String layoutName) {
        return LayoutInflater.from(context).inflate(resources.getLayout(id(layoutName, "layout")), null);
    }

    public View findView(View root, String idName) {
        return root.findViewById(id(idName, "id"));
    }

    public String getString(String name) {
        return resources.getString(id(name, "string"));
    }
}
