/*
 * Runs the editor-window UI scenario once, then drives ViScriptEditorWindow directly. The tests
 * cover opening a saved project through File ▸ Open, minimizing and reopening, clipboard export
 * and import, runtime-file export, the scale-button count and the replaced File menu. click lays
 * the UI out and presses at an element's centre, and pick opens the File menu and clicks the entry
 * whose label matches the translated key. Project files go to a static temp folder that
 * ProjectEditor reports as its project folder.
 */
package com.welnenia.gui.editor;

import static org.junit.jupiter.api.Assertions.*;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.editor.project.IProject;
import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.lowdragmc.lowdraglib2.editor.ui.menu.FileMenu;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.util.ITreeNode;
import com.lowdragmc.lowdraglib2.uitest.UITestRunner;
import com.welnenia.gui.editor.dev.DevFunctionFileEditor;
import com.welnenia.gui.editor.dev.DevProjectFileEditor;
import com.welnenia.gui.editor.dev.DevProjectFileProjectType;
import com.welnenia.mixin.EditorWindowAccessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.GameDataFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditorWindowControlsTest {
    /**
     * Opening a window under the same id hands back the minimized window rather than a new one.
     */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("welnenia", "window_job_test");
    @TempDir
    static Path folder;
    private static UITestRunner.Result scenario;

    @BeforeAll
    static void boot() {
        scenario = UITestRunner.run(List.of("vsl_editor_window_controls"));
        if (Minecraft.getInstance() == null) new Minecraft();
        Platform.setFrozenRegistry(GameDataFile.load().registryAccess());
    }

    @Test
    void scenarioPassesUnderRunner() {
        assertEquals(List.of(), scenario.failures());
        assertEquals(16, scenario.passed());
    }

    /** File ▸ Open, minimize by the native button, open again, clipboard export/import, runtime file. */
    @Test
    void minimizeRestoreOpenExportImport() throws Exception {
        var mc = Minecraft.getInstance();
        // Everything runs on the client thread; get waits, and an assertion failure inside arrives
        // wrapped in ExecutionException.
        mc.submit(() -> {
            var window = ViScriptEditorWindow.open(ID, ProjectEditor::new);
            var editor = (ProjectEditor) window.getCurrentEditor();
            mc.setScreen(new ModularUIScreen(ModularUI.of(UI.of(window)), Component.empty()));
            var saved = DevProjectFileProjectType.TYPE.newEmptyProject();
            saved.setName("boss gate");
            saved.setPriority(7);
            // The project is saved and closed, so File ▸ Open must load gate.json into a new
            // object whose NBT equals the saved one.
            editor.loadProject(saved, folder.resolve("gate.json").toFile());
            editor.saveProject();
            editor.closeProject(saved);
            pick(editor, "ldlib.gui.editor.menu.open");
            click(label(window, "gate.json"));
            var project = editor.getCurrentProject();
            assertNotSame(saved, project);
            assertEquals(nbt(saved), nbt(project));

            // The second control in buttonContainer minimizes: the screen clears, the window is
            // kept under ID, and opening ID again returns it with the same project.
            click(editor.buttonContainer.getChildren().get(1));
            assertNull(mc.screen);
            assertSame(window, EditorWindowAccessor.welnenia$getMinimizedWindows().get(ID));
            assertSame(window, ViScriptEditorWindow.open(ID, ProjectEditor::new));
            assertSame(project, editor.getCurrentProject());
            mc.setScreen(new ModularUIScreen(ModularUI.of(UI.of(window)), Component.empty()));

            // Export then import through the clipboard yields a new project with equal NBT; a JSON
            // array on the clipboard is not imported and importFromClipboard returns false.
            pick(editor, "welnenia.editor.export");
            pick(editor, "welnenia.editor.import");
            assertNotSame(project, editor.getCurrentProject());
            assertEquals(nbt(project), nbt(editor.getCurrentProject()));
            mc.keyboardHandler.setClipboard("[1, 2]");
            assertFalse(editor.importFromClipboard());

            // The runtime file is named from the project name with the space turned into an
            // underscore: "boss gate" becomes runtime/boss_gate.json, holding
            // ViScriptEditor.toJson(project).
            pick(editor, "welnenia.editor.menu.export_runtime_file");
            try {
                assertEquals(ViScriptEditor.toJson(project), Files.readString(folder.resolve("runtime/boss_gate.json")));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            mc.setScreen(null);
            return null;
        }).get();
    }

    @Test
    void oneScaleButtonWhateverTheCallOrder() {
        var window = ViScriptEditorWindow.open(ResourceLocation.fromNamespaceAndPath("welnenia", "scale_test"), DevFunctionFileEditor::new);
        // Repeated removals and bounds calls in mixed order leave no scale button; showing it
        // twice and setting bounds twice leaves exactly one, and a new editor in the window still
        // has one.
        window.removeDefaultScaleButton().setMinimizedBoundsPercent(0, 0, 50, 50).removeDefaultScaleButton();
        assertEquals(0, scaleButtons(window));
        window.setDefaultScaleButtonVisible(true).clearMinimizedBounds().setDefaultScaleButtonVisible(true)
                .setMinimizedBoundsPercent(0, 0, 50, 50).setMinimizedBoundsPercent(0, 0, 60, 60);
        assertEquals(1, scaleButtons(window));
        window.createNewEditor(DevProjectFileEditor::new);
        assertEquals(1, scaleButtons(window));
    }

    @Test
    void openReplacementKeepsNativeLabelAndIcon() {
        var editor = new DevFunctionFileEditor();
        ModularUI.of(UI.of(editor));
        // The replaced menu starts with the same labels as the library's FileMenu; entry 1 is Open
        // with the folder icon, and running it adds a Dialog as the editor's last child.
        var replaced = editor.fileMenu.createMenu().build().getChildren();
        var original = new FileMenu(editor).createMenu().build().getChildren();
        assertEquals(original.stream().map(n -> n.getKey().getB()).toList(), replaced.stream().map(n -> n.getKey().getB()).toList().subList(0, original.size()));
        var open = replaced.get(1);
        assertSame(Icons.FOLDER, open.getKey().getA());
        assertEquals(Component.translatable("ldlib.gui.editor.menu.open"), open.getKey().getB());
        open.getContent().run();
        assertInstanceOf(Dialog.class, editor.getChildren().getLast());
    }

    /**
     * Counts the current editor's buttons that carry the scale-button class.
     */
    private static long scaleButtons(ViScriptEditorWindow window) {
        return window.getCurrentEditor().buttonContainer.getChildren().stream()
                .filter(b -> b.hasClass(ViScriptEditorWindow.SCALE_BUTTON_CLASS)).count();
    }

    private static CompoundTag nbt(IProject project) {
        return project.serializeNBT(Platform.getFrozenRegistry());
    }

    /** Opens the File menu and clicks the entry with that label. */
    private static void pick(Editor editor, String key) {
        click(editor.fileMenu);
        click(label(editor, Component.translatable(key).getString()));
    }

    private static UIElement label(UIElement root, String text) {
        // Depth-first search for the first TextElement whose text equals the given string, or
        // null.
        if (root instanceof TextElement label && label.getText().getString().equals(text)) return label;
        for (var child : root.getChildren()) {
            var found = label(child, text);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(UIElement element) {
        var ui = element.getModularUI();
        // Layout runs first so position and size are current; a press and release at the centre
        // make one left click.
        ui.layout();
        float x = element.getPositionX() + element.getSizeWidth() / 2, y = element.getPositionY() + element.getSizeHeight() / 2;
        ui.mouseDown(x, y, 0);
        ui.mouseUp(x, y, 0);
    }

    /**
     * Keeps saves and the Open dialog inside the temp folder.
     */
    private static final class ProjectEditor extends DevProjectFileEditor {
        @Override
        public Path getProjectFolder() {
            return folder;
        }
    }
}
