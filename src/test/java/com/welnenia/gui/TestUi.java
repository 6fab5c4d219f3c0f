package com.welnenia.gui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Drives a laid-out ModularUI the way a user does: clicks on element centres, keys and typed characters. */
public final class TestUi {
    private TestUi() {
    }

    public static <T> List<T> all(UIElement root, Class<T> type) {
        var out = new ArrayList<T>();
        if (type.isInstance(root)) out.add(type.cast(root));
        for (var child : root.getChildren()) out.addAll(all(child, type));
        return out;
    }

    /** The only label (or button) under root whose text is the translated key. */
    public static TextElement text(UIElement root, String key) {
        var text = Component.translatable(key).getString();
        var found = all(root, TextElement.class).stream().filter(e -> e.getText().getString().equals(text)).toList();
        if (found.size() != 1) throw new AssertionError(found.size() + " elements show " + text);
        return found.getFirst();
    }

    public static void click(UIElement element) {
        var ui = element.getModularUI();
        ui.layout();
        float x = element.getPositionX() + element.getSizeWidth() / 2, y = element.getPositionY() + element.getSizeHeight() / 2;
        ui.mouseDown(x, y, 0);
        ui.mouseUp(x, y, 0);
    }

    /** Click into the field, Ctrl+A, Backspace, then type the text. */
    public static void retype(UIElement field, String text) {
        click(field);
        var ui = field.getModularUI();
        ui.keyDown(GLFW.GLFW_KEY_LEFT_CONTROL, 0, 0);
        ui.keyDown(GLFW.GLFW_KEY_A, 0, 0);
        ui.keyUp(GLFW.GLFW_KEY_A, 0, 0);
        ui.keyUp(GLFW.GLFW_KEY_LEFT_CONTROL, 0, 0);
        ui.keyDown(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        text.codePoints().forEach(c -> ui.charTyped(c, 0));
    }

    /** Opens a selector and clicks the option showing the translated key. */
    public static void pick(UIElement selector, String key) {
        click(selector);
        var dialog = all(selector.getModularUI().getUI().getRootElement(), UIElement.class).stream()
                .filter(e -> e.hasClass("__selector_dialog__")).findFirst().orElseThrow();
        click(text(dialog, key).getChildren().getFirst());
    }
}
