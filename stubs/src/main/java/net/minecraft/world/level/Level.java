// Stand-in for Minecraft's Level (a world), small working replacement for this project.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;

/** A world; server and client worlds supply the registries they were loaded with. */
public abstract class Level {
    public abstract RegistryAccess registryAccess();
}
