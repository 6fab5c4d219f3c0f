// Stand-in for LDLib2's ModularUI (a live UI: root tree, focus, hover, input dispatch, ticks); nothing is drawn.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.event.DragHandler;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.lwjgl.glfw.GLFW;

/**
 * Input: mouseDown/mouseUp/mouseMove hit-test the laid-out tree (deepest displayed element under
 * the point, later children on top); a press focuses the nearest focusable element under it (or
 * clears focus). Keys and typed characters go to the focused element (else the root) and bubble.
 * Ctrl/Cmd + C/V/X/A not stopped by keyDown become the commands copy/paste/cut/select-all: a
 * validateCommand event is sent and, if a listener stops it (claims it), an executeCommand event.
 * Held Ctrl/Shift/Alt/Super keys are added to the modifiers. Each input call lays the tree out first.
 */
public final class ModularUI {
    private final UI ui;
    private final DragHandler dragHandler = new DragHandler();
    private final Set<Integer> heldKeys = new HashSet<>();
    private final Map<Integer, UIElement> pressed = new HashMap<>();
    private boolean closeOnEsc = true, closeOnKeyInventory = true;
    private int width = 427, height = 240;
    private UIElement focused, hovered, lastClicked;
    private long lastClickTime;
    private float mouseX, mouseY;

    private ModularUI(UI ui) {
        this.ui = ui;
        ui.getRootElement().modularUI = this;
    }

    public static ModularUI of(UI ui) {
        return new ModularUI(ui);
    }

    public UI getUI() { return ui; }

    public ModularUI shouldCloseOnEsc(boolean value) {
        closeOnEsc = value;
        return this;
    }

    public ModularUI shouldCloseOnKeyInventory(boolean value) {
        closeOnKeyInventory = value;
        return this;
    }

    public DragHandler getDragHandler() { return dragHandler; }

