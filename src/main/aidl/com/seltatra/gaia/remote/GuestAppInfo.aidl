package com.seltatra.gaia.remote;

parcelable GuestAppInfo;
