package com.example.guest;

import android.Manifest;
import android.app.Activity;

/** The clone's activity that asks for the camera and keeps the answer it gets. */
public class CameraActivity extends Activity {
    public String[] answeredPermissions;
    public int[] answeredResults;

    public void askForCamera() {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 5);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 5) {
            answeredPermissions = permissions;
            answeredResults = grantResults;
        }
    }
}
