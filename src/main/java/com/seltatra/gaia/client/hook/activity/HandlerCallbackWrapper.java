package com.seltatra.gaia.client.hook.activity;

import android.os.Handler;
import android.os.Message;

/**
 * Sits on top of ActivityThread's H callback and hands each message to the callback it replaced;
 * with none, H handles the message itself.
 */
public class HandlerCallbackWrapper implements Handler.Callback {

    private final Handler.Callback original;

    public HandlerCallbackWrapper(Handler.Callback original) {
        this.original = original;
    }

    @Override
    public boolean handleMessage(Message msg) {
        return original != null && original.handleMessage(msg);
    }
}
