// Stand-in for LDLib2's ScrollerView (a viewport over a container of children, with a scroll bar); scrolling only keeps the value.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.style.ScrollerViewStyle;

import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.List;

/** Tree: this → [viewPort → [viewContainer → scroll children], verticalScroller]. */
public class ScrollerView extends UIElement {
    public final UIElement viewPort = new UIElement();
    public final UIElement viewContainer = new UIElement();
    public final Scroller verticalScroller = new Scroller();
    private final ScrollerViewStyle scrollerViewStyle = new ScrollerViewStyle();

    public ScrollerView() {
        setElementName("scroller-view");
        layout(layout -> layout.flexDirection(FlexDirection.ROW));
        viewPort.addClass("__scroller_view_port__").layout(layout -> layout.flex(1).heightPercent(100));
        viewContainer.addClass("__scroller_view_container__");
        verticalScroller.layout(layout -> layout.width(4).heightPercent(100));
        viewPort.addChild(viewContainer);
        addChildren(viewPort, verticalScroller);
    }

    public ScrollerView addScrollViewChild(UIElement child) {
        viewContainer.addChild(child);
        return this;
    }

    /** Removes every scroll child and scrolls back to the top. */
    public void clearAllScrollViewChildren() {
        for (var child : List.copyOf(viewContainer.getChildren()).reversed()) viewContainer.removeChild(child);
        verticalScroller.setNormalizedValue(0);
    }

    public float getContainerHeight() {
        return viewContainer.getSizeHeight();
    }

    /** Scrolls so the child's top is at the top of the viewport (as far as the content allows). */
    public void scrollToChild(UIElement child) {
        float range = getContainerHeight() - viewPort.getContentHeight();
        verticalScroller.setNormalizedValue(range <= 0 ? 0 : (child.getPositionY() - viewContainer.getPositionY()) / range);
    }

    public ScrollerViewStyle getScrollerViewStyle() {
        return scrollerViewStyle;
    }
}
