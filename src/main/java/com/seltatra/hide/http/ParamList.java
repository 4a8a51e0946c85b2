/*
 * An ordered, unencrypted list of pairs for delayed tasks, which drops any pair whose name or
 * value is null.
 */
package com.seltatra.hide.http;

import java.util.ArrayList;
import java.util.Iterator;

class ParamList {
    private ArrayList<Param> params;

    public ParamList() {
        params = new ArrayList<Param>();
    }

    public void add(String name, Object value) {
        if (name == null || value == null) {
            return;
        }

        this.params.add(new Param(name, value));
    }

    public Iterator<Param> iterator() {
        return params.iterator();
    }
}