    /** Sets the screen size (GUI-scaled) and lays the tree out. */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        layout();
    }

    public void layout() {
        ui.getRootElement().arrange(0, 0, width, height);
    }

    /** One client tick: layout, then screenTick through the tree. */
    public void tick() {
        layout();
        ui.getRootElement().screenTick();
    }

    /** The UI is closed: every element gets onRemoved. */
    public void onClose() {
        requestFocus(null);
        ui.getRootElement().notifyRemoved(this);
    }

    // ---- focus and hover ----
    public UIElement getFocused() {
        return focused != null && focused.getModularUI() == this ? focused : null;
    }

    public void requestFocus(UIElement element) {
        var old = getFocused();
        if (old == element) return;
        focused = element;
        if (old != null) send(old, UIEvent.create("blur"), false);
        if (element != null) send(element, UIEvent.create("focus"), false);
    }

    /** An element left the tree: it loses focus (getting blur) and hover. */
    void elementRemoved(UIElement element) {
        if (hovered == element) hovered = null;
        if (focused != element) return;
        focused = null;
        send(element, UIEvent.create("blur"), false);
    }

    /** Where the mouse was last moved, pressed or released. */
    public float getMouseX() { return mouseX; }
    public float getMouseY() { return mouseY; }

    public UIElement hitTest(float x, float y) {
        return hit(ui.getRootElement(), x, y);
    }

    private static UIElement hit(UIElement element, float x, float y) {
        if (!element.isDisplayed()) return null;
        var children = element.getChildren();
        for (int i = children.size() - 1; i >= 0; i--) {
            var found = hit(children.get(i), x, y);
            if (found != null) return found;
        }
        return element.isMouseOver(x, y) ? element : null;
    }

    // ---- mouse ----
    public void mouseMove(float x, float y) {
        layout();
        hovered = hitTest(mouseX = x, mouseY = y);
        if (dragHandler.isDragging()) {
            var event = mouse("dragSourceUpdate", x, y, 0);
            event.dragHandler = dragHandler;
            dragHandler.dragSource.dispatchEvent(event);
        }
    }

    public boolean mouseDown(float x, float y, int button) {
        layout();
        var target = hitTest(mouseX = x, mouseY = y);
        hovered = target;
        var focusTarget = target;
        while (focusTarget != null && !focusTarget.isFocusable()) focusTarget = focusTarget.getParent();
        requestFocus(focusTarget);
        if (target == null || !target.isInteractable()) return false;
        pressed.put(button, target);
        target.dispatchEvent(mouse("mouseDown", x, y, button));
        return true;
    }

    public boolean mouseUp(float x, float y, int button) {
        layout();
        var target = hitTest(mouseX = x, mouseY = y);
        var down = pressed.remove(button);
        if (dragHandler.isDragging()) dragHandler.stop();
        if (target == null || !target.isInteractable()) return false;
        target.dispatchEvent(mouse("mouseUp", x, y, button));
        var common = down == null || down.getModularUI() != this ? null : commonAncestor(down, target);
        if (common != null) {
            common.dispatchEvent(mouse("click", x, y, button));
            long now = System.currentTimeMillis();
            if (common == lastClicked && now - lastClickTime < 500) {
                common.dispatchEvent(mouse("doubleClick", x, y, button));
                lastClicked = null;
            } else {
                lastClicked = common;
                lastClickTime = now;
            }
        }
        return true;
    }

    private static UIElement commonAncestor(UIElement a, UIElement b) {
        for (var x = a; x != null; x = x.getParent()) {
            for (var y = b; y != null; y = y.getParent()) if (x == y) return x;
        }
        return null;
    }

    private static UIEvent mouse(String type, float x, float y, int button) {
        var event = UIEvent.create(type);
        event.x = x;
        event.y = y;
        event.button = button;
        return event;
    }

    // ---- keyboard ----
    public boolean keyDown(int keyCode, int scanCode, int modifiers) {
        heldKeys.add(keyCode);
        var event = key("keyDown", keyCode, scanCode, modifiers | heldModifiers());
        send(keyTarget(), event, true);
        if (event.isPropagationStopped()) return true;
        boolean shortcut = (event.modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0
                && (event.modifiers & GLFW.GLFW_MOD_ALT) == 0;
        String command = !shortcut ? null : switch (keyCode) {
            case GLFW.GLFW_KEY_C -> "copy";
            case GLFW.GLFW_KEY_V -> "paste";
            case GLFW.GLFW_KEY_X -> "cut";
            case GLFW.GLFW_KEY_A -> "select-all";
            default -> null;
        };
        return command != null && executeCommand(command);
    }

    public boolean keyUp(int keyCode, int scanCode, int modifiers) {
        heldKeys.remove(keyCode);
        var event = key("keyUp", keyCode, scanCode, modifiers | heldModifiers());
        send(keyTarget(), event, true);
        return event.isPropagationStopped();
    }

    public boolean charTyped(int codePoint, int modifiers) {
        var event = UIEvent.create("charTyped");
        event.codePoint = codePoint;
        event.modifiers = modifiers | heldModifiers();
        send(keyTarget(), event, true);
        return event.isPropagationStopped();
    }

    /** Sends validateCommand; when a listener claims it (stops it), sends executeCommand. */
    public boolean executeCommand(String command) {
        var validate = UIEvent.create("validateCommand");
        validate.command = command;
        send(keyTarget(), validate, true);
        if (!validate.isPropagationStopped()) return false;
        var execute = UIEvent.create("executeCommand");
        execute.command = command;
        send(keyTarget(), execute, true);
        return true;
    }

    private UIElement keyTarget() {
        var target = getFocused();
        return target != null && target.isInteractable() ? target : ui.getRootElement();
    }

    private int heldModifiers() {
        int mods = 0;
        if (heldKeys.contains(GLFW.GLFW_KEY_LEFT_SHIFT) || heldKeys.contains(GLFW.GLFW_KEY_RIGHT_SHIFT)) mods |= GLFW.GLFW_MOD_SHIFT;
        if (heldKeys.contains(GLFW.GLFW_KEY_LEFT_CONTROL) || heldKeys.contains(GLFW.GLFW_KEY_RIGHT_CONTROL)) mods |= GLFW.GLFW_MOD_CONTROL;
        if (heldKeys.contains(GLFW.GLFW_KEY_LEFT_ALT) || heldKeys.contains(GLFW.GLFW_KEY_RIGHT_ALT)) mods |= GLFW.GLFW_MOD_ALT;
        if (heldKeys.contains(GLFW.GLFW_KEY_LEFT_SUPER) || heldKeys.contains(GLFW.GLFW_KEY_RIGHT_SUPER)) mods |= GLFW.GLFW_MOD_SUPER;
        return mods;
    }

    private static UIEvent key(String type, int keyCode, int scanCode, int modifiers) {
        var event = UIEvent.create(type);
        event.keyCode = keyCode;
        event.scanCode = scanCode;
        event.modifiers = modifiers;
        return event;
    }

    private static void send(UIElement target, UIEvent event, boolean bubbles) {
        event.bubbles = bubbles;
        target.dispatchEvent(event);
    }
}
