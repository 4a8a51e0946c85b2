package com.seltatra.gaia.server.interfaces;

// The "notification" service (GaiaNotificationService): guest notifications.
interface INotificationService {
}
