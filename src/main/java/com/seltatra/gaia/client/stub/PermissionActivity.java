/*
 * Asks for runtime permissions, explains denials in dialogs, and returns its result in the same
 * extras a platform permission request uses. checkAndRequest and startPermissionRequest first
 * filter the list to denied permissions and just start the activity; requestPermissionsForResult
 * passes the full list plus a guest app package and waits for a result. onCreate filters the list
 * again, may show a header dialog with the guest app's icon and name, and then calls
 * ActivityCompat.requestPermissions. onRequestPermissionsResult either finishes with RESULT_OK or
 * sets RESULT_CANCELED and shows a rationale dialog that asks again or opens the app settings.
 * answer reports every permission passed in, with its current state.
 */
package com.seltatra.gaia.client.stub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.os.AppPathProvider;
import com.seltatra.gaia.remote.ApkInfo;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.shortcut.AppManager;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionActivity extends AppCompatActivity {
    /**
     * Extra key shared by all starters, onCreate and answer; answer reads it back unchecked, so it
     * must hold a list whenever answer runs.
     */
    private static final String EXTRA_NEED_PERMISSIONS = "need_request_permission";
    private static final String EXTRA_APP_APPLY_FOR = "app_apply_for";
    private static final String TAG = LogTags.tagFor(PermissionActivity.class);
    /**
     * onRequestPermissionsResult handles only this code; results with any other code are ignored.
     */
    private static final int REQUEST_CODE = 743;

    /**
     * Kept so that a dialog still showing can be cancelled before the next one replaces it.
     */
    private AlertDialog rationaleDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> needRequestPermissionList = getIntent().getStringArrayListExtra(EXTRA_NEED_PERMISSIONS);
        // Finishes without calling setResult, so a caller waiting for a result gets the default
        // RESULT_CANCELED with no data.
        if (needRequestPermissionList == null || needRequestPermissionList.isEmpty()) {
            finish();
            return;
        }
        // Only permissions still denied are requested. If none remain, the activity finishes
        // with RESULT_OK.
        final ArrayList<String> deniedPermissions = findDeniedPermissions(this, needRequestPermissionList.toArray(new String[needRequestPermissionList.size()]));
        if (deniedPermissions.isEmpty()) {
            Logger.d(TAG, "to start activity request permission: " + Arrays.toString(deniedPermissions.toArray()) + "; pkg:" + getPackageName());
            Logger.d(TAG, "all permission is granted, finish");
            answer(Activity.RESULT_OK);
            finish();
            return;
        }

        // The layout, views and strings are looked up by name with ResourceHelper in the host
        // context's resources under the fixed package.
        Resources res = ClientEnvironment.getInstance().getHostContext().getResources();
        final ResourceHelper resourceHelper = new ResourceHelper(res, "com.app.hider.master.vault.dialer");
        View root = resourceHelper.getLayout(ClientEnvironment.getInstance().getHostContext(), "activity_permission");
        setContentView(root);

        ProgressBar loadingAnim = (ProgressBar) resourceHelper.findView(root, "loading_anim");
        ImageView icon = (ImageView) resourceHelper.findView(root, "app_icon");
        String appApplyFor = getIntent().getStringExtra(EXTRA_APP_APPLY_FOR);
        if (appApplyFor != null) {
            // Looks the guest app up with user id 0; if it is not found, the code below hides the
            // icon and the animation and requests the permissions at once.
            GuestAppInfo appInfo = AppManager.getInstance().getAppInfo(appApplyFor, 0);
            if (appInfo != null) {
                ApkInfo apkInfo = new ApkInfo(appInfo.packageName, appInfo.apkPath, appInfo.splitCodePaths);
                loadingAnim.setVisibility(View.VISIBLE);
                icon.setImageBitmap(apkInfo.getIcon());
                String title = apkInfo.getName() + " " + resourceHelper.getString("permission_need_dialog_header");
                // With a known guest app the request waits for this dialog's positive button, and
                // onCreate returns before the direct request at the end.
                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(resourceHelper.getString("permission_need_dialog_text"))
                        .setPositiveButton(resourceHelper.getString("to_grant"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissionList(deniedPermissions);
                            }
                        })
                        .create()
                        .show();
                return;
            } else {
                icon.setVisibility(View.GONE);
                loadingAnim.setVisibility(View.GONE);
            }
        }
        requestPermissionList(deniedPermissions);
    }

    private void requestPermissionList(ArrayList<String> deniedPermissionList) {
        // Finishes without setting a result when there is nothing to ask for.
        if (deniedPermissionList.isEmpty()) {
            finish();
            return;
        }
        try {
            ActivityCompat.requestPermissions(this, deniedPermissionList.toArray(new String[deniedPermissionList.size()]), REQUEST_CODE);
        } catch (Throwable e) {
            finish();
        }

    }

    /**
     * Unlike startPermissionRequest it adds no FLAG_ACTIVITY_NEW_TASK and ties the intent to the
     * caller's own package.
     */
    public static void checkAndRequest(Context context) {
        Logger.d(TAG, "to  check permission: " + Arrays.toString(LogTags.PERMISSIONS) + "; pkg=" + context.getPackageName());
        ArrayList<String> needRequestPermissions = findDeniedPermissions(context, LogTags.PERMISSIONS);
        if (!needRequestPermissions.isEmpty()) {
            Logger.d(TAG, "to start activity request permission: " + Arrays.toString(needRequestPermissions.toArray()) + "; pkg:" + context.getPackageName());
            Intent intent = new Intent(context, PermissionActivity.class);
            intent.setPackage(context.getPackageName());
            intent.putStringArrayListExtra(EXTRA_NEED_PERMISSIONS, needRequestPermissions);
            context.startActivity(intent);
        } else {
            Logger.d(TAG, "all permission was granted");
        }
    }

    /**
     * Keeps the input order and any duplicates. Example: CAMERA granted and READ_CONTACTS denied
     * gives [READ_CONTACTS].
     */
    private static ArrayList<String> findDeniedPermissions(Context context, String... permissions) {
        // check permission
        ArrayList<String> needRequestPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissions.add(permission);
            }
        }
        return needRequestPermissions;
    }

    public static void startPermissionRequest(Context context, String... permissions) {
        ArrayList<String> needRequestPermissionList = findDeniedPermissions(context, permissions);
        if (!needRequestPermissionList.isEmpty()) {
            Intent intent = new Intent(context, PermissionActivity.class);
            intent.putExtra(EXTRA_NEED_PERMISSIONS, needRequestPermissionList);
            // NEW_TASK lets a context that is not an activity start this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * request permissions
     * <p>
     * if not all permissions are necessary, you should filter permissions by static {@linkplain #findDeniedPermissions(Context, String...)}
     *
     * @param activity    Activity
     * @param name        the activity that handles the request
     * @param requestCode requestCode
     * @param permissions permissions
     */
    public static void requestPermissionsForResult(Activity activity, ComponentName name, final int requestCode, String appApplyFor, String... permissions) {
        // No filtering is done here; onCreate drops any permission already granted, and answer
        // still reports the full list.
        ArrayList<String> needRequestPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            needRequestPermissionList.add(permission);
        }
        // Empty varargs start nothing, so the caller's onActivityResult is never called for this
        // requestCode.
        if (!needRequestPermissionList.isEmpty()) {
            Intent intent = new Intent();
            intent.setComponent(name);
            // appApplyFor may be null; onCreate then skips the guest app dialog.
            intent.putExtra(EXTRA_APP_APPLY_FOR, appApplyFor);
            intent.putStringArrayListExtra(EXTRA_NEED_PERMISSIONS, needRequestPermissionList);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE:
                ArrayList<String> notGranted = new ArrayList<>();
                // Pairs names and results by index. Example: [A, B] with results [GRANTED, DENIED]
                // gives notGranted [B], which leads to RESULT_CANCELED and the rationale dialog.
                // Empty arrays also end in the success branch, and answer then reports each
                // permission's actual state.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) notGranted.add(permissions[i]);
                }
                if (notGranted.isEmpty()) {
                    Logger.i(TAG, "all permission granted: %s", notGranted);

                    // Runs only when every permission in this round was granted.
                    AppPathProvider.onPermissionsGranted();
                    // set result and feedback
                    answer(Activity.RESULT_OK);
                    finish();
                } else {
                    Logger.i(TAG, "some permission deny: %s", notGranted);
                    // Sets the result before the dialog is shown; a later round that grants
                    // everything replaces it with RESULT_OK.
                    answer(Activity.RESULT_CANCELED);
                    showRationaleDialog(notGranted);
                }
                break;
        }
    }

    private void showRationaleDialog(final ArrayList<String> permissions) {
        ArrayList<String> canAskAgain = new ArrayList<>();
        // Below M the list stays empty, so the dialog always offers the settings page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                // True means the system will still show its prompt; false for a denied permission
                // sends the user to settings instead.
                if (shouldShowRequestPermissionRationale(permission)) {
                    canAskAgain.add(permission);
                }
            }
        }

        Resources res = ClientEnvironment.getInstance().getHostContext().getResources();
        ResourceHelper resourceHelper = new ResourceHelper(res, "com.app.hider.master.vault.dialer");
        StringBuilder message = new StringBuilder();
        message.append(resourceHelper.getString("permission_need_dialog_text"));
        message.append("\n");
        // Appends the denied names in ArrayList.toString form, for example
        // "[android.permission.CAMERA]".
        message.append(permissions.toString());

        if (!canAskAgain.isEmpty()) {
            // Only this branch cancels a dialog that is still showing before it is replaced.
            if (rationaleDialog != null && rationaleDialog.isShowing()) rationaleDialog.cancel();
            rationaleDialog = new AlertDialog.Builder(this).setTitle(resourceHelper.getString("permission_need_dialog_header"))
                    .setMessage(message.toString()).setPositiveButton(resourceHelper.getString("to_grant"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Asks again for all denied permissions, not just those in
                            // canAskAgain, under the same REQUEST_CODE, so the result comes back
                            // through onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(PermissionActivity.this, permissions.toArray(new String[permissions.size()]), REQUEST_CODE);
                        }
                    }).setNegativeButton(resourceHelper.getString("deny"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            answer(Activity.RESULT_CANCELED);
                            finish();
                        }
                    }).create();
            rationaleDialog.show();
        } else {
            rationaleDialog = new AlertDialog.Builder(this).setTitle(resourceHelper.getString("permission_need_dialog_header"))
                    .setMessage(message.toString()).setPositiveButton(resourceHelper.getString("to_grant"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens settings without finishing, so the activity stays under the
                            // settings screen with RESULT_CANCELED already set.
                            openAppSettings();
                        }
                    }).setNegativeButton(resourceHelper.getString("deny"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            answer(Activity.RESULT_CANCELED);
                            finish();
                        }
                    }).create();
            rationaleDialog.show();
        }
    }

    /**
     * Sets the result with the answer a permission request gives: each permission asked for, and
     * whether it is granted now.
     */
    private void answer(int resultCode) {
        // Uses the original extra, not the denied subset. Example: asked [A, B] with A already
        // granted gives names [A, B] and results [GRANTED, DENIED], where GRANTED is 0 and DENIED
        // is -1.
        String[] names = getIntent().getStringArrayListExtra(EXTRA_NEED_PERMISSIONS).toArray(new String[0]);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = ActivityCompat.checkSelfPermission(this, names[i]);
        }
        setResult(resultCode, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    public void openAppSettings() {
        Intent intent = new Intent();
        // NEW_TASK opens the settings screen in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a package: URI for this app, so the settings page shows this app's details.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }
}
