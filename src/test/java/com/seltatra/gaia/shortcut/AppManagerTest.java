/*
 * Checks that the host-side AppManager reaches the engine's "app" service by calling a content
 * provider, taking the service-fetcher binder out of the returned Bundle and asking it for "app".
 * The test provider returns a fetcher whose "app" binder carries a dynamic proxy of the server
 * interface. The proxy answers one count and throws on every other method, so the test checks both
 * a good answer and that a remote failure comes out as an exception.
 */
package com.seltatra.gaia.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.seltatra.gaia.server.fetcher.IServiceFetcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    /** Answers call("@") as the supervisor's provider does, with an "app" service. */
    public static class Supervisor extends ContentProvider {
        /**
         * Shared by the provider and the test. The test attaches its proxy to this binder before
         * registering the provider, so every fetcher the provider returns serves the same object.
         */
        static final Binder app = new Binder();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            result.putBinder("GaiaKey@_service_fetcher_binder_", new IServiceFetcher.Stub() {
                @Override
                public IBinder getService(String name) {
                    // Any name other than "app" gets null.
                    return "app".equals(name) ? app : null;
                }

                @Override
                public String checkToken(String token) {
                    // Returns the token unchanged.
                    return token;
                }
            });
            return result;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void hostReachesTheAppServiceThroughTheSupervisorProvider() {
        // Attaching under the interface's class name makes queryLocalInterface with that
        // descriptor return the proxy itself, in the same process.
        Supervisor.app.attachInterface((com.seltatra.gaia.server.AppManager) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{com.seltatra.gaia.server.AppManager.class},
                (proxy, method, args) -> {
                    // asBinder returns the same binder so the proxy and its binder stay paired,
                    // and getAppCount answers 2. Every other method, isInstalled included, throws
                    // RemoteException.
                    switch (method.getName()) {
                        case "asBinder":
                            return Supervisor.app;
                        case "getAppCount":
                            return 2;
                        default:
                            throw new RemoteException("supervisor died");
                    }
                }), com.seltatra.gaia.server.AppManager.class.getName());
        // Registered only after the proxy is attached, under the authority the host side is
        // expected to call.
        Robolectric.setupContentProvider(Supervisor.class, "com.app.hider.master.vault.dialer.gaia.service.GServiceProvider");

        // The 2 comes straight from the proxy's getAppCount case.
        assertEquals(2, AppManager.getInstance().getInstalledCount());
        // A failed call is not mistaken for an answer (false, 0 or null).
        try {
            AppManager.getInstance().isInstalled("com.example.app");
            // Reached only if isInstalled returned instead of throwing.
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
