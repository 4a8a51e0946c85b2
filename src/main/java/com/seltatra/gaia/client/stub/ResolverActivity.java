package com.seltatra.gaia.client.stub;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.seltatra.gaia.client.ipc.ActivityRecordManager;
import com.seltatra.gaia.client.ipc.ActivityResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the app that handles an intent inside a virtual user, as the platform's
 * resolver does: the initial intents come first, then rList or the vuser's activities for the
 * target. One target starts at once; the pick is started in the vuser by the "activity" service.
 * The caller's result target (resultTo, resultWho, requestCode, options) is kept here; the
 * service's launch takes none, so the started app's result does not reach it.
 */
public class ResolverActivity extends Activity {
    protected IBinder resultTo;
    protected String resultWho;
    protected int requestCode;
    protected Bundle options;

    private final List<Intent> targets = new ArrayList<>();
    private final List<CharSequence> labels = new ArrayList<>();
    private int userId;

    protected void initialize(Bundle savedInstanceState, Intent target, CharSequence title, Intent[] initialIntents,
                              List<ResolveInfo> rList, boolean alwaysUseOption, int userId) {
        super.onCreate(savedInstanceState);
        this.userId = userId;
        if (initialIntents != null) {
            for (Intent initial : initialIntents) {
                addTargets(initial, resolve(initial), true);
            }
        }
        addTargets(target, rList != null ? rList : resolve(target), false);
        if (targets.size() <= 1) {
            if (!targets.isEmpty()) {
                start(0);
            }
            finish();
            return;
        }
        setTitle(title);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                start(position);
                finish();
            }
        });
        setContentView(list);
    }

    private List<ResolveInfo> resolve(Intent intent) {
        return ActivityResolver.get().queryIntentActivities(intent, intent.resolveTypeIfNeeded(getContentResolver()),
                0, userId);
    }

    /** Each resolved activity becomes a target; an initial intent gives at most its first. */
    private void addTargets(Intent intent, List<ResolveInfo> infos, boolean firstOnly) {
        if (infos == null) {
            return;
        }
        for (ResolveInfo info : infos) {
            ActivityInfo ai = info.activityInfo;
            Intent chosen = new Intent(intent);
            chosen.setComponent(new ComponentName(ai.packageName, ai.name));
            targets.add(chosen);
            labels.add(info.loadLabel(getPackageManager()));
            if (firstOnly) {
                return;
            }
        }
    }

    private void start(int position) {
        ActivityRecordManager.get().launchApp(targets.get(position), userId);
    }
}
