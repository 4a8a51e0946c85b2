package com.seltatra.gaia.client.stub.proxies.camera;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The camera service: a camera is opened as the host (package and uid).
 */
public class CameraHook extends SystemServiceHook {

    public CameraHook() {
        super("media.camera", "android.hardware.ICameraService");
        host("connect", "connectDevice", "getCameraCharacteristics");
    }
}
