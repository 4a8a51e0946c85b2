package com.example.guest;

import android.app.Activity;

/** The clone's launcher activity. */
public class MainActivity extends Activity {
}
