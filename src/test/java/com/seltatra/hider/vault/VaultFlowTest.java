/*
 * Runs the app's entry and lock flows under Robolectric. SplashActivity routes to the guide, the
 * PIN dialer or MainActivity; the guide leads to SetPinActivity, and DialerVaultActivity unlocks
 * on the saved PIN or a fingerprint. Static helpers reset the vault singletons by reflection, wait
 * for the next started activity, open it and type into the PIN and dial screens, and
 * SettingActivityTest reuses them. A test usually launches the splash, opens what it started and
 * acts there, then pauses and resumes the splash to see whether it locks again.
 * FakeAndroidKeyStore registers an AndroidKeyStore provider that keeps AES keys in a static map,
 * and the fingerprint test installs it.
 */
package com.seltatra.hider.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.app.KeyguardManager;
import android.os.Looper;
import android.os.PowerManager;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.hider.master.vault.dialer.R;
import com.seltatra.hide.ui.acitivity.GuideActivity;
import com.seltatra.hide.ui.acitivity.MainActivity;
import com.seltatra.hide.ui.acitivity.SplashActivity;
import com.seltatra.hider.vault.commons.FingerprintPreferences;
import com.seltatra.hider.vault.commons.GlobalVault;
import com.seltatra.hider.vault.commons.PinManager;
import com.seltatra.hider.vault.commons.ui.SetPinActivity;
import com.seltatra.hider.vault.dialer.DialerVaultActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** The entry and the dialer lock, through the app's splash, PIN screen, dialer and guide. */
@RunWith(RobolectricTestRunner.class)
public class VaultFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void before() throws Exception {
        freshProcess();
    }

    /** A new process: the vault's singletons and cached preferences start empty. */
    static void freshProcess() throws Exception {
        // Static fields outlive a test within one JVM, so each listed field is set back to null.
        // Renaming one of these fields makes getDeclaredField throw NoSuchFieldException, and
        // every test then fails in setup.
        clear(PinManager.class, "instance");
        clear(VaultManager.class, "instance");
        clear(FingerprintPreferences.class, "useFingerprint");
        clear(GlobalVault.class, "listener");
        clear(GlobalVault.class, "taskRecord");
    }

    /**
     * Handles only static fields, because set gets a null target; a primitive field would reject
     * the null with IllegalArgumentException.
     */
    static void clear(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Lets the main looper (and the splash's remote config thread) run until the activity starts another. */
    static Intent awaitStart(Activity activity) throws InterruptedException {
        // Up to 100 rounds, each advancing the looper clock 100 ms and sleeping 10 ms of real time
        // so a background thread can post back. That is about 10 s of looper time in all. A null
        // result makes callers that read its component fail with NullPointerException.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        return null;
    }

    static ActivityController<SplashActivity> launch() {
        // The launcher intent matches a start from the home screen; setup takes the splash through
        // create, start and resume.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup();
    }

    /**
     * Asserts the intent targets the expected class before building the activity with that same
     * intent, so it sees the same extras. A wrong target fails here and shows both class names.
     */
    static <T extends Activity> T open(Class<T> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * One call sets the field and presses next once; setting a PIN needs two calls with the same
     * digits.
     */
    static void enterPin(SetPinActivity screen, String pin) {
        ((EditText) screen.findViewById(R.id.pin_input)).setText(pin);
        screen.findViewById(R.id.pin_next).performClick();
    }

    /**
     * Keys are driven by setPressed(true) then setPressed(false), not performClick, in the given
     * order. The unlock test shows this appends each key's digit to the display, so one, two,
     * three, five shows 1235.
     */
    static void dial(Activity dialer, int... keys) {
        for (int id : keys) {
            View key = dialer.findViewById(id);
            key.setPressed(true);
            key.setPressed(false);
        }
    }

    /** Resumes the splash again (as on returning to it); true when it sent the user to the dialer. */
    static boolean locksOnResume(ActivityController<SplashActivity> splash) {
        // Earlier intents are cleared so only a start caused by this resume counts; no start, or a
        // start of any other activity, means not locked.
        shadowOf(splash.get()).clearNextStartedActivities();
        splash.pause().resume();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        return next != null && DialerVaultActivity.class.getName().equals(next.getComponent().getClassName());
    }

    void savePin(String pin) {
        PinManager.getInstance(app).savePin(app, pin);
    }

    @Test
    public void firstStartShowsGuideWhoseButtonSetsPinThenHomeOpens() throws Exception {
        ActivityController<SplashActivity> splash = launch();
        // With no PIN saved, the splash starts the guide. After the PIN is entered twice the PIN
        // screen finishes, and the next resume of the splash starts MainActivity and finishes the
        // splash.
        GuideActivity guide = open(GuideActivity.class, awaitStart(splash.get()));
        guide.findViewById(R.id.button).performClick();
        SetPinActivity pin = open(SetPinActivity.class, shadowOf(guide).getNextStartedActivity());
        enterPin(pin, "2580");
        enterPin(pin, "2580");
        assertTrue(pin.isFinishing());

        splash.pause().resume();
        assertEquals(MainActivity.class.getName(), awaitStart(splash.get()).getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void laterStartShowsDialerAndOnlyTheRightPinUnlocks() throws Exception {
        savePin("1234");
        ActivityController<SplashActivity> splash = launch();
        DialerVaultActivity dialer = open(DialerVaultActivity.class, awaitStart(splash.get()));
        TextView digits = dialer.findViewById(R.id.digits);

        // 1235 stays on the display, the dialer stays open and the splash still locks. Deleting
        // the last digit and dialing 4 gives 1234, which finishes the dialer at once without any
        // confirm key.
        dial(dialer, R.id.one, R.id.two, R.id.three, R.id.five);
        assertEquals("1235", digits.getText().toString());
        assertFalse(dialer.isFinishing());
        assertTrue(locksOnResume(splash));

        dialer.findViewById(R.id.deleteButton).performClick();
        dial(dialer, R.id.four);
        assertTrue(dialer.isFinishing());
        // Once unlocked, resuming the splash goes to MainActivity instead of the dialer.
        splash.pause().resume();
        assertEquals(MainActivity.class.getName(), awaitStart(splash.get()).getComponent().getClassName());
    }

    @Test
    public void callButtonPlacesTheTypedNumber() {
        // CALL_PHONE is granted so the call button can start ACTION_CALL. The digits 5, 5, 5, 0, 1
        // become tel:55501, and placing the call leaves the dialer open.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        DialerVaultActivity dialer = Robolectric.buildActivity(DialerVaultActivity.class).setup().get();
        assertEquals(View.GONE, dialer.findViewById(R.id.dialpad_overflow).getVisibility());
        dial(dialer, R.id.five, R.id.five, R.id.five, R.id.zero, R.id.one);
        dialer.findViewById(R.id.dialpad_floating_action_button).performClick();

        Intent call = shadowOf(dialer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:55501", call.getData().toString());
        assertFalse(dialer.isFinishing());
    }

    @Test
    public void fingerprintUnlocksWhenOnAndAFailedMatchGoesHome() throws Exception {
        // addProvider keeps the provider for the rest of the JVM, and its key map is static, so
        // both outlast this test.
        Security.addProvider(new FakeAndroidKeyStore());
        // The fingerprint permission, a secure keyguard, detected hardware and one enrolled
        // fingerprint let the dialer start a fingerprint session.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        savePin("1234");

        ActivityController<SplashActivity> splash = launch();
        DialerVaultActivity dialer = open(DialerVaultActivity.class, awaitStart(splash.get()));
        // Paused and resumed without a stop (a dialog over it): the system cancels the session
        // that the resume's new one replaces, which must not send the user home.
        Field pending = ShadowFingerprintManager.class.getDeclaredField("pendingCallback");
        pending.setAccessible(true);
        // pendingCallback is read as a static field (get(null)) before the pause, so it holds the
        // callback of the session that the resume then replaces; this older callback is the one
        // sent the canceled error.
        FingerprintManager.AuthenticationCallback first = (FingerprintManager.AuthenticationCallback) pending.get(null);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dialer);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dialer);
        first.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "canceled");
        assertNull(shadowOf(dialer).getNextStartedActivity());
        // A failed match starts the home screen but leaves the dialer alive. A later success
        // therefore still finishes it, and after that the splash no longer locks.
        fingerprints.authenticationFails();
        assertTrue(shadowOf(dialer).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(dialer.isFinishing());

        fingerprints.authenticationSucceeds();
        assertTrue(dialer.isFinishing());
        assertFalse(locksOnResume(splash));
    }

    @Test
    public void homeRecentsAndScreenOffDropThePass() throws Exception {
        savePin("1234");
        ActivityController<SplashActivity> splash = launch();
        // Each event runs the same round. The round unlocks with 1234, checks that the splash
        // stays unlocked, then delivers the event and runs the looper. Resuming the splash must
        // then start the dialer again, which the next round's open, or the final one below,
        // asserts.
        for (Intent event : new Intent[]{
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"),
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"),
                new Intent(Intent.ACTION_SCREEN_OFF)}) {
            DialerVaultActivity dialer = open(DialerVaultActivity.class, awaitStart(splash.get()));
            dial(dialer, R.id.one, R.id.two, R.id.three, R.id.four);
            assertFalse(locksOnResume(splash));

            // The screen is reported non-interactive only while the broadcast is handled, and is
            // set back before the resume so the splash sees it on again.
            shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
            app.sendBroadcast(event);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
            // Clears starts left over from earlier rounds so awaitStart sees only the one from
            // this resume.
            shadowOf(splash.get()).clearNextStartedActivities();
            splash.pause().resume();
        }
        // A dialog closed for another reason keeps the pass.
        DialerVaultActivity dialer = open(DialerVaultActivity.class, awaitStart(splash.get()));
        dial(dialer, R.id.one, R.id.two, R.id.three, R.id.four);
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "assist"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(locksOnResume(splash));
    }

    @Test
    public void guideLeadsToPinSetupWhichWantsFourDigitsTwice() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // The guide's button finishes the guide and starts SetPinActivity, even when the guide is
        // built directly.
        guide.findViewById(R.id.button).performClick();
        assertTrue(guide.isFinishing());
        SetPinActivity pin = open(SetPinActivity.class, shadowOf(guide).getNextStartedActivity());
        TextView prompt = pin.findViewById(R.id.pin_prompt);

        // 123 is too short and 12a4 has a letter, so both show the length prompt and are not
        // accepted. 1234 followed by 4321 shows the mismatch prompt and starts over, so the next
        // 4321 counts as a first entry and nothing is saved yet. Only the fourth-round 4321
        // confirms and saves the PIN.
        enterPin(pin, "123");
        assertEquals(app.getString(R.string.set_pin_prompt_length), prompt.getText().toString());
        enterPin(pin, "12a4");
        assertEquals(app.getString(R.string.set_pin_prompt_length), prompt.getText().toString());
        enterPin(pin, "1234");
        enterPin(pin, "4321");
        assertEquals(app.getString(R.string.set_pin_prompt_mismatch), prompt.getText().toString());
        enterPin(pin, "4321");
        assertFalse(pin.isFinishing());
        assertFalse(PinManager.getInstance(app).hasPin());
        enterPin(pin, "4321");
        assertTrue(pin.isFinishing());
        assertTrue(PinManager.getInstance(app).verifyPin("4321"));
    }

    /** The device's key store: AES keys kept by alias in memory. */
    public static class FakeAndroidKeyStore extends Provider {
        /**
         * Generator and Store instances are created by class name, so this static map is the only
         * link between them. Nothing here removes entries, so keys carry over between tests in one
         * JVM.
         */
        static final Map<String, SecretKey> KEYS = new HashMap<>();

        public FakeAndroidKeyStore() {
            // Registered under the provider name "AndroidKeyStore", offering only that KeyStore
            // type and an AES KeyGenerator. Providers look these classes up by name, so they must
            // be public static nested classes with public no-argument constructors.
            super("AndroidKeyStore", 1.0, "test key store");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static class Generator extends KeyGeneratorSpi {
            private String alias;

            @Override protected void engineInit(SecureRandom random) {
            }

            @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                // Only this init records an alias. The spec must be a KeyGenParameterSpec or the
                // cast throws, and the other two inits leave the alias as it was.
                alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            }

            @Override protected void engineInit(int keySize, SecureRandom random) {
            }

            @Override protected SecretKey engineGenerateKey() {
                // A 16-byte AES key is stored under the recorded alias and replaces any earlier
                // key for it. Without the spec init the alias is null, and HashMap keeps the key
                // under the null key.
                SecretKey key = new SecretKeySpec(new byte[16], "AES");
                KEYS.put(alias, key);
                return key;
            }
        }

        public static class Store extends KeyStoreSpi {
            @Override public Key engineGetKey(String alias, char[] password) {
                // Returns whatever the generator stored; the password is ignored and an unknown
                // alias gives null.
                return KEYS.get(alias);
            }

            @Override public Certificate[] engineGetCertificateChain(String alias) {
                return null;
            }

            @Override public Certificate engineGetCertificate(String alias) {
                return null;
            }

            @Override public Date engineGetCreationDate(String alias) {
                return null;
            }

            /**
             * Entries written from outside are ignored, so keys enter the store only through the
             * generator.
             */
            @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            }

            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            }

            @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            }

            @Override public void engineDeleteEntry(String alias) {
            }

            @Override public Enumeration<String> engineAliases() {
                // Aliases, size and lookups all read the shared map, so they show exactly the
                // generated keys.
                return Collections.enumeration(KEYS.keySet());
            }

            @Override public boolean engineContainsAlias(String alias) {
                return KEYS.containsKey(alias);
            }

            @Override public int engineSize() {
                return KEYS.size();
            }

            @Override public boolean engineIsKeyEntry(String alias) {
                return KEYS.containsKey(alias);
            }

            /**
             * No certificates are held, so every certificate query answers false or null.
             */
            @Override public boolean engineIsCertificateEntry(String alias) {
                return false;
            }

            @Override public String engineGetCertificateAlias(Certificate cert) {
                return null;
            }

            @Override public void engineStore(OutputStream stream, char[] password) {
            }

            /**
             * Loading and storing do nothing because keys live only in memory, so a load call
             * before use succeeds without a stream.
             */
            @Override public void engineLoad(InputStream stream, char[] password) {
            }
        }
    }
}
