package com.example.guest;

import android.app.Activity;

/** The clone's second screen, which also takes shared text. */
public class SecondActivity extends Activity {
}
