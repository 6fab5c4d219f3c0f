// Stand-in for Minecraft's EntityType (a registered kind of entity), small working replacement for this project.
package net.minecraft.world.entity;

import net.minecraft.Util;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public final class EntityType<T extends Entity> {
    public String getDescriptionId() {
        return Util.makeDescriptionId("entity", BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }
}
