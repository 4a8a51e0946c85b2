package com.seltatra.gaia.server.fetcher;

// Handed out by GServiceProvider.call("@"): the supervisor's binder services by name.
interface IServiceFetcher {
    IBinder getService(String name);
    String checkToken(String token);
}
