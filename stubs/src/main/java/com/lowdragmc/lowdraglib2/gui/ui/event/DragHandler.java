// Stand-in for LDLib2's drag handler (what is being dragged in a ModularUI and from which element).
package com.lowdragmc.lowdraglib2.gui.ui.event;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public final class DragHandler {
    public Object draggingObject;
    public UIElement dragSource;
    public IGuiTexture dragTexture;

    public boolean isDragging() {
        return dragSource != null;
    }

    public void start(UIElement source, Object object, IGuiTexture texture) {
        dragSource = source;
        draggingObject = object;
        dragTexture = texture;
    }

    public void stop() {
        dragSource = null;
        draggingObject = null;
        dragTexture = null;
    }
}
