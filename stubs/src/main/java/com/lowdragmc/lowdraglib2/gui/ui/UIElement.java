// Stand-in for LDLib2's UIElement (a node of the UI tree: children, id, classes, styles, events, focus); nothing is drawn.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.style.BasicStyle;
import com.lowdragmc.lowdraglib2.gui.ui.style.LayoutStyle;

import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.joml.Vector2f;

/**
 * Events go to the target first, then bubble to each parent until stopPropagation. Focus and
 * hover live in the ModularUI the tree is attached to (see {@link ModularUI}).
 */
public class UIElement {
    private UIElement parent;
    private final List<UIElement> children = new ArrayList<>();
    private final Set<String> classes = new LinkedHashSet<>();
    private final Map<String, List<UIEventListener>> listeners = new HashMap<>();
    private final LayoutStyle layoutStyle = new LayoutStyle();
    private final BasicStyle style = new BasicStyle();
    private String id = "";
    private String elementName = "element";
    private boolean display = true, active = true, focusable;
    /** Set on the root element by ModularUI. */
    ModularUI modularUI;
    /** Result of the simple layout pass in ModularUI. */
    float positionX, positionY, sizeWidth, sizeHeight;

    // ---- tree ----
    public UIElement getParent() { return parent; }

    public List<UIElement> getChildren() { return Collections.unmodifiableList(children); }

    public UIElement addChild(UIElement child) {
        return addChildAt(child, children.size());
    }

    public UIElement addChildren(UIElement... elements) {
        for (var element : elements) addChild(element);
        return this;
    }

    public UIElement addChildAt(UIElement child, int index) {
        if (child.parent != null) child.parent.removeChild(child);
        children.add(Math.clamp(index, 0, children.size()), child);
        child.parent = this;
        return this;
    }

    public boolean removeChild(UIElement child) {
        var ui = getModularUI();
        if (!children.remove(child)) return false;
        child.parent = null;
        child.notifyRemoved(ui);
        return true;
    }

    void notifyRemoved(ModularUI ui) {
        if (ui != null) ui.elementRemoved(this);
        onRemoved();
        for (var child : List.copyOf(children)) child.notifyRemoved(ui);
    }

    /** Called when this element (or an ancestor) leaves its tree, or the UI closes. */
    protected void onRemoved() {
    }

    public ModularUI getModularUI() {
        var element = this;
        while (element.parent != null) element = element.parent;
        return element.modularUI;
    }

    // ---- ids, classes, type name ----
    public String getId() { return id; }

    public UIElement setId(String id) {
        this.id = id == null ? "" : id;
        return this;
    }

    public UIElement addClass(String name) {
        classes.add(name);
        return this;
    }

    public boolean hasClass(String name) { return classes.contains(name); }

    /** Type name used by type selectors ("label", "button", ...). */
    public String getElementName() { return elementName; }

    public UIElement setElementName(String name) {
        elementName = name;
        return this;
    }

    // ---- state ----
    public boolean isDisplayed() { return display; }

    public UIElement setDisplay(boolean display) {
        this.display = display;
        return this;
    }

    public boolean isActive() { return active; }

    public UIElement setActive(boolean active) {
        this.active = active;
        return this;
    }

    /** True when this element and all its ancestors are active and displayed. */
    public boolean isInteractable() {
        for (var element = this; element != null; element = element.parent) {
            if (!element.active || !element.display) return false;
        }
        return true;
    }

    public boolean isFocusable() { return focusable; }

    public UIElement setFocusable(boolean focusable) {
        this.focusable = focusable;
        return this;
    }

    public void focus() {
        var ui = getModularUI();
        if (ui != null) ui.requestFocus(this);
    }

    public boolean isFocused() {
        var ui = getModularUI();
        return ui != null && ui.getFocused() == this;
    }

    // ---- styles ----
    public UIElement layout(Consumer<LayoutStyle> change) {
        change.accept(layoutStyle);
        return this;
    }

    public UIElement style(Consumer<BasicStyle> change) {
        change.accept(style);
        return this;
    }

    public BasicStyle getStyle() { return style; }

    // ---- events ----
    public UIElement addEventListener(String type, UIEventListener listener) {
        listeners.computeIfAbsent(type, key -> new ArrayList<>()).add(listener);
        return this;
    }

    /** Runs the listeners of this element, then of each parent, until stopped (or if not bubbling). */
    public void dispatchEvent(UIEvent event) {
        if (event.target == null) event.target = this;
        for (var element = this; element != null; element = element.parent) {
            event.currentElement = element;
            for (var listener : List.copyOf(element.listeners.getOrDefault(event.type, List.of()))) {
                listener.onEvent(event);
            }
            if (event.isPropagationStopped() || !event.bubbles) return;
        }
    }

