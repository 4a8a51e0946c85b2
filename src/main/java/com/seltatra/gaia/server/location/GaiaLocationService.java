/*
 * Provides the process-wide instance of the virtual location service, created eagerly when the
 * class loads.
 */
package com.seltatra.gaia.server.location;

import com.seltatra.gaia.server.interfaces.ILocationService;

/**
 * The "virtual-loc" service: the location guests see.
 */
public class GaiaLocationService extends ILocationService.Stub {

    private static final GaiaLocationService INSTANCE = new GaiaLocationService();

    public static GaiaLocationService getInstance() {
        return INSTANCE;
    }
}
