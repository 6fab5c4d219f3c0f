package com.welnenia.gui.editor.dev;

import com.lowdragmc.lowdraglib2.editor.project.IProject;
import com.welnenia.gui.editor.ViScriptEditor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Dev-only editor for project files (DevProjectFileProjectType). */
public class DevProjectFileEditor extends ViScriptEditor {
    private final DevFieldsAiAdapter aiAdapter = new DevFieldsAiAdapter();

    @Override
    public DevFieldsAiAdapter createAiEditorAdapter() {
        return aiAdapter;
    }

    /** The project view shows the loaded project's rows (see DevAiAdapter). */
    @Override
    protected void onProjectLoaded(IProject project) {
        aiAdapter.refresh(this);
    }

    public DevProjectFileEditor() {
        fileMenu.registerMenuCreator((tab, menu) -> menu.leaf("welnenia.editor.menu.export_runtime_file", this::exportRuntimeFile));
    }

    @Override
    public DevProjectFileProjectType getProjectType() {
        return DevProjectFileProjectType.TYPE;
    }

    @Override
    public Path getProjectFolder() {
        return Path.of("viscript", "dev", "project_files");
    }

    /** Writes the current project's runtime file (its data as JSON) to runtime/<name>.json in the project folder; null without a project. */
    public Path exportRuntimeFile() {
        if (!(getCurrentProject() instanceof DevProjectFileProjectType.Project project)) return null;
        var name = project.getName().isBlank() ? "unnamed" : project.getName().replaceAll("[^A-Za-z0-9_.-]", "_");
        var file = getProjectFolder().resolve("runtime").resolve(name + ".json");
        try {
            Files.createDirectories(file.getParent());
            return Files.writeString(file, toJson(project), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
