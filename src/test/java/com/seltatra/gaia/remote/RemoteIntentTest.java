/*
 * Checks that RemoteIntent.writeTo stores a guest intent, a caller id, a component and a user id
 * in a stub intent. After the stub is parceled and recreated, a RemoteIntent built from the
 * received intent returns all of them, and RemoteIntentInfo reads the same id as its uuid. An
 * intent with nothing stored in it yields a null targetIntent.
 */
package com.seltatra.gaia.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteIntentTest {

    @Test
    public void guestReadsTheIntentTheSupervisorEmbeddedInTheStubIntent() {
        ComponentName real = new ComponentName("com.example.app", "com.example.app.Main");
        Intent guestIntent = new Intent(Intent.ACTION_VIEW).setComponent(real).putExtra("k", "v");
        Intent stub = new Intent().setClassName("com.app.hider.master.vault.dialer", "Stub");
        // writeTo changes the stub passed in, and the same stub is then parceled.
        new RemoteIntent("uuid-1", guestIntent, real, 3).writeTo(stub);

        // The stub intent crosses to the stub process through the system as a parcel.
        Parcel parcel = Parcel.obtain();
        // The round trip shows that the stored values survive marshalling, and not just as live
        // object references held in the extras.
        stub.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        RemoteIntent read = new RemoteIntent(received);
        assertEquals("uuid-1", read.caller);
        assertEquals(real, read.component);
        assertEquals(3, read.userId);
        assertEquals(Intent.ACTION_VIEW, read.targetIntent.getAction());
        assertEquals("v", read.targetIntent.getStringExtra("k"));
        // RemoteIntentInfo reads the caller id from the same received intent and exposes it as
        // uuid.
        assertEquals("uuid-1", new RemoteIntentInfo(received).uuid);
    }

    @Test
    public void aPlainIntentCarriesNoGuestIntent() {
        // Reading a plain intent gives a null targetIntent instead of throwing.
        assertNull(new RemoteIntent(new Intent(Intent.ACTION_MAIN)).targetIntent);
    }
}
