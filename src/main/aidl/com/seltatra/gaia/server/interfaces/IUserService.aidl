package com.seltatra.gaia.server.interfaces;

// The "user" service (GaiaUserManagerService): virtual users.
interface IUserService {
}
