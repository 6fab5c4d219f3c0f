// Stand-in for LDLib2's UI-test ElementBounds: an element's rectangle in GUI-scaled screen coordinates.
package com.lowdragmc.lowdraglib2.uitest;

public record ElementBounds(float x, float y, float width, float height) {
    public float centerX() {
        return x + width / 2f;
    }

    public float centerY() {
        return y + height / 2f;
    }
}
