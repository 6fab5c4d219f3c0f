// Stand-in for LDLib2's Scroller (a scroll bar holding a position from 0 to 1); the value is kept, nothing is drawn.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public class Scroller extends UIElement {
    private float normalizedValue;

    public Scroller() {
        setElementName("scroller");
    }

    public float getNormalizedValue() {
        return normalizedValue;
    }

    public void setNormalizedValue(float value) {
        normalizedValue = Math.clamp(value, 0f, 1f);
    }
}
