package com.example.guest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** The clone's manifest receiver: keeps each intent it receives. */
public class ManifestReceiver extends BroadcastReceiver {
    public static final List<Intent> RECEIVED = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        RECEIVED.add(intent);
    }
}
