package com.welnenia.gui.editor;

import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.welnenia.mixin.EditorWindowAccessor;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * Editor window that can be reopened from its minimized state and that adds a scale button to
 * each editor: the button shrinks the frame to the minimized bounds and maximizes it again.
 */
public class ViScriptEditorWindow extends EditorWindow {
    public static final String SCALE_BUTTON_CLASS = "__viscript_editor-window_scale-button__";

    private boolean maximized = true;
    private boolean scaleButtonVisible = true;
    /** Left, top, width and height in percent of the screen; null when no bounds are set. */
    private float[] minimizedBounds;

    protected ViScriptEditorWindow(ResourceLocation id) {
        super(id);
    }

    /**
     * Returns the window minimized under this id, taking it out of the cache, or a new window
     * whose first editor comes from the factory.
     */
    public static ViScriptEditorWindow open(ResourceLocation id, Supplier<? extends ViScriptEditor> factory) {
        if (EditorWindowAccessor.welnenia$getMinimizedWindows().remove(id) instanceof ViScriptEditorWindow cached) {
            return cached;
        }
        var window = new ViScriptEditorWindow(id);
        window.createNewEditor(factory);
        return window;
    }

    @Override
    public <E extends Editor> E createNewEditor(Supplier<E> factory) {
        E editor = super.createNewEditor(factory);
        updateScaleButton();
        return editor;
    }

    public ViScriptEditorWindow setMinimizedBoundsPercent(float left, float top, float width, float height) {
        minimizedBounds = new float[]{left, top, width, height};
        updateScaleButton();
        if (!maximized) applyBounds();
        return this;
    }

    /** Without bounds the scale button only maximizes. */
    public ViScriptEditorWindow clearMinimizedBounds() {
        minimizedBounds = null;
        if (!maximized) maximize();
        return this;
    }

    public ViScriptEditorWindow removeDefaultScaleButton() {
        return setDefaultScaleButtonVisible(false);
    }

    public ViScriptEditorWindow setDefaultScaleButtonVisible(boolean visible) {
        scaleButtonVisible = visible;
        updateScaleButton();
        return this;
    }

    public boolean isMaximized() {
        return maximized;
    }

    public void toggleScale() {
        if (maximized && minimizedBounds != null) {
            maximized = false;
            applyBounds();
        } else {
            maximize();
        }
    }

    private void maximize() {
        maximized = true;
        window.layout(layout -> layout.widthPercent(100).heightPercent(100));
    }

    private void applyBounds() {
        var bounds = minimizedBounds;
        // Only the size is laid out; the left/top offsets are kept with the bounds.
        window.layout(layout -> layout.widthPercent(bounds[2]).heightPercent(bounds[3]));
    }

    /** Keeps exactly one scale button on the current editor while it is wanted, and none otherwise. */
    private void updateScaleButton() {
        var editor = getCurrentEditor();
        if (editor == null) return;
        var existing = editor.buttonContainer.getChildren().stream()
                .filter(child -> child.hasClass(SCALE_BUTTON_CLASS)).toList();
        if (!scaleButtonVisible) {
            existing.forEach(editor.buttonContainer::removeChild);
        } else if (existing.isEmpty()) {
            var button = new Button().setText("\u25a1").setOnClick(event -> toggleScale());
            button.addClass(SCALE_BUTTON_CLASS);
            editor.buttonContainer.addChild(button);
        }
    }
}
