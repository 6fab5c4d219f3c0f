// Stand-in for LDLib2's Icons (shared icon textures); each icon is one fixed SpriteTexture instance.
package com.lowdragmc.lowdraglib2.gui.texture;

import net.minecraft.resources.ResourceLocation;

public final class Icons {
    public static final IGuiTexture COPY = icon("copy");
    public static final IGuiTexture CHECK = icon("check");
    public static final IGuiTexture WINDOW_MINIMIZE = icon("window_minimize");
    public static final IGuiTexture FOLDER = icon("folder");

    private static IGuiTexture icon(String name) {
        return SpriteTexture.of(ResourceLocation.fromNamespaceAndPath("ldlib2", "textures/gui/icon/" + name + ".png"));
    }
}
