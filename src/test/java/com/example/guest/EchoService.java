/*
 * Records each lifecycle callback as a string in the shared static EVENTS list, in the order the
 * framework calls them. A bind returns a new EchoBinder, whose echo puts "echo:" before its
 * argument.
 */
package com.example.guest;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/** The clone's service: records its life, and its binder echoes what it is given. */
public class EchoService extends Service {
    /**
     * Static, and nothing in this class clears it, so entries from every instance in the JVM
     * accumulate in one list.
     */
    public static final List<String> EVENTS = new ArrayList<>();

    public static class EchoBinder extends Binder {
        public String echo(String text) {
            return "echo:" + text;
        }
    }

    @Override
    public void onCreate() {
        EVENTS.add("create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with extra text "hi" adds "start:hi"; a start without that extra adds
        // "start:null".
        EVENTS.add("start:" + intent.getStringExtra("text"));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        EVENTS.add("bind");
        return new EchoBinder();
    }

    @Override
    public void onDestroy() {
        EVENTS.add("destroy");
    }
}
