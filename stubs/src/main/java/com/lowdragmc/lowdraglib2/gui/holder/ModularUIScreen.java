// Stand-in for LDLib2's ModularUIScreen (a game screen showing a ModularUI): forwards size, ticks and close to it.
package com.lowdragmc.lowdraglib2.gui.holder;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Input is given straight to {@link #getModularUI()} (mouseDown, keyDown, charTyped, ...). */
public class ModularUIScreen extends Screen {
    private final ModularUI modularUI;

    public ModularUIScreen(ModularUI modularUI, Component title) {
        super(title);
        this.modularUI = modularUI;
    }

    public ModularUI getModularUI() {
        return modularUI;
    }

    /** Shown with a GUI-scaled size: the UI is sized and laid out (a size of 0 keeps the UI's default). */
    @Override
    public void init(Minecraft minecraft, int width, int height) {
        if (width > 0 && height > 0) modularUI.init(width, height);
        else modularUI.layout();
        super.init(minecraft, width, height);
    }

    /** One client tick: screenTick through the UI. */
    @Override
    public void tick() {
        modularUI.tick();
    }

    @Override
    public void removed() {
        modularUI.onClose();
    }
}
