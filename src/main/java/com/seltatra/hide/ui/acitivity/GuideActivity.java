/*
 * Shows a single guide screen whose button starts PIN setup through the vault manager and then
 * closes the guide. The window is flagged secure, and each resume and pause is reported to the
 * activity tracker.
 */
package com.seltatra.hide.ui.acitivity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.app.hider.master.vault.dialer.R;
import com.seltatra.tracker.ActivityTracker;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.hider.vault.VaultManager;

public class GuideActivity extends AppCompatActivity {
    private static final String TAG = GuideActivity.class.getSimpleName();
    View button;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_pin);
        button = findViewById(R.id.button);
        // If the layout has no view with this id, the screen shows with no click action.
        if (null != button) {
            button.setOnClickListener(view -> onButtonClick(view));
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    private void onButtonClick(View v) {
        Logger.log(TAG, "button onclick");
        VaultManager.getInstance().startPinSetup(GuideActivity.this, false);
        // Finishing right after starting PIN setup keeps the guide off the back stack.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.getInstance(this).onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityTracker.getInstance(this).onActivityPaused(this);
    }
}
