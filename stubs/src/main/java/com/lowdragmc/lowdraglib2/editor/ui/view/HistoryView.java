// Stand-in for LDLib2's editor HistoryView (the editor's undo/redo history list), small working replacement for this project.
package com.lowdragmc.lowdraglib2.editor.ui.view;

import com.lowdragmc.lowdraglib2.configurator.EditAction;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.utils.IHistoryStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** pushHistory runs the action and records it; undo/redo move entries between the two stacks. */
public class HistoryView extends UIElement implements IHistoryStack {
    private final List<IHistoryStack.HistoryItem> undoStack = new ArrayList<>();
    private final List<IHistoryStack.HistoryItem> redoStack = new ArrayList<>();

    public HistoryView() {
        addClass("__history-view__");
    }

    public void pushHistory(Component name, EditAction action) {
        action.execute();
        undoStack.add(new IHistoryStack.HistoryItem(name, action));
        redoStack.clear();
        refresh();
    }

    public List<IHistoryStack.HistoryItem> getUndoStack() {
        return undoStack;
    }

    /** The newest applied entry, or null when nothing is left to undo. */
    public IHistoryStack.HistoryItem getCurrentHistory() {
        return undoStack.isEmpty() ? null : undoStack.getLast();
    }

    public void undo() {
        if (undoStack.isEmpty()) return;
        var item = undoStack.removeLast();
        item.action.undo();
        redoStack.add(item);
        refresh();
    }

    public void redo() {
        if (redoStack.isEmpty()) return;
        var item = redoStack.removeLast();
        item.action.execute();
        undoStack.add(item);
        refresh();
    }

    public void clearHistory() {
        undoStack.clear();
        redoStack.clear();
        refresh();
    }

    private void refresh() {
        for (var child : List.copyOf(getChildren())) removeChild(child);
        for (var item : undoStack) addChild(new TextElement().setText(item.name).addClass("__history-item__"));
        for (var item : redoStack.reversed()) {
            addChild(new TextElement().setText(item.name).addClass("__history-item__").addClass("__history-item_undone__"));
        }
    }
}
