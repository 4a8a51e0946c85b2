/*
 * Names android.os.storage.IStorageManager and its nested Stub class by string. It also names the
 * Stub's static asInterface, the AIDL entry point that wraps a storage service binder as the
 * interface.
 */
package com.seltatra.gaia.naked.victims.android.os.storage;

import android.os.IBinder;
import android.os.IInterface;

import com.seltatra.gaia.naked.entity.NakedStaticMethod;
import com.seltatra.gaia.naked.marks.NIMethodParams;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class IStorageManagerN {

	/**
	 * Mirrors android.os.storage.IStorageManager and its Stub (API 26 on), each class found by name through NakedUtils.tryNake.
	 */
	public static class G {
		public static Class<?> ORG_CLASS = NakedUtils.tryNake(G.class,
				"android.os.storage.IStorageManager");

		public static class Stub {
			public static Class<?> ORG_CLASS = NakedUtils.tryNake(Stub.class,
					"android.os.storage.IStorageManager$Stub");

			/**
			 * The single IBinder parameter is the storage service's binder, and the result is
			 * typed as IInterface.
			 */
			@NIMethodParams({IBinder.class})
			public static NakedStaticMethod<IInterface> asInterface;
		}
	}
}
