// Stand-in for LDLib2's SpriteTexture (a texture image by resource location), plain value for this project.
package com.lowdragmc.lowdraglib2.gui.texture;

import net.minecraft.resources.ResourceLocation;

public record SpriteTexture(ResourceLocation location) implements IGuiTexture {
    public static SpriteTexture of(ResourceLocation location) {
        return new SpriteTexture(location);
    }
}
