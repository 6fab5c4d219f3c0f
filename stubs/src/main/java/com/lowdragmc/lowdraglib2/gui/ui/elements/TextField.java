// Stand-in for LDLib2's TextField (one-line text input with a change listener and display formatter); edits on keys, chars and commands.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/**
 * Focusable. Typing, editing keys and cut/paste change the text and call the text responder;
 * setText does not.
 */
public class TextField extends UIElement {
    private final TextInput input = new TextInput();
    private Consumer<String> textResponder = text -> {};
    private Function<String, Component> formatter = Component::literal;

    public TextField() {
        setElementName("text-field");
        setFocusable(true);
        addEventListener("keyDown", event -> edit(event, () -> input.key(event.keyCode, event.modifiers, false, isEditable())));
        addEventListener("charTyped", event -> {
            if (event.codePoint >= 32) edit(event, () -> {
                if (isEditable()) input.insert(Character.toString(event.codePoint));
                return isEditable();
            });
        });
        addEventListener("validateCommand", event -> {
            if (TextInput.COMMANDS.contains(event.command)) event.stopPropagation();
        });
        addEventListener("executeCommand", event -> edit(event, () -> input.command(event.command, isEditable())));
    }

    private void edit(UIEvent event, BooleanSupplier action) {
        var before = input.value;
        if (!action.getAsBoolean()) return;
        event.stopPropagation();
        if (!Objects.equals(before, input.value)) textResponder.accept(input.value);
    }

    public String getText() {
        return input.value;
    }

    public TextField setText(String text) {
        input.set(text);
        return this;
    }

    public TextField setTextResponder(Consumer<String> responder) {
        textResponder = responder;
        return this;
    }

    public Function<String, Component> getFormatter() {
        return formatter;
    }

    public TextField setFormatter(Function<String, Component> formatter) {
        this.formatter = formatter;
        return this;
    }

    public boolean isEditable() {
        return isActive();
    }

    /** Text rows of 10 px when no height is set. */
    @Override
    protected float contentHeightHint() {
        return 10f;
    }
}
