// Stand-in for Minecraft's AdvancementHolder (a loaded advancement and its id).
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id) {
}
