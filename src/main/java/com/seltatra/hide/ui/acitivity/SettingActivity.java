/*
 * Builds the settings screen: it binds the setting rows in onCreate, shows or hides the PIN,
 * fingerprint and protection rows from VaultManager's protection state, and saves the notification
 * and hide-from-recents choices to ClientConfig. Visibility goes through refreshSettings, which
 * runs on every onResume and after the protection dialog's buttons, so the rows follow changes
 * made by the PIN setup flow or by removing protection. Row clicks reach the public onX(View)
 * methods, whose signature fits handlers bound from the layout, while the switches and dialogs use
 * listeners attached in code.
 */
package com.seltatra.hide.ui.acitivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.app.hider.master.vault.dialer.R;
import com.seltatra.commons.ui.settings.SettingEntryLayout;
import com.seltatra.commons.ui.settings.SettingEntrySwitchLayout;
import com.seltatra.commons.utils.StoreUtils;
import com.seltatra.gaia.shortcut.AppManager;
import com.seltatra.gaia.client.config.ClientConfig;
import com.seltatra.hide.util.AppSettings;
import com.seltatra.hide.util.DialogStyler;
import com.seltatra.hide.util.Logger;
import com.seltatra.hide.util.QqHelper;
import com.seltatra.hide.util.TipsPrefs;
import com.seltatra.hider.vault.VaultManager;
import com.seltatra.hider.vault.commons.FingerprintHelper;
import com.seltatra.hider.vault.commons.FingerprintPreferences;
import com.seltatra.tracker.ActivityTracker;

public class SettingActivity extends AppCompatActivity {

