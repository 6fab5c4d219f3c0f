// Stand-in for Minecraft's TextureManager (textures by id; register gives a dynamic id, release frees it).
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> byPath = new ConcurrentHashMap<>();
    private final Map<String, Integer> prefixRegister = new ConcurrentHashMap<>();

    /** Registers under a new id {@code minecraft:dynamic/<name>_<n>}. */
    public ResourceLocation register(String name, DynamicTexture texture) {
        int n = prefixRegister.merge(name, 1, Integer::sum);
        ResourceLocation id = ResourceLocation.withDefaultNamespace("dynamic/" + name + "_" + n);
        byPath.put(id, texture);
        return id;
    }

    @Nullable
    public DynamicTexture getTexture(ResourceLocation id) {
        return byPath.get(id);
    }

    public void release(ResourceLocation id) {
        DynamicTexture texture = byPath.remove(id);
        if (texture != null) texture.close();
    }
}
