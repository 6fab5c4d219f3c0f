// Stand-in for LDLib2's Dialog (a titled panel shown over a ModularUI's root); kept in the tree, nothing is drawn.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import dev.vfyjxf.taffy.style.TaffyPosition;

/**
 * show adds the dialog as the last child of the UI's root (so it is on top); close removes it.
 * With auto close, a press outside the dialog closes it.
 */
public class Dialog extends UIElement {
    public final TextElement title = new TextElement();
    public final UIElement content = new UIElement();
    private boolean autoClose = true;

    public Dialog() {
        setElementName("dialog");
        addClass("__dialog__");
        layout(layout -> layout.positionType(TaffyPosition.ABSOLUTE).left(0).top(0).paddingAll(4));
        title.addClass("__dialog_title__");
        content.addClass("__dialog_content__").layout(layout -> layout.flex(1));
        addChildren(title, content);
    }

    public Dialog setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
        return this;
    }

    /** The string is a translation key. */
    public Dialog setTitle(String key) {
        title.setText(key);
        return this;
    }

    public Dialog addContent(UIElement element) {
        content.addChild(element);
        return this;
    }

    public Dialog windowMode(float x, float y, float width, float height) {
        layout(layout -> layout.left(x).top(y).width(width).height(height));
        return this;
    }

    public void show(ModularUI ui) {
        var root = ui.getUI().getRootElement();
        root.addChild(this);
        if (autoClose) {
            root.addEventListener("mouseDown", event -> {
                if (autoClose && getParent() == root && !contains(event.target)) close();
            });
        }
    }

    private boolean contains(UIElement element) {
        for (var e = element; e != null; e = e.getParent()) if (e == this) return true;
        return false;
    }

    public void close() {
        if (getParent() != null) getParent().removeChild(this);
    }
}
