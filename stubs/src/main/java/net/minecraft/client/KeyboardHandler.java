// Stand-in for Minecraft's KeyboardHandler (the system clipboard as text, through AWT).
package net.minecraft.client;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

public class KeyboardHandler {
    public void setClipboard(String text) {
        var selection = new StringSelection(text);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }

    /** The clipboard text, or "" when it holds no text or cannot be read. */
    public String getClipboard() {
        try {
            var clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            return clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)
                    ? (String) clipboard.getData(DataFlavor.stringFlavor) : "";
        } catch (Exception | Error e) {
            return "";
        }
    }
}
