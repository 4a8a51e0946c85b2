/*
 * Gives each virtual user a device serial that is generated on first request and stored in the
 * host app's private shared preferences. Later calls, and calls after a restart, return the same
 * value.
 */
package com.seltatra.gaia.server.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.server.interfaces.IDeviceService;

import java.util.Random;

/**
 * The "device" service: each virtual user sees its own device serial, made once and kept.
 */
public class GaiaDeviceService extends IDeviceService.Stub {

    private static final GaiaDeviceService INSTANCE = new GaiaDeviceService();

    public static GaiaDeviceService getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that two first calls for the same user in this process can't store two
     * different serials.
     */
    @Override
    public synchronized String getSerial(int vuserId) {
        SharedPreferences prefs = ClientEnvironment.get().getContext().getSharedPreferences("gaia_device", Context.MODE_PRIVATE);
        String key = "serial_" + vuserId;
        String serial = prefs.getString(key, null);
        // On the first request for this user, a random 64-bit value is written as uppercase hex of
        // up to 16 digits, since toHexString drops leading zeros. apply writes to disk later, but
        // the preferences return the new value at once.
        if (serial == null) {
            serial = Long.toHexString(new Random().nextLong()).toUpperCase();
            prefs.edit().putString(key, serial).apply();
        }
        return serial;
    }
}
