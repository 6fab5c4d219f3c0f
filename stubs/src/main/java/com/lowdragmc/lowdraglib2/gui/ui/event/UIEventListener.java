// Stand-in for LDLib2's UIEventListener (a callback for one event type on an element).
package com.lowdragmc.lowdraglib2.gui.ui.event;

@FunctionalInterface
public interface UIEventListener {
    void onEvent(UIEvent event);
}
