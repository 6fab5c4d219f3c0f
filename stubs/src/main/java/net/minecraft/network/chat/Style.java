// Stand-in for Minecraft's Style (text color and bold/italic/underlined/strikethrough), small working replacement for this project.
package net.minecraft.network.chat;

import org.jetbrains.annotations.Nullable;

/** Unset fields (null) are taken from the parent style. */
public record Style(@Nullable Integer color, @Nullable Boolean bold, @Nullable Boolean italic,
                    @Nullable Boolean underlined, @Nullable Boolean strikethrough) {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    public Style withColor(int rgb) {
        return new Style(rgb, bold, italic, underlined, strikethrough);
    }

    public Style withBold(@Nullable Boolean bold) {
        return new Style(color, bold, italic, underlined, strikethrough);
    }

    public Style withItalic(@Nullable Boolean italic) {
        return new Style(color, bold, italic, underlined, strikethrough);
    }

    public Style withUnderlined(@Nullable Boolean underlined) {
        return new Style(color, bold, italic, underlined, strikethrough);
    }

    public Style withStrikethrough(@Nullable Boolean strikethrough) {
        return new Style(color, bold, italic, underlined, strikethrough);
    }

    public boolean isEmpty() {
        return this.equals(EMPTY);
    }

    /** This style with its unset fields filled from {@code parent}. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough);
    }
}
