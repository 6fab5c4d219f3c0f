// Stand-in for LDLib2's DrawerHelper (GUI drawing helpers); drawing is a no-op here.
package com.lowdragmc.lowdraglib2.gui.util;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

public final class DrawerHelper {
    /** Nothing is drawn in the stand-in. */
    public static void drawSolidRect(GuiGraphics graphics, RenderType type, float x, float y, float width, float height, int color) {
    }
}
