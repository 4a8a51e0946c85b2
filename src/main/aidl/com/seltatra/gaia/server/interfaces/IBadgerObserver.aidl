package com.seltatra.gaia.server.interfaces;

import com.seltatra.gaia.remote.BadgerInfo;

oneway interface IBadgerObserver {
    void onBadgersChanged(in List<BadgerInfo> badgers);
}
