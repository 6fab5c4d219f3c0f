// Stand-in for LDLib2's EditorWindow (the root that hosts one editor at a time, with minimize by id), small working replacement for this project.
package com.lowdragmc.lowdraglib2.editor.ui;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.window.ModularUIWindow;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Minimize keeps the window in a private cache keyed by its id and closes the screen; whoever
 * opens that id again may take it from the cache.
 */
public class EditorWindow extends UIElement {
    private static final Map<ResourceLocation, EditorWindow> MINIMIZED_WINDOWS = new HashMap<>();

    protected final ResourceLocation id;
    /** The frame that holds the current editor. */
    public final UIElement window = new UIElement();
    @Nullable
    protected Editor currentEditor;

    public EditorWindow(ResourceLocation id) {
        this.id = id;
        addClass("__editor-window__");
        window.addClass("__editor-window_frame__");
        addChild(window);
    }

    @Nullable
    public Editor getCurrentEditor() {
        return currentEditor;
    }

    /** Replaces the current editor with a new one from the factory. */
    public <E extends Editor> E createNewEditor(Supplier<E> factory) {
        E editor = factory.get();
        if (currentEditor != null) {
            currentEditor.setEditorWindow(null);
            window.removeChild(currentEditor);
        }
        currentEditor = editor;
        editor.setEditorWindow(this);
        window.addChild(editor);
        return editor;
    }

    public void minimize() {
        MINIMIZED_WINDOWS.put(id, this);
        Minecraft.getInstance().setScreen(null);
    }

    public void close() {
        MINIMIZED_WINDOWS.remove(id);
        Minecraft.getInstance().setScreen(null);
    }

    /** Moves this window into its own OS window when one can open; the game screen is then closed. */
    public void popOut() {
        var external = new ModularUIWindow(ModularUI.of(UI.of(this)), id.toString());
        if (external.open(Integer.MIN_VALUE, Integer.MIN_VALUE, 1280, 720, false)) {
            Minecraft.getInstance().setScreen(null);
        }
    }
}
