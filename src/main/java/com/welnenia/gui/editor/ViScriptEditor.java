package com.welnenia.gui.editor;

import com.lowdragmc.lowdraglib2.editor.settings.EditorSettings;
import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.welnenia.gui.ai.AiChatWindow;
import com.welnenia.gui.ai.AiEditorAdapter;
import com.welnenia.gui.settings.AiEditorSettings;

import org.jetbrains.annotations.Nullable;

/**
 * Base of every ViScript editor: adds the AI menu and registers the AI settings page, which is
 * stored in the shared editor settings file.
 */
public class ViScriptEditor extends Editor {
    public static final String AI_MENU_ID = "welnenia_ai_menu";

    private AiChatWindow aiChat;

    public ViScriptEditor() {
        addMenuTab(AI_MENU_ID, new AiMenu(this));
    }

    @Override
    protected EditorSettings createSettings() {
        return super.createSettings().registerSettings(AiEditorSettings.CODEC, AiEditorSettings::new);
    }

    /**
     * One chat per editor, created on first use so its session sees the adapter of the finished
     * editor.
     */
    public AiChatWindow getAiChat() {
        if (aiChat == null) aiChat = new AiChatWindow(this);
        return aiChat;
    }

    /**
     * Editors whose projects the AI may read and edit return their adapter here. Null keeps the
     * chat to guidance only.
     */
    public @Nullable AiEditorAdapter createAiEditorAdapter() {
        return null;
    }

    @Override
    public void screenTick() {
        super.screenTick();
        // The session follows project switches and history changes only while a chat exists.
        if (aiChat != null) aiChat.getSession().tick();
    }
}
