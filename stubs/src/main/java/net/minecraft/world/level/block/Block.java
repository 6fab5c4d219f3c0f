// Stand-in for Minecraft's Block (a registered block kind), small working replacement for this project.
package net.minecraft.world.level.block;

import net.minecraft.Util;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class Block implements ItemLike {
    public String getDescriptionId() {
        return Util.makeDescriptionId("block", BuiltInRegistries.BLOCK.getKey(this));
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    /** The block's item, or air when it has none. */
    @Override
    public Item asItem() {
        Item item = Item.BY_BLOCK.get(this);
        return item != null ? item : BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("air"));
    }
}
