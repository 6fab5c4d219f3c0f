// Stand-in for Minecraft's MobEffect (a status effect kind), small working replacement for this project.
package net.minecraft.world.effect;

import net.minecraft.Util;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public class MobEffect {
    public String getDescriptionId() {
        return Util.makeDescriptionId("effect", BuiltInRegistries.MOB_EFFECT.getKey(this));
    }

    public Component getDisplayName() {
        return Component.translatable(getDescriptionId());
    }
}
