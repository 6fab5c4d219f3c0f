/*
 * Editor for dev function files. It fixes the project type and the project folder, and keeps one
 * DevGraphAiAdapter for its whole life. That adapter redraws the project view each time a project
 * loads.
 */
package com.welnenia.gui.editor.dev;

import com.lowdragmc.lowdraglib2.editor.project.IProject;
import com.welnenia.gui.editor.ViScriptEditor;

import java.nio.file.Path;

/** Dev-only editor for function files (DevFunctionFileProjectType). */
public class DevFunctionFileEditor extends ViScriptEditor {
    /**
     * Created once, so createAiEditorAdapter always returns the same adapter.
     */
    private final DevGraphAiAdapter aiAdapter = new DevGraphAiAdapter();

    @Override
    public DevGraphAiAdapter createAiEditorAdapter() {
        return aiAdapter;
    }

    /** The project view shows the loaded project's rows (see DevAiAdapter). */
    @Override
    protected void onProjectLoaded(IProject project) {
        aiAdapter.refresh(this);
    }

    @Override
    public DevFunctionFileProjectType getProjectType() {
        return DevFunctionFileProjectType.TYPE;
    }

    @Override
    public Path getProjectFolder() {
        return Path.of("viscript", "dev", "function_files");
    }
}
