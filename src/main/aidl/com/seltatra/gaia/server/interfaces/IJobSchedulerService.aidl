package com.seltatra.gaia.server.interfaces;

// The "job" service (GaiaJobSchedulerService): guest jobs.
interface IJobSchedulerService {
}
