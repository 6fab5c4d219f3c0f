package com.welnenia.ai;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;

/**
 * The level a query runs against and the capabilities granted to it.
 */
public record AiAccessContext(ServerLevel level, Set<AiCapability> capabilities) {
    public AiAccessContext {
        capabilities = Set.copyOf(capabilities);
    }

    public boolean allows(AiCapability capability) {
        return capabilities.contains(capability);
    }
}
