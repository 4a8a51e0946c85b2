package com.seltatra.gaia.client.stub.proxies.audio;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The audio service: focus, volume and mode requests are made as the host.
 */
public class AudioHook extends SystemServiceHook {

    public AudioHook() {
        super("audio", "android.media.IAudioService");
        host("requestAudioFocus", "abandonAudioFocus", "adjustStreamVolume", "adjustStreamVolumeWithAttribution",
                "setStreamVolume", "setStreamVolumeWithAttribution", "setMode", "setMicrophoneMute", "setRingerModeExternal");
    }
}
