/*
 * Names android.view.autofill.IAutoFillManager and its nested Stub class by string. It also names
 * the Stub's static asInterface, the AIDL method that wraps the autofill service's IBinder as an
 * IInterface.
 */
package com.seltatra.gaia.naked.victims.android.view;

import android.os.IBinder;
import android.os.IInterface;

import com.seltatra.gaia.naked.entity.NakedStaticMethod;
import com.seltatra.gaia.naked.marks.NIMethodParams;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class IAutoFillManagerN {

	/**
	 * Mirrors android.view.autofill.IAutoFillManager and its Stub (API 26 on), each class found by name through NakedUtils.tryNake.
	 */
	public static class G {
		public static Class<?> ORG_CLASS = NakedUtils.tryNake(G.class,
				"android.view.autofill.IAutoFillManager");

		public static class Stub {
			public static Class<?> ORG_CLASS = NakedUtils.tryNake(Stub.class,
					"android.view.autofill.IAutoFillManager$Stub");

			/**
			 * Expects the binder of the autofill service; the result is typed only as IInterface.
			 */
			@NIMethodParams({IBinder.class})
			public static NakedStaticMethod<IInterface> asInterface;
		}
	}
}
