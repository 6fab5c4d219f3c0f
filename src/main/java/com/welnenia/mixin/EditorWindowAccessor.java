package com.welnenia.mixin;

import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Access to EditorWindow's private cache of minimized windows, keyed by window id. The live map
 * is returned, so removing an entry drops the cached window.
 */
public interface EditorWindowAccessor {
    @SuppressWarnings("unchecked")
    static Map<ResourceLocation, EditorWindow> welnenia$getMinimizedWindows() {
        try {
            Field field = EditorWindow.class.getDeclaredField("MINIMIZED_WINDOWS");
            field.setAccessible(true);
            return (Map<ResourceLocation, EditorWindow>) field.get(null);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("EditorWindow has no minimized window cache", exception);
        }
    }
}
