/*
 * Binds static reflective handles to the hidden Bluetooth manager interface and its Stub, so that
 * callers can turn a raw IBinder into that interface through the asInterface handle.
 */
package com.seltatra.gaia.naked.victims.android.bluetooth;

import android.os.IBinder;
import android.os.IInterface;

import com.seltatra.gaia.naked.entity.NakedStaticMethod;
import com.seltatra.gaia.naked.marks.NIMethodParams;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class IBluetoothManagerN {

	public static class G {
		public static Class<?> ORG_CLASS = NakedUtils.tryNake(G.class,
				"android.bluetooth.IBluetoothManager");

		public static class Stub {
			public static Class<?> ORG_CLASS = NakedUtils.tryNake(Stub.class,
					"android.bluetooth.IBluetoothManager$Stub");

			/**
			 * Gives the parameter types used to pick the asInterface overload that takes one
			 * IBinder.
			 */
			@NIMethodParams({IBinder.class})
			public static NakedStaticMethod<IInterface> asInterface;
		}
	}
}
