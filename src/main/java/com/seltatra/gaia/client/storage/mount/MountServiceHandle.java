package com.seltatra.gaia.client.storage.mount;

import android.os.IInterface;

import com.seltatra.gaia.client.hook.base.HookHandle;

/**
 * The hooks on the storage service: volume state, mkdirs and the volume list.
 */
public class MountServiceHandle extends HookHandle<IInterface> {

    public MountServiceHandle(IInterface base) {
        super(base);
        addHook(new StorageVolumeHooks.VolumeStateHook());
        addHook(new StorageVolumeHooks.MkdirsHook());
        addHook(new StorageVolumeHooks.VolumeListHook());
    }
}
