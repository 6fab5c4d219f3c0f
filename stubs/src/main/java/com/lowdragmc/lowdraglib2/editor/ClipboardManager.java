// Stand-in for LDLib2's ClipboardManager (editor copy/paste through the system clipboard), small working replacement for this project.
package com.lowdragmc.lowdraglib2.editor;

import net.minecraft.client.Minecraft;

public final class ClipboardManager {
    public static final ClipboardManager INSTANCE = new ClipboardManager();

    private ClipboardManager() {
    }

    /** Puts plain text on the system clipboard as is. */
    public void copyDirect(String text) {
        Minecraft.getInstance().keyboardHandler.setClipboard(text);
    }
}
