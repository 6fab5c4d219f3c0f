// Stand-in for LDLib2's editor Editor (menus, window buttons, projects, history and settings of one editor), small working replacement for this project.
package com.lowdragmc.lowdraglib2.editor.ui;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.configurator.ui.ConfiguratorGroup;
import com.lowdragmc.lowdraglib2.editor.project.IProject;
import com.lowdragmc.lowdraglib2.editor.project.IProjectType;
import com.lowdragmc.lowdraglib2.editor.settings.EditorSettings;
import com.lowdragmc.lowdraglib2.editor.settings.Settings;
import com.lowdragmc.lowdraglib2.editor.ui.menu.FileMenu;
import com.lowdragmc.lowdraglib2.editor.ui.menu.MenuTab;
import com.lowdragmc.lowdraglib2.editor.ui.view.HistoryView;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.mojang.serialization.JsonOps;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Children: the top bar (menus, window buttons) first, then the content (history view). The
 * settings are created by createSettings (overridable) and loaded from their file at once.
 */
public class Editor extends UIElement {
    public final UIElement topBar = new UIElement();
    public final UIElement menuContainer = new UIElement();
    public final UIElement buttonContainer = new UIElement();
    public final UIElement content = new UIElement();
    public final HistoryView historyView = new HistoryView();
    public final EditorSettings editorSettings;
    public final FileMenu fileMenu;
    private final Map<String, MenuTab> menuTabs = new LinkedHashMap<>();
    private final List<IProject> projects = new ArrayList<>();
    @Nullable
    private IProject currentProject;
    @Nullable
    private File currentProjectFile;
    @Nullable
    protected EditorWindow editorWindow;
    @Nullable
    private Dialog settingsDialog;

    public Editor() {
        addClass("__editor__");
        topBar.addClass("__editor_top-bar__");
        menuContainer.addClass("__editor_menu-container__");
        buttonContainer.addClass("__editor_button-container__");
        content.addClass("__editor_content__");
        topBar.addChildren(menuContainer, buttonContainer);
        content.addChild(historyView);
        addChildren(topBar, content);

        buttonContainer.addChildren(
                new Button().setText("\u29c9").setOnClick(event -> popOut()),
                new Button().noText().addPreIcon(Icons.WINDOW_MINIMIZE).setOnClick(event -> minimize()),
                new Button().setText("\u00d7").setOnClick(event -> closeEditor()));

        editorSettings = createSettings();
        editorSettings.load();
        fileMenu = new FileMenu(this);
        addMenuTab("file", fileMenu);
    }

    protected EditorSettings createSettings() {
        return new EditorSettings(this);
    }

    public EditorSettings getEditorSettings() {
        return editorSettings;
    }

    // Menus

    public void addMenuTab(String id, MenuTab tab) {
        tab.setId(id);
        menuTabs.put(id, tab);
        menuContainer.addChild(tab);
    }

    public Optional<MenuTab> getMenuTab(String id) {
        return Optional.ofNullable(menuTabs.get(id));
    }

    public void closeMenus() {
        menuTabs.values().forEach(MenuTab::closeMenu);
    }

    // Window buttons

    void setEditorWindow(@Nullable EditorWindow editorWindow) {
        this.editorWindow = editorWindow;
    }

    public void minimize() {
        if (editorWindow != null) editorWindow.minimize();
    }

    public void closeEditor() {
        if (editorWindow != null) editorWindow.close();
    }

    public void popOut() {
        if (editorWindow != null) editorWindow.popOut();
    }

    // Projects

    @Nullable
    public IProject getCurrentProject() {
        return currentProject;
    }

    /** Makes the project current (file may be null for an unsaved project); history starts empty. */
    public void loadProject(IProject project, @Nullable File file) {
        if (!projects.contains(project)) projects.add(project);
        currentProject = project;
        currentProjectFile = file;
        historyView.clearHistory();
        onProjectLoaded(project);
    }

