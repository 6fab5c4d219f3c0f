// Stand-in for LDLib2's EditAction (an undoable edit with execute/undo), small working replacement for this project.
package com.lowdragmc.lowdraglib2.configurator;

public interface EditAction {
    void execute();

    void undo();

    static EditAction of(Runnable execute, Runnable undo) {
        return new EditAction() {
            @Override
            public void execute() {
                execute.run();
            }

            @Override
            public void undo() {
                undo.run();
            }
        };
    }
}
