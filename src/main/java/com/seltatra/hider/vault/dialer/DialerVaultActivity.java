/*
 * Shows a phone dialpad that doubles as a vault lock screen. Key presses play DTMF tones and feed
 * the digits field, and once four digits are typed they are checked as the PIN, unlocking through
 * the globally registered LockListener. On supported devices a fingerprint session runs alongside
 * once permission is granted. A match takes the same unlock path, while an unrecognized finger, an
 * uncancelled error or Back sends the user to the home screen. The tone generator lives from
 * onStart to onStop and is shared under toneLock, and the fingerprint session starts on resume and
 * is cancelled on stop; the call button instead places a call to the typed number through a CALL
 * intent.
 */
package com.seltatra.hider.vault.dialer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.telecom.PhoneAccountHandle;
import android.telecom.VideoProfile;
import android.text.Editable;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.android.phone.common.dialpad.DialpadKeyButton;
import com.android.phone.common.dialpad.DialpadView;
import com.seltatra.commons.permission.PermissionItem;
import com.seltatra.commons.permission.PermissionRequester;
import com.seltatra.commons.utils.LogUtils;
import com.seltatra.hider.vault.commons.FingerprintHelper;
import com.seltatra.hider.vault.commons.FingerprintPreferences;
import com.seltatra.hider.vault.commons.GlobalVault;
import com.seltatra.hider.vault.commons.PinManager;
import com.seltatra.hider.vault.commons.LockListener;

import java.util.HashSet;

import javax.crypto.Cipher;

/**
 * One instance serves as click, long-click and dialpad-press listener for its own views, so each
 * callback dispatches on the view id.
 */
public class DialerVaultActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, DialpadKeyButton.OnPressedListener {

    /**
     * Initiation type codes that can be put into the outgoing call extras; callNumber uses only
     * INITIATION_TYPE_2.
     */
    public static final int INITIATION_TYPE_0 = 0;
    public static final int INITIATION_TYPE_1 = 1;
    public static final int INITIATION_TYPE_2 = 2;
    public static final int INITIATION_TYPE_3 = 3;
    public static final int INITIATION_TYPE_4 = 4;
    public static final int INITIATION_TYPE_5 = 5;
    public static final int INITIATION_TYPE_6 = 6;
    public static final int INITIATION_TYPE_7 = 7;
    public static final int INITIATION_TYPE_8 = 8;
    public static final int INITIATION_TYPE_9 = 9;
    public static final int INITIATION_TYPE_10 = 10;
    public static final int INITIATION_TYPE_11 = 11;
    public static final int INITIATION_TYPE_12 = 12;
    /**
     * Key of the int stored in the Bundle that createCallIntent nests inside the outgoing call
     * extras.
     */
    public static final String EXTRA_CALL_INITIATION_TYPE = "com.android.dialer.EXTRA_CALL_INITIATION_TYPE";
    private static final String tag = LogUtils.makeTag(DialerVaultActivity.class);
    private static final int tone_duration_millis = 150;
    /**
     * Passed to startTone as the duration, so a key's tone keeps playing until stopTone is called
     * on release.
     */
    private static final int tone_duration_infinite = -1;
    /**
     * ToneGenerator volume on its 0 to 100 scale.
     */
    private static final int tone_volume = 80;
    private static final int stream_dualtone = AudioManager.STREAM_DTMF;
    /**
     * The typed digits are checked as the PIN only when their length equals this value exactly.
     */
    private static final int minimum_digits_for_lookup = 4;
    private static final String defaultKeyPrefix = "DEFAULT_KEY_";
    private static final int REQUEST_CALL_PERMISSION = 1001;
    private static final int REQUEST_FINGERPRINT_PERMISSION = 1002;

