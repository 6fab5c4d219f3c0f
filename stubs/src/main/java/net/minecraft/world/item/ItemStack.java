// Stand-in for Minecraft's ItemStack (an item with a count), small working replacement for this project.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    private final Item item;

    public ItemStack(ItemLike item) {
        this.item = item.asItem();
    }

    public int getMaxStackSize() {
        return item.maxStackSize();
    }

    public int getMaxDamage() {
        return item.maxDamage();
    }

    public Component getHoverName() {
        return item.getDescription();
    }
}
