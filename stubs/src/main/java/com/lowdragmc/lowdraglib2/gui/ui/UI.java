// Stand-in for LDLib2's UI (a root element plus its style sheets; here just the root).
package com.lowdragmc.lowdraglib2.gui.ui;

public final class UI {
    private final UIElement rootElement;

    private UI(UIElement rootElement) {
        this.rootElement = rootElement;
    }

    public static UI of(UIElement rootElement) {
        return new UI(rootElement);
    }

    public UIElement getRootElement() {
        return rootElement;
    }
}
