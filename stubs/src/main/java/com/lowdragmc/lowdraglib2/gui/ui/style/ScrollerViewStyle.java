// Stand-in for LDLib2's scroller view style (scroll mode); the value is kept.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode;

public final class ScrollerViewStyle {
    private ScrollerMode mode = ScrollerMode.VERTICAL;

    public ScrollerViewStyle mode(ScrollerMode value) { mode = value; return this; }
}
