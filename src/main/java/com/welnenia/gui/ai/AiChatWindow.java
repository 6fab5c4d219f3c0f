/*
 * Owns one AiChatSession for an editor and shows an AiChatPanel in a separate ModularUIWindow.
 * When that window cannot open, it falls back to a dialog inside the editor. open focuses an
 * already open window and does nothing while the dialog exists. close stops the session, detaches
 * the panel's listener and closes whichever container exists. Each open builds a new panel, while
 * the session and its turns persist across openings.
 */
package com.welnenia.gui.ai;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.window.ModularUIWindow;
import com.welnenia.gui.editor.ViScriptEditor;

import net.minecraft.network.chat.Component;

public final class AiChatWindow {
    private final ViScriptEditor editor;
    private final AiChatSession session;
    private ModularUIWindow window;
    private Dialog fallback;

    public AiChatWindow(ViScriptEditor editor) {
        this.editor = editor;
        this.session = new AiChatSession(editor, editor.createAiEditorAdapter());
    }

    public void open() {
        if (window != null && window.isOpen()) {
            window.window().focus();
            return;
        }
        if (fallback != null) return;
        var panel = new AiChatPanel(session, this::close);
        window = new ModularUIWindow(ModularUI.of(UI.of(panel)),
                Component.translatable("welnenia.ai.title").getString());
        window.setStyleSource(editor.getModularUI());
        window.setDragArea(panel.titleBar);
        window.setOnCloseRequested(this::close);
        // A false result from open leads to the dialog below.
        boolean opened = window.open(Integer.MIN_VALUE, Integer.MIN_VALUE, 760, 800, false);
        if (!opened) {
            // No separate window available: show the panel in an in-editor dialog instead
            window = null;
            fallback = new Dialog().setAutoClose(false).setTitle("welnenia.ai.title");
            fallback.addContent(panel);
            fallback.windowMode(30, 30, 420, 380);
            fallback.show(editor.getModularUI());
        }
    }

    public void close() {
        session.stop();
        // The no-op listener stops session events from rebuilding the panel being closed.
        session.setListener(() -> {});
        if (window != null) window.close();
        window = null;
        if (fallback != null) fallback.close();
        fallback = null;
    }

    public AiChatSession getSession() {
        return session;
    }

    public ModularUIWindow getWindow() {
        return window;
    }
}
