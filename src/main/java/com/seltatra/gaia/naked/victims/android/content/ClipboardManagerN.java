package com.seltatra.gaia.naked.victims.android.content;

import android.os.IInterface;

import com.seltatra.gaia.naked.entity.NakedObject;
import com.seltatra.gaia.naked.entity.NakedStaticMethod;
import com.seltatra.gaia.naked.entity.NakedStaticObject;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class ClipboardManagerN {

	/**
	 * From API 26 each ClipboardManager holds its IClipboard in an instance field.
	 */
	public static class O26 {
		public static Class<?> ORG_CLASS = NakedUtils.nake(O26.class,
				"android.content.ClipboardManager");

		public static NakedObject<IInterface> mService;
	}

	/**
	 * Up to API 25 the IClipboard is a static field behind a static getter; on later levels both
	 * stay null.
	 */
	public static class _N24 {
		public static Class<?> ORG_CLASS = NakedUtils.nake(_N24.class,
				"android.content.ClipboardManager");

		public static NakedStaticMethod<IInterface> getService;

		public static NakedStaticObject<IInterface> sService;
	}
}
