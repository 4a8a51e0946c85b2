package com.seltatra.hider.vault.commons;

/**
 * What the lock module hands to its screens: the lock listener and the recents record.
 */
public class GlobalVault {
    public static LockListener listener;
    public static TaskRecord taskRecord;
}
