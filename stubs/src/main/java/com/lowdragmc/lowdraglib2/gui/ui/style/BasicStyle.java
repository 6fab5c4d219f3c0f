// Stand-in for LDLib2's basic element style (background texture, tooltips); values are kept, nothing is drawn.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;

import java.util.List;

import net.minecraft.network.chat.Component;

public final class BasicStyle {
    private IGuiTexture backgroundTexture;
    private List<Component> tooltips = List.of();

    public BasicStyle backgroundTexture(IGuiTexture texture) { backgroundTexture = texture; return this; }
    public IGuiTexture backgroundTexture() { return backgroundTexture; }
    public BasicStyle tooltips(Component... lines) { tooltips = List.of(lines); return this; }
}
