// Stand-in for LDLib2's Platform: access to the host's frozen registries, the client and the OS.
package com.lowdragmc.lowdraglib2;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;

public final class Platform {
    private static volatile RegistryAccess frozenRegistry;

    /** Set by the host's boot once the registries are frozen (server start, or client start without a world). */
    public static void setFrozenRegistry(RegistryAccess registry) {
        frozenRegistry = registry;
    }

    public static RegistryAccess getFrozenRegistry() {
        var registry = frozenRegistry;
        if (registry == null) throw new IllegalStateException("Registries are not frozen yet");
        return registry;
    }

    /** The client instance, or null when no client runs in this process. */
    public static Minecraft getMinecraftClient() {
        return Minecraft.getInstance();
    }
}
