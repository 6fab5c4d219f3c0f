// Stand-in for Minecraft's GuiGraphics (the GUI drawing surface; nothing is drawn here).
package net.minecraft.client.gui;

public class GuiGraphics {
}
