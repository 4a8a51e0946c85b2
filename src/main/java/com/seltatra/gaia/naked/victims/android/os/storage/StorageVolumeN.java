/*
 * Names android.os.storage.StorageVolume and two of its instance fields, mPath as a File and
 * mState as a String, each reached on a given volume through a NakedObject.
 */
package com.seltatra.gaia.naked.victims.android.os.storage;

import com.seltatra.gaia.naked.entity.NakedObject;
import com.seltatra.gaia.naked.utils.NakedUtils;

import java.io.File;

public class StorageVolumeN {

	/**
	 * Mirrors android.os.storage.StorageVolume: its path and mount state.
	 */
	public static class G {
		public static Class<?> ORG_CLASS = NakedUtils.nake(G.class,
				"android.os.storage.StorageVolume");

		public static NakedObject<File> mPath;

		public static NakedObject<String> mState;
	}
}
