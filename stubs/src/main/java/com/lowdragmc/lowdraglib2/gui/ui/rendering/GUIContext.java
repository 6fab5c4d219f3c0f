// Stand-in for LDLib2's GUIContext (what a draw call gets); nothing is drawn in this project's stand-in.
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

import net.minecraft.client.gui.GuiGraphics;

public final class GUIContext {
    public final GuiGraphics graphics;

    public GUIContext(GuiGraphics graphics) {
        this.graphics = graphics;
    }
}
