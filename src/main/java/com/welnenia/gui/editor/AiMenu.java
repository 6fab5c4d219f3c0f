/*
 * Adds an "AI" tab to the editor menu bar whose single entry, labelled by the welnenia.ai.open
 * key, opens the editor's AI chat.
 */
package com.welnenia.gui.editor;

import com.lowdragmc.lowdraglib2.editor.ui.menu.MenuTab;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;

import net.minecraft.network.chat.Component;

final class AiMenu extends MenuTab {
    AiMenu(ViScriptEditor editor) {
        super(editor);
    }

    @Override
    protected TreeBuilder.Menu createDefaultMenu() {
        // The cast holds because the constructor only accepts a ViScriptEditor.
        return TreeBuilder.Menu.start().leaf("welnenia.ai.open", () -> ((ViScriptEditor) editor).getAiChat().open());
    }

    @Override
    protected Component getComponent() {
        return Component.literal("AI");
    }
}
