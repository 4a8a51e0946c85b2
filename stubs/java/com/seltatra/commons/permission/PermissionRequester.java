// Stand-in for the maker's common library: asks for a set of runtime permissions under one request
// code and reports granted, denied or canceled to the callback of the last request.
package com.seltatra.commons.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import java.util.ArrayList;

public class PermissionRequester {
    public interface Callback {
        void onCanceled(int requestCode, PermissionRequester requester);

        void onGranted(int requestCode, PermissionRequester requester);

        void onDenied(int requestCode, PermissionRequester requester, String[] permissions, int[] grantResults);
    }

    private final int requestCode;
    private final PermissionItem[] items;
    private Callback callback;

    public PermissionRequester(int requestCode, PermissionItem[] items) {
        this.requestCode = requestCode;
        this.items = items;
    }

    /** Grants at once what is held already; otherwise asks, explaining each permission asked before. */
    public void request(Activity activity, Callback callback) {
        ArrayList<String> missing = new ArrayList<>();
        for (PermissionItem item : items) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(item.permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(item.permission);
                if (activity.shouldShowRequestPermissionRationale(item.permission)) {
                    Toast.makeText(activity, item.explanation, Toast.LENGTH_LONG).show();
                }
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted(requestCode, this);
            return;
        }
        this.callback = callback;
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != this.requestCode || callback == null) {
            return;
        }
        Callback callback = this.callback;
        this.callback = null;
        // An empty result means the request was interrupted before the user answered.
        if (grantResults.length == 0) {
            callback.onCanceled(requestCode, this);
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED && isRequired(permissions[i])) {
                callback.onDenied(requestCode, this, permissions, grantResults);
                return;
            }
        }
        callback.onGranted(requestCode, this);
    }

    private boolean isRequired(String permission) {
        for (PermissionItem item : items) {
            if (item.permission.equals(permission)) {
                return item.required;
            }
        }
        return false;
    }
}
