package com.welnenia.gui.editor;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.editor.ClipboardManager;
import com.lowdragmc.lowdraglib2.editor.project.IProject;
import com.lowdragmc.lowdraglib2.editor.project.IProjectType;
import com.lowdragmc.lowdraglib2.editor.settings.EditorSettings;
import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.mojang.serialization.JsonOps;
import com.welnenia.gui.ai.AiChatWindow;
import com.welnenia.gui.ai.AiEditorAdapter;
import com.welnenia.gui.settings.AiEditorSettings;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Base of every ViScript editor: adds the AI menu and registers the AI settings page, which is
 * stored in the shared editor settings file.
 */
public class ViScriptEditor extends Editor {
    public static final String AI_MENU_ID = "welnenia_ai_menu";

    private AiChatWindow aiChat;

    public ViScriptEditor() {
        addMenuTab(AI_MENU_ID, new AiMenu(this));
        EditorFileMenuHelper.replaceOpen(fileMenu, this::openProjectFile);
        fileMenu.registerMenuCreator((tab, menu) -> menu
                .leaf("welnenia.editor.export", this::exportToClipboard)
                .leaf("welnenia.editor.import", this::importFromClipboard));
    }

    /** The type of project this editor opens; by default the current project's. */
    public @Nullable IProjectType getProjectType() {
        var project = getCurrentProject();
        return project == null ? null : project.getProjectType();
    }

    /** Folder of this editor's project files (*.json), relative to the game directory. */
    public Path getProjectFolder() {
        return Path.of("viscript", "projects");
    }

    /** File ▸ Open: a dialog listing the project files of the project folder; picking one loads it. */
    public void openProjectFile() {
        var dialog = new Dialog().setTitle(EditorFileMenuHelper.OPEN_MENU_KEY);
        try (var files = Files.list(getProjectFolder())) {
            files.filter(file -> file.toString().endsWith(".json")).sorted().forEach(file -> dialog.addContent(
                    new Button().setText(Component.literal(file.getFileName().toString())).setOnClick(event -> {
                        dialog.close();
                        loadProjectFile(file.toFile());
                    })));
        } catch (IOException missingFolder) {
            // No folder yet: the dialog stays empty.
        }
        dialog.show(getModularUI());
    }

    /** Reads a project file (the JSON saveProject writes) as a project of this editor's type and makes it current. */
    public void loadProjectFile(File file) {
        try {
            loadProject(fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8)), file);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Copies the current project to the clipboard as JSON. */
    public void exportToClipboard() {
        var project = getCurrentProject();
        if (project != null) ClipboardManager.INSTANCE.copyDirect(toJson(project));
    }

    /** Loads a project of this editor's type from JSON on the clipboard; false when it holds none. */
    public boolean importFromClipboard() {
        try {
            loadProject(fromJson(Minecraft.getInstance().keyboardHandler.getClipboard()), null);
            return true;
        } catch (RuntimeException notAProject) {
            return false;
        }
    }

    protected static String toJson(IProject project) {
        var json = NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, project.serializeNBT(Platform.getFrozenRegistry()));
        return new GsonBuilder().setPrettyPrinting().create().toJson(json);
    }

    private IProject fromJson(String text) {
        var type = getProjectType();
        if (type == null) throw new IllegalStateException("The editor has no project type");
        var tag = (CompoundTag) JsonOps.INSTANCE.convertTo(NbtOps.INSTANCE, JsonParser.parseString(text));
        var project = type.newEmptyProject();
        project.deserializeNBT(Platform.getFrozenRegistry(), tag);
        return project;
    }

    @Override
    protected EditorSettings createSettings() {
        return super.createSettings().registerSettings(AiEditorSettings.CODEC, AiEditorSettings::new);
    }

    /**
     * One chat per editor, created on first use so its session sees the adapter of the finished
     * editor.
     */
    public AiChatWindow getAiChat() {
        if (aiChat == null) aiChat = new AiChatWindow(this);
        return aiChat;
    }

    /**
     * Editors whose projects the AI may read and edit return their adapter here. Null keeps the
     * chat to guidance only.
     */
    public @Nullable AiEditorAdapter createAiEditorAdapter() {
        return null;
    }

    /** The editor left its UI: its chat closes and the session is disposed (request stopped, preview undone). */
    @Override
    protected void onRemoved() {
        super.onRemoved();
        if (aiChat != null) {
            aiChat.close();
            aiChat.getSession().dispose();
        }
    }

    @Override
    public void screenTick() {
        super.screenTick();
        // The session follows project switches and history changes only while a chat exists.
        if (aiChat != null) aiChat.getSession().tick();
    }
}