    protected void onProjectLoaded(IProject project) {
    }

    public void closeProject(IProject project) {
        projects.remove(project);
        if (currentProject == project) {
            currentProject = projects.isEmpty() ? null : projects.getLast();
            currentProjectFile = null;
            historyView.clearHistory();
        }
    }

    public void newProject() {
        IProjectType type = currentProject == null ? null : currentProject.getProjectType();
        if (type != null) loadProject(type.newEmptyProject(), null);
    }

    /** Reads the current project's file again (the project JSON written by saveProject). */
    public void openProject() {
        if (currentProject == null || currentProjectFile == null || !currentProjectFile.isFile()) return;
        try {
            var json = JsonParser.parseString(Files.readString(currentProjectFile.toPath(), StandardCharsets.UTF_8));
            var project = currentProject.getProjectType().newEmptyProject();
            project.deserializeNBT(Platform.getFrozenRegistry(), (CompoundTag) JsonOps.INSTANCE.convertTo(NbtOps.INSTANCE, json));
            loadProject(project, currentProjectFile);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Writes the current project to its file as JSON; a project without a file is not saved. */
    public void saveProject() {
        if (currentProject == null || currentProjectFile == null) return;
        var json = NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, currentProject.serializeNBT(Platform.getFrozenRegistry()));
        try {
            var parent = currentProjectFile.getAbsoluteFile().getParentFile();
            if (parent != null) Files.createDirectories(parent.toPath());
            Files.writeString(currentProjectFile.toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(json),
                    StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    // Settings panel

    /**
     * A dialog with the settings tree (root "editor.settings", one entry per page path) and the
     * selected page's configurators. Apply saves, Cancel reloads the file, Confirm applies and closes.
     */
    public void openSettingsPanel() {
        if (settingsDialog != null) return;
        var page = new UIElement().addClass("__settings_page__");
        // The tree: double-clicking the root label shows one label per settings page.
        var tree = new UIElement().setElementName("tree-list").addClass("__settings_tree__");
        var root = new TextElement().setText("editor.settings");
        var entries = new UIElement().setDisplay(false);
        root.addEventListener("doubleClick", event -> entries.setDisplay(!entries.isDisplayed()));
        for (Settings settings : editorSettings.getAllSettings()) {
            var entry = new TextElement().setText(Component.literal(settings.getPath()));
            entry.addEventListener("click", event -> showSettingsPage(page, settings.getId()));
            entries.addChild(entry);
        }
        tree.addChildren(root, entries);
        var buttons = new UIElement().addClass("__settings_buttons__");
        buttons.addChildren(
                new Button().setText("ldlib.gui.tips.apply").setOnClick(event -> editorSettings.apply()),
                new Button().setText("ldlib.gui.tips.cancel").setOnClick(event -> {
                    editorSettings.discard();
                    closeSettingsPanel();
                }),
                new Button().setText("ldlib.gui.tips.confirm").setOnClick(event -> {
                    editorSettings.apply();
                    closeSettingsPanel();
                }));
        var body = new UIElement().addClass("__settings_body__");
        body.addChildren(tree, page);
        settingsDialog = new Dialog().setAutoClose(false).setTitle("editor.settings");
        settingsDialog.addContent(body);
        settingsDialog.addContent(buttons);
        settingsDialog.show(getModularUI());
    }

    private void showSettingsPage(UIElement page, ResourceLocation id) {
        for (var child : List.copyOf(page.getChildren())) page.removeChild(child);
        editorSettings.getSettings(id).ifPresent(settings -> {
            var group = new ConfiguratorGroup("");
            group.setChangeListener(editorSettings::markDirty);
            settings.buildConfigurator(group);
            page.addChild(group);
        });
    }

    public void closeSettingsPanel() {
        if (settingsDialog != null) settingsDialog.close();
        settingsDialog = null;
    }
}
