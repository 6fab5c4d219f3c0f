// Stand-in for LDLib2's layout style (Taffy flex settings of an element); values are kept, layout is a simple block pass.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.FlexWrap;
import dev.vfyjxf.taffy.style.TaffyPosition;

/** Unset sizes are NaN. Read by the stand-in's simple layout in ModularUI. */
public final class LayoutStyle {
    public float width = Float.NaN, height = Float.NaN, widthPercent = Float.NaN, heightPercent = Float.NaN;
    public float minWidth = Float.NaN, minHeight = Float.NaN, left = Float.NaN, top = Float.NaN;
    public float padding, gap, flex, flexShrink = 1;
    public FlexDirection flexDirection = FlexDirection.COLUMN;
    public FlexWrap flexWrap = FlexWrap.NO_WRAP;
    public TaffyPosition positionType = TaffyPosition.RELATIVE;
    public AlignItems alignSelf;

    public LayoutStyle width(float value) { width = value; widthPercent = Float.NaN; return this; }
    public LayoutStyle height(float value) { height = value; heightPercent = Float.NaN; return this; }
    public LayoutStyle widthPercent(float value) { widthPercent = value; width = Float.NaN; return this; }
    public LayoutStyle heightPercent(float value) { heightPercent = value; height = Float.NaN; return this; }
    public LayoutStyle minWidth(float value) { minWidth = value; return this; }
    public LayoutStyle minHeight(float value) { minHeight = value; return this; }
    public LayoutStyle left(float value) { left = value; return this; }
    public LayoutStyle top(float value) { top = value; return this; }
    public LayoutStyle paddingAll(float value) { padding = value; return this; }
    public LayoutStyle gapAll(float value) { gap = value; return this; }
    public LayoutStyle flex(float value) { flex = value; return this; }
    public LayoutStyle flexShrink(float value) { flexShrink = value; return this; }
    public LayoutStyle flexDirection(FlexDirection value) { flexDirection = value; return this; }
    public LayoutStyle flexWrap(FlexWrap value) { flexWrap = value; return this; }
    public LayoutStyle positionType(TaffyPosition value) { positionType = value; return this; }
    public LayoutStyle alignSelf(AlignItems value) { alignSelf = value; return this; }
}
