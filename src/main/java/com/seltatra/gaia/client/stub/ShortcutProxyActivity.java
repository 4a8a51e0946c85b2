package com.seltatra.gaia.client.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.ipc.ActivityRecordManager;
import com.seltatra.gaia.helper.utils.Logger;

import java.net.URISyntaxException;

/**
 * What a home-screen shortcut of a clone opens (AppManager writes its extras): the splash, when
 * the shortcut names one, then the clone's launch in the engine, as the home's open does.
 */
public class ShortcutProxyActivity extends Activity {
    private static final String TAG = LogTags.tagFor(ShortcutProxyActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            String splash = intent.getStringExtra("_GAIA|_splash_uri_");
            if (splash != null) {
                startActivity(Intent.parseUri(splash, 0));
            }
            Intent target = Intent.parseUri(intent.getStringExtra("GaiaKey@_target_uri_"), 0);
            ActivityRecordManager.get().launchApp(target, intent.getIntExtra("GaiaKey@_vuser_id_", 0));
        } catch (URISyntaxException e) {
            Logger.w(TAG, "bad shortcut: " + intent, e);
        }
        finish();
    }
}
