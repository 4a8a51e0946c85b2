package com.example.guest;

import android.app.Application;

/** The clone's own Application (named in its manifest). */
public class GuestApplication extends Application {
}
