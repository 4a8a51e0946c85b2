package com.seltatra.hider.vault.commons;

import android.content.Context;
import android.text.TextUtils;

import com.seltatra.commons.utils.HashUtils;

/**
 * 管理PIN码设置的类
 */

public class PinManager {
    private static String TAG = "e";
    // pin code to be used to unlock
    // this is null if no pin code set
    private String pinCode = null;
    private static PinManager instance;

    /**
     * Lazy singleton. Only the first call's context loads the pin; contexts passed later are
     * ignored.
     */
    public static PinManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PinManager.class){
                if (instance == null) {
                    instance = new PinManager(context);
                }
            }
        }
        return instance;
    }

    private PinManager(Context context) {
        loadPin(context);
    }

    /**
     * save a new pin code in preference
     *
     * @param pin
     */
    public void savePin(Context context, String pin) {
        // The in-memory copy and the stored preference are updated together under the class lock.
        synchronized (PinManager.class) {
            String code = HashUtils.hash(pin);
            if (!TextUtils.isEmpty(code)) pin = code;
            PinPreferences.savePin(context, pin);
            pinCode = pin;
        }
    }

    /**
     * check if the input pin is correct
     *
     * @param pin
     * @return
     */
    public boolean verifyPin(String pin) {
        // The input is hashed before comparing, so the stored value must come from the same
        // HashUtils.hash.
        String code = HashUtils.hash(pin);
        return pinCode != null && pinCode.equals(code);
    }

    private void loadPin(Context context) {
        synchronized (PinManager.class) {
            // load pin code from preference
            pinCode = PinPreferences.getPin(context);
        }
    }

    public boolean hasPin() {
        // An empty value counts as no pin, since getPin returns "" when nothing is saved.
        return !TextUtils.isEmpty(pinCode);
    }

    public void clearPin(Context context) {
        // clear pincode and preference
        pinCode = null;
        PinPreferences.clearPin(context);
    }
}