    private static final String TAG = Logger.buildTagForClass(SettingActivity.class);
    public static String floatEnableKey = "FLOAT_ENABLE";
    ImageView iconView;
    TextView titleView;
    private AlertDialog reinstallDialog;
    AlertDialog protectDialog;
    SettingEntrySwitchLayout protectSwitch;
    SettingEntryLayout resetPinEntry;
    SettingEntryLayout reinstallEntry;
    SettingEntrySwitchLayout fingerprintSwitch;
    SettingEntrySwitchLayout tipsSwitch;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and screen recording, and blank in the
        // recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_setting);
        setSupportActionBar((Toolbar) findViewById(R.id.setting_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        protectSwitch = (SettingEntrySwitchLayout) findViewById(R.id.setting_protect);
        resetPinEntry = (SettingEntryLayout) findViewById(R.id.setting_reset_pin);
        reinstallEntry = (SettingEntryLayout) findViewById(R.id.setting_reinstall);
        fingerprintSwitch = (SettingEntrySwitchLayout) findViewById(R.id.setting_use_fingerprint);
        tipsSwitch = (SettingEntrySwitchLayout) findViewById(R.id.setting_show_tips_when_launch_guest);
        // The protection switch starts hidden, and refreshSettings hides it again on every
        // refresh.
        hideProtectSwitch();
        updateNotificationMode();
        setupHideFromRecent();
        hideTipsSwitch();

        // App Version
        SettingEntryLayout appVersionItem = (SettingEntryLayout) findViewById(R.id.setting_app_version);
        // The version text is a fixed literal set here, not read from the package.
        appVersionItem.setDescription("1.10.5(208833)");
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Visibility is recomputed on each resume because protection may have been set up or removed
     * in another screen, such as the one startPinSetup opens.
     */
    @Override protected void onResume() {
        super.onResume();
        // The boolean result is ignored here; only the settings refresh below depends on the
        // current state.
        VaultManager.getInstance().tryPassSilently(this);
        refreshSettings();
        ActivityTracker.get(this).onActivityResumed(this);
    }

    private void onProtectChanged(CompoundButton compoundButton, boolean checked) {
        Log.d(TAG, "protection switch change " + checked);
        if (checked) {
            startPinSetup();
        } else {
            showProtectDialog();
        }
    }

    public void hideProtectSwitch() {
        protectSwitch.setVisibility(View.GONE);
    }

    private void showProtectDialog() {
        // An open dialog is dismissed before being replaced, so protectDialog always refers to the
        // one on screen and the button handlers dismiss that one.
        if (protectDialog != null && protectDialog.isShowing()) {
            protectDialog.dismiss();
        }
        // The positive button is labelled cancel; the negative removes protection and the neutral
        // resets the PIN.
        protectDialog = new AlertDialog.Builder(this).setIcon(0)
                .setTitle(getResources().getString(R.string.protect_on_dialog_head_text))
                .setMessage(getResources().getString(R.string.protect_on_dialog_mesg_text))
                .setNegativeButton(getResources().getString(R.string.protect_on_dialog_unprotect),
                        this::onUnprotectClicked)
                .setNeutralButton(getResources().getString(R.string.protect_on_dialog_reset), this::onResetClicked)
                .setPositiveButton(getResources().getString(R.string.protect_on_dialog_cancel), this::onCancelClicked)
                .create();
        protectDialog.show();
        // Styling runs after show() because an AlertDialog creates its buttons only when it is
        // shown.
        DialogStyler.styleDialogButtons(this, protectDialog);
    }

    private void onUnprotectClicked(DialogInterface dialogInterface, int which) {
        protectDialog.dismiss();
        VaultManager.getInstance().removeProtection(this);
        // Refreshing after removal hides the reset-PIN row and the fingerprint switch, since both
        // need a protected vault.
        refreshSettings();
    }

    private void onResetClicked(DialogInterface dialogInterface, int which) {
        startPinSetup();
    }

    private void onCancelClicked(DialogInterface dialogInterface, int which) {
        // The switches are reset to the stored state before the dialog closes.
        refreshSettings();
        protectDialog.dismiss();
    }

    private void updateFingerprintSwitch() {
        // The fingerprint switch appears only when the vault is protected and fingerprint hardware
        // is available; otherwise it is hidden and left unbound.
        if (!VaultManager.getInstance().isProtected(this) || !FingerprintHelper.isAvailable(this)) {
            fingerprintSwitch.setVisibility(View.GONE);
            return;
        }

        fingerprintSwitch.setVisibility(View.VISIBLE);
        // The listener is detached while the stored value is applied, so setting the initial
        // checked state is not written back through onFingerprintChanged; it is reattached right
        // after.
        fingerprintSwitch.setOnCheckedChangeListener(null);

        boolean enabled = FingerprintPreferences.isUseFingerprint(this);
        fingerprintSwitch.setChecked(enabled);
        fingerprintSwitch.setOnCheckedChangeListener(this::onFingerprintChanged);
    }

    private void onFingerprintChanged(CompoundButton compoundButton, boolean checked) {
        FingerprintPreferences.setUseFingerprint(this, checked);
    }

    private void onFloatSwitchChanged(CompoundButton compoundButton, boolean checked) {
        TipsPrefs.setEnabled(this, checked);
    }

    private void hideTipsSwitch() {
        tipsSwitch.setVisibility(View.GONE);
    }

    /**
     * Single point that brings the protection-related rows in line with VaultManager; called from
     * onResume and from the unprotect and cancel buttons.
     */
    private void refreshSettings() {
        hideProtectSwitch();
        updateResetPinVisibility();
        updateFingerprintSwitch();
    }

    /**
     * The reset-PIN row exists only while a PIN protects the vault.
     */
    private void updateResetPinVisibility() {
        if (VaultManager.getInstance().isProtected(this)) {
            resetPinEntry.setVisibility(View.VISIBLE);
        } else {
            resetPinEntry.setVisibility(View.GONE);
        }
    }

    public void onResetPin(View view) {
        startPinSetup();
    }

    /**
     * The true argument is what this screen passes for a user-started setup or reset;
     * SplashActivity passes false for first-run setup.
     */
    public void startPinSetup() {
        VaultManager.getInstance().setupPin(this, true);
    }

    private void showReinstallEntry() {
        reinstallEntry.setVisibility(View.VISIBLE);
    }

    public void onReinstall(View view) {
        if (reinstallDialog != null && reinstallDialog.isShowing()) {
            reinstallDialog.dismiss();
        }
        reinstallDialog = new AlertDialog.Builder(this).setIcon(0)
                .setTitle(R.string.reinstall_dialog_head_text)
                .setMessage(R.string.reinstall_dialog_mesg_text)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        reinstallDialog.dismiss();
                        reinstallApp();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        reinstallDialog.dismiss();
                    }
                })
                .create();
        reinstallDialog.show();
        DialogStyler.styleDialogButtons(this, reinstallDialog);
    }

    /**
     * This screen finishes first, then AppManager has the supervisor reinstall every clone from
     * the APK copy the vault keeps in its own files; the clones' data is kept.
     */
    public void reinstallApp() {
        finish();
        AppManager.getInstance().reinstallAll();
    }

    /**
     * Maps the stored mode to a radio button: 0 checks all, 1 checks number, 2 checks none. Any
     * other value leaves no button checked.
     */
    private void updateNotificationMode() {
        int notifyMethod = ClientConfig.getInstance().getNotifyMethod();
        Log.d(TAG, "setupNotificationSetting notifyMethod:" + notifyMethod);
        switch (notifyMethod) {
            case 0:
                Log.d(TAG, "setupNotificationSetting notifyMethod: set every");
                ((RadioButton) findViewById(R.id.radio_notification_all)).setChecked(true);
                break;
            case 1:
                ((RadioButton) findViewById(R.id.radio_notification_number)).setChecked(true);
                break;
            case 2:
                ((RadioButton) findViewById(R.id.radio_notification_none)).setChecked(true);
                break;
        }

    }

    /**
     * This is the reverse of updateNotificationMode. For example, tapping the number button stores
     * 1, so the next onCreate checks that button again. The checked test ignores taps that end
     * with the button cleared.
     */
    public void onNotificationRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        switch (view.getId()) {
            case R.id.radio_notification_all:
                if (checked) {
                    ClientConfig.getInstance().setNotifyMethod(0);
                }
                break;
            case R.id.radio_notification_none:
                if (checked) {
                    ClientConfig.getInstance().setNotifyMethod(2);
                }
                break;
            case R.id.radio_notification_number:
                if (checked) {
                    ClientConfig.getInstance().setNotifyMethod(1);
                }
                break;
        }
    }

    public void onContactUsWhatsapp(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_whatsapp_group))));
    }

    public void onContactUsQQ(View view) {
        QqHelper.openQq(this, getString(R.string.qq_key));
    }

    private void setupHideFromRecent() {
        SettingEntrySwitchLayout hideFromRecent = (SettingEntrySwitchLayout) findViewById(R.id.setting_hide_from_recent);
        // The setting is stored as an int; the switch is on only for exactly 1, and toggling it
        // writes 1 or 0.
        int hideOption = ClientConfig.getInstance().getHideFromRecents();
        hideFromRecent.setChecked(hideOption == 1);
        hideFromRecent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                ClientConfig.getInstance().setHideFromRecents(checked ? 1 : 0);
            }
        });

    }

    public void onRateUs(View view) {
        // Rate-us prompting is turned off before the store opens, so it is cleared even if the
        // store cannot be reached.
        AppSettings.setShowRateUs(false);

        StoreUtils.openAppInStore(this, this.getPackageName(), true);
    }

    public void onFeedback(View view) {
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Results are only logged; no request code drives any action here.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.error(TAG, requestCode + " " + resultCode + " " + data);
    }

    @Override protected void onPause() {
        super.onPause();
        ActivityTracker.get(this).onActivityPaused(this);
    }
}
