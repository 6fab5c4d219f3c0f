// Stand-in for LDLib2's Button (a clickable text element with optional icons); click runs the handler, nothing is drawn.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener;

import net.minecraft.network.chat.Component;

/** A left "click" event on the button or inside it runs the handler while the button is interactable. */
public class Button extends TextElement {
    private UIEventListener onClick;

    public Button() {
        setElementName("button");
        addEventListener("click", event -> {
            if (event.button == 0 && onClick != null && isInteractable()) onClick.onEvent(event);
        });
    }

    @Override
    public Button setText(Component text) {
        super.setText(text);
        return this;
    }

    @Override
    public Button setText(String key) {
        super.setText(key);
        return this;
    }

    public Button setOnClick(UIEventListener onClick) {
        this.onClick = onClick;
        return this;
    }

    public Button noText() {
        return setText(Component.empty());
    }

    /** Adds an icon child (class __button_pre-icon__) in front of the other children. */
    public Button addPreIcon(IGuiTexture icon) {
        addChildAt(new UIElement().addClass("__button_pre-icon__").style(style -> style.backgroundTexture(icon))
                .layout(layout -> layout.width(9).height(9)), 0);
        return this;
    }
}
