/*
 * A started, unbound, sticky service that adds one floating button overlay to the screen when it
 * is created and removes it when it is destroyed. The button is only created if the package holds
 * SYSTEM_ALERT_WINDOW. Its size comes from the display density and its position from the button's
 * saved centre. A tap on the button launches the home activity through an implicit intent action.
 */
package com.seltatra.hide.ui.floating;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.seltatra.gaia.client.invocation.ClientComponentInstaller;

public class LjFloatButtonService extends Service {

    private LjFloatActionButton floatButton;

    private WindowManager windowManager;

    private static Drawable cachedIcon;

    private static ItemClickListener itemClickListener;

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        addFloatButton();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("LjDebug", "LjFloatButtonService onStart");

        // 返回Sticky Service
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("LjDebug", "LjFloatButtonService hiderpopup onDestroy");
        super.onDestroy();
        // floatButton stays null when the permission check failed, so removeView is skipped.
        if (floatButton != null) {
            windowManager.removeView(floatButton);
        }
    }

    private void addFloatButton() {
        // Without this permission the method returns early and no overlay exists for the life of
        // the service.
        boolean hasPermission = (PackageManager.PERMISSION_GRANTED ==
                getPackageManager()
                        .checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, getPackageName()));
        if (!hasPermission) {
            return;
        }

        float density = ClientComponentInstaller.getInstance().getContext().getResources().getDisplayMetrics().density;

        // Scaling the density by 1/1.5 before multiplying by 72 gives, for example, 144 px at
        // density 3.0 and 72 px at density 1.5.
        density = density / 1.5f;

        floatButton = new LjFloatActionButton(getBaseContext(), new ItemClickListener() {
            @Override
            public void onItemClick() {
                Log.d("LjDebug", "LjFloatButtonService onItemClick");

                Intent intent = new Intent("com.apktool.app.hider.HOME_ACTIVITY");
                // NEW_TASK is required because the activity is started from a non-Activity
                // context; REORDER_TO_FRONT brings an existing instance forward instead of
                // stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getBaseContext().startActivity(intent);
            }
        });
        floatButton.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        floatButton.setOriginSize((int) (density * 72));
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.width = floatButton.getOriginSize();
        layoutParams.height = floatButton.getOriginSize();
        layoutParams.alpha = 0.7f;
        // TOP|LEFT makes x and y offsets from the top-left corner, which is what the button's snap
        // arithmetic assumes.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // getFinalX returns a centre, so half the size is subtracted to get the corner. For
        // example, a centre of 1008 with a size of 144 gives x = 936.
        layoutParams.x = LjFloatActionButton.getFinalX() - (floatButton
                .getOriginSize() / 2);
        layoutParams.y = LjFloatActionButton.getFinalY() - (floatButton
                .getOriginSize() / 2);
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // NOT_FOCUSABLE lets keys reach the app underneath, and NOT_TOUCH_MODAL passes touches
        // outside the button to other windows.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowManager.addView(floatButton, layoutParams);
    }

    public static Intent createIntent() {
       // Builds an explicit component from the fixed package name and this class's canonical name,
       // so the service is resolved without an intent filter.
       ComponentName cn = new ComponentName("com.app.hider.master.vault.dialer", LjFloatButtonService.class.getCanonicalName());
        Intent intent = new Intent();
        intent.setComponent(cn);
        return intent;
    }

    public interface ItemClickListener {
        void onItemClick();
    }
}
