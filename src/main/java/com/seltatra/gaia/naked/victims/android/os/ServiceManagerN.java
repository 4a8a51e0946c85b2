package com.seltatra.gaia.naked.victims.android.os;

import android.os.IBinder;

import com.seltatra.gaia.naked.entity.NakedStaticMethod;
import com.seltatra.gaia.naked.entity.NakedStaticObject;
import com.seltatra.gaia.naked.marks.NIMethodParams;
import com.seltatra.gaia.naked.utils.NakedUtils;

import java.util.Map;

public class ServiceManagerN {

	/**
	 * Mirrors android.os.ServiceManager: the binder lookup by name and the static name-to-binder
	 * cache that later lookups read first.
	 */
	public static class G {
		public static Class<?> ORG_CLASS = NakedUtils.nake(G.class, "android.os.ServiceManager");

		@NIMethodParams({String.class})
		public static NakedStaticMethod<IBinder> getService;

		public static NakedStaticObject<Map<String, IBinder>> sCache;
	}
}
