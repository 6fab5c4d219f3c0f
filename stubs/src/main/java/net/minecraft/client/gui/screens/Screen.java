// Stand-in for Minecraft's Screen (the GUI screen the client shows; opened with Minecraft.setScreen).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called by Minecraft.setScreen when the screen is shown (there is no window size here: 0). */
    public void init(Minecraft minecraft, int width, int height) {
        init();
    }

    /** Override to build the screen. */
    protected void init() {
    }

    /** Called once per client tick while the screen is shown. */
    public void tick() {
    }

    /** Called when another screen (or none) replaces this one. */
    public void removed() {
    }
}
