/*
 * Redirects the editor File menu's Open entry to a caller-supplied action. replaceOpen registers a
 * menu creator that runs while the menu is built. It searches the current level for the entry
 * whose label is a translatable component with OPEN_MENU_KEY. It then passes that entry's
 * icon-and-label key with the new action to addContent.
 */
package com.welnenia.gui.editor;

import com.lowdragmc.lowdraglib2.editor.ui.menu.FileMenu;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.util.ITreeNode;
import com.lowdragmc.lowdraglib2.gui.util.TreeNode;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.Tuple;

final class EditorFileMenuHelper {
    static final String OPEN_MENU_KEY = "ldlib.gui.editor.menu.open";

    static void replaceOpen(FileMenu fileMenu, Runnable openAction) {
        fileMenu.registerMenuCreator((menuTab, menuBuilder) -> {
            Tuple<IGuiTexture, Component> openButton = null;
            for (ITreeNode<Tuple<IGuiTexture, Component>, Runnable> button : menuBuilder.peek().getChildren()) {
                var key = button.getKey();
                // Matching on the translation key rather than the displayed text works in any
                // language.
                if (key.getB().getContents() instanceof TranslatableContents translatableContents
                        && translatableContents.getKey().equals(OPEN_MENU_KEY)) {
                    openButton = key;
                    break;
                }
            }
            // If no Open entry exists, or the node is not a TreeNode, the menu is left unchanged.
            if (openButton != null) {
                var node = menuBuilder.peek();
                if (node instanceof TreeNode<Tuple<IGuiTexture, Component>, Runnable> treeNode) {
                    treeNode.addContent(openButton, openAction);
                }
            }
        });
    }
}
