/*
 * Exercises SettingActivity by tapping rows found through their visible title, reusing
 * VaultFlowTest's helpers to open started activities, dial digits and enter PINs. Each test starts
 * from VaultFlowTest.freshProcess, so PinManager, VaultManager and the cached fingerprint flag
 * begin unset. The first test covers the locked path, where the settings screen first starts the
 * dialer and the PIN and fingerprint rows are checked only after unlocking. The second checks that
 * notification and recents choices reach ClientConfig and carry over to a new screen. The third
 * follows the contact, rate, feedback, version and reinstall rows.
 */
package com.seltatra.hider.vault;

import static com.seltatra.hider.vault.VaultFlowTest.dial;
import static com.seltatra.hider.vault.VaultFlowTest.enterPin;
import static com.seltatra.hider.vault.VaultFlowTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.app.hider.master.vault.dialer.R;
import com.seltatra.gaia.client.config.ClientConfig;
import com.seltatra.hide.ui.acitivity.FeedbackActivity;
import com.seltatra.hide.ui.acitivity.SettingActivity;
import com.seltatra.hider.vault.commons.FingerprintPreferences;
import com.seltatra.hider.vault.commons.PinManager;
import com.seltatra.hider.vault.commons.ui.SetPinActivity;
import com.seltatra.hider.vault.dialer.DialerVaultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The settings screen's entries, each through its row as the user taps it. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void before() throws Exception {
        VaultFlowTest.freshProcess();
    }

    /** Taps the row that shows this title. */
    static void tap(Activity activity, int titleRes) {
        // find returns the TextView holding the title, which usually has no listener of its own,
        // so the loop climbs parents up to the first clickable ancestor; a title not on screen
        // makes find return null and the loop throw NullPointerException.
        View view = find(activity.getWindow().getDecorView(), activity.getString(titleRes));
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * string exactly. contentEquals compares the CharSequence contents, so styled text still
     * matches, and a leaf view that does not match yields null.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void lockedSettingsOpenTheDialerThenResetPinAndFingerprintSwitchWork() {
        // Detected hardware, one enrolled fingerprint and a secure keyguard make fingerprint use
        // available, and the saved PIN 1111 puts the settings screen behind the lock.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        PinManager.getInstance(app).savePin(app, "1111");

        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        // With a PIN set, opening settings starts the dialer first; open asserts that, and dialing
        // 1111 unlocks it.
        DialerVaultActivity dialer = open(DialerVaultActivity.class, shadowOf(settings).getNextStartedActivity());
        dial(dialer, R.id.one, R.id.one, R.id.one, R.id.one);
        // The rows are checked only after a pause and resume of settings, so their visibility
        // reflects the state seen after the unlock.
        controller.pause().resume();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_reset_pin).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_use_fingerprint).getVisibility());

        tap(settings, R.string.setting_reset_pin_title);
        // The reset row starts SetPinActivity with extra_key_reset set to true; entering 2222
        // twice replaces the PIN, so 1111 no longer verifies.
        Intent reset = shadowOf(settings).getNextStartedActivity();
        assertTrue(reset.getBooleanExtra("extra_key_reset", false));
        SetPinActivity pin = open(SetPinActivity.class, reset);
        enterPin(pin, "2222");
        enterPin(pin, "2222");
        assertTrue(PinManager.getInstance(app).verifyPin("2222"));
        assertFalse(PinManager.getInstance(app).verifyPin("1111"));

        assertTrue(FingerprintPreferences.isUseFingerprint(app));
        // Fingerprint use starts enabled without any explicit setting, and one tap on its row
        // turns the stored flag off.
        tap(settings, R.string.setting_use_fingerprint_title);
        assertFalse(FingerprintPreferences.isUseFingerprint(app));
    }

    @Test
    public void notificationModeAndHideFromRecentsReachTheEngine() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Each radio button writes straight into ClientConfig: the none option stores 2 and the
        // number option stores 1.
        settings.findViewById(R.id.radio_notification_none).performClick();
        assertEquals(2, ClientConfig.getInstance().getNotifyMethod());
        settings.findViewById(R.id.radio_notification_number).performClick();
        assertEquals(1, ClientConfig.getInstance().getNotifyMethod());
        // The recents row toggles the stored value. The first tap sets 1, and a tap on a freshly
        // built screen sets 0, so the toggle reads ClientConfig rather than state held by one
        // screen.
        tap(settings, R.string.setting_hide_from_recent_title);
        assertEquals(1, ClientConfig.getInstance().getHideFromRecents());

        // A second screen shows the radio matching the stored mode, which shows the choice
        // outlives the first activity.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.radio_notification_number)).isChecked());
        tap(again, R.string.setting_hide_from_recent_title);
        assertEquals(0, ClientConfig.getInstance().getHideFromRecents());
    }

    @Test
    public void contactRateFeedbackVersionAndReinstallEntries() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With no PIN saved, the screen opens without going through the dialer, and the reset row
        // stays hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.setting_reset_pin).getVisibility());
        // The version row shows versionName followed by the long version code in parentheses; the
        // next two lines rebuild that string from PackageManager, tying the label to the package
        // info.
        assertTrue(find(settings.findViewById(R.id.setting_app_version), "1.10.5(208833)") != null);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals("1.10.5(208833)", info.versionName + "(" + info.getLongVersionCode() + ")");

        // Each row starts an activity whose data is checked. The first contact row uses the
        // url_whatsapp_group string, and the second ends with the percent-encoded k= parameter
        // followed by R.string.qq_key. The rate row uses the store details URI for this package.
        tap(settings, R.string.setting_whatsapp_title);
        assertEquals(app.getString(R.string.url_whatsapp_group), shadowOf(settings).getNextStartedActivity().getDataString());
        tap(settings, R.string.setting_qq_title);
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().endsWith("k%3D" + app.getString(R.string.qq_key)));
        tap(settings, R.string.setting_rate_us_title);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(settings).getNextStartedActivity().getDataString());
        tap(settings, R.string.setting_feedback_title);
        // The feedback row starts FeedbackActivity, and isShown confirms its submit button is
        // visible once built.
        FeedbackActivity feedback = open(FeedbackActivity.class, shadowOf(settings).getNextStartedActivity());
        assertTrue(feedback.findViewById(R.id.btn_feedback_submit).isShown());

        tap(settings, R.string.setting_reinstall_title);
        // The reinstall row shows an AlertDialog. Its positive button dismisses the dialog and,
        // once the looper has run the posted work, finishes the settings screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(settings.isFinishing());
    }
}
