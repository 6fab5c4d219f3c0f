// Stand-in for Minecraft's Font (text metrics: line height and the line splitter).
package net.minecraft.client.gui;

import net.minecraft.client.StringSplitter;

public class Font {
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter();

    public StringSplitter getSplitter() {
        return splitter;
    }
}
