package com.seltatra.gaia.client;

import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.gaia.server.interfaces.IBadgerObserver;

import java.util.List;

/** The binder through which the supervisor passes guest badge changes to a host callback. */
public class BadgerClient extends IBadgerObserver.Stub {
    private final BadgerCallback callback;

    public interface BadgerCallback {
        void onBadgersChanged(List<BadgerInfo> badgers);
    }

    public BadgerClient(BadgerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onBadgersChanged(List<BadgerInfo> badgers) {
        callback.onBadgersChanged(badgers);
    }
}
