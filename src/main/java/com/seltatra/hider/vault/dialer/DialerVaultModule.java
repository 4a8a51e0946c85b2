/*
 * Plugs the dialer lock screen into BaseVaultLock. It stores the lock listener and task record in
 * GlobalVault fields, where DialerVaultActivity reads the listener on unlock, and it opens that
 * activity as the lock screen. Whether the lock is enabled depends on PinManager holding a PIN.
 * Resetting hands off to SetPinActivity, and disabling clears the PIN and notifies the listener
 * and any task record.
 */
package com.seltatra.hider.vault.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.seltatra.hider.vault.commons.BaseVaultLock;
import com.seltatra.hider.vault.commons.GlobalVault;
import com.seltatra.hider.vault.commons.PinManager;
import com.seltatra.hider.vault.commons.LockListener;
import com.seltatra.hider.vault.commons.TaskRecord;
import com.seltatra.hider.vault.commons.ui.SetPinActivity;

public class DialerVaultModule extends BaseVaultLock {

    @Override
    protected void bindCallbacks(Context context, LockListener callbacks) {
        // Overwrites the shared listener, so only the most recently bound callbacks are told of an
        // unlock.
        GlobalVault.listener = callbacks;
    }

    @Override
    protected int getIconRes() {
        return R.mipmap.ic_vault;
    }

    @Override
    protected int getLabelRes() {
        return R.string.app_name_vault;
    }

    @Override
    protected void applyTaskDescription(TaskRecord record) {
        GlobalVault.taskRecord = record;
    }


    @Override
    protected void openLockScreen(Context context) {
        Intent intent = new Intent(context, DialerVaultActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void resetLock(Activity context, boolean isReset) {
        Intent intent = new Intent(context, SetPinActivity.class);
        // The boolean tells SetPinActivity whether this is a reset.
        intent.putExtra("extra_key_reset", isReset);
        context.startActivity(intent);
    }

    @Override
    public void disableLock(Activity context) {
        // The PIN is cleared first, so isLockEnabled reports false before listeners hear of it.
        // The task record may be unset and is then skipped.
        PinManager.getInstance(context).clearPin(context);
        GlobalVault.listener.onClosed(context);
        if (GlobalVault.taskRecord != null) {
            GlobalVault.taskRecord.onLockCleared(context);
        }
    }

    @Override
    public boolean isLockEnabled(Context context) {
        // The lock counts as enabled exactly when a PIN is stored, so clearPin in disableLock
        // turns it off.
        return PinManager.getInstance(context).hasPin();
    }

}
