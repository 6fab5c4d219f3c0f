// Stand-in for Minecraft's StringSplitter (text width and word wrap, with a fixed-width glyph table).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** Glyphs are 6 units wide (a space 4), like the default font's common letters; no real font is loaded. */
public class StringSplitter {
    private static float width(int codePoint) {
        return codePoint == ' ' ? 4 : 6;
    }

    public float stringWidth(FormattedText text) {
        return (float) text.getString().codePoints().mapToDouble(StringSplitter::width).sum();
    }

    /** Breaks at newlines and wraps at spaces (or mid-word when a word is too long); the break character is dropped. */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            int start = 0;
            while (true) {
                int end = start, lastSpace = -1;
                float width = 0;
                while (end < paragraph.length()) {
                    int cp = paragraph.codePointAt(end);
                    if (width + width(cp) > maxWidth && end > start) break;
                    if (cp == ' ') lastSpace = end;
                    width += width(cp);
                    end += Character.charCount(cp);
                }
                if (end >= paragraph.length()) {
                    lines.add(Component.literal(paragraph.substring(start)));
                    break;
                }
                int cut = lastSpace > start ? lastSpace : end;
                lines.add(Component.literal(paragraph.substring(start, cut)));
                start = cut < paragraph.length() && paragraph.charAt(cut) == ' ' ? cut + 1 : cut;
            }
        }
        return lines;
    }
}
