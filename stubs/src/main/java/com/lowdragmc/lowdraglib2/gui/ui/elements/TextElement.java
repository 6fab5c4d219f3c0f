// Stand-in for LDLib2's TextElement (a label showing a Component); the text and its style are kept, nothing is drawn.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.style.TextStyle;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class TextElement extends UIElement {
    private final TextStyle textStyle = new TextStyle();
    private Component text = Component.empty();

    public TextElement() {
        setElementName("label");
    }

    public TextElement setText(Component text) {
        this.text = text;
        return this;
    }

    /** The string is a translation key. */
    public TextElement setText(String key) {
        return setText(Component.translatable(key));
    }

    public Component getText() {
        return text;
    }

    public TextElement textStyle(Consumer<TextStyle> change) {
        change.accept(textStyle);
        return this;
    }

    public TextStyle getTextStyle() {
        return textStyle;
    }

    public Font getFont() {
        return Minecraft.getInstance().font;
    }

    @Override
    protected float contentHeightHint() {
        return text.getString().split("\n", -1).length * (textStyle.fontSize() + textStyle.lineSpacing());
    }
}
