// Stand-in for Minecraft's Enchantment (data-driven enchantment), small working replacement for this project.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

public record Enchantment(Component description) {
}
