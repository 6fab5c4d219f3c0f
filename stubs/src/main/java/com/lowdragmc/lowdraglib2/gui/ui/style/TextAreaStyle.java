// Stand-in for LDLib2's text area style (placeholder text); the value is kept.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import net.minecraft.network.chat.Component;

public final class TextAreaStyle {
    private Component placeholder = Component.empty();

    public TextAreaStyle placeholder(Component value) { placeholder = value; return this; }
}
