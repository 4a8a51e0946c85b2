package com.seltatra.gaia.naked.victims.android.os.mount;

import android.os.IBinder;
import android.os.IInterface;

import com.seltatra.gaia.naked.entity.NakedStaticMethod;
import com.seltatra.gaia.naked.marks.NIMethodParams;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class IMountServiceN {

	/**
	 * Mirrors android.os.storage.IMountService and its Stub (up to API 25), each class found by name through NakedUtils.tryNake.
	 */
	public static class G {
		public static Class<?> ORG_CLASS = NakedUtils.tryNake(G.class,
				"android.os.storage.IMountService");

		public static class Stub {
			public static Class<?> ORG_CLASS = NakedUtils.tryNake(Stub.class,
					"android.os.storage.IMountService$Stub");

			@NIMethodParams({IBinder.class})
			public static NakedStaticMethod<IInterface> asInterface;
		}
	}
}
