// Stand-in for LDLib2's TextArea (multi-line text input); keeps lines, caret and selection, edits on keys, chars and commands.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.style.TextAreaStyle;

import java.util.List;
import java.util.function.Consumer;

/**
 * Focusable. keyDown → onKeyDown (editing keys), charTyped inserts, validateCommand claims
 * copy/paste/cut/select-all, executeCommand → onExecuteCommand.
 */
public class TextArea extends UIElement {
    private final TextInput input = new TextInput();
    private final TextAreaStyle textAreaStyle = new TextAreaStyle();

    public TextArea() {
        setElementName("text-area");
        setFocusable(true);
        addEventListener("keyDown", this::onKeyDown);
        addEventListener("charTyped", event -> {
            if (isEditable() && event.codePoint >= 32) {
                input.insert(Character.toString(event.codePoint));
                event.stopPropagation();
            }
        });
        addEventListener("validateCommand", event -> {
            if (TextInput.COMMANDS.contains(event.command)) event.stopPropagation();
        });
        addEventListener("executeCommand", this::onExecuteCommand);
    }

    public List<String> getLines() {
        return List.of(input.value.split("\n", -1));
    }

    public void setLines(List<String> lines) {
        input.set(String.join("\n", lines));
    }

    public boolean isEditable() {
        return isActive();
    }

    public TextArea textAreaStyle(Consumer<TextAreaStyle> change) {
        change.accept(textAreaStyle);
        return this;
    }

    protected void onKeyDown(UIEvent event) {
        if (input.key(event.keyCode, event.modifiers, true, isEditable())) event.stopPropagation();
    }

    protected void onExecuteCommand(UIEvent event) {
        if (input.command(event.command, isEditable())) event.stopPropagation();
    }

    /** Text rows of 10 px when no height is set. */
    @Override
    protected float contentHeightHint() {
        return getLines().size() * 10f;
    }
}