    public void startDrag(Object draggingObject, IGuiTexture texture) {
        var ui = getModularUI();
        if (ui != null) ui.getDragHandler().start(this, draggingObject, texture);
    }

    // ---- ticking and drawing ----
    /** Called every client tick while the UI is shown; ticks the children too. */
    public void screenTick() {
        for (var child : List.copyOf(children)) child.screenTick();
    }

    /** Nothing is drawn in the stand-in. */
    public void drawBackgroundAdditional(GUIContext context) {
    }

    // ---- geometry (from the simple layout pass) ----
    public float getPositionX() { return positionX; }
    public float getPositionY() { return positionY; }
    public float getSizeWidth() { return sizeWidth; }
    public float getSizeHeight() { return sizeHeight; }
    public float getContentX() { return positionX + layoutStyle.padding; }
    public float getContentY() { return positionY + layoutStyle.padding; }
    public float getContentWidth() { return Math.max(0, sizeWidth - 2 * layoutStyle.padding); }
    public float getContentHeight() { return Math.max(0, sizeHeight - 2 * layoutStyle.padding); }

    public boolean isMouseOver(float x, float y) {
        return x >= positionX && y >= positionY && x < positionX + sizeWidth && y < positionY + sizeHeight;
    }

    /** No transforms in the stand-in, so local and screen coordinates are the same. */
    public Vector2f getLocalMouse(float x, float y) {
        return new Vector2f(x, y);
    }

    /** Height this element needs for its own content when no height is set (text lines). */
    protected float contentHeightHint() {
        return 0;
    }

    /**
     * A simple block layout instead of Taffy: columns stack children, rows split the width
     * (children without width share what is left), absolute children sit at left/top.
     */
    void arrange(float x, float y, float availableWidth, float availableHeight) {
        var l = layoutStyle;
        float width = resolve(l.width, l.widthPercent, availableWidth, availableWidth);
        if (!Float.isNaN(l.minWidth)) width = Math.max(width, l.minWidth);
        float fixedHeight = resolve(l.height, l.heightPercent, availableHeight, Float.NaN);
        positionX = x;
        positionY = y;
        sizeWidth = width;
        float p = l.padding;
        float innerWidth = Math.max(0, width - 2 * p);
        float innerHeight = Math.max(0, (Float.isNaN(fixedHeight) ? availableHeight : fixedHeight) - 2 * p);
        var flow = children.stream().filter(c -> c.display && c.layoutStyle.positionType != TaffyPosition.ABSOLUTE).toList();
        float extent = 0;
        if (l.flexDirection == FlexDirection.ROW) {
            float fixed = 0;
            int shared = 0;
            for (var child : flow) {
                float w = resolve(child.layoutStyle.width, child.layoutStyle.widthPercent, innerWidth, Float.NaN);
                if (Float.isNaN(w)) shared++;
                else fixed += w;
            }
            float share = shared == 0 ? 0 : Math.max(0, innerWidth - fixed - l.gap * Math.max(0, flow.size() - 1)) / shared;
            float cursor = x + p;
            for (var child : flow) {
                boolean own = !Float.isNaN(child.layoutStyle.width) || !Float.isNaN(child.layoutStyle.widthPercent);
                child.arrange(cursor, y + p, own ? innerWidth : share, innerHeight);
                cursor += child.sizeWidth + l.gap;
                extent = Math.max(extent, child.sizeHeight);
            }
        } else {
            float cursor = y + p;
            for (var child : flow) {
                child.arrange(x + p, cursor, innerWidth, innerHeight);
                cursor += child.sizeHeight + l.gap;
            }
            extent = flow.isEmpty() ? 0 : cursor - l.gap - (y + p);
        }
        for (var child : children) {
            if (!child.display) {
                child.sizeWidth = child.sizeHeight = 0;
            } else if (child.layoutStyle.positionType == TaffyPosition.ABSOLUTE) {
                var cl = child.layoutStyle;
                child.arrange(x + p + (Float.isNaN(cl.left) ? 0 : cl.left), y + p + (Float.isNaN(cl.top) ? 0 : cl.top),
                        innerWidth, innerHeight);
            }
        }
        float height = Float.isNaN(fixedHeight) ? Math.max(extent, contentHeightHint()) + 2 * p : fixedHeight;
        if (!Float.isNaN(l.minHeight)) height = Math.max(height, l.minHeight);
        sizeHeight = height;
    }

    private static float resolve(float value, float percent, float available, float fallback) {
        if (!Float.isNaN(value)) return value;
        if (!Float.isNaN(percent)) return available * percent / 100f;
        return fallback;
    }
}
