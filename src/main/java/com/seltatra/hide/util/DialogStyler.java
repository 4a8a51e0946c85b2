/*
 * Colours a shown dialog's positive, negative and neutral buttons with the app's button text
 * colour.
 */
package com.seltatra.hide.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.app.hider.master.vault.dialer.R;

/**
 * Gives a shown dialog's buttons the app's button colour.
 */
public class DialogStyler {
    public static void styleDialogButtons(Context context, AlertDialog dialog) {
        int color = context.getResources().getColor(R.color.dialog_button_text);
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            // getButton returns null for a button the dialog lacks, or before the dialog is shown,
            // and such buttons are skipped.
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setTextColor(color);
            }
        }
    }
}
