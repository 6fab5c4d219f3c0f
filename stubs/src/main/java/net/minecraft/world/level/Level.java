// Stand-in for Minecraft's Level (a world), small working replacement for this project.
package net.minecraft.world.level;

/** A world; server and client worlds supply the registries they were loaded with. */
public abstract class Level {
}
