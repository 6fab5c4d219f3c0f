// Stand-in for LDLib2's IHistoryStack (an undo/redo history of named edit actions).
package com.lowdragmc.lowdraglib2.gui.ui.utils;

import com.lowdragmc.lowdraglib2.configurator.EditAction;

import net.minecraft.network.chat.Component;

public interface IHistoryStack {
    /** One entry: its label and the action that undo/redo run. Compared by identity. */
    final class HistoryItem {
        public final Component name;
        public final EditAction action;

        public HistoryItem(Component name, EditAction action) {
            this.name = name;
            this.action = action;
        }
    }
}
