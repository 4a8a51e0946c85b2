/*
 * Gives version-independent read and write access to the info, provider and connection fields of a
 * content provider holder passed in as a plain Object. On each call, Util checks
 * SdkCompat.isNewApi() and routes either to the O26 handles bound to
 * android.app.ContentProviderHolder or to the ContentProviderHolder handles nested in
 * IActivityManagerN._N25.
 */
package com.seltatra.gaia.naked.victims.android.content;

import android.content.pm.ProviderInfo;
import android.os.IBinder;
import android.os.IInterface;

import com.seltatra.gaia.helper.compat.SdkCompat;
import com.seltatra.gaia.naked.entity.NakedBoolean;
import com.seltatra.gaia.naked.entity.NakedObject;
import com.seltatra.gaia.naked.utils.NakedUtils;
import com.seltatra.gaia.naked.victims.android.app.IActivityManagerN;

public class ContentProviderHolderN {

	public static class O26 {
		public static Class<?> ORG_CLASS = NakedUtils.nake(O26.class,
				"android.app.ContentProviderHolder");

		public static NakedBoolean noReleaseNeeded;

		public static NakedObject<ProviderInfo> info;

		public static NakedObject<IInterface> provider;

		public static NakedObject<IBinder> connection;
	}

	public static class Util {
		/**
		 * This returns false for null, because Class.isInstance(null) is false; use it before the
		 * getters to confirm the object matches the layout that the current API selects.
		 */
		public static boolean isInstanceOf(Object obj) {
			if (SdkCompat.isNewApi()) {
				return O26.ORG_CLASS.isInstance(obj);
			}

			return IActivityManagerN._N25.ContentProviderHolder.ORG_CLASS.isInstance(obj);
		}

		/**
		 * cpInfo must be a holder of the same type that isInstanceOf checks for, since each getter
		 * makes the same isNewApi() choice.
		 */
		public static ProviderInfo getInfo(Object cpInfo) {
			if (SdkCompat.isNewApi()) {
				return O26.info.get(cpInfo);
			}
			return IActivityManagerN._N25.ContentProviderHolder.info.get(cpInfo);
		}

		public static IInterface getProvider(Object cpInfo) {
			if (SdkCompat.isNewApi()) {
				return O26.provider.get(cpInfo);
			}

			return IActivityManagerN._N25.ContentProviderHolder.provider.get(cpInfo);
		}

		public static IBinder getConnection(Object cpInfo) {
			if (SdkCompat.isNewApi()) {
				return O26.connection.get(cpInfo);
			}
			return IActivityManagerN._N25.ContentProviderHolder.connection.get(cpInfo);
		}

		/**
		 * The setters follow the getters' branch, and the early return stops the older holder's
		 * handle from also being used on the same object.
		 */
		public static void setInfo(Object cpInfo, ProviderInfo value) {
			if (SdkCompat.isNewApi()) {
				O26.info.set(cpInfo, value);
				return;
			}

			IActivityManagerN._N25.ContentProviderHolder.info.set(cpInfo, value);
		}

		public static void setProvider(Object cpInfo, IInterface value) {
			if (SdkCompat.isNewApi()) {
				O26.provider.set(cpInfo, value);
				return;
			}

			IActivityManagerN._N25.ContentProviderHolder.provider.set(cpInfo, value);
		}
	}
}
