// Stand-in for LDLib2's text style (font, size, wrap, alignment of a text element); values are kept.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;

import net.minecraft.resources.ResourceLocation;

public final class TextStyle {
    private ResourceLocation font = ResourceLocation.fromNamespaceAndPath("minecraft", "default");
    private float fontSize = 9, lineSpacing = 1;
    private boolean adaptiveHeight;
    private TextWrap textWrap = TextWrap.NONE;
    private Horizontal textAlignHorizontal = Horizontal.LEFT;
    private Vertical textAlignVertical = Vertical.CENTER;

    public ResourceLocation font() { return font; }
    public float fontSize() { return fontSize; }
    public float lineSpacing() { return lineSpacing; }
    public TextStyle fontSize(float value) { fontSize = value; return this; }
    public TextStyle adaptiveHeight(boolean value) { adaptiveHeight = value; return this; }
    public TextStyle textWrap(TextWrap value) { textWrap = value; return this; }
    public TextStyle textAlignHorizontal(Horizontal value) { textAlignHorizontal = value; return this; }
    public TextStyle textAlignVertical(Vertical value) { textAlignVertical = value; return this; }
}
