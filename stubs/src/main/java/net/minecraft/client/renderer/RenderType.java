// Stand-in for Minecraft's RenderType (how something is drawn; nothing is drawn here, so only a name).
package net.minecraft.client.renderer;

public final class RenderType {
    private static final RenderType GUI_TEXT_HIGHLIGHT = new RenderType("gui_text_highlight");
    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType guiTextHighlight() {
        return GUI_TEXT_HIGHLIGHT;
    }

    @Override
    public String toString() {
        return name;
    }
}
