// Stand-in for Minecraft's Biome (data-driven biome entry), small working replacement for this project.
package net.minecraft.world.level.biome;

public final class Biome {
}
