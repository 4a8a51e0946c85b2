/*
 * Names android.media.session.ISessionManager and its nested Stub class by string. It also names
 * the Stub's static asInterface, the AIDL entry point that turns the session service's IBinder
 * into its IInterface.
 */
package com.seltatra.gaia.naked.victims.android.media.session;

import android.os.IBinder;
import android.os.IInterface;

import com.seltatra.gaia.naked.entity.NakedStaticMethod;
import com.seltatra.gaia.naked.marks.NIMethodParams;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class ISessionManagerN {

	/**
	 * Mirrors android.media.session.ISessionManager and its Stub, each class found by name through NakedUtils.tryNake.
	 */
	public static class G {
		public static Class<?> ORG_CLASS = NakedUtils.tryNake(G.class,
				"android.media.session.ISessionManager");

		public static class Stub {
			public static Class<?> ORG_CLASS = NakedUtils.tryNake(Stub.class,
					"android.media.session.ISessionManager$Stub");

			/**
			 * Takes the raw binder of the session service and returns it as an IInterface.
			 */
			@NIMethodParams({IBinder.class})
			public static NakedStaticMethod<IInterface> asInterface;
		}
	}
}
