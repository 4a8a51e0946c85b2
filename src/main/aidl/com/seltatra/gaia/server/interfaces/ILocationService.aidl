package com.seltatra.gaia.server.interfaces;

// The "virtual-loc" service (GaiaLocationService): the location guests see.
interface ILocationService {
}
