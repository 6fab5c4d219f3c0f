// Stand-in for LDLib2's IProjectType (the kind of project an editor can create), small working replacement for this project.
package com.lowdragmc.lowdraglib2.editor.project;

public interface IProjectType {
    IProject newEmptyProject();
}
