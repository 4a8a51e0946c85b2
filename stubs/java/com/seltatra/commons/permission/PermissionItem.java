// Stand-in for the maker's common library: one runtime permission a PermissionRequester asks for,
// with the text that explains it and whether the request fails without it.
package com.seltatra.commons.permission;

public class PermissionItem {
    final String permission;
    final int explanation;
    final boolean required;

    public PermissionItem(String permission, int explanation, boolean required) {
        this.permission = permission;
        this.explanation = explanation;
        this.required = required;
    }
}