    /**
     * Static, so one requester is shared by every instance in the process; the distinct codes 1001
     * and 1002 tell their results apart.
     */
    private static PermissionRequester callPermissionRequester = new PermissionRequester(REQUEST_CALL_PERMISSION,
            new PermissionItem[]{new PermissionItem(Manifest.permission.CALL_PHONE, R.string.perms_explaination_call, true)}
    );
    private static PermissionRequester fingerprintPermissionRequester = new PermissionRequester(REQUEST_FINGERPRINT_PERMISSION,
            new PermissionItem[]{new PermissionItem(Manifest.permission.USE_FINGERPRINT, R.string.perms_explaination_fingerprint, true)}
    );
    /**
     * Keys currently held down, sized for the twelve keypad buttons; the tone stops only when this
     * set empties.
     */
    private final HashSet<View> pressedKeys = new HashSet<>(12);
    /**
     * Guards toneGenerator, which onStart creates, onStop releases and playTone and stopTone use.
     */
    private final Object toneLock = new Object();
    private DialpadView dialpad;
    private EditText digits;
    private int unusedCount;
    private View unusedView;
    private View deleteButton;
    private View overflowAnchor;
    private PopupMenu overflowMenu;
    private ToneGenerator toneGenerator;
    private boolean clearDigitsOnStop;
    /**
     * Set while a fingerprint session may unlock; unlockAndFinish and onStop clear it so late
     * callbacks do nothing.
     */
    private boolean fingerprintListening = false;
    /**
     * Signal of the current fingerprint session, or null when none is running.
     */
    private CancellationSignal fingerprintCancellation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer_vault);

        dialpad = (DialpadView) findViewById(R.id.dialpad_view);
        dialpad.setCanDigitsBeEdited(true);
        digits = dialpad.getDigits();
        bindDialpadButtons();
        // The layout may lack a delete button, so listeners are attached only when one is found.
        deleteButton = dialpad.getDeleteButton();
        if (deleteButton != null) {
            deleteButton.setOnClickListener(this);
            deleteButton.setOnLongClickListener(this);
        }
        ImageButton dialButton = (ImageButton) findViewById(R.id.dialpad_floating_action_button);
        dialButton.setOnClickListener(this);
    }

    private void bindDialpadButtons() {
        int[] buttonIds = new int[]{
                R.id.one,
                R.id.two,
                R.id.three,
                R.id.four,
                R.id.five,
                R.id.six,
                R.id.seven,
                R.id.eight,
                R.id.nine,
                R.id.star,
                R.id.zero,
                R.id.pound};
        // Every id listed must be a DialpadKeyButton, or the cast fails.
        for (int resId : buttonIds) {
            DialpadKeyButton dialButton = (DialpadKeyButton) findViewById(resId);
            dialButton.setOnPressedListener(this);
        }
    }


    /**
     * Maps each key's press to its key code and records the key. On release it drops the key and
     * stops the tone once no key is held. For example, hold 1 and then 2: releasing 1 leaves {2},
     * so the tone continues, and releasing 2 stops it.
     */
    @Override
    public void onPressed(View view, boolean pressed) {
        if (pressed) {
            int resId = view.getId();
            if (resId == R.id.one) {
                this.handleKeyPress(KeyEvent.KEYCODE_1, view);
            } else if (resId == R.id.two) {
                this.handleKeyPress(KeyEvent.KEYCODE_2, view);
            } else if (resId == R.id.three) {
                this.handleKeyPress(KeyEvent.KEYCODE_3, view);
            } else if (resId == R.id.four) {
                this.handleKeyPress(KeyEvent.KEYCODE_4, view);
            } else if (resId == R.id.five) {
                this.handleKeyPress(KeyEvent.KEYCODE_5, view);
            } else if (resId == R.id.six) {
                this.handleKeyPress(KeyEvent.KEYCODE_6, view);
            } else if (resId == R.id.seven) {
                this.handleKeyPress(KeyEvent.KEYCODE_7, view);
            } else if (resId == R.id.eight) {
                this.handleKeyPress(KeyEvent.KEYCODE_8, view);
            } else if (resId == R.id.nine) {
                this.handleKeyPress(KeyEvent.KEYCODE_9, view);
            } else if (resId == R.id.zero) {
                this.handleKeyPress(KeyEvent.KEYCODE_0, view);
            } else if (resId == R.id.pound) {
                this.handleKeyPress(KeyEvent.KEYCODE_POUND, view);
            } else if (resId == R.id.star) {
                this.handleKeyPress(KeyEvent.KEYCODE_STAR, view);
            } else {
                Log.wtf(tag, "Unexpected onTouch(ACTION_DOWN) event from: " + view);
            }

            this.pressedKeys.add(view);
        } else {
            this.pressedKeys.remove(view);
            if (this.pressedKeys.isEmpty()) {
                this.stopTone();
            }
        }
    }


    /**
     * Plays the key's DTMF tone, types the key into the digits field and checks for a PIN. The
     * delete button also calls this with KEYCODE_DEL, which matches no case and so plays no tone.
     */
    private void handleKeyPress(int keyEvent, View pressedButton) {
        switch (keyEvent) {
            case KeyEvent.KEYCODE_0:
                this.playTone(ToneGenerator.TONE_DTMF_0, tone_duration_infinite);
                break;
            case KeyEvent.KEYCODE_1:
                this.playTone(ToneGenerator.TONE_DTMF_1, tone_duration_infinite);
                break;
            case KeyEvent.KEYCODE_2:
                this.playTone(ToneGenerator.TONE_DTMF_2, tone_duration_infinite);
                break;
            case KeyEvent.KEYCODE_3:
                this.playTone(ToneGenerator.TONE_DTMF_3, tone_duration_infinite);
                break;
            case KeyEvent.KEYCODE_4:
                this.playTone(ToneGenerator.TONE_DTMF_4, tone_duration_infinite);
                break;
            case KeyEvent.KEYCODE_5:
                this.playTone(ToneGenerator.TONE_DTMF_5, tone_duration_infinite);
                break;
            case KeyEvent.KEYCODE_6:
                this.playTone(ToneGenerator.TONE_DTMF_6, tone_duration_infinite);
                break;
            case KeyEvent.KEYCODE_7:
                this.playTone(ToneGenerator.TONE_DTMF_7, tone_duration_infinite);
                break;
            case KeyEvent.KEYCODE_8:
                this.playTone(ToneGenerator.TONE_DTMF_8, tone_duration_infinite);
                break;
            case KeyEvent.KEYCODE_9:
                this.playTone(ToneGenerator.TONE_DTMF_9, tone_duration_infinite);
                break;
            case KeyEvent.KEYCODE_STAR:
                this.playTone(ToneGenerator.TONE_DTMF_S, tone_duration_infinite);
                break;
            case KeyEvent.KEYCODE_POUND:
                this.playTone(ToneGenerator.TONE_DTMF_P, tone_duration_infinite);
        }
        pressedButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // Feeding the event to the EditText lets it insert or delete at the caret, just as a
        // hardware key would.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyEvent);
        this.digits.onKeyDown(keyEvent, event);
        int digitsLength = this.digits.length();
        // The cursor is hidden when the caret sits at the end with nothing selected. With "12" and
        // the caret at 2, start and end both equal the length.
        if (digitsLength == this.digits.getSelectionStart() && digitsLength == this.digits.getSelectionEnd()) {
            this.digits.setCursorVisible(false);
        }
        // The typed digits double as the PIN: unlock once a full PIN is entered and matches
        if (digitsLength == minimum_digits_for_lookup) {
            // With exactly four digits the whole text is checked. Typing 1, 2, 3, 4 checks "1234",
            // a fifth digit skips the check, and deleting back to four checks again.
            PinManager manager = PinManager.getInstance(this);
            if (manager.verifyPin(digits.getText().toString())) {
                unlockAndFinish();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both requesters receive every result; each was built with its own request code.
        this.callPermissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.fingerprintPermissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Stops the held tone. If the generator could not be created or was already released, it only
     * logs.
     */
    private void stopTone() {
        synchronized (this.toneLock) {
            if (this.toneGenerator == null) {
                Log.w(tag, "stopTone: mToneGenerator == null");
            } else {
                this.toneGenerator.stopTone();
            }
        }
    }

    /**
     * Looks up the ringer mode on every press, so a change takes effect without restarting the
     * activity.
     */
    private void playTone(int tone, int durationMs) {
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        // No tone plays in silent or vibrate mode, but the key is still typed and gives haptic
        // feedback.
        if (ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
            synchronized (this.toneLock) {
                if (this.toneGenerator == null) {
                    Log.w(tag, "playTone: mToneGenerator == null, tone: " + tone);
                } else {
                    this.toneGenerator.startTone(tone, durationMs);
                }
            }
        }
    }

    /**
     * Presses may end while the activity is hidden, so the held-key set is reset. Fingerprint
     * unlock is tried only when the preference is on, the API level is 23 or higher and the helper
     * reports a usable sensor.
     */
    @Override
    protected void onResume() {
        super.onResume();
        pressedKeys.clear();
        boolean useFingerprint = FingerprintPreferences.isUseFingerprint(this);
        if (useFingerprint && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (FingerprintHelper.isAvailable(this)) {
                Log.d(tag, "start permsRequester");
                // Asks for the fingerprint permission on every resume and starts a session only
                // once it is granted.
                this.fingerprintPermissionRequester.request(this, new PermissionRequester.Callback() {
                    @Override
                    public void onCanceled(int requestCode, PermissionRequester requester) {
                        Toast.makeText(DialerVaultActivity.this, R.string.perms_fingerprint_cannceled, Toast.LENGTH_LONG).show();
                    }

                    @RequiresApi(api = Build.VERSION_CODES.M)
                    @Override
                    public void onGranted(int requestCode, PermissionRequester requester) {
                        startFingerprintUnlock();
                    }

                    @Override
                    public void onDenied(int requestCode, PermissionRequester requester, @NonNull String[] permissions, @NonNull int[] grantResults) {
                        Toast.makeText(DialerVaultActivity.this, R.string.perms_fingerprint_denied, Toast.LENGTH_LONG).show();
                    }
                });

            }
        }
    }

    /**
     * Starts a fingerprint authentication whose success unlocks the vault. A failed match or an
     * error from a session that was not cancelled sends the user home.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void startFingerprintUnlock() {
        Log.d(DialerVaultActivity.tag, "startListeningFingerprintUnlock");
        fingerprintListening = true;
        // A resume without a stop starts a new session: the one before it is cancelled here.
        if (fingerprintCancellation != null) {
            fingerprintCancellation.cancel();
        }
        final CancellationSignal cancellation = fingerprintCancellation = new CancellationSignal();
        FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
        // Each call passes a different key name, because the random number is appended to the
        // prefix.
        Cipher cipher = FingerprintHelper.createCipher(this, defaultKeyPrefix + Math.random());
        // The current session's signal is passed so that onStop or a newer session can cancel it;
        // flags are 0.
        fingerprintManager.authenticate(new FingerprintManager.CryptoObject(cipher), fingerprintCancellation, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        // Callbacks are posted to the main thread (null handler). The error raised
                        // by cancelling this session (in onStop or by a newer session) therefore
                        // arrives after its signal is cancelled and does not send the user home.
                        Log.d(DialerVaultActivity.tag, "startListeningFingerprintUnlock onAuthenticationError code:" + errMsgId + " msg:" + errString);
                        if (fingerprintListening && !cancellation.isCanceled()) {
                            goHome();
                        }
                    }

                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                        // Help messages are only logged; the session keeps listening.
                        Log.d(DialerVaultActivity.tag, "startListeningFingerprintUnlock onAuthenticationHelp code:" + helpMsgId + " str:" + helpString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        Log.d(DialerVaultActivity.tag, "startListeningFingerprintUnlock onAuthenticationSucceeded");
                        // Ignored once unlockAndFinish or onStop has cleared the flag.
                        if (fingerprintListening) {
                            Toast.makeText(DialerVaultActivity.this, R.string.toast_fingerprint_unlocked, Toast.LENGTH_LONG)
                                    .show();
                            unlockAndFinish();
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        Log.d(DialerVaultActivity.tag, "startListeningFingerprintUnlock onAuthenticationFailed");
                        // Unlike the error path, this does not check the flag or the signal, so
                        // any unrecognized finger sends the user home.
                        goHome();
                    }

                }, null);
    }

    /**
     * Brings the launcher to the front in a new task. This activity is not finished, only moved to
     * the background.
     */
    private void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }


    /**
     * Reports success to the registered listener if there is one, then closes the lock screen. The
     * flag is cleared first so fingerprint callbacks arriving after this do nothing.
     */
    private void unlockAndFinish() {
        Log.d(tag, "GlobalVaultListener  :" + GlobalVault.listener);
        LockListener callbacks = GlobalVault.listener;
        if (callbacks != null) {
            callbacks.onCertified(this);
        } else {
            Log.d(tag, "GlobalVaultListener Not Found");
        }
        fingerprintListening = false;
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Held keys are forgotten so that a release lost while paused cannot keep the set
        // non-empty.
        pressedKeys.clear();
    }

    @Override
    public void onStart() {
        // The generator is created only if absent. A RuntimeException leaves it null, and playTone
        // and stopTone then log and skip. Creation slower than 50 ms is logged.
        super.onStart();
        long maxTime = 50L;
        long startTime = System.currentTimeMillis();
        synchronized (this.toneLock) {
            if (this.toneGenerator == null) {
                try {
                    this.toneGenerator = new ToneGenerator(stream_dualtone, tone_volume);
                } catch (RuntimeException exception) {
                    Log.w(tag, "Exception caught while creating local tone generator: " + exception);
                    this.toneGenerator = null;
                }
            }
        }

        long diff = System.currentTimeMillis() - startTime;
        if (diff > maxTime) {
            Log.i(tag, "Time for ToneGenerator creation: " + diff);
        }

    }

    @Override
    public void onStop() {
        // The tone generator is released and nulled under the lock, so a later onStart builds a
        // new one.
        super.onStop();
        synchronized (this.toneLock) {
            if (this.toneGenerator != null) {
                this.toneGenerator.release();
                this.toneGenerator = null;
            }
        }

        if (this.clearDigitsOnStop) {
            this.clearDigitsOnStop = false;
            this.clearDigits();
        }
        // A fingerprint session exists only on API 23 and up. Cancelling it and clearing the flag
        // makes the next onResume start a fresh one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.fingerprintCancellation != null) {
                this.fingerprintCancellation.cancel();
                fingerprintCancellation = null;
                this.fingerprintListening = false;
            }
        }
    }

    private void clearDigits() {
        if (this.digits != null) {
            this.digits.getText().clear();
        }
    }

    @Override
    public void onClick(View view) {
        // The call button dials, the delete button deletes one character, and a tap on the digits
        // shows the cursor. The overflow id opens the menu, and any other id is logged.
        int resId = view.getId();
        Log.d(tag, "onCLick resId:" + resId);
        if (resId == R.id.dialpad_floating_action_button) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            this.callNumber();
        } else if (resId == R.id.deleteButton) {
            this.handleKeyPress(KeyEvent.KEYCODE_DEL, view);
        } else if (resId == R.id.digits) {
            // The cursor is revealed only when there is text to place it in.
            if (!this.isDigitsEmpty()) {
                this.digits.setCursorVisible(true);
            }
        } else {
            if (resId != R.id.dialpad_overflow) {
                Log.wtf(tag, "Unexpected onClick() event from: " + view);
                return;
            }

            this.overflowMenu.show();
        }

    }

    private boolean isDigitsEmpty() {
        return this.digits.length() == 0;
    }

    /**
     * Does nothing when no digits are typed. Otherwise it asks for the call permission and, once
     * granted, starts the call; cancel and deny are silently ignored.
     */
    private void callNumber() {
        if (!this.isDigitsEmpty()) {
            // The number is read before the request, so the call uses the digits as they were when
            // the button was pressed.
            String number = digits.getText().toString();
            callPermissionRequester.request(DialerVaultActivity.this, new PermissionRequester.Callback() {
                @Override
                public void onCanceled(int requestCode, PermissionRequester requester) {

                }

                @Override
                public void onGranted(int requestCode, PermissionRequester requester) {
                    // Produces an audio-only call with no phone account, using a sip or tel URI
                    // chosen by uriFor.
                    CallIntentBuilder builder = new CallIntentBuilder(number);
                    builder.setInitiationType(INITIATION_TYPE_2);
                    Intent intent = builder.build();
                    startActivity(intent);
                }

                @Override
                public void onDenied(int requestCode, PermissionRequester requester, @NonNull String[] permissions, @NonNull int[] grantResults) {

                }
            });
        }
    }


    /**
     * Back leaves for the home screen instead of finishing, so this screen cannot be dismissed to
     * reveal what lies beneath.
     */
    @Override
    public void onBackPressed() {
        goHome();
    }

    /**
     * A long press on delete clears all digits and consumes the event. On the digits field it
     * shows the cursor but returns false, so the field's own long-press handling still runs.
     */
    @Override
    public boolean onLongClick(View view) {
        Editable digits = this.digits.getText();
        int id = view.getId();
        if (id == R.id.deleteButton) {
            digits.clear();
            return true;
        } else if (id == R.id.digits) {
            this.digits.setCursorVisible(true);
            return false;
        } else {
            return false;
        }
    }

    /**
     * Builds a CALL intent for the URI and puts the video state in its extras. The account is
     * added only when non-null, and the initiation type is wrapped in a Bundle placed under the
     * outgoing call extras.
     */
    public static Intent createCallIntent(Uri uri, PhoneAccountHandle account, int videoState, int initiationType) {
        Intent intent = new Intent("android.intent.action.CALL", uri);
        intent.putExtra("android.telecom.extra.START_CALL_WITH_VIDEO_STATE", videoState);
        if (account != null) {
            intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", account);
        }
        Bundle b = new Bundle();
        b.putInt(EXTRA_CALL_INITIATION_TYPE, initiationType);
        intent.putExtra("android.telecom.extra.OUTGOING_CALL_EXTRAS", b);
        return intent;
    }

    /**
     * Collects call settings and turns them into a CALL intent. Unset fields default to no
     * account, initiation type 0 and audio only.
     */
    public static class CallIntentBuilder {
        private Uri uri;
        private PhoneAccountHandle account;
        private int initiationType;
        private boolean video = false;

        public CallIntentBuilder(Uri uri) {
            this.uri = uri;
        }

        public CallIntentBuilder(String number) {
            this(uriFor(number));
        }

        public CallIntentBuilder setInitiationType(int initiationType) {
            this.initiationType = initiationType;
            return this;
        }

        public CallIntentBuilder setAccount(PhoneAccountHandle account) {
            this.account = account;
            return this;
        }

        public CallIntentBuilder setVideo(boolean isVideo) {
            video = isVideo;
            return this;
        }

        /**
         * A video request maps to a bidirectional video state; otherwise the call is audio only.
         */
        public Intent build() {
            return createCallIntent(uri, account, video ? VideoProfile.STATE_BIDIRECTIONAL : VideoProfile.STATE_AUDIO_ONLY,
                    initiationType);
        }
    }

    /**
     * A number containing "@" or "%40" becomes a sip URI; anything else, such as "1234", becomes
     * tel:1234.
     */
    public static Uri uriFor(String number) {
        return isSipAddress(number) ? Uri.fromParts("sip", number, null) : Uri.fromParts("tel", number, null);
    }

    /**
     * Null yields false; a match on either form counts as a SIP address.
     */
    public static boolean isSipAddress(String number) {
        return number != null && (number.contains("@") || number.contains("%40"));
    }

}
