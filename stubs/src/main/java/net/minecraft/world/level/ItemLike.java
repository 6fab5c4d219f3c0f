// Stand-in for Minecraft's ItemLike (anything that has an item form), small working replacement for this project.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
