package com.seltatra.gaia.client.stub.proxies.location;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The location service: updates and last locations are asked for as the host.
 */
public class LocationManagerHook extends SystemServiceHook {

    public LocationManagerHook() {
        super("location", "android.location.ILocationManager");
        host("requestLocationUpdates", "requestListenerFlush", "getLastLocation", "getCurrentLocation",
                "registerGnssStatusCallback", "registerGnssNmeaCallback", "addGnssMeasurementsListener", "isProviderEnabledForUser",
                "getProviders", "getBestProvider", "addGeofence", "removeGeofence", "sendExtraCommand");
    }
}
