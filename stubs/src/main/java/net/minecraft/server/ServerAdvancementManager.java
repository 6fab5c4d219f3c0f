// Stand-in for Minecraft's ServerAdvancementManager (the advancements loaded from data packs).
package net.minecraft.server;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private volatile Map<ResourceLocation, AdvancementHolder> advancements = Map.of();

    /** Replaces the loaded set (a data-pack load or reload). */
    public void load(Collection<AdvancementHolder> loaded) {
        Map<ResourceLocation, AdvancementHolder> map = new LinkedHashMap<>();
        loaded.forEach(holder -> map.put(holder.id(), holder));
        advancements = Collections.unmodifiableMap(map);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }
}
