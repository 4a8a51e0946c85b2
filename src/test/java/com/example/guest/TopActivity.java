package com.example.guest;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** The clone's singleTop screen: keeps each new intent it gets. */
public class TopActivity extends Activity {
    public final List<Intent> newIntents = new ArrayList<>();

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        newIntents.add(intent);
    }
}
