// Stand-in for Blaze3D's Window (the game window's size; no OS window is opened here).
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final double guiScale;

    public Window(int width, double guiScale) {
        this.width = width;
        this.guiScale = guiScale;
    }

    /** Width in GUI units (pixels divided by the GUI scale, rounded up). */
    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }
}
