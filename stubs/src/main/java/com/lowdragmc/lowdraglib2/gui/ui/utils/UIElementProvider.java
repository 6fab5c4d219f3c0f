// Stand-in for LDLib2's UIElementProvider (builds an element showing a value).
package com.lowdragmc.lowdraglib2.gui.ui.utils;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;

import java.util.function.Function;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface UIElementProvider<T> {
    UIElement createUI(T value);

    /** A label with the value's text. */
    static <T> UIElementProvider<T> text(Function<T, Component> text) {
        return value -> new TextElement().setText(text.apply(value));
    }
}
