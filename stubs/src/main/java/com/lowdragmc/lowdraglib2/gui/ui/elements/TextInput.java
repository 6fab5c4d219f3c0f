// Stand-in helper for LDLib2's text inputs (TextField, TextArea): the edited string with caret, selection and clipboard commands.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import java.util.Set;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/** Anchor and caret are char indexes into value; the selection lies between them. */
final class TextInput {
    static final Set<String> COMMANDS = Set.of("copy", "paste", "cut", "select-all");
    String value = "";
    int caret, anchor;

    void set(String text) {
        value = text == null ? "" : text;
        caret = anchor = value.length();
    }

    private String selected() {
        return value.substring(Math.min(anchor, caret), Math.max(anchor, caret));
    }

    void insert(String text) {
        int start = Math.min(anchor, caret);
        value = value.substring(0, start) + text + value.substring(Math.max(anchor, caret));
        caret = anchor = start + text.length();
    }

    /** Editing and caret keys; returns true when handled. */
    boolean key(int keyCode, int modifiers, boolean multiline, boolean editable) {
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_DELETE -> {
                if (!editable) return false;
                if (anchor == caret) {
                    if (keyCode == GLFW.GLFW_KEY_BACKSPACE && caret > 0) anchor = caret - 1;
                    else if (keyCode == GLFW.GLFW_KEY_DELETE && caret < value.length()) anchor = caret + 1;
                }
                insert("");
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                if (!multiline || !editable) return false;
                insert("\n");
            }
            case GLFW.GLFW_KEY_LEFT -> move(Math.max(0, Math.min(caret, anchor == caret || shift ? caret - 1 : caret)), shift);
            case GLFW.GLFW_KEY_RIGHT -> move(Math.min(value.length(), anchor == caret || shift ? caret + 1 : Math.max(caret, anchor)), shift);
            case GLFW.GLFW_KEY_HOME -> move(0, shift);
            case GLFW.GLFW_KEY_END -> move(value.length(), shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    private void move(int index, boolean keepAnchor) {
        caret = index;
        if (!keepAnchor) anchor = index;
    }

    /** copy, paste, cut, select-all through the game's clipboard; returns true when handled. */
    boolean command(String command, boolean editable) {
        switch (command) {
            case "copy" -> {
                if (anchor != caret) Minecraft.getInstance().keyboardHandler.setClipboard(selected());
            }
            case "cut" -> {
                if (anchor != caret) Minecraft.getInstance().keyboardHandler.setClipboard(selected());
                if (editable) insert("");
            }
            case "paste" -> {
                if (editable) insert(Minecraft.getInstance().keyboardHandler.getClipboard());
            }
            case "select-all" -> {
                anchor = 0;
                caret = value.length();
            }
            default -> {
                return false;
            }
        }
        return true;
    }
}
