// Stand-in for LDLib2's Toggle (an on/off switch); a click flips it and tells the listener, nothing is drawn.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.util.function.Consumer;

/** Tree: this → [toggleButton (class __toggle_button__)]. A left click anywhere on it flips the state. */
public class Toggle extends UIElement {
    public final UIElement toggleButton = new UIElement();
    private Consumer<Boolean> onToggleChanged = on -> {};
    private boolean on;

    public Toggle() {
        setElementName("toggle");
        toggleButton.addClass("__toggle_button__").layout(layout -> layout.width(10).height(10));
        addChild(toggleButton);
        addEventListener("click", event -> {
            if (event.button == 0 && isInteractable()) setOn(!on, true);
        });
    }

    /** With notify, the toggle listener gets the new state. */
    public Toggle setOn(boolean on, boolean notify) {
        this.on = on;
        if (notify) onToggleChanged.accept(on);
        return this;
    }

    public Toggle setOnToggleChanged(Consumer<Boolean> listener) {
        onToggleChanged = listener;
        return this;
    }
}
