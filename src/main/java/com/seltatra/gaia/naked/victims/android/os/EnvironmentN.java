package com.seltatra.gaia.naked.victims.android.os;

import com.seltatra.gaia.naked.entity.NakedObject;
import com.seltatra.gaia.naked.entity.NakedStaticObject;
import com.seltatra.gaia.naked.utils.NakedUtils;

import java.io.File;

public class EnvironmentN {

	/**
	 * Mirrors android.os.Environment and the UserEnvironment of the current user.
	 */
	public static class G {
		public static Class<?> ORG_CLASS = NakedUtils.nake(G.class, "android.os.Environment");

		public static NakedStaticObject<Object> sCurrentUser;

		public static class UserEnvironmentN {
			/**
			 * The per-app external dirs exist only on Lollipop; elsewhere the field stays null.
			 */
			public static class L {
				public static Class<?> ORG_CLASS = NakedUtils.tryNake(L.class,
						"android.os.Environment$UserEnvironment");

				public static NakedObject<File[]> mExternalDirsForApp;
			}
		}
	}
}
