/*
 * Sends chooser intents to this host activity and rebuilds the chooser from the intent's extras.
 * wrapChooserIntent stores the caller's result binder, result who, request code, options bundle
 * and an optional vuser id under fixed string keys, and points the intent at this class in a fixed
 * package. onCreate reads the same keys back into the inherited fields, checks that EXTRA_INTENT
 * and every EXTRA_INITIAL_INTENTS entry are Intents, and passes the result to
 * ResolverActivity.initialize. The key strings must match exactly between the two methods, or
 * onCreate reads defaults.
 */
package com.seltatra.gaia.client.stub;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.TextUtils;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.helper.compat.BundleCompat;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.res.GaiaStrings;

/**
 * Chooser activity of the host, built on {@link ResolverActivity}.
 */
public class HostSupervisorChooserActivity extends ResolverActivity {
    private static final String TAG = LogTags.tagFor(HostSupervisorChooserActivity.class);

    /**
     * Taken from an intent built by the platform's createChooser, so it holds whatever action that
     * call sets; isChooserIntent also accepts ACTION_CHOOSER itself.
     */
    public static final String chooserAction = Intent.createChooser(new Intent(), "").getAction();

    public static boolean isChooserIntent(Intent intent) {
        try {
            // A null intent throws here; the exception is logged and the method returns false.
            return TextUtils.equals(chooserAction, intent.getAction()) || TextUtils.equals(Intent.ACTION_CHOOSER, intent.getAction());
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return false;
    }

    /**
     * Changes chooserReplace in place and sets no action or target. When assignedUserId is null
     * the key is left out, so onCreate falls back to the calling vuser id.
     */
    public static void wrapChooserIntent(Intent chooserReplace, IBinder resultTo, String resultWho, int requestCode, Bundle options, Integer assignedUserId) {
        // modify the chooser
        Bundle optionsModified = new Bundle();
        BundleCompat.putBinder(optionsModified, "GaiaKey@_choose_result_to_", resultTo);
        optionsModified.putString("GaiaKey@_choose_result_who_", resultWho);
        optionsModified.putInt("GaiaKey@_choose_request_code_", requestCode);
        optionsModified.putBundle("GaiaKey@_choose_options_", options);
        if (assignedUserId != null) {
            optionsModified.putInt("GaiaKey@_choose_vuser_id_", assignedUserId);
        }
        // replace ComponentName
        chooserReplace.setComponent(new ComponentName("com.app.hider.master.vault.dialer", HostSupervisorChooserActivity.class.getCanonicalName()));
        // put the extras
        chooserReplace.putExtras(optionsModified);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Logger.i(TAG, "onCreate with intent: %s", intent);
        // Resume this context initialization
        resultTo = BundleCompat.getBinder(intent.getExtras(), "GaiaKey@_choose_result_to_");
        resultWho = intent.getStringExtra("GaiaKey@_choose_result_who_");
        // -1 when the key is absent.
        requestCode = intent.getIntExtra("GaiaKey@_choose_request_code_", -1);
        options = intent.getBundleExtra("GaiaKey@_choose_options_");
        // Without an assigned vuser id, the calling vuser id is used.
        int userId = intent.getIntExtra("GaiaKey@_choose_vuser_id_", GaiaUserHandle.getCallingVuserId());
        Parcelable targetParcelable = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // instanceof is false for null too, so a missing target also finishes the activity without
        // showing anything.
        if (!(targetParcelable instanceof Intent)) {
            Logger.w(TAG, "target is not an intent: " + targetParcelable);
            finish();
            return;
        }
        Intent target = (Intent) targetParcelable;
        CharSequence title = intent.getCharSequenceExtra(Intent.EXTRA_TITLE);
        if (title == null) title = getString(GaiaStrings.choose);
        Intent[] initialIntents = null;
        Parcelable[] pa = intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        if (pa != null) {
            initialIntents = new Intent[pa.length];
            for (int i = 0; i < pa.length; i++) {
                // A single element that is not an Intent aborts the whole chooser rather than
                // being skipped.
                if (!(pa[i] instanceof Intent)) {
                    Logger.w(TAG, "Initial intent #%d not an Intent: %s", i, pa[i]);
                    finish();
                    return;
                }
                initialIntents[i] = (Intent) pa[i];
            }
        }

        super.initialize(savedInstanceState, target, title, initialIntents, null, false, userId);
    }

}
