package com.seltatra.gaia.server.interfaces;

// The "content" service (GaiaContentService): guest content sync.
interface IContentService {
}
