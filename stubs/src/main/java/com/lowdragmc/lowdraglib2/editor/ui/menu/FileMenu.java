// Stand-in for LDLib2's editor FileMenu (the File tab: new, open, save, settings), small working replacement for this project.
package com.lowdragmc.lowdraglib2.editor.ui.menu;

import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;

import net.minecraft.network.chat.Component;

public class FileMenu extends MenuTab {
    public FileMenu(Editor editor) {
        super(editor);
    }

    @Override
    protected TreeBuilder.Menu createDefaultMenu() {
        return TreeBuilder.Menu.start()
                .leaf("ldlib.gui.editor.menu.new", editor::newProject)
                .leaf(Icons.FOLDER, "ldlib.gui.editor.menu.open", editor::openProject)
                .leaf("ldlib.gui.editor.menu.save", editor::saveProject)
                .leaf("editor.settings", editor::openSettingsPanel);
    }

    @Override
    protected Component getComponent() {
        return Component.translatable("ldlib.gui.editor.menu.file");
    }
}
