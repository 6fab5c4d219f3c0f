// Stand-in for LDLib2's UIEvent (one UI event sent to an element and bubbling up its parents).
package com.lowdragmc.lowdraglib2.gui.ui.event;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

/**
 * Types used: mouseDown, mouseUp, click, doubleClick, mouseMove, keyDown, keyUp, charTyped,
 * validateCommand, executeCommand, focus, blur, dragSourceUpdate. Set the fields the type needs,
 * then {@link UIElement#dispatchEvent}.
 */
public final class UIEvent {
    public final String type;
    public UIElement target, currentElement;
    public float x, y;
    public int button, keyCode, scanCode, modifiers, codePoint;
    public String command;
    public DragHandler dragHandler;
    public boolean bubbles = true;
    private boolean stopped;

    private UIEvent(String type) {
        this.type = type;
    }

    public static UIEvent create(String type) {
        return new UIEvent(type);
    }

    public void stopPropagation() {
        stopped = true;
    }

    public boolean isPropagationStopped() {
        return stopped;
    }
}
