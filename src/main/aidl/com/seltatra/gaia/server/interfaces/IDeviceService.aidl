package com.seltatra.gaia.server.interfaces;

// The "device" service (GaiaDeviceService): the device identity each virtual user sees.
interface IDeviceService {
    String getSerial(int vuserId);
}
