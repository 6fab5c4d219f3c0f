// Stand-in for Minecraft's ResourceManager (the files of the loaded data packs), small working replacement for this project.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /**
     * Files under the directory {@code path} (recursively) whose id passes {@code filter}, e.g.
     * {@code listResources("recipe", ...)} gives {@code minecraft:recipe/oak_planks.json}.
     * A path with characters not allowed in ids throws IllegalArgumentException.
     */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}
